/*
 * Loads settings once, at construction, into a Properties object, with the AIS entries kept inside
 * it as a JSON array under aisInfoList and turned into AisInfo objects. Limits are read from the
 * loaded properties on each call; close writes the properties, with the current AIS list, to the
 * home folder.
 */
package com.cz.cgm.tsman.common;

import com.cz.cgm.tsman.AisInfo;
import com.cz.cgm.tsman.CgmTSManServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings (properties XML) from the home folder's settings file, else from the default one
 * shipped with the application. A limit set as "name.SAPID" wins over the general "name".
 */
public class AppConfig {
    private final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    private final Properties properties = new Properties();
    private List<AisInfo> aisInfoList = new ArrayList<>();
    private Instant lastLoad = null;

    public AppConfig() {
        Path settingsFile = Configuration.getSettingsFile();
        // The home folder's file is used only if it exists; otherwise the classpath copy is read,
        // and a missing resource ends in the catch below.
        try (InputStream in = Files.exists(settingsFile) ? Files.newInputStream(settingsFile)
                : AppConfig.class.getClassLoader().getResourceAsStream(CgmTSManServer.SETTINGS_FILE_NAME)) {
            properties.loadFromXML(in);
            JSONArray list = new JSONArray(properties.getProperty("aisInfoList", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // optString yields an empty string for an absent key, so a partial entry still
                // becomes an AisInfo with empty fields.
                aisInfoList.add(new AisInfo(item.optString("aisType"), item.optString("aisUrl"), item.optString("aswKey"), item.optString("aswSerial"), item.optString("lsmClid")));
            }
            lastLoad = Instant.now();
        } catch (Exception e) {
            // Any failure is only logged: lastLoad stays null and the list keeps whatever entries
            // were read before it.
            logger.error(String.format("AppConfig->Exception|%s", e.toString()));
        }
    }

    /** Writes the settings, with the AIS entries, to the home folder's settings file. */
    public void close() {
        // Each AisInfo is converted through its getters, so the stored objects carry the keys the
        // constructor reads back.
        properties.setProperty("aisInfoList", new JSONArray(aisInfoList).toString());
        try {
            Files.createDirectories(Configuration.getSettingsFile().getParent());
            try (OutputStream out = Files.newOutputStream(Configuration.getSettingsFile())) {
                properties.storeToXML(out, "CgmTSMan settings");
            }
        } catch (Exception e) {
            logger.error(String.format("close->Exception|%s", e.toString()));
        }
    }

    public Instant getLastLoad() {
        return lastLoad;
    }

    public List<AisInfo> getAisInfoList() {
        return aisInfoList;
    }

    public void setAisInfoList(List<AisInfo> aisInfoList) {
        this.aisInfoList = aisInfoList;
    }

    private int getInt(String name, String sapId) {
        // name.SAPID wins, then name, then 0: with aisAnalNumberPerHour.SAP001=20 and
        // aisAnalNumberPerHour=10, SAP001 gets 20 and SAP002 gets 10; with neither set both get 0.
        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(name + "." + sapId, properties.getProperty(name, "0")).trim());
    }

    public int getAisAnalMaxRepoFiles(String sapId) {
        return getInt("aisAnalMaxRepoFiles", sapId);
    }

    public int getAisAnalNumberPerHour(String sapId) {
        return getInt("aisAnalNumberPerHour", sapId);
    }

    public int getAisRtsMaxRepoFiles(String sapId) {
        return getInt("aisRtsMaxRepoFiles", sapId);
    }

    public int getAisRtsNumberPerHour(String sapId) {
        return getInt("aisRtsNumberPerHour", sapId);
    }

    public int getFocusedDaysToExpiration() {
        // With an empty SAP id the first key looked up is focusedDaysToExpiration. with a trailing
        // dot, then the plain name.
        return getInt("focusedDaysToExpiration", "");
    }
}
