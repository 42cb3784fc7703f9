/*
 * Runs StreamInfoTask against a local HTTP server that answers any path with the current page text
 * and records the path requested. The listener logs each loaded info object and each progress call
 * as "url code" into one list, which shows the order of calls. The executor override runs the
 * background work inline inside execute, and idling the main looper then delivers the results.
 */
package com.jalvazo.bot.lagugalaump3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	private HttpServer server;
	/**
	 * Written on server threads and read by the test, hence volatile.
	 */
	private volatile String page;
	private volatile String path;
	private final List<Object> calls = new ArrayList<>();
	private final StreamInfoTask.ProgressListener listener = new StreamInfoTask.ProgressListener() {
		@Override
		public void onInfoLoaded(ShoutcastInfo info) {
			calls.add(info);
		}

		@Override
		public void onProgress(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	@Before
	public void setUp() throws IOException {
		// Background work now runs within execute, so the page can be swapped between two starts
		// without a race.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// An empty page gives a 404 with no body; otherwise a 200 whose length matches the
			// body.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private StreamInfoTask start() {
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(stream());
		return task;
	}

	@Test
	public void readsTheStatusPageBesideTheStreamAndACancelledTaskCallsNothing() {
		page = "<html><body>3,1,9,32,5,128,Artist - Song, live</body></html>";
		start();
		shadowOf(Looper.getMainLooper()).idle();

		// The task asks for the status page beside the stream on the same host, not the stream
		// path itself.
		assertEquals("/7.html", path);
		assertEquals(1, calls.size());
		ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		// The first six comma-separated numbers map in order to these fields, and the song title
		// is everything after the sixth comma, keeping its own comma.
		assertEquals(asList(3, 1, 9, 32, 5, 128), asList(info.currentListeners, info.status,
			info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Artist - Song, live", info.getSongTitle());

		calls.clear();
		// The result is still waiting on the main looper when cancel runs, so no listener call is
		// made.
		start().cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void reportsAFailedLookupWithTheStreamUrlAndCodeThenNoInfo() {
		page = "<html><body>not a status line</body></html>";
		start();
		page = "";
		start();
		shadowOf(Looper.getMainLooper()).idle();

		// The unparsable page reports -3 and the 404 reports -1, each followed by a null info.
		assertEquals(asList(stream() + " -3", null, stream() + " -1", null), calls);
	}
}
