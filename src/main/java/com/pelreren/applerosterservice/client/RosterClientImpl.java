/*
 * Entry point for roster fetches: a lazily created singleton holds the base API URL and a
 * RosterApiClientImpl, and each of the four get methods passes a resource path and response class
 * to one shared dispatch routine. dispatch builds a POST APIRequest for the base URL plus path and
 * submits the first exchange to the caller's executor, so the get methods return at once and
 * results arrive only through the callback. setBaseUrl must be called before any get method, and
 * initializeProxy rebuilds the RestTemplate shared by all fetches.
 */
package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallback;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleClassesResponse;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleCoursesResponse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.AppleLocationsResponse;
import com.pelreren.applerosterservice.dto.ApplePerson;
import com.pelreren.applerosterservice.dto.ApplePersonsResponse;
import com.pelreren.applerosterservice.dto.RosterResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

/**
 * Implementation of the Rest Client, the primary interface into the Roster Service
 */
public class RosterClientImpl implements RosterClient {
	private static final Logger log = Logger.getLogger(RosterClientImpl.class);
	private static final String CLASS_CONTEXT = "class";
	private static final String COURSE_CONTEXT = "course";
	/**
	 * Paths are appended to the base URL with no separator, so the base URL needs a trailing
	 * slash; a base ending in "/" plus "class/person" forms the persons endpoint.
	 */
	private static final String LOCATION_CONTEXT = "class/location";
	private static final String PERSON_CONTEXT = "class/person";

	private RosterClientImpl() {
	}

	/**
	 * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
	 * from building two instances.
	 */
	private static RosterClient instance = null;

	public synchronized static RosterClient getInstance() {
		if (instance == null) {
			instance = new RosterClientImpl();
		}
		return instance;
	}

	/**
	 * One stateless client serves every fetch; per-fetch state such as cursor and count lives on
	 * each APIRequest.
	 */
	private RosterApiClient apiClient = new RosterApiClientImpl();
	/**
	 * Null until setBaseUrl; dispatch throws IllegalStateException while it is null or empty.
	 */
	private String apiUrl;

	@Override
	public void setBaseUrl(String url) {
		this.apiUrl = url;
	}

	@Override
	public void initializeProxy(String proxyHost, int proxyPort, String userName, String password) {
		// The factory is static, so this changes the transport for all later requests in the
		// process, not only this client's.
		RestTemplateFactory.initializeRestTemplate(proxyHost, proxyPort, userName, password);
	}

	@Override
	public void getClasses(MultipartCallback<AppleClass> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider) {
		dispatch(CLASS_CONTEXT, callback, AppleClassesResponse.class, executorService, scheduledExecutorService, oAuthTokenProvider);
	}

	@Override
	public void getCourses(MultipartCallback<AppleCourse> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider) {
		dispatch(COURSE_CONTEXT, callback, AppleCoursesResponse.class, executorService, scheduledExecutorService, oAuthTokenProvider);
	}

	@Override
	public void getLocations(MultipartCallback<AppleLocation> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider) {
		dispatch(LOCATION_CONTEXT, callback, AppleLocationsResponse.class, executorService, scheduledExecutorService, oAuthTokenProvider);
	}

	@Override
	public void getPersons(MultipartCallback<ApplePerson> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider) {
		dispatch(PERSON_CONTEXT, callback, ApplePersonsResponse.class, executorService, scheduledExecutorService, oAuthTokenProvider);
	}

	private <R extends RosterResponse<T>, T> void dispatch(String urlPath, final MultipartCallback<T> call,
	                                                       Class<R> clazz, final ExecutorService executorService, ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider) {
		if (StringUtils.isEmpty(this.apiUrl)) {
			throw new IllegalStateException("Apple School Manager Api Url not set");
		}

		// The short constructor gives a limit of 1000 and protocol version "2".
		final APIRequest<T, R> request = new APIRequest<>(this.apiUrl + urlPath, HttpMethod.POST, call, clazz, executorService,scheduledExecutorService, oAuthTokenProvider);
		// When the executor is shut down or the thread is interrupted, nothing is submitted and
		// the callback is never called.
		if (!(executorService.isShutdown() || executorService.isTerminated() || Thread.currentThread().isInterrupted())) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					// This catch covers exceptions thrown directly by the first exchange call,
					// such as from getSessionToken or response handling; onFail then runs here on
					// the executor thread.
					try {
						apiClient.exchange(request);
					} catch (Exception e) {
						log.error("Error in Roster Service", e);
						request.getCallback().onFail(e);
					}
				}
			});
		}
	}
}
