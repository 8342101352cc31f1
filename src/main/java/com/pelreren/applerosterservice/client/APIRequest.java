/*
 * Holds the mutable state of one paged roster fetch: the target URL and HTTP method, page size,
 * the cursor for the next page, the class to deserialize each response into, the callback that
 * receives items, the two executors used for follow-up work, and the token provider.
 * RosterApiClientImpl passes the same instance to every next page and retry of a fetch, so
 * setApiCursor and incrementCount change state that later exchanges read. The short constructor
 * uses a page limit of 1000 and protocol version "2".
 */
package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallback;
import com.pelreren.applerosterservice.dto.RosterResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.http.HttpMethod;

/**
 * Represents a REST API and parameters to make a request to using a RestTemplate.
 */
class APIRequest<T, K extends RosterResponse<T>> {
	/**
	 * Page size used by the short constructor; exchange leaves the limit out of the request body
	 * when it is zero or less.
	 */
	private static final int DEFAULT_LIMIT = 1000;
	/**
	 * Sent in the X-Server-Protocol-Version header when the short constructor is used.
	 */
	private static final String DEFAULT_PROTOCOL_VERSION = "2";

	private String url;
	private HttpMethod method;
	private MultipartCallback<T> callback;
	/**
	 * Since Java can only serialize POJOs to known classes, and our REST service calls are generic,
	 * we need to tell the RestTemplate which class to deserialize to by giving it the class.
	 */
	private Class<K> serializedClass;
	private ExecutorService executor;
	private ScheduledExecutorService scheduledExecutor;
	private int limit;
	/**
	 * Null on the first page, so exchange sends no cursor; it is set from each response that has
	 * more to follow before the next exchange.
	 */
	private String apiCursor;
	/**
	 * Counts processed page bodies only: incrementCount is called from handleResponseBody, so 429
	 * and 401 retries leave it unchanged.
	 */
	private int executionCount;
	private OAuthTokenProvider oAuthTokenProvider;
	private String protocolVersion;

	public APIRequest(String url, HttpMethod method, MultipartCallback<T> callback, Class<K> serializedClass,
	                  ExecutorService executor, ScheduledExecutorService scheduledExecutor, OAuthTokenProvider oAuthTokenProvider) {
		this(url, method, DEFAULT_LIMIT, callback, serializedClass, executor, scheduledExecutor, oAuthTokenProvider, DEFAULT_PROTOCOL_VERSION);
	}

	public APIRequest(String url, HttpMethod method, int limit, MultipartCallback<T> callback, Class<K> serializedClass,
	                  ExecutorService executor, ScheduledExecutorService scheduledExecutor, OAuthTokenProvider oAuthTokenProvider, String protocolVersion) {
		this.url = url;
		this.method = method;
		this.callback = callback;
		this.serializedClass = serializedClass;
		this.executor = executor;
		this.limit = limit;
		this.oAuthTokenProvider = oAuthTokenProvider;
		this.protocolVersion = protocolVersion;
		this.scheduledExecutor = scheduledExecutor;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public MultipartCallback<T> getCallback() {
		return callback;
	}

	public void setCallback(MultipartCallback<T> callback) {
		this.callback = callback;
	}

	public Class<K> getSerializedClass() {
		return serializedClass;
	}

	public void setSerializedClass(Class<K> serializedClass) {
		this.serializedClass = serializedClass;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getApiCursor() {
		return apiCursor;
	}

	public void setApiCursor(String apiCursor) {
		this.apiCursor = apiCursor;
	}

	public int getExecutionCount() {
		return executionCount;
	}

	/**
	 * Called once for each page body handled, before its items are queued.
	 */
	public void incrementCount(){
		executionCount++;
	}

	public OAuthTokenProvider getOAuthTokenProvider() {
		return oAuthTokenProvider;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String toString() {
		// Logged at debug before every send; it leaves out the callback, executors, token provider
		// and protocol version.
		return "APIRequest{" +
				"url='" + url + '\'' +
				", method=" + method +
				", limit=" + limit +
				", apiCursor='" + apiCursor + '\'' +
				", executionCount=" + executionCount +
				'}';
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}
}
