/*
 * Tests amilib's tasks, caches, data service, activity base class and database helper against a
 * loopback HttpServer started fresh for each test. The server counts hits and answers with the
 * request's method, raw query, body and Authorization header as JSON. /typed adds a date and a
 * tag, /bad answers 200 with invalid JSON, and /slow stalls partway through the body. Task
 * callbacks arrive on Robolectric's paused main looper, so every test waits through Answer.await,
 * which runs that looper between sleeps.
 */
package com.fennolio.amilib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.fennolio.amilib.data.BaseDataActivity;
import com.fennolio.amilib.data.CacheExpires;
import com.fennolio.amilib.data.DataManagerService;
import com.fennolio.amilib.data.DatabaseHelper;
import com.fennolio.amilib.data.JsonCache;
import com.fennolio.amilib.json.JsonExtractTask;
import com.fennolio.amilib.json.JsonFileLoadTask;
import com.fennolio.amilib.json.JsonTask;
import com.fennolio.amilib.json.JsonTaskWithFileCache;
import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.utils.ExternalStorageUtils;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** amilib's public calls, against a loopback server that echoes each request. */
@RunWith(RobolectricTestRunner.class)
public class AmilibTest {

	/**
	 * Filled only through the custom deserializer registered in the first test.
	 */
	public static class Tag {
		String value;
	}

	/** What the server echoes: the request, and at /typed a date and a tag for the deserializers. */
	public static class Echo {
		/**
		 * The field names match the echo's keys, so parsing fills them by name. query is null when
		 * the request carried none.
		 */
		String method, query, body, auth;
		Date date;
		Tag tag;
	}

	/** Collects a task's answer on the main thread. */
	static class Answer<T> implements JsonResponseCallback<T> {
		/**
		 * Either callback sets this, so await returns on success and on error alike.
		 */
		boolean done;
		T value;
		Exception error;

		public void onResponseReceived(T response) { value = response; done = true; }

		public void onErrorReceived(Exception e) { error = e; done = true; }

		Answer<T> await() throws InterruptedException {
			// Up to 500 rounds of idling plus a 10 ms sleep, about 5 s, before failing with "no
			// answer".
			for (int i = 0; i < 500 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no answer", done);
			return this;
		}
	}

	private HttpServer server;
	private String url;
	/**
	 * Atomic because the handler runs on the server's threads while the test thread reads the
	 * count.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			JsonObject echo = new JsonObject();
			echo.addProperty("method", exchange.getRequestMethod());
			// The raw query keeps its percent-encoding, so it can be compared with QUERY exactly
			// as it was sent.
			echo.addProperty("query", exchange.getRequestURI().getRawQuery());
			// Empty for GET and DELETE, which gives the empty body that assertEcho expects.
			echo.addProperty("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A missing header is stored as JSON null, so the text contains "auth":null, which the
			// tests' preprocessors rewrite.
			echo.addProperty("auth", exchange.getRequestHeaders().getFirst("Authorization"));
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/typed")) {
				// The test's deserializer reads this as dd/MM/yyyy, which gives the first of May
				// 2013.
				echo.addProperty("date", "01/05/2013");
				echo.addProperty("tag", "hello");
			}
			// /bad still answers 200, so the failure it causes comes from parsing and not from
			// HTTP.
			byte[] out = (path.equals("/bad") ? "{not json" : echo.toString())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			// With the 300 ms timeout used in jsonTaskReportsTheFirstError, the reader times out
			// during the one-second pause.
			if (path.equals("/slow")) {
				// a part of the body, then nothing until the reader has timed out
				os.write(out, 0, 5);
				os.flush();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			os.write(out);
			os.close();
		});
		server.start();
		// The "/" context takes every path; tests reach /typed, /bad and /slow by replacing /echo.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static JsonObject body() {
		JsonObject body = new JsonObject();
		body.addProperty("name", "dana");
		return body;
	}

	/** params() as a query: keys and values URL-encoded. */
	private static final String QUERY = "a=1&b%20c=2%263%3D4%20%C3%A9";

	/**
	 * QUERY is this map encoded: spaces become %20, the & and = inside the value are escaped, and
	 * é is sent as its two UTF-8 bytes. LinkedHashMap keeps a before b c, so the order is fixed.
	 */
	private static Map<String, String> params() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b c", "2&3=4 é");
		return params;
	}

