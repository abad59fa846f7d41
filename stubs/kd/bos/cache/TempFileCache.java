// Stand-in for the host platform: temporary files in a folder (setting kflow.temp.dir, default a
// folder in the system's temp dir); a file's URL is its file: URI.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.host.Settings;

public class TempFileCache {
    private Path newFile(String name) throws IOException {
        Path folder = Paths.get(Settings.get("kflow.temp.dir", System.getProperty("java.io.tmpdir") + "/kflow-temp"), UUID.randomUUID().toString());
        Files.createDirectories(folder);
        return folder.resolve(name);
    }

    /**
     * The timeout argument is ignored here, so saved files stay until deleted; the platform's
     * temporary file cache drops a file once that timeout has passed.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = newFile(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A zip of the files at the URLs, each under its own name. */
    public String compress(String zipName, String[] urls, int timeout) {
        try {
            Path zip = newFile(zipName);
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
                for (String url : urls) {
                    Path file = Paths.get(URI.create(url));
                    zipOut.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    Files.copy(file, zipOut);
                    zipOut.closeEntry();
                }
            }
            return zip.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
