/*
 * Runs the shared RosterClientImpl against a fresh TestServer in each test. Answers are queued in
 * the order the client's requests are expected. Each test then checks both what a Collector
 * received and what requests the server recorded. The tests cover cursor paging, the path and
 * headers of each record kind, token renewal after 401, retry after 429, failures reaching the
 * future, cancellation before start, proxy authentication and trace logging. The client is a
 * singleton, so startServer resets its base URL and the tests that change its proxy or log level
 * restore them in finally.
 */
package com.pelreren.applerosterservice.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;
import com.pelreren.applerosterservice.dto.Identifiable;
import com.pelreren.applerosterservice.exceptions.AppleTokenExpiredException;
import com.pelreren.applerosterservice.exceptions.ClientHttpException;
import com.pelreren.applerosterservice.exceptions.IllegalResponseException;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Fetches through RosterClientImpl against a TestServer that plays the roster API (or a proxy).
 */
public class RosterClientTest {
	/**
	 * c1 carries a nested location and two student ids, while c2 has only an id. The cursor
	 * "page-2" with more_to_follow true must make the client post a second request that carries
	 * that cursor.
	 */
	private static final String TWO_CLASSES_PAGE = "{\"classes\":[{\"unique_identifier\":\"c1\",\"name\":\"Algebra\","
			+ "\"location\":{\"unique_identifier\":\"l1\",\"name\":\"North\"},\"student_unique_identifiers\":[\"p1\",\"p2\"]},"
			+ "{\"unique_identifier\":\"c2\"}],\"cursor\":\"page-2\",\"more_to_follow\":true}";
	/**
	 * Has no cursor and more_to_follow false, so a fetch ends after this page.
	 */
	private static final String LAST_CLASSES_PAGE = "{\"classes\":[{\"unique_identifier\":\"c3\"}],\"more_to_follow\":false}";

	/**
	 * Fails any test that runs past 20 seconds, so a future that is never completed cannot hang
	 * the build.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Shared across tests; base URL and proxy settings carry over from one test to the next.
	 */
	private final RosterClient client = RosterClientImpl.getInstance();
	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own
	 * executors, shut down in stopServer.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private TestServer server;

	/**
	 * Collects what it receives and decrements each item, as a caller's callback does.
	 */
	private static class Collector<T> extends MultipartCallbackFuture<T> {
		/**
		 * Copy-on-write because onReceived may run on executor threads while the test thread reads
		 * the list.
		 */
		final List<T> items = new CopyOnWriteArrayList<>();
		/**
		 * Released once onCancel runs, which may happen on another thread, so a test can wait for
		 * it.
		 */
		final CountDownLatch cancelled = new CountDownLatch(1);

		@Override
		public void onReceived(T t) {
			items.add(t);
			decrementReceived();
		}

		@Override
		public synchronized void onCancel() {
			// The future's own cancel handling runs first, before the latch is released.
			super.onCancel();
			cancelled.countDown();
		}

		/**
		 * Waits for the fetch and returns the cause of its ExecutionException. The test fails if
		 * get returns normally.
		 */
		Throwable failure() throws InterruptedException {
			try {
				get();
			} catch (ExecutionException e) {
				return e.getCause();
			}
			fail("the fetch did not fail");
			return null;
		}
	}

	/**
	 * Hands out its token; a renewal replaces it with the given one, and "" is a failed renewal.
	 */
	private static class Tokens implements OAuthTokenProvider {
		/**
		 * Volatile so a renewed token written on one thread is seen by the client on another.
		 */
		private volatile String token = "token-1";
		private final String renewed;

		Tokens(String renewed) {
			this.renewed = renewed;
		}

		@Override
		public String getSessionToken() {
			return token;
		}

		@Override
		public String renewSessionToken() {
			// An empty renewal leaves the token as it was. With Tokens("token-2"), the first
			// request carries token-1 and, after a 401, the retry carries token-2.
			if (!renewed.isEmpty()) {
				token = renewed;
			}
			return renewed;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		// Each server gets a new port, so the shared client is pointed at it before every test.
		client.setBaseUrl(server.baseUrl());
	}

	@After
	public void stopServer() {
		server.close();
		// shutdownNow interrupts tasks of a fetch still running, for example after a test failed
		// midway.
		executor.shutdownNow();
		scheduler.shutdownNow();
	}

	private Collector<AppleClass> fetchClasses(OAuthTokenProvider tokens) {
		Collector<AppleClass> classes = new Collector<>();
		// Returns without waiting; the fetch runs on the executor, so the collector may not be
		// complete yet.
		client.getClasses(classes, executor, scheduler, tokens);
		return classes;
	}