	/** Checks an echo of the method, with the query for GET and DELETE and the body for POST and PUT. */
	private static void assertEcho(String method, Echo echo) {
		// GET and DELETE carry the params in the query and send no body. POST and PUT send body()
		// and no query.
		boolean withQuery = method.equals("GET") || method.equals("DELETE");
		assertEquals(method, echo.method);
		assertEquals(withQuery ? QUERY : null, echo.query);
		assertEquals(withQuery ? "" : "{\"name\":\"dana\"}", echo.body);
	}

	@Test
	public void jsonTaskGetWithHeaderDeserializersAndProcessors() throws Exception {
		// One-element arrays let the lambdas hand values back to the test.
		final String[] seen = new String[1];
		final Echo[] post = new Echo[1];
		JsonDeserializer<Date> date = (json, type, c) -> {
			try {
				return new SimpleDateFormat("dd/MM/yyyy").parse(json.getAsString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		JsonDeserializer<Tag> tag = (json, type, c) -> {
			Tag t = new Tag();
			t.value = json.getAsString().toUpperCase();
			return t;
		};
		Answer<Echo> answer = new Answer<Echo>();
		// Worked case: the preprocessor records the raw text, then turns "hello" into "pre" before
		// parsing. The tag deserializer upper-cases that to "PRE", and the date deserializer turns
		// 01/05/2013 into the first of May. The postprocessor is expected to receive the same
		// object the callback gets.
		new JsonTask<Echo>(url.replace("/echo", "/typed"), Echo.class, answer).setGetMethod(params()).setAuthHeader("Basic abc").setTimeout(5000)
				.setDateDeserializer(date).addCustomDeserializer(tag, Tag.class)
				.setPreprocessor(text -> (seen[0] = text).replace("hello", "pre")).setPostprocessor(result -> post[0] = result).execute();
		Echo echo = answer.await().value;
		assertEcho("GET", echo);
		assertEquals("Basic abc", echo.auth);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2013-05-01"), echo.date);
		assertEquals("PRE", echo.tag.value);
		// The echo adds its keys in order, method first, so the raw text begins with the method.
		assertTrue(seen[0].startsWith("{\"method\":\"GET\""));
		assertSame(echo, post[0]);
		Answer<String> extracted = new Answer<String>();
		// The extractor maps the parsed Echo to its auth field, which is "pre" only because the
		// preprocessor rewrote "auth":null.
		new JsonExtractTask<Echo, String>(url, Echo.class, extracted, e -> e.auth)
				.setPreprocessor(text -> text.replace("\"auth\":null", "\"auth\":\"pre\"")).execute();
		assertEquals("pre", extracted.await().value);
	}

	@Test
	public void eachTaskSendsEachMethodWithItsParameters() throws Exception {
		// For each method, the three task kinds are set up the same way and run in turn, each one
		// awaited before the next starts.
		for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			Answer<Echo> plain = new Answer<Echo>();
			Answer<String> extracted = new Answer<String>();
			Answer<Echo> cached = new Answer<Echo>();
			JsonTask<Echo> task = new JsonTask<Echo>(url, Echo.class, plain);
			JsonExtractTask<Echo, String> extract = new JsonExtractTask<Echo, String>(url, Echo.class, extracted,
					echo -> echo.method + " " + echo.query + " " + echo.body);
			// All four methods share this cache name, so each run rewrites the same file.
			JsonTaskWithFileCache<Echo> withCache = new JsonTaskWithFileCache<Echo>(url, Echo.class, cached, ctx, "/m.json");
			switch (method) {
			case "GET": task.setGetMethod(params()); extract.setGetMethod(params()); withCache.setGetMethod(params()); break;
			case "POST": task.setPostMethod(body()); extract.setPostMethod(body()); withCache.setPostMethod(body()); break;
			case "PUT": task.setPutMethod(body()); extract.setPutMethod(body()); withCache.setPutMethod(body()); break;
			default: task.setDeleteMethod(params()); extract.setDeleteMethod(params()); withCache.setDeleteMethod(params());
			}
			task.execute();
			assertEcho(method, plain.await().value);
			extract.execute();
			Echo expected = plain.value;
			// The expected string is built from the plain task's echo of the same request.
			assertEquals(expected.method + " " + expected.query + " " + expected.body, extracted.await().value);
			withCache.execute();
			assertEcho(method, cached.await().value);
		}
	}

	@Test
	public void jsonTaskReportsTheFirstError() throws Exception {
		// These are paired with errors by index: an unparsable URL, a loopback port expected to
		// have no listener, invalid JSON, and a read that stalls past the 300 ms timeout. Only the
		// message prefix is checked.
		String[] urls = { "not a url", "http://127.0.0.1:1/", url.replace("/echo", "/bad"), url.replace("/echo", "/slow") };
		String[] errors = { "Malformed URL", "Failed HTTP method: GET", "Error parsing JSON", "Error while reading" };
		for (int i = 0; i < urls.length; i++) {
			Answer<Echo> answer = new Answer<Echo>();
			new JsonTask<Echo>(urls[i], Echo.class, answer).setTimeout(300).execute();
			assertNull(answer.await().value);
			assertTrue(answer.error.getMessage(), answer.error.getMessage().startsWith(errors[i]));
		}
	}

	@Test
	public void paramsEqualComparesQueriesOrBodies() {
		// None of these tasks is executed, so a null callback is enough.
		JsonTask<Echo> none = new JsonTask<Echo>(url, Echo.class, null);
		assertTrue(none.paramsEqual(new JsonTask<Echo>(url, Echo.class, null)));
		// Parameters are compared, not methods. GET and DELETE with equal params match, and so do
		// POST and PUT with equal bodies. A task with params never matches one without, in either
		// direction.
		assertTrue(new JsonTask<Echo>(url, Echo.class, null).setGetMethod(params())
				.paramsEqual(new JsonTask<Echo>(url, Echo.class, null).setDeleteMethod(params())));
		assertFalse(new JsonTask<Echo>(url, Echo.class, null).setGetMethod(params()).paramsEqual(none));
		assertFalse(none.paramsEqual(new JsonTask<Echo>(url, Echo.class, null).setGetMethod(params())));
		assertTrue(new JsonTask<Echo>(url, Echo.class, null).setPostMethod(body())
				.paramsEqual(new JsonTask<Echo>(url, Echo.class, null).setPutMethod(body())));
		assertFalse(new JsonTask<Echo>(url, Echo.class, null).setPostMethod(body()).paramsEqual(none));
	}

	@Test
	public void failuresGiveNullAndCacheNothing() throws Exception {
		Answer<String> extracted = new Answer<String>();
		new JsonExtractTask<Echo, String>("http://127.0.0.1:1/", Echo.class, extracted, echo -> "x").execute();
		assertNull(extracted.await().value);
		Answer<Echo> cached = new Answer<Echo>();
		// The name has a leading slash but is checked as bad.json in the cache directory, where a
		// failed download must leave no file.
		new JsonTaskWithFileCache<Echo>(url.replace("/echo", "/bad"), Echo.class, cached, ctx, "/bad.json").execute();
		assertNull(cached.await().value);
		assertFalse(new File(ExternalStorageUtils.getCacheDirectory(ctx), "bad.json").exists());
	}

	@Test
	public void cachedResponseLoadsBackFromFile() throws Exception {
		Answer<Echo> cached = new Answer<Echo>();
		// The cached text is the preprocessed one. The file holds the echoed query, and loading it
		// back gives auth "pre" without a new request.
		new JsonTaskWithFileCache<Echo>(url, Echo.class, cached, ctx, "/echo.json").setGetMethod(params())
				.setPreprocessor(text -> text.replace("\"auth\":null", "\"auth\":\"pre\"")).execute();
		assertEquals("pre", cached.await().value.auth);
		File file = new File(ExternalStorageUtils.getCacheDirectory(ctx), "echo.json");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"query\":\"" + QUERY + "\""));
		Answer<Echo> loaded = new Answer<Echo>();
		new JsonFileLoadTask<Echo>(ctx, "/echo.json", Echo.class, loaded).execute();
		assertEcho("GET", loaded.await().value);
		assertEquals("pre", loaded.value.auth);
	}

