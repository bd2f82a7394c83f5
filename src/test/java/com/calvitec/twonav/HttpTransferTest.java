/*
 * Runs the app's HTTP transfer calls against a JDK HttpServer on the loopback interface, with one
 * context for each kind of answer: a ranged download, a whole download, an answer without length,
 * a stalled body, a plain store and a 403. The answer helper records each request's method,
 * content type, range and body in received under its path. monitorEntries picks out the engine's
 * progress entries for one monitor id. Transfers run on the shared cached pool with a 5 s limit,
 * and the server and pool are shut down after each test.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitec.twonav.engine.NavEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** HTTP: download, multipart upload, string post, answers without length, non-200 answers, both cancels, resume of a .part file. */
public class HttpTransferTest extends TwoNavRun {
	/**
	 * Boundary the tests expect in the multipart content type and between the parts.
	 */
	static final String BOUNDARY = "MULTI-PARTS-FORM-DATA-BOUNDARY";
	static final String HOST = "http://127.0.0.1";
	/**
	 * 3000 bytes sent without a declared length; the progress checks expect 3000 as the final
	 * count.
	 */
	static final String CHUNKED_ANSWER = "stored".repeat(500);
	final ExecutorService threads = Executors.newCachedThreadPool();
	/**
	 * 20000 bytes filled in startServer with i*7 cut to a byte, so a wrong offset shows up as
	 * different content.
	 */
	final byte[] mapData = new byte[20000];
	/**
	 * Last request for each path as method, content type, range, a newline, then the body.
	 */
	final Map<String, String> received = new ConcurrentHashMap<>();
	HttpServer server;
	int port;
	String serverUrl;

