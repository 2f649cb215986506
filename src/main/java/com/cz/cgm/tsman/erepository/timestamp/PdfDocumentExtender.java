/*
 * Adds a document timestamp to a PDF: extendPdfSignature marks a new signature as an RFC 3161
 * timestamp, and PDFBox calls getTimeStampToken with the bytes to cover while saving. The callback
 * hashes those bytes, asks the service for a token with the AIS credential, checks the reply and
 * returns the token for PDFBox to embed.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import com.cz.cgm.tsman.Glb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * Extends a PDF with a document timestamp (RFC 3161) from a timestamp service, as an incremental
 * update.
 */
public class PdfDocumentExtender {
    public void extendPdfSignature(String tsaUrl, TokenTimestampCredential credential, String sourcePath, String resultPath) throws IOException {
        // The source is loaded before the output opens, so a source that fails to load leaves
        // resultPath untouched.
        try (PDDocument document = PDDocument.load(new File(sourcePath)); OutputStream out = new FileOutputStream(resultPath)) {
            PDSignature signature = new PDSignature();
            signature.setType(COSName.DOC_TIME_STAMP);
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
            document.addSignature(signature, content -> getTimeStampToken(tsaUrl, credential, content));
            // Saving incrementally appends the new signature after the existing bytes, so earlier
            // signatures keep covering unchanged data; the callback runs during this call.
            document.saveIncremental(out);
        }
    }

    private byte[] getTimeStampToken(String tsaUrl, TokenTimestampCredential credential, InputStream content) throws IOException {
        try {
            TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
            // Requesting the certificate makes the TSA include it in the token, which
            // PdfTimestampExtractor needs to find the TSA certificate's expiry.
            requestGenerator.setCertReq(true);
            TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(content.readAllBytes()), new BigInteger(64, new SecureRandom()));
            Glb.LogTimeStampRequest(request);
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.CONTENT_TYPE, "application/timestamp-query");
            headers.set(HttpHeaders.AUTHORIZATION, credential.getAuthorization());
            TimeStampResponse response = new TimeStampResponse(new RestTemplate().postForObject(tsaUrl, new HttpEntity<>(request.getEncoded(), headers), byte[].class));
            Glb.LogTimeStampResponse(response);
            // validate throws TSPException when the reply does not match the request or was not
            // granted, so a token is present on the next line.
            response.validate(request);
            return response.getTimeStampToken().getEncoded();
        } catch (GeneralSecurityException | TSPException e) {
            // The callback may only throw IOException, so digest and timestamp errors are wrapped.
            throw new IOException(e);
        }
    }
}
