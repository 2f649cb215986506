/*
 * Turns an AIS token into the Authorization header value that PdfDocumentExtender sends.
 */
package com.cz.cgm.tsman.erepository.timestamp;

/**
 * Credential for the timestamp service: the AIS token, sent as a bearer token.
 */
public class TokenTimestampCredential {
    private final String token;

    /** The password is not sent: a token credential authorises with the token alone. */
    public TokenTimestampCredential(String token, String password) {
        this.token = token;
    }

    /**
     * A null token yields the text Bearer null.
     */
    public String getAuthorization() {
        return "Bearer " + token;
    }
}