	/**
	 * GetCacheExpires reads this annotation; a class without it gives 0, as Echo shows.
	 */
	@CacheExpires(minutesTillExpiration = 5)
	static class FiveMinutes {
	}

	@Test
	public void dataServiceDownloadsOnlyWhenCacheExpired() throws Exception {
		DataManagerService service = Robolectric.buildService(DataManagerService.class).create().get();
		JsonCache cache = new JsonCache();
		int minutes = DataManagerService.GetCacheExpires(FiveMinutes.class);
		assertEquals(5, minutes);
		assertEquals(0, DataManagerService.GetCacheExpires(Echo.class));
		// Two loads with five minutes to live make one request, because the second is served from
		// the cache and hits stays at 1.
		for (int i = 0; i < 2; i++) {
			Answer<Echo> answer = new Answer<Echo>();
			service.getJsonWithFileCaching(cache, "/five.json", url, Echo.class, ctx, answer, false, minutes);
			assertEquals("GET", answer.await().value.method);
			assertEquals(1, hits.get());
		}
		// with no minutes to live the entry expires as soon as the clock moves on
		for (int i = 0; i < 2; i++) {
			// Each of these two loads requests again, so hits goes from 1 to 3.
			Answer<Echo> answer = new Answer<Echo>();
			service.getJsonWithFileCaching(cache, "/zero.json", url, Echo.class, ctx, answer, false, 0);
			answer.await();
			Thread.sleep(5);
		}
		assertEquals(3, hits.get());
		// a failed download is not taken for a cached file
		for (int i = 0; i < 2; i++) {
			// Both calls reach the server, taking hits from 3 to 5.
			Answer<Echo> answer = new Answer<Echo>();
			service.getJsonWithFileCaching(cache, "/bad.json", url.replace("/echo", "/bad"), Echo.class, ctx, answer, false, minutes);
			assertNull(answer.await().value);
		}
		assertEquals(5, hits.get());
	}

