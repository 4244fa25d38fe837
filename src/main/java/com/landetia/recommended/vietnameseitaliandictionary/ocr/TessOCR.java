package com.landetia.recommended.vietnameseitaliandictionary.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.landetia.recommended.vietnameseitaliandictionary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tesseract OCR for the languages that Mobile Vision does not read. Its data files live in the
 * tessdata folder of getOcrDir(), saved there under the names of R.array.tessdata_file_list; the
 * entry at a language code's index in R.array.tessdata_array_language_codes lists that language's
 * files, comma-separated.
 */
public class TessOCR {
    private static final String TRAINEDDATA = ".traineddata";

    private final Context context;
    private final String[] languageCodes;
    private final String[] languageFiles;
    /**
     * Null until initMultipleOCR succeeds.
     */
    private volatile TessBaseAPI mTess;

    public TessOCR(Context context) {
        this.context = context;
        languageCodes = context.getResources().getStringArray(R.array.tessdata_array_language_codes);
        languageFiles = context.getResources().getStringArray(R.array.tessdata_file_list);
    }

    /**
     * The folder that holds tessdata/.
     */
    public String getOcrDir() {
        return new File(context.getExternalFilesDir(null), "ocr").getAbsolutePath();
    }

    /**
     * True when every language has an entry in the tessdata arrays and all of its files are in
     * getOcrDir()/tessdata.
     */
    public boolean checkOCRSupport(String[] langs) {
        for (String lang : langs) {
            String[] files = filesOf(lang);
            if (files == null) {
                return false;
            }
            for (String file : files) {
                if (!new File(getOcrDir() + "/tessdata/" + file).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts Tesseract with the traineddata files of all the given languages, in their order.
     * Any earlier engine is ended first; if the data is incomplete, no engine is left.
     */
    public synchronized void initMultipleOCR(String[] langs) {
        List<String> names = new ArrayList<>();
        for (String lang : langs) {
            String[] files = filesOf(lang);
            if (files == null) {
                continue;
            }
            for (String file : files) {
                // Tesseract names a language by its data file: "ita.traineddata" is "ita".
                if (file.endsWith(TRAINEDDATA)) {
                    names.add(file.substring(0, file.length() - TRAINEDDATA.length()));
                }
            }
        }
        onDestroy();
        TessBaseAPI tess = new TessBaseAPI();
        if (tess.init(getOcrDir(), String.join("+", names))) {
            mTess = tess;
        }
    }

    /**
     * The text Tesseract reads in the bitmap; empty when nothing is read or Tesseract has not
     * been started.
     */
    public String getOCRResult(Bitmap bitmap) {
        TessBaseAPI tess = mTess;
        if (tess == null) {
            return "";
        }
        tess.setImage(bitmap);
        String result = tess.getUTF8Text();
        tess.clear();
        return result;
    }

    /**
     * Ends a getOCRResult that is running on another thread.
     */
    public void stopRecognition() {
        TessBaseAPI tess = mTess;
        if (tess != null) {
            tess.stop();
        }
    }

    public void onDestroy() {
        TessBaseAPI tess = mTess;
        mTess = null;
        if (tess != null) {
            tess.end();
        }
    }

    /**
     * The data files of a language code, or null when the code has no tessdata entry.
     */
    private String[] filesOf(String lang) {
        int index = Arrays.asList(languageCodes).indexOf(lang);
        if (index == -1) {
            return null;
        }
        return languageFiles[index].split(",");
    }
}