	@Before
	public void startServer() throws IOException {
		for (int i = 0; i < mapData.length; i++) {
			mapData[i] = (byte) (i * 7);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(threads);
		server.createContext("/maps/area.bin", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Only the digits of Range are kept: bytes=5000- gives 5000, and the body is sent from
			// there with status 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			answer(exchange, range == null ? 200 : 206, Arrays.copyOfRange(mapData, from, mapData.length));
		});
		server.createContext("/whole/area.bin", exchange -> answer(exchange, 200, mapData));
		server.createContext("/chunked", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of 0 makes the JDK server send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(CHUNKED_ANSWER.getBytes());
			exchange.close();
		});
		// Declares 20000 bytes but sends 1000, then holds the connection for 1 s before the rest,
		// so a cancel can arrive in the middle of the body.
		server.createContext("/stall", exchange -> {
			exchange.sendResponseHeaders(200, mapData.length);
			exchange.getResponseBody().write(mapData, 0, 1000);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(1000);
				exchange.getResponseBody().write(mapData, 1000, mapData.length - 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.createContext("/store", exchange -> answer(exchange, 200, "stored".getBytes()));
		server.createContext("/forbidden", exchange -> answer(exchange, 403, new byte[0]));
		server.start();
		port = server.getAddress().getPort();
		serverUrl = HOST + ":" + port;
	}

	void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ exchange.getRequestHeaders().getFirst("Range") + "\n";
		received.put(exchange.getRequestURI().getPath(),
				request + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		// An empty body goes out with length -1, meaning no body at all; otherwise its length is
		// declared.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@After
	public void stopServer() {
		server.stop(0);
		threads.shutdownNow();
	}

	static List<String> monitorEntries(int monitorId) {
		return NavEngine.received().stream().filter(entry -> entry.startsWith("monitor " + monitorId + " "))
				.collect(Collectors.toList());
	}

	/** Runs a transfer on its own thread, as the engine does, and fails if it has not returned within 5 s. */
	String transfer(Callable<String> call) throws Exception {
		Future<String> result = threads.submit(call);
		try {
			return result.get(5, TimeUnit.SECONDS);
		} finally {
			// On timeout this interrupts the transfer that is still running; after a result it has
			// no effect.
			result.cancel(true);
		}
	}

	@Test
	public void downloadFetchesTheRemoteFileIntoTheLocalFileUnderItsMonitor() throws Exception {
		launch();
		File local = new File(activity.getFilesDir(), "area.bin");
		String result = transfer(() -> activity.internetInterface.JNI_HTTPDownloadCallBack(HOST, port,
				"maps/area.bin", local.getPath(), "user", "secret", 0, 8192, 7));
		assertEquals("", result);
		assertArrayEquals(mapData, Files.readAllBytes(local.toPath()));
		assertFalse(new File(local + ".part").exists());
		List<String> progress = monitorEntries(7);
		// The last entry shows 20000 of 20000 bytes and 19 of 19 kb (20000/1024 truncated), then
		// the file name.
		assertEquals("monitor 7 20000 20000 19 / 19 kb. area.bin", progress.get(progress.size() - 1));
	}

	@Test
	public void uploadSendsTheFileAsMultipartAndPostReturnsTheServersBody() throws Exception {
		launch();
		File track = new File(activity.getFilesDir(), "track.gpx");
		Files.write(track.toPath(), "<gpx>route</gpx>".getBytes());
		assertEquals("stored", transfer(() -> activity.internetInterface.JNI_HTTPFileUploadCallBack(serverUrl + "/store",
				track.getPath(), "a=1&b=2", "track", 9)));
		// Fields from a=1&b=2 become parts ahead of the file part, the body opens with a CRLF
		// before the first boundary, and the missing Range header is logged as null.
		assertEquals("POST multipart/form-data; boundary=" + BOUNDARY + " null\n\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n2\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"track\"; filename=\"track.gpx\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n<gpx>route</gpx>\r\n--" + BOUNDARY + "--\r\n",
				received.get("/store"));
		// A 16-byte file shows as 0 / 0 kb.
		assertEquals("monitor 9 16 16 0 / 0 kb. track.gpx", monitorEntries(9).get(0));

		assertEquals("stored", transfer(() -> activity.internetInterface.JNI_PostHTTPStrCallBack(serverUrl + "/store",
				"q=rome", 11)));
		// A string post has no leading CRLF and one part per field.
		assertEquals("POST multipart/form-data; boundary=" + BOUNDARY + " null\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\nrome\r\n--" + BOUNDARY + "--\r\n", received.get("/store"));
	}

	@Test
	public void anAnswerWithoutContentLengthIsReadToItsEndAndCountedOnce() throws Exception {
		launch();
		File track = new File(activity.getFilesDir(), "track.gpx");
		Files.write(track.toPath(), "<gpx/>".getBytes());
		assertEquals(CHUNKED_ANSWER, transfer(() -> activity.internetInterface.JNI_HTTPFileUploadCallBack(
				serverUrl + "/chunked", track.getPath(), "", "track", 12)));
		assertEquals(CHUNKED_ANSWER, transfer(() -> activity.internetInterface.JNI_PostHTTPStrCallBack(
				serverUrl + "/chunked", "q=rome", 13)));
		for (int monitorId : new int[] {12, 13}) {
			List<String> progress = monitorEntries(monitorId);
			// Without a declared length, the final entry counts the 3000 answer bytes once.
			assertTrue(progress.get(progress.size() - 1).startsWith("monitor " + monitorId + " 3000 "));
		}
	}

	@Test
	public void answersOtherThan200ReturnTheCommunicationErrorWithTheCode() throws Exception {
		launch();
		File local = new File(activity.getFilesDir(), "missing.bin");
		File track = new File(activity.getFilesDir(), "track.gpx");
		Files.write(track.toPath(), "<gpx/>".getBytes());
		// A download gets the bare status, D2 404 for an unknown path, while uploads and posts get
		// U3 plus code and reason phrase.
		assertEquals("COMERROR={K35} D2 404", transfer(() -> activity.internetInterface.JNI_HTTPDownloadCallBack(
				HOST, port, "nothing.bin", local.getPath(), "", "", 0, 8192, 3)));
		assertEquals("COMERROR={K35} U3 403 Forbidden", transfer(() -> activity.internetInterface
				.JNI_HTTPFileUploadCallBack(serverUrl + "/forbidden", track.getPath(), "", "file", 4)));
		assertEquals("COMERROR={K35} U3 403 Forbidden", transfer(() -> activity.internetInterface
				.JNI_PostHTTPStrCallBack(serverUrl + "/forbidden", "q=1", 5)));
	}

	@Test
	public void aCancelByTheEngineOrByMonitorIdReturnsM8() throws Exception {
		launch();
		File local = new File(activity.getFilesDir(), "area.bin");
		// With monitor 8 cancelled in advance, the download stops after its first progress entry,
		// returns M8 and leaves the .part file holding what was read.
		NavEngine.cancelMonitor(8);
		assertEquals("COMERROR={M8}", transfer(() -> activity.internetInterface.JNI_HTTPDownloadCallBack(
				HOST, port, "maps/area.bin", local.getPath(), "", "", 0, 8192, 8)));
		assertEquals(1, monitorEntries(8).size());
		assertFalse(local.exists());
		assertTrue(new File(local + ".part").length() > 0);

		Future<String> stalled = threads.submit(() -> activity.internetInterface.JNI_HTTPDownloadCallBack(HOST, port,
				"stall", local.getPath(), "", "", 0, 8192, 21));
		// Waits for the first progress entry, so the cancel lands while the body is stalled.
		for (int i = 0; i < 250 && monitorEntries(21).isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The JDK's disconnect waits for the stalled read, which the server ends after 1 s.
		activity.internetInterface.JNI_HTTPCancel(21);
		assertEquals("COMERROR={M8}", stalled.get(5, TimeUnit.SECONDS));
		assertFalse(local.exists());
	}

	@Test
	public void aDownloadResumesALeftoverPartFileOn206AndStartsItAgainOn200() throws Exception {
		launch();
		File local = new File(activity.getFilesDir(), "area.bin");
		for (String remote : new String[] {"maps/area.bin", "whole/area.bin"}) {
			// Each round starts from a 5000-byte .part file and sends bytes=5000-; the first
			// server resumes with 206, the second ignores the range and sends all 20000 bytes with
			// 200, and both rounds end with the whole file.
			Files.write(new File(local + ".part").toPath(), Arrays.copyOfRange(mapData, 0, 5000));
			assertEquals("", transfer(() -> activity.internetInterface.JNI_HTTPDownloadCallBack(HOST, port,
					remote, local.getPath(), "", "", 0, 8192, 6)));
			assertEquals("GET null bytes=5000-\n", received.get("/" + remote));
			assertArrayEquals(mapData, Files.readAllBytes(local.toPath()));
		}
	}
}
