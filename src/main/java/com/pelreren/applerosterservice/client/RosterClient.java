package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallback;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Entry point for roster fetches. setBaseUrl must be called before any get method, or that method
 * throws IllegalStateException. Items, completion and failures are delivered through the given
 * executor, and rate-limit and token retries are scheduled on the scheduled executor.
 */
public interface RosterClient {
	/**
	 * This method sets the base Apple School Manager Api Url. For example:
	 * https://api-school.apple.com/v1/ or whatever it is in the current environment.
	 */
	void setBaseUrl(String url);
	/**
	 * Replaces the process-wide RestTemplate for every client. An empty host or a port of zero or
	 * less means a direct connection.
	 */
	void initializeProxy(String proxyHost, int proxyPort, String userName, String password);

	/**
	 * Initiates dispatching all of the classes in the team, em masse. This is an asynchronous method, and relies
	 * on implementations of the callback interface to receive. Callbacks are required.
	 */
	void getClasses(MultipartCallback<AppleClass> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider);

	/**
	 * Initiates dispatching all of the courses in the team, em masse. This is an asynchronous method, and relies
	 * on implementations of the callback interface to receive. Callbacks are required.
	 */
	void getCourses(MultipartCallback<AppleCourse> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider);

	/**
	 * Initiates dispatching all of the locations in the team, em masse. This is an asynchronous method, and relies
	 * on implementations of the callback interface to receive. Callbacks are required.
	 */
	void getLocations(MultipartCallback<AppleLocation> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider);

	/**
	 * Initiates dispatching all of the persons in the team, em masse. This is an asynchronous method, and relies
	 * on implementations of the callback interface to receive. Callbacks are required.
	 */
	void getPersons(MultipartCallback<ApplePerson> callback, ExecutorService executorService,
		ScheduledExecutorService scheduledExecutorService, OAuthTokenProvider oAuthTokenProvider);
}
