/*
 * Drives CgmTSManServer's /aisinit endpoint with Mockito-made servlet requests and responses,
 * checking four behaviours: the JSON status answers for good and bad AIS data, the refusal of
 * other HTTP methods, Basic authentication against the default or configured password, and that
 * the request log omits the session id and cookie. Each test builds a new server whose database
 * supplier returns an empty map.
 */
package com.cz.cgm.tsman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.AdditionalAnswers;

public class CgmTSManServerTest {
    /**
     * A complete AIS description; tests derive faulty bodies from it by string replacement.
     */
    private static final String AIS = "{\"aisType\":\"A\",\"aisUrl\":\"http://ais.local\",\"aswKey\":\"K\",\"aswSerial\":\"S\",\"lsmClid\":\"L\"}";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private CgmTSManServer server;

    @Before
    public void start() {
        System.setProperty("cgmtsman.home", home.getRoot().getPath());
        server = new CgmTSManServer(Map::of);
    }

    @After
    public void stop() {
        server.close();
        // Cleared so that the next test is checked against the default password again.
        System.clearProperty("cgmtsman.userPassword");
    }

    /**
     * Builds a POST or GET to /aisinit, sends it with Basic credentials for user "cgm", and writes
     * the response body into out. The session id and cookie both carry SESSION42, so the log test
     * can search for that one string. The mocked streams delegate their reads and writes to the
     * byte-array streams; the response is returned so callers can verify status calls on it.
     */
    private HttpServletResponse invoke(String method, String password, String contentType, String body, ByteArrayOutputStream out) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn("/aisinit");
        when(request.getMethod()).thenReturn(method);
        when(request.getContentType()).thenReturn(contentType);
        when(request.getHeader("Authorization")).thenReturn("Basic " + Base64.getEncoder().encodeToString(("cgm:" + password).getBytes(StandardCharsets.UTF_8)));
        when(request.getRequestedSessionId()).thenReturn("SESSION42");
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(List.of("Cookie")));
        when(request.getHeaders("Cookie")).thenReturn(Collections.enumeration(List.of("JSESSIONID=SESSION42")));
        when(request.getParameterNames()).thenReturn(Collections.emptyEnumeration());
        when(request.getInputStream()).thenReturn(mock(ServletInputStream.class, AdditionalAnswers.delegatesTo(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))));
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getOutputStream()).thenReturn(mock(ServletOutputStream.class, AdditionalAnswers.delegatesTo(out)));
        server.invoke(request, response);
        return response;
    }

    private String aisInit(String contentType, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the password the server accepts while cgmtsman.userPassword is unset, as the OK
        // answers below show.
        invoke("POST", "CHANGE_ME_PASSWORD", contentType, body, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void aisInitRegistersAnAisAndAnswersItsErrors() throws Exception {
        assertEquals("{\"status_code\":0,\"status_text\":\"OK\"}", aisInit("application/json", AIS));
        // An empty aisType counts as missing, giving status 1.
        assertEquals("{\"status_code\":1,\"status_text\":\"aisType is required\"}", aisInit("application/json", AIS.replace("\"A\"", "\"\"")));
        assertEquals("{\"status_code\":2,\"status_text\":\"aisUrl is required\"}", aisInit("application/json", "{\"aisType\":\"A\"}"));
        // A valid JSON body is still rejected with status 3 when the content type is not JSON.
        assertEquals("{\"status_code\":3,\"status_text\":\"AIS info data not found\"}", aisInit("text/plain", AIS));
        assertEquals("{\"status_code\":3,\"status_text\":\"AIS info data not found\"}", aisInit("application/json", "not json"));
    }

    @Test
    public void aisInitRefusesOtherMethodsAndWrongPasswords() throws Exception {
        // GET is refused through sendError with 405, whatever message accompanies it.
        verify(invoke("GET", "CHANGE_ME_PASSWORD", null, "", new ByteArrayOutputStream())).sendError(eq(405), anyString());
        HttpServletResponse response = invoke("POST", "wrong", "application/json", AIS, new ByteArrayOutputStream());
        verify(response).setStatus(401);
        verify(response).setHeader("WWW-Authenticate", "Basic realm=\"Protected\"");
        System.setProperty("cgmtsman.userPassword", "other");
        // Once the property is set, the default password no longer passes.
        verify(invoke("POST", "CHANGE_ME_PASSWORD", "application/json", AIS, new ByteArrayOutputStream())).setStatus(401);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        invoke("POST", "other", "application/json", AIS, out);
        assertEquals("{\"status_code\":0,\"status_text\":\"OK\"}", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void aisInitLogsNoSessionIdOrCookie() throws Exception {
        // System.err is swapped for a buffer and restored in finally, so a failure can't leave
        // later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            aisInit("application/json", AIS);
        } finally {
            System.setErr(err);
        }
        // The whole request body is expected in the log.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Request body: " + AIS));
        // SESSION42 must not appear anywhere, so neither the session id nor the cookie header may
        // be logged.
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("SESSION42"));
    }
}
