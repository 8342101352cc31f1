package com.pelreren.applerosterservice.client;

/**
 * Token provider implementations will implement this interface to provide tokens for new requests or request re-tries.
 */
@SuppressWarnings("WeakerAccess")
public interface OAuthTokenProvider {

	/**
	 * Will retrieve the currently valid OAuthToken used for authentication with the Rest service
	 */
	public String getSessionToken();

	/**
	 * Renews the OAuth session token; an empty result means the renewal failed.
	 */
	public String renewSessionToken();

}
