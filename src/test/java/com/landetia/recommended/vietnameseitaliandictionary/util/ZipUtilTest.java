/*
 * Plain JUnit tests of ZipUtil.unzip on small archives built in a temporary folder.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each name becomes one entry whose content is the name itself, so an unpacked file can be
     * checked against its own path. No directory entries are written, so unzip has to create the
     * parent folders.
     */
    private File zip(String... names) throws IOException {
        File archive = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return archive;
    }

    @Test
    public void unzipsNestedEntriesWithoutDirectoryEntries() throws IOException {
        File dest = tmp.newFolder("dict_data");
        ZipUtil.unzip(zip("dictfolder/vi/vi.ifo"), dest);
        assertEquals("dictfolder/vi/vi.ifo", new String(Files.readAllBytes(new File(dest, "dictfolder/vi/vi.ifo").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAnEntryThatEscapesTheTargetFolder() throws IOException {
        File dest = tmp.newFolder("dict");
        try {
            // "../dict2/evil.txt" resolves to a sibling of the target folder inside the temporary
            // root. unzip must throw an IOException whose message mentions "outside".
            ZipUtil.unzip(zip("../dict2/evil.txt"), dest);
            fail("an entry outside the target was written");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        // The sibling folder was never created, so the entry was refused before anything was
        // written.
        assertFalse(new File(tmp.getRoot(), "dict2").exists());
    }
}
