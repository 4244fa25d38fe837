package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.content.Context;
import android.util.Log;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Looks words up in the StarDict dictionaries under files/dict_data/dictfolder (where
 * DictionaryActivity unzips R.raw.dictfolder): one folder per dictionary holding NAME.ifo (bookname,
 * sametypesequence), NAME.idx (UTF-8 word, NUL, 32-bit big-endian offset, 32-bit big-endian size)
 * and NAME.dict (the articles, each one field of the sametypesequence type).
 *
 * The dictionaries are loaded once per process and shared by every instance: initDicts() loads them
 * anew, and an instance that finds nothing loaded yet loads them on its first lookup, if the folder
 * exists by then. Each dictionary is read whole into memory, so lookups touch no file and can run on
 * any thread at once.
 *
 * Word order: every .idx must be sorted by its headwords lower-cased with Locale.ROOT, ties broken
 * by the headwords themselves, both compared with String.compareTo (code point order for text of
 * the Basic Multilingual Plane, the same as UTF-8 byte order). For ASCII words this is StarDict's
 * own order (case-insensitive first, then case-sensitive). Both lookups binary-search on it.
 *
 * Dictionaries come in the order of their booknames in R.array.dict_sort_arrays; any other follows
 * by folder name.
 */
public class QDictions {

    private static final String TAG = "QDictions";

    private static final Object LOCK = new Object();
    /**
     * The loaded dictionaries, shared by all instances; null until a load found the folder.
     */
    private static volatile List<Dict> loaded;

    private Context context;

    public QDictions(Context context) {
        this.context = context;
    }

    /**
     * Loads every dictionary of the data folder, replacing those loaded before. Without the folder
     * nothing changes.
     */
    public void initDicts() {
        synchronized (LOCK) {
            List<Dict> dicts = load(context);
            if (dicts != null)
                loaded = dicts;
        }
    }

    public boolean isInitialized() {
        return loaded != null;
    }

    /**
     * Drops this instance's hold on its context. The shared dictionaries stay loaded for the other
     * screens and the service.
     */
    public void destroy() {
        context = null;
    }

    /**
     * The headwords of all dictionaries that start with text, ignoring case, merged in the .idx
     * order (see the class comment; the same headword in two dictionaries comes in dictionary
     * order), at most DictionaryConstants.PAGE_SIZE of them. An empty text gives the first entries.
     */
    public Word[] findRaw(String text) {
        List<Dict> dicts = dicts();
        if (dicts == null)
            return new Word[0];
        String key = fold(text);
        int n = dicts.size();
        int[] pos = new int[n];
        int[] end = new int[n];
        for (int k = 0; k < n; k++) {
            Dict d = dicts.get(k);
            pos[k] = lowerBound(d.folded, key);
            end[k] = pos[k];
            while (end[k] < d.words.length && end[k] - pos[k] < DictionaryConstants.PAGE_SIZE
                    && d.folded[end[k]].startsWith(key))
                end[k]++;
        }
        List<Word> result = new ArrayList<>();
        while (result.size() < DictionaryConstants.PAGE_SIZE) {
            int best = -1;
            for (int k = 0; k < n; k++) {
                if (pos[k] >= end[k])
                    continue;
                if (best == -1 || compare(dicts.get(k), pos[k], dicts.get(best), pos[best]) < 0)
                    best = k;
            }
            if (best == -1)
                break;
            result.add(toWord(dicts.get(best), pos[best]));
            pos[best]++;
        }
        return result.toArray(new Word[0]);
    }

    /**
     * One Word per dictionary holding exactly this headword (case-sensitive), in dictionary order;
     * empty when none does.
     */
    public List<Word> lookupRawWordInDicts(String word) {
        List<Word> result = new ArrayList<>();
        List<Dict> dicts = dicts();
        if (dicts == null)
            return result;
        String key = fold(word);
        for (Dict d : dicts) {
            for (int i = lowerBound(d.folded, key); i < d.words.length && d.folded[i].equals(key); i++) {
                if (d.words[i].equals(word)) {
                    result.add(toWord(d, i));
                    break;
                }
            }
        }
        return result;
    }

    private List<Dict> dicts() {
        List<Dict> dicts = loaded;
        if (dicts == null && context != null) {
            synchronized (LOCK) {
                if (loaded == null)
                    loaded = load(context);
                dicts = loaded;
            }
        }
        return dicts;
    }

