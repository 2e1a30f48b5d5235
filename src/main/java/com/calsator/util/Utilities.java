/*
 * Static helpers for the gateway: an HTTP POST that returns the response body or throws, a check
 * for LDAP over TLS by URL scheme, and a bounded shutdown of an executor. The POST builds and
 * closes its own client on each call, so calls share no connection state.
 */
package com.calsator.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utilities {

	static final Logger LOGGER = LogManager.getLogger(Utilities.class);

	/**
	 * Posts the body with the given headers and returns the response body. A failed call, or an
	 * answer other than 2xx, throws an Exception with the message "Error in sending Post request".
	 */
	public static String sendPostRequest(String url, String body, ContentType contentType, Map headers) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body, contentType));
		// A null map sends no extra headers. Each key is turned to text with toString, and each
		// value with String.valueOf, so a null value goes out as the text "null".
		if (headers != null) {
			for (Object header : headers.entrySet()) {
				Map.Entry entry = (Map.Entry) header;
				post.setHeader(entry.getKey().toString(), String.valueOf(entry.getValue()));
			}
		}
		// Try-with-resources closes the response first and then the client, on both the success
		// path and the error path.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			// The body is read before the status is checked so that the error log for a non-2xx
			// answer can include what the server sent.
			String responseBody = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				LOGGER.error("POST {} answered {}: {}", url, status, responseBody);
				throw new Exception("Error in sending Post request");
			}
			return responseBody;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new Exception("Error in sending Post request", e);
		}
	}

	public static boolean isSSLConnection(String url) {
		return StringUtils.startsWithIgnoreCase(url, "ldaps://");
	}

	public static void shutdownAndAwaitTermination(ExecutorService executorService) {
		if (executorService == null) {
			return;
		}
		// shutdown lets queued and running tasks finish but accepts no new ones. If they have not
		// finished within 30 seconds, shutdownNow interrupts them.
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			// The caller was interrupted while waiting, so the interrupt flag is set again for
			// code further up the stack to see.
			Thread.currentThread().interrupt();
		}
	}
}
