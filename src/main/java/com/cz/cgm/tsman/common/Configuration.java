/*
 * Resolves every location from JVM system properties read on each call, so a property set at
 * runtime, as the tests do with cgmtsman.home, takes effect at once. Without cgmtsman.home the
 * home folder is cgmtsman, relative to the working directory, and the logs and working folders are
 * fixed subpaths of it.
 */
package com.cz.cgm.tsman.common;

import com.cz.cgm.tsman.CgmTSManServer;

import java.io.File;
import java.nio.file.Path;

/**
 * Folders, files, service addresses and the /aisinit user, from JVM settings: the home folder
 * (cgmtsman.home) holds the settings file, the app logs and the working folders.
 */
public class Configuration {
    private static Path getHomePath() {
        return Path.of(System.getProperty("cgmtsman.home", "cgmtsman"));
    }

    public static Path getSettingsFile() {
        return getHomePath().resolve(CgmTSManServer.SETTINGS_FILE_NAME);
    }

    public static File getGeneralAppLogFile() {
        return getHomePath().resolve("logs/general.log").toFile();
    }

    public static File getAnalysisAppLogFile() {
        return getHomePath().resolve("logs/analysis.log").toFile();
    }

    public static File getRtsAppLogFile() {
        return getHomePath().resolve("logs/rts.log").toFile();
    }

    public static Path getAnalysisPath() {
        return getHomePath().resolve("analysis");
    }

    public static Path getRtsSourcePath() {
        return getHomePath().resolve("rts/source");
    }

    public static Path getRtsResultPath() {
        return getHomePath().resolve("rts/result");
    }

    /**
     * Each service address falls back to a local default when its property is unset.
     */
    public static String getNccUrl() {
        return System.getProperty("cgmtsman.nccUrl", "http://localhost:8090/ncc/token");
    }

    public static String getERepositoryUrl() {
        return System.getProperty("cgmtsman.erepositoryUrl", "http://localhost:8090/erepository");
    }

    public static String getUserName() {
        return System.getProperty("cgmtsman.userName", "cgm");
    }

    public static String getUserPassword() {
        return System.getProperty("cgmtsman.userPassword", "CHANGE_ME_PASSWORD");
    }

    /**
     * The caller supplies the fallback, returned when cgmtsman.restampingUrl is unset.
     */
    public static String getRestampingUrl(String defaultUrl) {
        return System.getProperty("cgmtsman.restampingUrl", defaultUrl);
    }
}
