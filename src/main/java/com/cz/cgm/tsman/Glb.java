/*
 * Static logging helpers that write the contents of a Bouncy Castle time-stamp request or
 * response, or of an incoming HTTP request, to the class logger, one info line per field between
 * "+" and "-" marker lines. Each method catches every exception from its field reads, so a missing
 * field cuts the rest of the dump short but never reaches the caller. CgmTSManServer.invoke calls
 * LogHttpServletRequest after authentication, passing the already-read body as a string.
 */
package com.cz.cgm.tsman;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Glb {
    private static final Logger logger = LoggerFactory.getLogger(Glb.class);

    /**
     * getEncoded is logged once as an array reference, once decoded as UTF-8 text and once as its
     * length. A null nonce makes toString(16) throw, which ends the dump at that point while the
     * closing marker is still written.
     */
    public static void LogTimeStampRequest(TimeStampRequest tsRequest) {
        logger.info(String.format("+LogTimeStampRequest"));
        try {
            logger.info(String.format("MessageImprintAlgOID: %s", tsRequest.getMessageImprintAlgOID().toString()));
            logger.info(String.format("Encoded: %s", tsRequest.getEncoded()));
            logger.info(String.format("Encoded_UTF-8: %s", IOUtils.toString(tsRequest.getEncoded(), "UTF-8")));
            logger.info(String.format("Encoded_length: %s", tsRequest.getEncoded().length));
            logger.info(String.format("CertReq: %s", tsRequest.getCertReq()));
            logger.info(String.format("MessageImprintDigest: %s", tsRequest.getMessageImprintDigest()));
            logger.info(String.format("MessageImprintDigest_UTF-8: %s", IOUtils.toString(tsRequest.getMessageImprintDigest(), "UTF-8")));
            logger.info(String.format("Nonce: %s", tsRequest.getNonce()));
            logger.info(String.format("Nonce_HEX: %s", tsRequest.getNonce().toString(16)));
        } catch(Exception e) {
            logger.error(String.format("LogTimeStampRequest->Exception|%s", e.toString()));
        }
        logger.info(String.format("-LogTimeStampRequest"));
    }

    /**
     * Only Tsa is checked for null. When the response carries no token, or the token has no nonce,
     * the dump stops early with a caught exception after the lines already written.
     */
    public static void LogTimeStampResponse(TimeStampResponse tsResponse) {
        logger.info(String.format("+LogTimeStampResponse"));
        try {
            logger.info(String.format("Status: %s", tsResponse.getStatusString()));
            logger.info(String.format("GenTime: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getGenTime()));
            if(tsResponse.getTimeStampToken().getTimeStampInfo().getTsa() != null){
                logger.info(String.format("Tsa: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getTsa().toString()));
            }
            logger.info(String.format("Serial number: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getSerialNumber()));
            logger.info(String.format("Policy: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getPolicy()));
            logger.info(String.format("Nonce: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getNonce()));
            logger.info(String.format("Nonce_HEX: %s", tsResponse.getTimeStampToken().getTimeStampInfo().getNonce().toString(16)));
        } catch(Exception e) {
            logger.error(String.format("LogTimeStampResponse->Exception|%s", e.toString()));
        }
        logger.info(String.format("-LogTimeStampResponse"));
    }

    public static void LogHttpServletRequest(HttpServletRequest request, String requestBody) {
        logger.info(String.format("+LogHttpServletRequest"));
        try {
            logger.info(String.format("getServletPath: %s", request.getServletPath()));
            logger.info(String.format("getRequestURI: %s", request.getRequestURI()));
            logger.info(String.format("getRequestURL: %s", request.getRequestURL()));
            logger.info(String.format("getContextPath: %s", request.getContextPath()));
            logger.info(String.format("getPathInfo: %s", request.getPathInfo()));
            logger.info(String.format("getMethod: %s", request.getMethod()));
            // Only whether a session ID exists is logged, never its value.
            logger.info(String.format("getRequestedSessionId: %s", request.getRequestedSessionId() == null ? null : "***"));
            logger.info(String.format("getContentType: %s", request.getContentType()));
            logger.info(String.format("getContentLength: %s", request.getContentLength()));
            logger.info(String.format("getRemoteAddr: %s", request.getRemoteAddr()));
            logger.info(String.format("getRemotePort: %s", request.getRemotePort()));
            // Standard servlet attribute that holds the client certificate chain when TLS client
            // authentication was used. Only the first entry, the client's own certificate, is
            // logged.
            X509Certificate[] certs = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");

            if (null != certs && certs.length > 0 && certs[0] != null) {
                logger.info("*** Client Certificate ***");
                logger.info(String.format("SubjectDN: %s", certs[0].getSubjectDN()));
                logger.info(String.format("IssuerDN: %s", certs[0].getIssuerDN()));
                logger.info(String.format("SerialNumber: %s", certs[0].getSerialNumber()));
                logger.info(String.format("NotAfter: %s", certs[0].getNotAfter()));
                logger.info(String.format("NotBefore: %s", certs[0].getNotBefore()));
                logger.info("**************************");
            }

            logger.info("Request headers:");
            Enumeration<String> names = request.getHeaderNames();

            while(names.hasMoreElements()) {
                String name = names.nextElement();
                Enumeration<String> values = request.getHeaders(name);
                // Each value of a multi-valued header gets its own line, and Authorization and
                // Cookie values are replaced by "***" before logging.
                if(values != null) {
                    while(values.hasMoreElements()) {
                        String value = values.nextElement();
                        // credentials and session cookies are not written to the log
                        if ("Authorization".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)) {
                            value = "***";
                        }
                        logger.info(String.format(" %s: %s", name, value));
                    }
                }
            }

            logger.info("Request params:");
            Enumeration<String> paramNames = request.getParameterNames();

            while(paramNames.hasMoreElements()) {
                String paramName = paramNames.nextElement();
                String[] paramValues = request.getParameterValues(paramName);
                // A single empty value is logged as "No Value". Several values are logged with the
                // index appended to the name, for example "id0" and "id1".
                if (paramValues.length == 1) {
                    String paramValue = paramValues[0];
                    if (paramValue.length() == 0) {
                        logger.info(String.format(" %s: %s", paramName, "No Value"));
                    } else {
                        logger.info(String.format(" %s: %s", paramName, paramValue));
                    }
                } else {
                    for(int i = 0; i < paramValues.length; ++i) {
                        logger.info(String.format(" %s%s: %s", paramName, i, paramValues[i]));
                    }
                }
            }

        } catch(Exception e) {
            logger.error(String.format("LogHttpServletRequest->Exception|%s", e.toString()));
        }
        // Sits outside the try so the body is logged even when reading the request metadata
        // failed.
        logger.info(String.format("Request body: %s", requestBody));
        logger.info(String.format("-LogHttpServletRequest"));
    }

}
