/*
 * Holds one AIS entry: type and URL are fixed at construction and identify it, while the ASW key,
 * serial, LSM client id and token can be replaced later, so an instance already handed out can be
 * updated in place.
 */
package com.cz.cgm.tsman;

/**
 * An AIS registered through AISINIT: its type and URL identify it, the ASW key, serial and LSM
 * client id are sent to NCC for its token.
 */
public class AisInfo {
    /**
     * Final because type and URL form the entry's identity, the same pair that AisInfoKey
     * compares.
     */
    private final String aisType;
    private final String aisUrl;
    private String aswKey;
    private String aswSerial;
    private String lsmClid;
    /**
     * Not set by the constructor, so a new entry starts with a null token until one is stored.
     */
    private String token;

    public AisInfo(String aisType, String aisUrl, String aswKey, String aswSerial, String lsmClid) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;
        this.aswKey = aswKey;
        this.aswSerial = aswSerial;
        this.lsmClid = lsmClid;
    }

    public String getAisType() {
        return aisType;
    }

    public String getAisUrl() {
        return aisUrl;
    }

    public String getAswKey() {
        return aswKey;
    }

    public void setAswKey(String aswKey) {
        this.aswKey = aswKey;
    }

    public String getAswSerial() {
        return aswSerial;
    }

    public void setAswSerial(String aswSerial) {
        this.aswSerial = aswSerial;
    }

    public String getLsmClid() {
        return lsmClid;
    }

    public void setLsmClid(String lsmClid) {
        this.lsmClid = lsmClid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
