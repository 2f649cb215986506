/*
 * Static helpers: timestamped lines in three log files, zipping and deleting files, clearing the
 * working folders, pacing work to an hourly rate and reading a token's expiry and SAP id. The log,
 * clear and delete helpers log I/O errors and carry on, while zipFile and saveFile pass them to
 * the caller.
 */
package com.cz.cgm.tsman.common;

import cz.cgm.nevil.token.TokenParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Static synchronized locks the class, so writers in this JVM append whole lines without
     * interleaving; a line is the local time as yyyy-MM-dd HH:mm:ss.SSS, a bar, the message and
     * the platform line separator.
     */
    public static synchronized void writeToAppLog(LogType logType, String message) {
        File logFile = logType == LogType.ANALYSIS ? Configuration.getAnalysisAppLogFile()
                : logType == LogType.RTS ? Configuration.getRtsAppLogFile() : Configuration.getGeneralAppLogFile();
        try {
            Files.createDirectories(logFile.toPath().getParent());
            Files.writeString(logFile.toPath(), String.format("%s|%s%n", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")), message),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.error(String.format("writeToAppLog->IOException|%s", e.toString()));
        }
    }

    /** Zips the file beside itself, under its name with the time appended. */
    public static void zipFile(File file, boolean deleteOriginal) throws IOException {
        // The name is the file's name, a dot, the current time as yyyyMMddHHmmss and .zip, so two
        // zips of one file within the same second write to the same name.
        File zip = new File(file.getParentFile(), String.format("%s.%s.zip", file.getName(), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
        // Deletion happens only after the zip stream closed without error, so a failed zip leaves
        // the original in place.
        if (deleteOriginal) {
            Files.delete(file.toPath());
        }
    }

    /** Creates the working folders and deletes what a previous run left there, except the test file. */
    public static void clearWorkingDirectories() {
        for (Path directory : List.of(Configuration.getAnalysisPath(), Configuration.getRtsSourcePath(), Configuration.getRtsResultPath())) {
            try {
                // Creating the folder first keeps Files.list from failing on a missing folder; an
                // error in one folder is logged and the loop moves to the next.
                Files.createDirectories(directory);
                try (Stream<Path> files = Files.list(directory)) {
                    // Only direct entries are removed; a subfolder that is not empty cannot be
                    // deleted, and that failure is only logged.
                    files.filter(file -> !file.getFileName().toString().equals("cgmtsmantest.pdf")).forEach(Utils::tryDeleteFileIfExists);
                }
            } catch (IOException e) {
                logger.error(String.format("clearWorkingDirectories->IOException|%s", e.toString()));
            }
        }
    }

    public static void saveFile(byte[] content, Path path) throws IOException {
        Files.write(path, content);
    }

    public static void tryDeleteFileIfExists(Path path) {
        try {
            if (path != null) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            logger.error(String.format("tryDeleteFileIfExists->IOException|%s", e.toString()));
        }
    }

    /** Waits until 3600 / maxNumberPerHour seconds have passed since last. */
    public static void dynamicDelay(int maxNumberPerHour, Instant last) throws InterruptedException {
        if (last != null) {
            // The gap is 3600000 / maxNumberPerHour ms minus the time already passed: 20 per hour
            // gives 180000 ms, so 60 s after last it sleeps 120000 ms. A null last means no wait,
            // and a rate of 0 makes the division throw ArithmeticException.
            long delay = 3600_000L / maxNumberPerHour - Duration.between(last, Instant.now()).toMillis();
            if (delay > 0) {
                Thread.sleep(delay);
            }
        }
    }

    public static boolean tokenIsValid(String token) {
        try {
            // Any parse failure, including a null or malformed token, counts as invalid; expiry is
            // compared with the local clock.
            return TokenParser.parse(token).getExpiresAt().isAfter(LocalDateTime.now());
        } catch (Exception e) {
            return false;
        }
    }

    public static String deriveSapId(String token) {
        try {
            return TokenParser.parse(token).getTenant().getSapId();
        } catch (Exception e) {
            return "";
        }
    }
}
