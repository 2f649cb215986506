/*
 * Pairs a signature state, kept as its enum constant name, with a certificate expiry date that may
 * be null.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import com.cz.cgm.tsman.erepository.FileSignatureState;

import java.util.Date;

public class PdfTimestampExtractorResult {
    private final String fileSignatureState;
    private final Date lastTimestampDate;

    public PdfTimestampExtractorResult(FileSignatureState fileSignatureState, Date lastTimestampDate) {
        // A null state throws NullPointerException here.
        this.fileSignatureState = fileSignatureState.name();
        this.lastTimestampDate = lastTimestampDate;
    }

    public String getFileSignatureState() {
        return fileSignatureState;
    }

    /** The expiry of the certificate that the file's signature state rests on. */
    public Date getLastTimestampDate() {
        return lastTimestampDate;
    }

    @Override
    public String toString() {
        // A null date prints as null.
        return String.format("fileSignatureState: %s | lastTimestampDate: %s", fileSignatureState, lastTimestampDate);
    }
}
