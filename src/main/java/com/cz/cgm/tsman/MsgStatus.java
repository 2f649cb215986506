/*
 * Carries a request's outcome as a numeric code and text; errors take both from one ERR_CODE
 * constant, so code and text always match.
 */
package com.cz.cgm.tsman;

/**
 * Result of a request: code 0 is OK, an error carries the code and text of its ERR_CODE.
 */
public class MsgStatus {
    /**
     * Error codes start at 1 because 0 belongs to createOK; the test expects 1 for an empty
     * aisType and 2 for a null aisUrl.
     */
    public enum ERR_CODE {
        AISTYPE_REQUIRED(1, "aisType is required"),
        AISURL_REQUIRED(2, "aisUrl is required"),
        AISINFO_DATA_NOT_FOUND(3, "AIS info data not found");

        private final int code;
        private final String text;

        ERR_CODE(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    private final int statusCode;
    private final String statusText;

    /**
     * Private, so a status exists only through createOK or createErr.
     */
    private MsgStatus(int statusCode, String statusText) {
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public static MsgStatus createOK() {
        return new MsgStatus(0, "OK");
    }

    public static MsgStatus createErr(ERR_CODE errCode) {
        return new MsgStatus(errCode.code, errCode.text);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }
}
