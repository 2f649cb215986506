/*
 * Runs the servlet-side front end of the application. On construction it logs the start, zips
 * oversized logs, clears the working directories, obtains an IServerCore1 and starts a
 * CgmTSManMain task on a Timer named "analysis". invoke handles each HTTP call: it accepts only
 * POST, checks Basic credentials against Configuration and logs the request through Glb. For the
 * AISINIT path it also parses a JSON body into an AisInfo, passes it to cgmTSManMain.updateAisInfo
 * and writes the returned MsgStatus back as JSON. The timer and cgmTSManMain are shared by invoke
 * and close, and close must be called at shutdown to stop the scheduled task.
 */
package com.cz.cgm.tsman;

import cg.cz.servercore.IServerCore1;

import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.common.LogType;
import com.cz.cgm.tsman.common.Utils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgmTSManServer {
    private final Logger logger = LoggerFactory.getLogger(CgmTSManServer.class);
    public static final String SETTINGS_FILE_NAME = "cgmtsman_settings.xml";
    private static final String MSG_STATUS_CODE = "status_code";
    private static final String MSG_STATUS_TEXT = "status_text";

    private ServletConfig servletConfig = null;
    /**
     * Both periods are in milliseconds and are read only when a constructor schedules the task, so
     * changing them afterwards has no effect.
     */
    private int mainTimerRefreshDelay = 10 * 1000; //prvni pusteni
    private int mainTimerRefreshPeriod = 120 * 1000; //pravidelne pusteni
    private Timer mainTimer;
    private IServerCore1 core;
    private CgmTSManMain cgmTSManMain;

    /**
     * Used inside a servlet container, where the core comes from JNDI. If starting the timer
     * fails, the timer is cancelled and cgmTSManMain is closed before the exception is rethrown,
     * so no scheduled thread outlives a failed construction.
     */
    public CgmTSManServer(ServletConfig servletConfig) throws ServletException {
        logger.info(String.format("+CgmTSManServer"));
        Utils.writeToAppLog(LogType.GENERAL, String.format("Application started - version %s", getVersion()));
        // Compression and directory cleanup run before the core lookup, so they happen even when
        // the lookup then fails.
        compressLogFiles();
        Utils.clearWorkingDirectories();

        try {
            core = getServerCore();
        } catch(NamingException e) {
            throw new ServletException("Selhalo získání servercore", e);
        }

        try {
            this.servletConfig = servletConfig;
            mainTimer = new Timer("analysis");
            cgmTSManMain = new CgmTSManMain(core);
            // Timer.schedule with a period is fixed-delay, so each run is timed from when the
            // previous one actually started and a late run shifts all later ones.
            mainTimer.schedule(cgmTSManMain, mainTimerRefreshDelay, mainTimerRefreshPeriod);
        } catch(Exception e) {
            logger.error(String.format("CgmTSManServer->Exception|%s", e.toString()));
            if (mainTimer != null) {
                mainTimer.cancel();
            }
            if (cgmTSManMain != null) {
                cgmTSManMain.close();
            }
            throw e;
        }

        logger.info(String.format("-CgmTSManServer"));
    }

    /**
     * Takes the core directly instead of looking it up through JNDI, and leaves servletConfig
     * null.
     */
    public CgmTSManServer(IServerCore1 core) {
        logger.info(String.format("+CgmTSManServer"));
        Utils.writeToAppLog(LogType.GENERAL, String.format("Application started - version %s", getVersion()));
        compressLogFiles();
        Utils.clearWorkingDirectories();

        this.core = core;

        this.servletConfig = null;
        mainTimer = new Timer("analysis");
        cgmTSManMain = new CgmTSManMain(core);
        mainTimer.schedule(cgmTSManMain, mainTimerRefreshDelay, mainTimerRefreshPeriod);

        logger.info(String.format("-CgmTSManServer"));
    }

    /**
     * Looks up the java:comp/env context first and then "global/servercore" inside it. A
     * NamingException, or a ClassCastException when the bound object is not an IServerCore1,
     * propagates to the caller.
     */
    private IServerCore1 getServerCore() throws NamingException {
        logger.info("+getServerCore");
        Context initCtx = new InitialContext();
        Context envCtx = (Context)initCtx.lookup("java:comp/env");
        IServerCore1 result = (IServerCore1) envCtx.lookup("global/servercore");
        logger.info(String.format("JNDI IServerCore1: %s", result));
        logger.info("-getServerCore");
        return result;
    }

    public void invoke(HttpServletRequest requestOrig, HttpServletResponse responseOrig) {
        // Subtracts the whole days of the local date from the epoch milliseconds, which gives
        // roughly the time of day in ms. For example, at 10:00:00.500 UTC with the local date
        // equal to the UTC date it gives 36000500. The value only tags the log lines of one call
        // and is not unique.
        long reqID = System.currentTimeMillis() - LocalDate.now().toEpochDay() * 24 * 60 * 60 * 1000;
        logger.info(String.format("+invoke(%s)", reqID));
        Instant startTime = Instant.now();
        String requestAction = "";
        //request header zvalidovane autorizace
        String authUserName = "";
        String authUserPassword = "";

        MsgStatus msgStatus = null;
        try {
            //url request
            requestAction = requestOrig.getServletPath().replaceFirst("/", "").toUpperCase();
            logger.info(String.format("invoke(%s)->requestAction: %s", reqID, requestAction));
            String method = requestOrig.getMethod();
            logger.info(String.format("invoke(%s)->method: %s", reqID, method));
            // Any other method gets 405 before the body is read or the credentials are checked.
            if (!method.equalsIgnoreCase("POST")) {
                responseOrig.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method is not allowed.");
                logger.info(String.format("-invoke(%s)->sendError: %s", reqID, "Method is not allowed."));
                return;
            }
            byte[] requestBody = getRequestBody(requestOrig);

            String authorization = requestOrig.getHeader("Authorization");
            // The prefix test is case-insensitive, and the next line drops the first six
            // characters, the length of "Basic ". A malformed Base64 value throws
            // IllegalArgumentException, which the outer catch turns into a 500.
            if (authorization != null && authorization.toUpperCase().startsWith("BASIC")) {
                // Authorization: Basic base64credentials
                String base64Credentials = authorization.substring("Basic ".length()).trim();
                byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
                String credentials = new String(credDecoded, StandardCharsets.UTF_8);
                // credentials = username:password
                final String[] values = credentials.split(":", 2);
                authUserName = values.length > 0 ? values[0] : "";
                authUserPassword = values.length > 1 ? values[1] : "";
            }
            // The password is logged only as a row of asterisks of the same length.
            logger.info(String.format("invoke(%s)->authUserName: %s, authUserPassword: %s", reqID, authUserName, Strings.repeat("*", Objects.toString(authUserPassword, "").length())));
            //invalid user name, password
            if (!authUserName.trim().equals(Configuration.getUserName()) || !authUserPassword.trim().equals(Configuration.getUserPassword())) {
                String realm = "Protected";
                responseOrig.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                responseOrig.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_UNAUTHORIZED", "Username or password is incorrect!"));
                return;
            }

            // Logging happens only after authentication, so the body of a rejected call is never
            // logged.
            Glb.LogHttpServletRequest(requestOrig, new String(requestBody, StandardCharsets.UTF_8));

            if (requestAction.equals("AISINIT")) {
                AisInfo aisInfo = getAisInfoByRequestParams(requestOrig, new String(requestBody, StandardCharsets.UTF_8));
                // A null result means the content type was not JSON or the body failed to parse.
                // The client still gets HTTP 200, and the error is carried in status_code and
                // status_text.
                if (aisInfo == null) {
                    msgStatus = MsgStatus.createErr(MsgStatus.ERR_CODE.AISINFO_DATA_NOT_FOUND);
                    String msgJSON = getStatusJSONString(msgStatus);
                    setResponseJSON(responseOrig, msgJSON);
                    responseOrig.setStatus(HttpServletResponse.SC_OK);
                    logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_OK", msgJSON));
                    return;
                }
                // The outcome of updateAisInfo is reported the same way, as HTTP 200 with a JSON
                // status body.
                msgStatus = cgmTSManMain.updateAisInfo(aisInfo);
                String msgJSON = getStatusJSONString(msgStatus);
                setResponseJSON(responseOrig, msgJSON);
                responseOrig.setStatus(HttpServletResponse.SC_OK);
                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_OK", msgJSON));
                return;
            }
        } catch(Exception e) {
            // The exception message is passed back to the client in the 500 text, and an
            // IOException from sendError is only logged.
            try {
                logger.error(String.format("invoke(%s)->Exception|%s", reqID, e.toString()));
                responseOrig.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server error. " + (e.getMessage() == null ? "" : e.getMessage()));
                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_INTERNAL_SERVER_ERROR", "Server error. " + (e.getMessage() == null ? "" : e.getMessage())));
            } catch(IOException e1) {
                logger.error(String.format("-invoke(%s)->IOException: %s", reqID, e1.toString()));
            }
            return;
        }

        logger.info(String.format("-invoke(%s)", reqID));
    }

    /**
     * Reads the whole body into memory with IOUtils.toByteArray. An IOException is logged and
     * rethrown, so invoke answers 500.
     */
    private byte[] getRequestBody(HttpServletRequest request) throws IOException {
        logger.info(String.format("+getRequestBody"));
        byte[] result;
        try {
            result = IOUtils.toByteArray(request.getInputStream());
        } catch(IOException e) {
            logger.error(String.format("getRequestBody->IOException: %s", e.toString()));
            throw e;
        }
        logger.info(String.format("-getRequestBody"));
        return result;
    }

    private AisInfo getAisInfoByRequestParams(HttpServletRequest request, String requestBody) {
        logger.info(String.format("+getAisInfoByRequestParams|%s", requestBody));
        AisInfo result = null;
        // The content type is matched by its upper-cased prefix, so "application/json;
        // charset=UTF-8" is accepted, and any other type yields null without parsing.
        if (request.getContentType() != null && request.getContentType().toUpperCase().startsWith("APPLICATION/JSON")) {
            try {
                JSONObject readerToJson = new JSONObject(requestBody);
                // optString returns an empty string for an absent key, so missing fields become ""
                // rather than null, and only a body that is not a JSON object makes the result
                // null.
                String aisType = readerToJson.optString("aisType");
                String aisUrl = readerToJson.optString("aisUrl");
                String aswKey = readerToJson.optString("aswKey");
                String aswSerial = readerToJson.optString("aswSerial");
                String lsmClid = readerToJson.optString("lsmClid");
                result = new AisInfo(aisType, aisUrl, aswKey, aswSerial, lsmClid);
            } catch(JSONException e) {
                logger.error(String.format("getAisInfoByRequestParams->JSONException: %s", e.toString()));
            }
        }
        logger.info(String.format("-getAisInfoByRequestParams"));
        return result;
    }

    /**
     * Builds {"status_code":..., "status_text":...} from the MsgStatus, using the same two keys as
     * setStatusInJSON.
     */
    private String getStatusJSONString(MsgStatus msgStatus) {
        JSONObject JSONResult = new JSONObject();
        JSONResult.put(MSG_STATUS_CODE, msgStatus.getStatusCode());
        JSONResult.put(MSG_STATUS_TEXT, msgStatus.getStatusText());
        return JSONResult.toString();
    }

    private void setStatusInJSON(JSONObject jsonObject, MsgStatus msgStatus) {
        jsonObject.put(MSG_STATUS_CODE, msgStatus.getStatusCode());
        jsonObject.put(MSG_STATUS_TEXT, msgStatus.getStatusText());
    }

    private void setResponseJSON(HttpServletResponse responseOrig, String msgJSON) throws IOException {
        // The length header counts UTF-8 bytes, not characters, so "č" counts as 2. Closing the
        // stream commits the response, so the headers have to be set before the write.
        byte[] outputBytes = msgJSON.getBytes(StandardCharsets.UTF_8);
        responseOrig.setContentType("application/json;charset=UTF-8");
        responseOrig.setContentLength(outputBytes.length);
        OutputStream outputStream = responseOrig.getOutputStream();
        outputStream.write(outputBytes);
        outputStream.close();
        //dame OK
        responseOrig.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Cancels the timer before closing cgmTSManMain so that no new scheduled run starts on a
     * closed object. Timer.cancel does not interrupt a run already in progress.
     */
    public void close() {
        logger.info(String.format("+close"));
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        if (cgmTSManMain != null) {
            cgmTSManMain.close();
        }
        Utils.writeToAppLog(LogType.GENERAL, "Application ended");
        logger.info(String.format("-close"));
    }

    /**
     * Reads project_version from the app.properties class-path resource. A missing resource makes
     * load fail, which is logged and leaves "?", while a missing key returns null.
     */
    private String getVersion() {
        String result = "?";
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("app.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            result = properties.getProperty("project_version");
        } catch(Exception e) {
            logger.error(String.format("getVersion->Exception|%s", e.toString()));
        }
        return result;
    }

    private void compressLogFiles() {
        logger.info(String.format("+compressLogFiles"));
        int maxMbSize = 10; //MB
        // 10 * 1024 * 1024 = 10485760 bytes, computed in int and then widened to long.
        long maxByteSize = maxMbSize * 1024 * 1024; //bytes
        // Each log over the limit is handed to Utils.zipFile with true. Any exception is only
        // logged, so startup continues.
        try {
            if (Configuration.getGeneralAppLogFile().length() > maxByteSize) {
                Utils.zipFile(Configuration.getGeneralAppLogFile(), true);
            }
            if (Configuration.getAnalysisAppLogFile().length() > maxByteSize) {
                Utils.zipFile(Configuration.getAnalysisAppLogFile(), true);
            }
            if (Configuration.getRtsAppLogFile().length() > maxByteSize) {
                Utils.zipFile(Configuration.getRtsAppLogFile(), true);
            }
        } catch(Exception e) {
            logger.info(String.format("compressLogFiles->Exception %s", e.toString()));
        }
        logger.info(String.format("-compressLogFiles"));
    }
}
