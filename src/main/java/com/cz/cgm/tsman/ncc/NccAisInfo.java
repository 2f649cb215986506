/*
 * Request body for NCC: with field visibility ANY, Jackson serialises the private fields directly,
 * so the JSON keys are the field names and no getters are needed.
 */
package com.cz.cgm.tsman.ncc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The AIS whose token is asked for, sent to NCC as JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NccAisInfo {
    private final String aisType;
    private final String aisUrl;
    private final String aswKey;
    private final String aswSerial;
    private final String lsmClid;

    public NccAisInfo(String aisType, String aisUrl, String aswKey, String aswSerial, String lsmClid) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;
        this.aswKey = aswKey;
        this.aswSerial = aswSerial;
        this.lsmClid = lsmClid;
    }
}
