/*
 * Parses JSON object text and keeps its aisType and aisUrl; a missing key becomes an empty string,
 * and text that is not a JSON object makes the constructor throw JSONException.
 */
package com.cz.cgm.tsman.core;

import org.json.JSONObject;

/**
 * The AIS of one server core database, read from its description {"aisType": ..., "aisUrl": ...}.
 */
public class AisInfoWrapper {
    private final String aisType;
    private final String aisUrl;

    public AisInfoWrapper(String databaseValue) {
        JSONObject json = new JSONObject(databaseValue);
        this.aisType = json.optString("aisType");
        this.aisUrl = json.optString("aisUrl");
    }

    public String getAisType() {
        return aisType;
    }

    public String getAisUrl() {
        return aisUrl;
    }
}
