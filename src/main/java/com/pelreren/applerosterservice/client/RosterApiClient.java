package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.dto.RosterResponse;

/**
 * This class represents a client that can dispatch REST API requests.
 */
interface RosterApiClient {
	<R extends RosterResponse<T>, T> void exchange(APIRequest<T, R> req);
}
