/*
 * Reads a PDF's signatures to decide its FileSignatureState and a date for it. One pass over all
 * signature dictionaries tracks the signature placed latest in the file and the time-stamp token
 * with the latest generation time, whether a document timestamp or one attached to a signer; a
 * found token decides the result before the latest signature does.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import com.cz.cgm.tsman.erepository.FileSignatureState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Finds the signature state of a PDF: NotSigned; SignedWithoutTimestamp, dated with the expiry of the
 * latest signature's signing certificate; SignedWithTimestamp when a signature carries a time-stamp
 * or the file has a document timestamp, dated with the expiry of the latest time-stamp's TSA
 * certificate.
 */
public class PdfTimestampExtractor {
    public PdfTimestampExtractorResult extractPdfLastTimestampDate(String path) throws Exception {
        // The whole file stays in memory because getContents(pdf) cuts each signature's bytes out
        // of it by byte range; a read error propagates unchanged, while a load failure is wrapped
        // below.
        byte[] pdf = Files.readAllBytes(Path.of(path));
        PDDocument document;
        try {
            document = PDDocument.load(pdf);
        } catch (IOException e) {
            throw new Exception(String.format("Not supported document: %s", e.getMessage()), e);
        }
        try (document) {
            PDSignature lastSignature = null;
            TimeStampToken lastTimestamp = null;
            // byteRange[2] is where the second signed segment starts, just after the signature's
            // contents: ranges [0, 100, 200, 50] and [0, 400, 500, 60] compare 200 with 500, so
            // the second is later.
            for (PDSignature signature : document.getSignatureDictionaries()) {
                // the latest signature covers the longest part of the file
                if (lastSignature == null || signature.getByteRange()[2] > lastSignature.getByteRange()[2]) {
                    lastSignature = signature;
                }
                CMSSignedData signedData = new CMSSignedData(signature.getContents(pdf));
                List<TimeStampToken> timestamps = new ArrayList<>();
                // A document timestamp's contents are the time-stamp token itself.
                if ("ETSI.RFC3161".equals(signature.getSubFilter())) {
                    timestamps.add(new TimeStampToken(signedData));
                }
                for (SignerInformation signer : signedData.getSignerInfos()) {
                    // An ordinary signature can carry its time-stamp as an unsigned signer
                    // attribute; only the first attribute value is read.
                    Attribute attribute = signer.getUnsignedAttributes() == null ? null
                            : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                    if (attribute != null) {
                        timestamps.add(new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0))));
                    }
                }
                for (TimeStampToken timestamp : timestamps) {
                    // Strictly after keeps the first token found when two share a generation time.
                    if (lastTimestamp == null || timestamp.getTimeStampInfo().getGenTime().after(lastTimestamp.getTimeStampInfo().getGenTime())) {
                        lastTimestamp = timestamp;
                    }
                }
            }
            // No signature dictionary at all gives NotSigned with no date.
            if (lastSignature == null) {
                return new PdfTimestampExtractorResult(FileSignatureState.NotSigned, null);
            }
            if (lastTimestamp != null) {
                // A file whose only signature is a document timestamp also ends here, since that
                // signature set lastSignature; the date is the TSA certificate's expiry.
                return new PdfTimestampExtractorResult(FileSignatureState.SignedWithTimestamp, getSigningCertificateExpiry(lastTimestamp.toCMSSignedData()));
            }
            return new PdfTimestampExtractorResult(FileSignatureState.SignedWithoutTimestamp, getSigningCertificateExpiry(new CMSSignedData(lastSignature.getContents(pdf))));
        }
    }

    /**
     * Uses the first signer and its matching embedded certificate; no signer throws
     * NoSuchElementException, and a certificate that is not embedded gives null.
     */
    private static Date getSigningCertificateExpiry(CMSSignedData signedData) {
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        Collection<X509CertificateHolder> certificates = signedData.getCertificates().getMatches(signer.getSID());
        return certificates.isEmpty() ? null : certificates.iterator().next().getNotAfter();
    }
}
