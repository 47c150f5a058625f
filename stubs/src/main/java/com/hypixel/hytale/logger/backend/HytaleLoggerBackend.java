// Stand-in for the Hytale server, not the real API: prints every record, appends it to the server
// log file and hands it to each subscribed list.
package com.hypixel.hytale.logger.backend;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;

public final class HytaleLoggerBackend {
    private static final DateTimeFormatter LINE_TIME =
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FILE_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneOffset.UTC);
    private static final List<CopyOnWriteArrayList<LogRecord>> SUBSCRIBERS = new CopyOnWriteArrayList<>();
    private static Writer file;

    private HytaleLoggerBackend() {
    }

    public static void subscribe(CopyOnWriteArrayList<LogRecord> records) {
        SUBSCRIBERS.add(records);
    }

    public static void unsubscribe(CopyOnWriteArrayList<LogRecord> records) {
        // By identity: two lists with equal contents are still two subscribers.
        SUBSCRIBERS.removeIf(subscriber -> subscriber == records);
    }

    /** Opens logs/<yyyy-MM-dd_HH-mm-ss>_server.log under the folder; records go there from now on. */
    public static synchronized void openLogFile(Path folder) throws IOException {
        closeLogFile();
        Path path = folder.resolve("logs").resolve(FILE_TIME.format(Instant.now()) + "_server.log");
        Files.createDirectories(path.getParent());
        file = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
    }

    public static synchronized void closeLogFile() throws IOException {
        if (file != null) file.close();
        file = null;
    }

    public static synchronized void publish(LogRecord record) {
        String line = "[" + LINE_TIME.format(record.getInstant()) + " " + record.getLevel().getName() + "] ["
            + record.getLoggerName() + "] " + record.getMessage();
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line += "\n" + trace.toString().stripTrailing().replace("\r\n", "\n");
        }
        System.out.println(line);
        if (file != null) {
            try {
                file.write(line + "\n");
                file.flush();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        for (CopyOnWriteArrayList<LogRecord> subscriber : SUBSCRIBERS) {
            subscriber.add(record);
        }
    }
}
