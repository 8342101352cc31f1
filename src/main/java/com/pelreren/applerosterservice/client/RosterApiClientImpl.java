/*
 * Sends one page request of a roster fetch and schedules whatever comes next. exchange builds JSON
 * headers with the protocol version and session token and a body with the limit and cursor, posts
 * it through the shared RestTemplate, and branches on the outcome: a 429 is rescheduled after the
 * Retry-After delay, a 401 renews the token and retries after one second, other errors and empty
 * bodies fail the callback, and a good body goes to handleResponseBody. That method queues one
 * onReceived task per item on the request's executor, then submits the next page with the returned
 * cursor, fails when more is promised without a cursor, or queues onComplete. Nothing further is
 * submitted once the executor is shut down or the current thread is interrupted.
 */
package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.dto.RosterRequest;
import com.pelreren.applerosterservice.dto.RosterResponse;
import com.pelreren.applerosterservice.exceptions.AppleRetryAfterException;
import com.pelreren.applerosterservice.exceptions.AppleTokenExpiredException;
import com.pelreren.applerosterservice.exceptions.ClientHttpException;
import com.pelreren.applerosterservice.exceptions.IllegalResponseException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Default implementation for the RosterApiClient interface.
 */
@SuppressWarnings("Duplicates")
class RosterApiClientImpl implements RosterApiClient {
	/**
	 * 1 Minute Default Wait Time
	 */
	private final static long DEFAULT_WAIT_TIME = TimeUnit.MINUTES.toMillis(1);
	private final static Logger log = Logger.getLogger(RosterApiClient.class);

	@Override
	public <R extends RosterResponse<T>, T> void exchange(APIRequest<T, R> req) {
		log.debug("Sending request: " + req);

		// Checked at the start of every page and retry, so cancellation takes effect before the
		// next HTTP call; onCancel runs on the current thread, not through the executor.
		if (req.getCallback().isCancelled()) {
			req.getCallback().onCancel();
			return;
		}

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("X-Server-Protocol-Version", req.getProtocolVersion());
		// The token is read again on every call, so a retry after renewSessionToken sends the
		// renewed token.
		headers.set("X-ADM-Auth-Session", req.getOAuthTokenProvider().getSessionToken());
		RosterRequest body = new RosterRequest();
		if (req.getLimit() > 0) {
			body.setLimit(req.getLimit());
		}
		if (!StringUtils.isEmpty(req.getApiCursor())) {
			body.setCursor(req.getApiCursor());
		}
		HttpEntity<RosterRequest> entity = new HttpEntity<>(body, headers);
		RestTemplate restTemplate = RestTemplateFactory.getRestTemplate();

		final R rosterResponse;
		try {
			ResponseEntity<R> httpResponse = restTemplate.exchange(req.getUrl(), req.getMethod(), entity, req.getSerializedClass());
			rosterResponse = httpResponse.getBody();
			log.debug("Received response: " + rosterResponse);
			// A null body is reported through onFail on the executor and ends the fetch.
			if (rosterResponse == null) {
				handleCallback(req, new Runnable() {
					@Override
					public void run() {
						log.error("No response received");
						req.getCallback().onFail(new IllegalResponseException("No response entity found after REST request."));
					}
				});
				return;
			}
		} catch (AppleRetryAfterException e) {
			ClientHttpResponse response = e.getClientHttpResponse();
			// The delay comes from the Retry-After header of the 429 response held by the
			// exception.
			long delay = extractDelay(response.getHeaders().getFirst("Retry-After"));
			resubmitWithDelay(req, delay);
			return;
		} catch (AppleTokenExpiredException e) {
			// A null or empty renewal result counts as failure and is reported with the 401
			// exception; otherwise the same request is resent one second later.
			if (StringUtils.isEmpty(req.getOAuthTokenProvider().renewSessionToken())) {
				log.error(e.getMessage(), e);
				handleException(e, req);
				return;
			}
			resubmitWithDelay(req, TimeUnit.SECONDS.toMillis(1));
			return;
		} catch (RestClientException | ClientHttpException e) {
			log.error(e.getMessage(), e);
			handleException(e, req);
			return;
		}
		handleResponseBody(req, rosterResponse);
	}

