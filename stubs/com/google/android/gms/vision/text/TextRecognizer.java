// Stand-in for Google Play services' com.google.android.gms.vision.text.TextRecognizer (the Play
// services app that runs the recogniser on the phone is not here): each frame's bitmap goes to
// Debian's `tesseract` command as a PNG, and its TSV word list comes back as TextBlocks, one per
// tesseract block, with the lines of a block joined by "\n" and the block's box in frame pixels.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognizer extends Detector<TextBlock> {
    /**
     * The tesseract languages installed on this machine, "+"-joined; found on first use.
     */
    private static String languages;

    private TextRecognizer() {
    }

    public boolean isOperational() {
        return true;
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png");
            OutputStream out = new FileOutputStream(image);
            try {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            List<String> rows = run("tesseract", image.getPath(), "stdout", "-l", installedLanguages(), "tsv");

            // TSV columns: level page_num block_num par_num line_num word_num left top width
            // height conf text. Level 5 rows are words.
            Map<String, Rect> boxes = new LinkedHashMap<>();
            Map<String, Map<String, StringBuilder>> lines = new LinkedHashMap<>();
            for (String row : rows) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !"5".equals(c[0])) {
                    continue;
                }
                String word = c[11].trim();
                if (word.isEmpty()) {
                    continue;
                }
                String blockKey = c[1] + "/" + c[2];
                String lineKey = c[3] + "/" + c[4];
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                Rect wordBox = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
                Rect box = boxes.get(blockKey);
                if (box == null) {
                    boxes.put(blockKey, wordBox);
                    lines.put(blockKey, new LinkedHashMap<String, StringBuilder>());
                } else {
                    box.union(wordBox);
                }
                Map<String, StringBuilder> blockLines = lines.get(blockKey);
                StringBuilder line = blockLines.get(lineKey);
                if (line == null) {
                    blockLines.put(lineKey, new StringBuilder(word));
                } else {
                    line.append(' ').append(word);
                }
            }
            int key = 0;
            for (Map.Entry<String, Rect> block : boxes.entrySet()) {
                StringBuilder value = new StringBuilder();
                for (StringBuilder line : lines.get(block.getKey()).values()) {
                    if (value.length() > 0) {
                        value.append('\n');
                    }
                    value.append(line);
                }
                blocks.append(key++, new TextBlock(value.toString(), block.getValue()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    /**
     * Every installed language but the orientation data "osd", English last: tesseract favours
     * the first language, and English first drops the Vietnamese and Italian accents.
     */
    private static synchronized String installedLanguages() throws IOException, InterruptedException {
        if (languages == null) {
            List<String> names = new ArrayList<>();
            boolean english = false;
            // The first line is the "List of available languages in ..." header.
            List<String> rows = run("tesseract", "--list-langs");
            for (String name : rows.subList(1, rows.size())) {
                name = name.trim();
                if (name.equals("eng")) {
                    english = true;
                } else if (!name.isEmpty() && !name.equals("osd")) {
                    names.add(name);
                }
            }
            if (english) {
                names.add("eng");
            }
            languages = String.join("+", names);
        }
        return languages;
    }

    private static List<String> run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        List<String> rows = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String row;
            while ((row = reader.readLine()) != null) {
                rows.add(row);
            }
            process.waitFor();
        } finally {
            process.destroy();
        }
        return rows;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
