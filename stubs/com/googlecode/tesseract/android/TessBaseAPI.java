// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI: the library is served,
// but its native libraries are Android's and cannot load on this JVM. init() records the data
// path (the folder holding tessdata/) and the "+"-joined languages; getUTF8Text() runs Debian's
// `tesseract` command on the image with --tessdata-dir DATAPATH/tessdata and -l LANGUAGES.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    private String dataPath;
    private String language;
    private Bitmap image;
    /**
     * The tesseract run in progress, so that stop() from another thread can end it.
     */
    private volatile Process process;

    public TessBaseAPI() {
    }

    /**
     * Returns false, and keeps nothing, when a language's traineddata file is missing from
     * datapath/tessdata.
     */
    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        for (String lang : language.split("\\+")) {
            if (!new File(tessdata, lang + ".traineddata").isFile()) {
                return false;
            }
        }
        this.dataPath = datapath;
        this.language = language;
        return true;
    }

    public void setImage(Bitmap bmp) {
        image = bmp;
    }

    /**
     * The recognised text of the image set last, without leading and trailing white space; empty
     * when none is found or the run was stopped.
     */
    public String getUTF8Text() {
        File png = null;
        try {
            png = File.createTempFile("tess", ".png");
            OutputStream out = new FileOutputStream(png);
            try {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Process running = new ProcessBuilder("tesseract", png.getPath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getPath(),
                    "-l", language,
                    "-c", "page_separator=")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process = running;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                InputStream in = running.getInputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    text.write(buffer, 0, length);
                }
                running.waitFor();
            } finally {
                process = null;
                running.destroy();
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    /**
     * Ends a recognition that getUTF8Text() is running on another thread.
     */
    public void stop() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    /**
     * Forgets the image.
     */
    public void clear() {
        image = null;
    }

    /**
     * Ends any recognition and forgets the data path, languages and image.
     */
    public void end() {
        stop();
        image = null;
        dataPath = null;
        language = null;
    }
}