    /**
     * Returns null when the data folder is missing. A dictionary that can't be read is skipped.
     */
    private static List<Dict> load(Context context) {
        File root = new File(context.getFilesDir() + Constants.DATA_DIR + Constants.DICT_DIR);
        File[] folders = root.listFiles();
        if (folders == null)
            return null;
        Arrays.sort(folders);
        List<Dict> dicts = new ArrayList<>();
        for (File folder : folders) {
            if (!folder.isDirectory())
                continue;
            String name = Utils.getFileInfoName(folder.getPath());
            if (name == null)
                continue;
            try {
                dicts.add(new Dict(folder, name));
            } catch (IOException e) {
                Log.w(TAG, "Cannot read the dictionary in " + folder, e);
            }
        }
        final List<String> order = Arrays.asList(
                context.getResources().getStringArray(R.array.dict_sort_arrays));
        // A stable sort, so dictionaries missing from the array keep their folder-name order.
        Collections.sort(dicts, new Comparator<Dict>() {
            @Override
            public int compare(Dict a, Dict b) {
                return Integer.compare(rank(order, a.bookName), rank(order, b.bookName));
            }
        });
        Log.d(TAG, "Loaded " + dicts.size() + " dictionaries from " + root);
        return Collections.unmodifiableList(dicts);
    }

    private static int rank(List<String> order, String bookName) {
        int i = order.indexOf(bookName);
        return i == -1 ? Integer.MAX_VALUE : i;
    }

    private static String fold(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /**
     * The first index whose folded headword is not below key.
     */
    private static int lowerBound(String[] folded, String key) {
        int lo = 0, hi = folded.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (folded[mid].compareTo(key) < 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    private static int compare(Dict a, int i, Dict b, int j) {
        int c = a.folded[i].compareTo(b.folded[j]);
        return c != 0 ? c : a.words[i].compareTo(b.words[j]);
    }

    /**
     * The entry with the definition and pronunciation that Utils takes from its article for the
     * dictionary's sametypesequence: h (HTML table), x (XDXF), else m (plain text).
     */
    private static Word toWord(Dict d, int i) {
        String content = new String(d.data, d.offsets[i], d.sizes[i], StandardCharsets.UTF_8);
        Word word = new Word();
        word.setMatched(d.words[i]);
        word.setContent(content);
        word.setDictName(d.bookName);
        word.setSameTypeSequence(d.sameTypeSequence);
        if (Constants.SAMETYPESEQUENCE_H.equals(d.sameTypeSequence)) {
            word.setDefinition(Utils.getImportantMeaningSameTypeSequenceH(content));
            word.setPronunciation(Utils.getHtmlPronunciation(content));
        } else if (Constants.SAMETYPESEQUENCE_X.equals(d.sameTypeSequence)) {
            word.setDefinition(Utils.getImportantMeaningSameTypeSequenceX(content));
            word.setPronunciation("");
        } else {
            word.setDefinition(Utils.getImportantMeaningSameTypeSequenceM(content));
            word.setPronunciation(Utils.getPronunciationSameTypeSequenceM(content));
        }
        return word;
    }

    /**
     * One StarDict dictionary held in memory.
     */
    private static final class Dict {
        final String bookName;
        final String sameTypeSequence;
        final String[] words;
        /**
         * words lower-cased with Locale.ROOT, index for index.
         */
        final String[] folded;
        final int[] offsets;
        final int[] sizes;
        /**
         * The whole .dict file.
         */
        final byte[] data;

        Dict(File folder, String name) throws IOException {
            String book = null;
            String sequence = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(folder, name + ".ifo")), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq == -1)
                        continue;
                    String key = line.substring(0, eq).trim();
                    if ("bookname".equals(key))
                        book = line.substring(eq + 1).trim();
                    else if ("sametypesequence".equals(key))
                        sequence = line.substring(eq + 1).trim();
                }
            } finally {
                reader.close();
            }
            bookName = book;
            sameTypeSequence = sequence;

            byte[] idx = readFile(new File(folder, name + ".idx"));
            List<String> wordList = new ArrayList<>();
            List<int[]> places = new ArrayList<>();
            int p = 0;
            while (p < idx.length) {
                int nul = p;
                while (nul < idx.length && idx[nul] != 0)
                    nul++;
                if (nul + 9 > idx.length)
                    throw new IOException("Truncated index: " + name + ".idx");
                wordList.add(new String(idx, p, nul - p, StandardCharsets.UTF_8));
                places.add(new int[]{readInt(idx, nul + 1), readInt(idx, nul + 5)});
                p = nul + 9;
            }
            int count = wordList.size();
            words = wordList.toArray(new String[count]);
            folded = new String[count];
            offsets = new int[count];
            sizes = new int[count];
            for (int i = 0; i < count; i++) {
                folded[i] = fold(words[i]);
                offsets[i] = places.get(i)[0];
                sizes[i] = places.get(i)[1];
            }
            data = readFile(new File(folder, name + ".dict"));
        }

        private static int readInt(byte[] b, int at) {
            return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16)
                    | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
        }

        private static byte[] readFile(File file) throws IOException {
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return bytes;
        }
    }
}