	private Collector<AppleClass> fetchAllClasses(OAuthTokenProvider tokens) throws Exception {
		Collector<AppleClass> classes = fetchClasses(tokens);
		// A fetch that fails throws ExecutionException and one that hangs throws TimeoutException;
		// either fails the test before isSuccess is checked.
		classes.get(10, TimeUnit.SECONDS);
		assertTrue(classes.isSuccess());
		return classes;
	}

	/**
	 * When no item matches, throws AssertionError listing every item received, which fails the
	 * test with that list in the message.
	 */
	private static <T extends Identifiable> T find(List<T> items, String uniqueIdentifier) {
		for (T item : items) {
			if (uniqueIdentifier.equals(item.getUniqueIdentifier())) {
				return item;
			}
		}
		throw new AssertionError("no item " + uniqueIdentifier + " in " + items);
	}

	@Test
	public void classesAreFetchedAcrossPages() throws Exception {
		server.answer(200, TWO_CLASSES_PAGE);
		server.answer(200, LAST_CLASSES_PAGE);

		Collector<AppleClass> classes = fetchAllClasses(new Tokens(""));

		// Three records: c1 and c2 from the first page plus c3 from the last.
		assertEquals(3, classes.items.size());
		AppleClass algebra = find(classes.items, "c1");
		assertEquals("Algebra", algebra.getName());
		assertEquals("North", algebra.getAppleLocation().getName());
		assertArrayEquals(new String[] {"p1", "p2"}, algebra.getStudentUniqueIdentifiers());
		find(classes.items, "c3");

		assertEquals(2, server.requests.size());
		// Every page asks for 1000 records. The first body has no cursor because RosterRequest
		// omits unset fields, and the second repeats "page-2" from the first answer.
		assertEquals("{\"limit\":1000}", server.requests.get(0).body);
		assertEquals("{\"limit\":1000,\"cursor\":\"page-2\"}", server.requests.get(1).body);
		for (TestServer.Request request : server.requests) {
			assertEquals("POST", request.method);
			assertEquals("/v1/class", request.uri.getPath());
			// token-1 throughout, because no 401 triggered a renewal.
			assertEquals("token-1", request.headers.getFirst("X-ADM-Auth-Session"));
			assertEquals("2", request.headers.getFirst("X-Server-Protocol-Version"));
		}
	}

	@Test
	public void coursesLocationsAndPersonsArePostedToTheirPaths() throws Exception {
		Tokens tokens = new Tokens("");
		// The answers are taken in arrival order, and the three fetches below run one after
		// another because each get blocks. So the first answer serves courses, the second
		// locations and the third persons.
		server.answer(200, "{\"courses\":[{\"unique_identifier\":\"k1\",\"name\":\"Biology\",\"source_system_identifier\":\"B-1\"}]}");
		server.answer(200, "{\"locations\":[{\"unique_identifier\":\"l1\",\"name\":\"North\",\"source\":\"SIS\"}]}");
		server.answer(200, "{\"persons\":[{\"unique_identifier\":\"p1\",\"name\":\"Ada\",\"managed_apple_id\":\"ada@example\",\"grade\":\"9\"}]}");

		Collector<AppleCourse> courses = new Collector<>();
		client.getCourses(courses, executor, scheduler, tokens);
		courses.get(10, TimeUnit.SECONDS);
		Collector<AppleLocation> locations = new Collector<>();
		client.getLocations(locations, executor, scheduler, tokens);
		locations.get(10, TimeUnit.SECONDS);
		Collector<ApplePerson> persons = new Collector<>();
		client.getPersons(persons, executor, scheduler, tokens);
		persons.get(10, TimeUnit.SECONDS);

		assertEquals("/v1/course", server.requests.get(0).uri.getPath());
		assertEquals("/v1/class/location", server.requests.get(1).uri.getPath());
		assertEquals("/v1/class/person", server.requests.get(2).uri.getPath());
		AppleCourse course = find(courses.items, "k1");
		assertEquals("Biology", course.getName());
		assertEquals("B-1", course.getSourceSystemIdentifier());
		assertEquals("SIS", find(locations.items, "l1").getSource());
		ApplePerson person = find(persons.items, "p1");
		assertEquals("ada@example", person.getManagedAppleId());
		assertEquals("9", person.getGrade());
	}

	@Test(expected = IllegalStateException.class)
	public void fetchingWithoutBaseUrlThrows() {
		// The expected exception must be thrown on the calling thread by getClasses itself, before
		// anything runs on the executor.
		client.setBaseUrl(null);
		fetchClasses(new Tokens(""));
	}

