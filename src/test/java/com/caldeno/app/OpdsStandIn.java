package com.caldeno.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs stubs/opds_server.py on 127.0.0.1 with a free port over a folder of books, for a test or a start. */
public final class OpdsStandIn implements AutoCloseable {
    public final Process process;
    /** The catalog address to put in the QBooksUrl setting, e.g. http://127.0.0.1:40123/opds. */
    public final String url;

    public OpdsStandIn(File booksDir) throws IOException {
        process = new ProcessBuilder("python3", "stubs/opds_server.py", booksDir.getAbsolutePath(), "--host", "127.0.0.1", "--port", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening on ")) {
            process.destroy();
            throw new IOException("the OPDS stand-in did not start: " + line);
        }
        url = line.substring("listening on ".length()).trim();
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // The server's request log is not needed.
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Writes a small FB2 book with this title, author (first and last name) and genre into dir. */
    public static File writeFb2(File dir, String fileName, String title, String firstName, String lastName, String genre) throws IOException {
        dir.mkdirs();
        File file = new File(dir, fileName);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<genre>" + genre + "</genre><author><first-name>" + firstName + "</first-name><last-name>" + lastName + "</last-name></author>"
                + "<book-title>" + title + "</book-title><lang>ru</lang></title-info></description>"
                + "<body><section><title><p>Глава 1</p></title><p>Начало книги «" + title + "».</p></section></body></FictionBook>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
