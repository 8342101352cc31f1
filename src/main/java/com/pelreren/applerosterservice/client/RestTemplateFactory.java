/*
 * Builds and holds one process-wide Spring RestTemplate backed by Apache HttpClient, optionally
 * routed through an authenticating proxy. initializeRestTemplate replaces the shared instance, and
 * getRestTemplate builds a proxy-less one on first use, so a later initializeRestTemplate call
 * swaps the template for all later callers. Both methods are synchronized on the class, so
 * creation and lookup don't race. Every template gets the same error handler, which turns non-2xx
 * responses into exception types that the exchange code catches to choose between retry, token
 * renewal and failure, plus an interceptor that logs traffic at TRACE level.
 */
package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.exceptions.AppleRetryAfterException;
import com.pelreren.applerosterservice.exceptions.AppleTokenExpiredException;
import com.pelreren.applerosterservice.exceptions.ClientHttpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.log4j.Logger;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Creates and manages the java RestTemplate class necessary for communication with the rest API.
 */
@SuppressWarnings("Duplicates")
public class RestTemplateFactory {
	/**
	 * Null until the first initializeRestTemplate or getRestTemplate call.
	 */
	private static RestTemplate restTemplate = null;

	private RestTemplateFactory() {
	}

	/**
	 * Initializes the RestTemplate and an HTTP Client for use with the Client. Will use proxy credentials if
	 * provided.
	 */
	public static synchronized void initializeRestTemplate(String proxyHost, int proxyPort, String userName, String password) {
		// The proxy is used only when the host is non-empty and the port is positive; otherwise
		// user name and password are ignored and a default HttpClient factory is used.
		if (!StringUtils.isEmpty(proxyHost) && proxyPort > 0) {
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                        // Credentials are registered only when both user name and password are
                        // present; otherwise the provider stays empty and the proxy is used
                        // without authentication.
                        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
				credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
                                                                   new UsernamePasswordCredentials(userName, password));     
                        }
			// useSystemProperties lets standard JVM networking properties shape the client as
			// well, and the proxy authentication strategy answers proxy challenges with the
			// credentials registered above.
			HttpClient httpClient = HttpClientBuilder.create().useSystemProperties().setProxy(new HttpHost(proxyHost, proxyPort))
                                                                         .setDefaultCredentialsProvider(credentialsProvider)
			                                                 .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).build();
			requestFactory.setHttpClient(httpClient);
			// The buffering wrapper keeps the response body in memory, so the logging interceptor
			// can read it in full and the message converters can still read it afterwards.
			restTemplate = new RestTemplate(new BufferingClientHttpRequestFactory(requestFactory));
		} else {
			restTemplate = new RestTemplate(new BufferingClientHttpRequestFactory(new HttpComponentsClientHttpRequestFactory()));
		}

		restTemplate.setErrorHandler(getErrorHandler());

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
		interceptors.add(new LoggingRequestInterceptor());
		restTemplate.setInterceptors(interceptors);
	}

	/**
	 * Returns the RestTemplate for use in other places. If the template hasn't been initialized, it
	 * will be done with default settings.
	 */
	public static synchronized RestTemplate getRestTemplate() {
		if (restTemplate == null) {
			// Null host and zero port send this call down the no-proxy branch.
			initializeRestTemplate(null, 0, null, null);
		}
		return restTemplate;
	}

	private static ResponseErrorHandler getErrorHandler() {
		return new ResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) throws IOException {
				// Any status outside 2xx counts as an error, so a 304 (REDIRECTION series) ends in
				// a ClientHttpException as well.
				HttpStatus.Series status = HttpStatus.Series.valueOf(response.getStatusCode());
				return status != HttpStatus.Series.SUCCESSFUL;
			}

			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
				// 429 carries the response so the caller can read Retry-After; 401 signals that
				// the session token must be renewed; every other error status becomes a
				// ClientHttpException.
				if (response.getRawStatusCode() == 429) {
					throw new AppleRetryAfterException(response);
				} else if (response.getRawStatusCode() == 401) {
					throw new AppleTokenExpiredException(response);
				} else {
					throw new ClientHttpException(response);
				}
			}
		};
	}

	/**
	 * Interceptor for logging our http traffic. Only active for TRACE level logging.
	 */
	private static class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {
		private static final Logger log = Logger.getLogger(LoggingRequestInterceptor.class);

		@Override
		public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
			// Request and response are formatted only when TRACE is enabled, so with TRACE off the
			// body is never read here.
			if (log.isTraceEnabled()) {
				traceRequest(request, body);
			}
			ClientHttpResponse response = execution.execute(request, body);
			if (log.isTraceEnabled()) {
				traceResponse(response);
			}
			return response;
		}

		private void traceRequest(HttpRequest request, byte[] body) throws IOException {
			log.trace("===========================request begin================================================");
			log.trace("URI : " + request.getURI());
			log.trace("Method : " + request.getMethod());
			log.trace("Request Body : " + new String(body, "UTF-8"));
			log.trace("==========================request end================================================");
		}

		private void traceResponse(ClientHttpResponse response) throws IOException {
			StringBuilder inputStringBuilder = new StringBuilder();
			// Reads the whole body; this relies on the buffering factory set up above so that the
			// body can be read again after logging.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
			String line = bufferedReader.readLine();
			while (line != null) {
				inputStringBuilder.append(line);
				inputStringBuilder.append('\n');
				line = bufferedReader.readLine();
			}
			log.trace("============================response begin==========================================");
			log.trace("status code: " + response.getStatusCode());
			log.trace("status text: " + response.getStatusText());
			log.trace("Response Body : " + inputStringBuilder.toString());
			log.trace("=======================response end=================================================");
		}
	}
}