	private <T, R extends RosterResponse<T>> void resubmitWithDelay(final APIRequest<T, R> req, long delay) {
		// When the executor is shut down or the thread is interrupted, the retry is skipped and
		// the callback receives neither onFail nor onComplete.
		if (shouldContinue(req)) {
			log.info("Retrying request in " + delay + " milliseconds.");
			// The delay runs on the scheduled executor, and the retried exchange then runs on that
			// executor's thread, while shouldContinue checks the regular executor.
			req.getScheduledExecutor().schedule(new Runnable() {
				@Override
				public void run() {
					exchange(req);
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Will read the "Retry-After" header and extract how long we need to sleep.
	 * If nothing usable can be found, it will return the default wait time.
	 */
	private long extractDelay(String headerValue) {
		long waitTime;
		// trimWhitespace returns null for a null header, so a missing header also takes the
		// default.
		String trimmed = StringUtils.trimWhitespace(headerValue);
		if (StringUtils.isEmpty(trimmed)) {
			waitTime = DEFAULT_WAIT_TIME;
		} else {
			// An HTTP date gives the time left until then; otherwise a number of seconds is tried.
			// Example: "120" is not a date, so it becomes 120000 ms; a past date or "0" gives zero
			// or less and falls back to 60000 ms.
			Date when = DateUtils.parseDate(trimmed);
			if (when == null) {
				try {
					waitTime = TimeUnit.SECONDS.toMillis(Integer.parseInt(trimmed));
				} catch (NumberFormatException e) {
					waitTime = DEFAULT_WAIT_TIME;
				}
			} else {
				waitTime = when.getTime() - System.currentTimeMillis();
			}
		}
		return (waitTime > 0) ? waitTime : DEFAULT_WAIT_TIME;
	}

	private <R extends RosterResponse<T>, T> void handleResponseBody(final APIRequest<T, R> req, final R rosterResponse) {
		req.incrementCount();

		for (final T t : rosterResponse.toList()) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					log.trace("Recieved: " + t);
					req.getCallback().onReceived(t);
				}
			};
			// Counted on the calling thread as each item is queued, before its onReceived runs,
			// and also when shouldContinue stops the submit.
			req.getCallback().incrementReceived();
			handleCallback(req, run);

		}

		// The next page needs both the more-to-follow flag and a non-empty cursor.
		if (rosterResponse.isMoreToFollow() && !StringUtils.isEmpty(rosterResponse.getCursor())) {
			log.debug("Roster response has moreToFollow");
			final String cursor = rosterResponse.getCursor();
			if (shouldContinue(req)) {
				// The next page is submitted after this page's onReceived tasks; on a
				// single-thread FIFO executor those items are delivered before the next request
				// starts, while with more threads they may overlap.
				req.getExecutor().submit(new Runnable() {
					@Override
					public void run() {
						req.setApiCursor(cursor);
						exchange(req);
					}
				});
			}
		} else if (rosterResponse.isMoreToFollow()) {
			handleCallback(req, new Runnable() {
				@Override
				public void run() {
					req.getCallback().onFail(new IllegalResponseException("No cursor returned with a \"more_to_follow\" response."));
				}
			});
		} else {
			// Queued after every item task of the last page.
			handleCallback(req, new Runnable() {
				@Override
				public void run() {
					log.debug("Roster call complete");
					req.getCallback().onComplete();
				}
			});
		}
	}

	private void handleException(final Exception e, final APIRequest<?, ?> req) {
		handleCallback(req, new Runnable() {
			@Override
			public void run() {
				req.getCallback().onFail(e);
			}
		});
	}

	private static void handleCallback(APIRequest<?, ?> req, Runnable run) {
		if (shouldContinue(req)) {
			req.getExecutor().submit(run);
		}
	}

	private static boolean shouldContinue(APIRequest<?, ?> req) {
		// Reads the interrupt flag of whichever thread is scheduling work, not of the executor's
		// threads.
		return !Thread.currentThread().isInterrupted() && !req.getExecutor().isShutdown() && !req.getExecutor().isTerminated();
	}
}
