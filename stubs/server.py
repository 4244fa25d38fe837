#!/usr/bin/env python3
"""Stand-in for the two outside servers the app calls, run on this machine.

- Translate (HTTPS, port 443): GET /translate_a/single?sl=..&tl=..&q=.. translates word by word,
  longest phrase first, with translate-glossary.tsv beside this file (unknown words stay as they
  are) and answers in the JSON shape the app parses: [[["translated", "source", null, null]], null, "sl"].
- Image search (HTTP, port 80): GET /api/v1/search?q=WORD serves images/WORD.png beside this file,
  else 404.

stubs/hosts maps the app's host names to 127.0.0.1 (surefire passes -Djdk.net.hosts.file). At start
the server makes a self-signed certificate for those names and writes a trust store holding it to
STATE_DIR/truststore.p12 (surefire passes -Djavax.net.ssl.trustStore).

Usage: python3 stubs/server.py [--state-dir DIR]   (as root, for ports 80 and 443)
"""
import argparse, json, os, re, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = [line.split()[1] for line in open(os.path.join(HERE, 'hosts')) if line.strip() and not line.startswith('#')]


def load_glossary():
    """Returns {(sl, tl): {phrase: translation}} in both directions of every vi/it pair."""
    pairs = {('vi', 'it'): {}, ('it', 'vi'): {}}
    for line in open(os.path.join(HERE, 'translate-glossary.tsv'), encoding='utf-8'):
        if not line.strip() or line.startswith('#'):
            continue
        vi, it = [part.strip() for part in line.rstrip('\n').split('\t')]
        pairs[('vi', 'it')].setdefault(vi.lower(), it)
        pairs[('it', 'vi')].setdefault(it.lower(), vi)
    return pairs


GLOSSARY = load_glossary()


def translate(text, sl, tl):
    table = GLOSSARY.get((sl, tl), {})
    longest = max((len(k.split()) for k in table), default=1)
    tokens = re.findall(r"\w+|[^\w\s]", text, re.UNICODE)
    out, i = [], 0
    while i < len(tokens):
        for n in range(min(longest, len(tokens) - i), 0, -1):
            phrase = ' '.join(tokens[i:i + n]).lower()
            if phrase in table:
                out.append(table[phrase])
                i += n
                break
        else:
            out.append(tokens[i])
            i += 1
    joined = ' '.join(out)
    return re.sub(r"\s+([^\w\s])", r"\1", joined)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == '/translate_a/single':
            sl, tl, q = query.get('sl', [''])[0], query.get('tl', [''])[0], query.get('q', [''])[0]
            body = json.dumps([[[translate(q, sl, tl), q, None, None]], None, sl], ensure_ascii=False)
            self.send(200, body.encode('utf-8'), 'application/json; charset=utf-8')
        elif url.path == '/api/v1/search':
            name = os.path.basename(query.get('q', [''])[0])
            path = os.path.join(HERE, 'images', name + '.png')
            if name and os.path.isfile(path):
                self.send(200, open(path, 'rb').read(), 'image/png')
            else:
                self.send(404, b'not found', 'text/plain')
        else:
            self.send(404, b'not found', 'text/plain')

    def log_message(self, fmt, *args):
        sys.stderr.write('stub-server: ' + fmt % args + '\n')


def make_certificate(state):
    os.makedirs(state, exist_ok=True)
    key, cert, store = (os.path.join(state, n) for n in ('key.pem', 'cert.pem', 'truststore.p12'))
    san = ','.join('DNS:' + h for h in HOSTS)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', key,
                    '-out', cert, '-subj', '/CN=' + HOSTS[0], '-addext', 'subjectAltName=' + san],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub-server', '-file', cert,
                    '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'],
                   check=True, capture_output=True)
    return key, cert


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--state-dir', default='/tmp/dictionary-stub-server')
    args = parser.parse_args()
    key, cert = make_certificate(args.state_dir)
    https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    http = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print('stub-server: ready on 127.0.0.1:80 and :443', flush=True)
    http.serve_forever()


if __name__ == '__main__':
    main()
