/*
 * Runnable that POSTs one JSON request body with the given headers to a URL and logs the response.
 * The JSON object is serialized when run executes, not at construction, so a setRequest call made
 * before the task runs changes what is sent. Any exception from the POST is logged inside run
 * rather than thrown, so one failed request does not propagate to the executing thread.
 */
package com.calsator.scheduler;

import com.calsator.util.Utilities;

import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The Class SyncWorkThread
 * <p>
 * This class is responsible for syncing user's data to miniOrange object.
 */
public class SyncWorkThread implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(SyncWorkThread.class);
    private JSONObject request;
    private String requestUrl;
    private Map requestHeaders;

    /**
     * All three values are stored as given, with no copies or null checks, and are first used when
     * run executes.
     */
    public SyncWorkThread(JSONObject request, String requestUrl, Map requestHeaders) {
        this.request = request;
        this.requestUrl = requestUrl;
        this.requestHeaders = requestHeaders;
    }

    /**
     * Sends the request as JSON to the request URL with the request headers.
     */
    @Override
    public void run() {
        LOGGER.debug("SyncWorkThread run() for user " + request.toString());
        try {
            // Utilities.sendPostRequest gets the body as a JSON string with the application/json
            // content type and the raw header map.
            String response = Utilities.sendPostRequest(requestUrl, request.toString(), ContentType.APPLICATION_JSON,
                    requestHeaders);
            LOGGER.debug("RESPONSE: " + response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public JSONObject getRequest() {
        return request;
    }

    public void setRequest(JSONObject request) {
        this.request = request;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public Map getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

}
