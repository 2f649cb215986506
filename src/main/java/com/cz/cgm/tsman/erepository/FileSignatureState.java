package com.cz.cgm.tsman.erepository;

/**
 * fromValue needs the exact constant name, as PdfTimestampExtractorResult stores it; other text
 * throws IllegalArgumentException.
 */
public enum FileSignatureState {
    Unknown,
    NotSigned,
    SignedWithoutTimestamp,
    SignedWithTimestamp,
    Unrecognized;

    public static FileSignatureState fromValue(String value) {
        return valueOf(value);
    }
}
