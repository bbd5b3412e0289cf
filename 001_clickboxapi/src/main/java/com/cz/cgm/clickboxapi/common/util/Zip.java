/*
 * Copies one file into a new temporary zip under a chosen entry name and returns its path; nothing
 * here deletes the archive.
 */
package com.cz.cgm.clickboxapi.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

    /** Zabalí soubor do dočasného zipu s jedinou položkou entryName. */
    public Path zipFile(Path file, String entryName) throws IOException {
        Path zip = createTempFile("clickbox", ".zip");
        // Try-with-resources closes the stream, which writes the zip's central directory, before
        // the path is returned.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            Files.copy(file, out);
            out.closeEntry();
        }
        return zip;
    }

    public Path createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix);
    }
}