	@Test
	public void cancelledCallbackGetsOnCancelAndNoRequestIsSent() throws Exception {
		Collector<AppleClass> classes = new Collector<>();
		// The callback is already cancelled when handed over. The client must then call onCancel
		// and post nothing.
		classes.cancel(true);
		client.getClasses(classes, executor, scheduler, new Tokens(""));

		// Waits on the latch because onCancel may be called from another thread after getClasses
		// returns.
		assertTrue(classes.cancelled.await(10, TimeUnit.SECONDS));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void expiredSessionIsRetriedWithTheRenewedToken() throws Exception {
		// A 401 with no body, which should make the client renew the token and post the same
		// request again.
		server.answer(401, null);
		server.answer(200, LAST_CLASSES_PAGE);

		fetchAllClasses(new Tokens("token-2"));

		assertEquals("token-1", server.requests.get(0).headers.getFirst("X-ADM-Auth-Session"));
		assertEquals("token-2", server.requests.get(1).headers.getFirst("X-ADM-Auth-Session"));
	}

	@Test
	public void failedRenewalFailsTheFetch() throws Exception {
		// Only one answer is queued: renewal yields "", so the fetch must fail with
		// AppleTokenExpiredException instead of retrying.
		server.answer(401, null);

		assertTrue(fetchClasses(new Tokens("")).failure() instanceof AppleTokenExpiredException);
	}

	@Test
	public void rateLimitedPageIsFetchedAgainAfterRetryAfter() throws Exception {
		// A 429 asks the client to wait one second before trying again.
		server.answer(429, null, "Retry-After", "1");
		server.answer(200, LAST_CLASSES_PAGE);

		Collector<AppleClass> classes = fetchAllClasses(new Tokens(""));

		assertEquals(2, server.requests.size());
		// Equal bodies show the retry asked for the same page instead of moving on.
		assertEquals(server.requests.get(0).body, server.requests.get(1).body);
		find(classes.items, "c3");
	}

	@Test
	public void serverErrorsAndBadPagesReachOnFail() throws Exception {
		// A 500 on the very first page fails the fetch with ClientHttpException.
		server.answer(500, null);
		assertTrue(fetchClasses(new Tokens("")).failure() instanceof ClientHttpException);

		// A 500 on the second page still fails the fetch, even after the first page's records were
		// received.
		server.answer(200, TWO_CLASSES_PAGE);
		server.answer(500, null);
		assertTrue(fetchClasses(new Tokens("")).failure() instanceof ClientHttpException);

		// A 200 page with no records that claims more_to_follow must fail as
		// IllegalResponseException.
		server.answer(200, "{\"classes\":[],\"more_to_follow\":true}");
		assertTrue(fetchClasses(new Tokens("")).failure() instanceof IllegalResponseException);
	}

	@Test
	public void proxyChallengeIsAnsweredWithTheCredentials() throws Exception {
		// The server plays the proxy here: first it answers 407 with a Basic challenge, then it
		// serves the page.
		server.answer(407, null, "Proxy-Authenticate", "Basic realm=\"proxy\"");
		server.answer(200, LAST_CLASSES_PAGE);
		// Requests go to the proxy address, which records the host roster.invalid from the request
		// URI. The test therefore depends on the client never connecting to that host itself.
		client.initializeProxy("127.0.0.1", server.port(), "proxy-user", "proxy-secret");
		try {
			client.setBaseUrl("http://roster.invalid/v1/");
			find(fetchAllClasses(new Tokens("")).items, "c3");
		} finally {
			// Resets the shared client's proxy so later tests connect directly.
			client.initializeProxy(null, 0, null, null);
		}
		assertEquals(2, server.requests.size());
		assertEquals("roster.invalid", server.requests.get(0).uri.getHost());
		// The first request carries no Proxy-Authorization; the credentials are sent only in
		// answer to the 407 challenge.
		assertNull(server.requests.get(0).headers.getFirst("Proxy-Authorization"));
		// HTTP Basic credentials are Base64 of "user:password".
		String credentials = Base64.getEncoder().encodeToString("proxy-user:proxy-secret".getBytes(StandardCharsets.UTF_8));
		assertEquals("Basic " + credentials, server.requests.get(1).headers.getFirst("Proxy-Authorization"));
	}

	@Test
	public void traceLoggingShowsBodiesAndThePageIsStillRead() throws Exception {
		server.answer(200, LAST_CLASSES_PAGE);
		// TRACE is enabled on the client package's logger only inside the try block.
		Logger logger = Logger.getLogger("com.pelreren.applerosterservice.client");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		logger.setLevel(Level.TRACE);
		try {
			find(fetchAllClasses(new Tokens("")).items, "c3");
		} finally {
			// A null level makes the logger inherit its parent's level again.
			logger.setLevel(null);
			logger.removeAppender(appender);
		}
		// The whole log is the assertion message, so a failure shows what was logged. Finding c3
		// above shows the body was still parsed after being logged.
		assertTrue(log.toString(), log.toString().contains("Request Body : {\"limit\":1000}"));
		assertTrue(log.toString(), log.toString().contains("Response Body : " + LAST_CLASSES_PAGE));
	}
}