	@Test
	public void jsonCacheExpiry() {
		JsonCache cache = new JsonCache();
		// A key that was never added counts as expired.
		assertTrue(cache.getHasExpired("a"));
		long now = System.currentTimeMillis();
		cache.addFileToCache("a", now, 5);
		assertFalse(cache.getHasExpired("a"));
		// Written 5 minutes and 1 s ago with 5 minutes to live, so it is expired by one second.
		cache.addFileToCache("a", now - 5 * 60 * 1000 - 1000, 5);
		assertTrue(cache.getHasExpired("a"));
		// 30 days, past what int milliseconds hold
		cache.addFileToCache("a", now, 43200);
		// 43200 minutes is 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647. Computed in
		// int, the value wraps to -1,702,967,296 and this fresh entry would count as expired.
		assertFalse(cache.getHasExpired("a"));
	}

	/**
	 * Counts connections; the assertion checks that the base class has set mService before the
	 * callback runs.
	 */
	public static class DataActivity extends BaseDataActivity {
		int connected;

		@Override
		protected void onServiceConnected() {
			assertNotNull(mService);
			connected++;
		}

		@Override
		protected void onServiceDisconnected() {
		}
	}

	@Test
	public void baseDataActivityBindsWhileStarted() {
		// the host's part: the bound service's binder, as the system would hand it over
		DataManagerService service = Robolectric.buildService(DataManagerService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, DataManagerService.class), service.onBind(null));
		ActivityController<DataActivity> controller = Robolectric.buildActivity(DataActivity.class).setup();
		// Robolectric posts the connection callback to the main looper, so it arrives only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, controller.get().connected);
		// Stopping the activity is expected to unbind, which leaves one connection in the shadow's
		// unbound list.
		controller.stop();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@DatabaseTable(tableName = "items")
	public static class Item {
		/**
		 * Generated ids start at 1 in insert order, so "two" gets id 2.
		 */
		@DatabaseField(generatedId = true)
		int id;
		@DatabaseField
		String name;

		/**
		 * ORMLite builds the rows it reads back through this no-argument constructor.
		 */
		Item() {
		}

		Item(String name) {
			this.name = name;
		}
	}

	private DatabaseHelper openDatabase(int version) {
		return DatabaseHelper.init(ctx, "test.db", version, Item.class);
	}

	@Test
	public void databaseHelperStoresAndUpgrades() {
		DatabaseHelper db = openDatabase(1);
		db.insertItem(Item.class, new Item("one"));
		db.batchInsertItems(Item.class, new ArrayList<Item>(Arrays.asList(new Item("two"), new Item("three"))));
		assertEquals(3, db.getItemList(Item.class).size());
		Item two = db.getItemById(Item.class, 2);
		assertEquals("two", two.name);
		// deleteItem is expected to report one deleted row, and clearTable the two rows left.
		assertEquals(1, db.deleteItem(Item.class, two));
		assertNull(db.getItemById(Item.class, 2));
		assertEquals(2, db.clearTable(Item.class));
		db.insertItem(Item.class, new Item("kept until the upgrade"));
		db.close();

		// The same file is reopened at version 2. The test expects the upgrade to leave the table
		// empty, so the row added just before closing is gone.
		db = openDatabase(2);
		assertEquals(0, db.getItemList(Item.class).size());
		db.close();
	}
}
