/*
 * Stand-in for the app's remote media host (not part of the app): a small HTTP server, JDK only, that serves
 * the remote tracks, an m3u list of them, a live stream and the stream's Shoutcast v1 status page /7.html,
 * all made from its own state. The app's data points at http://127.0.0.1:8765/.
 *
 * Start: java stubs/mediaserver/MediaServer.java [port]   (the port also comes from -Dmediaserver.port or
 * MEDIA_SERVER_PORT; default 8765). Stop with Ctrl-C.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: one frame is 417 bytes and lasts 1152 samples. */
	static final int BITRATE = 128;
	static final int FRAME_BYTES = 144 * BITRATE * 1000 / 44100;
	static final long FRAME_NANOS = 1152L * 1000000000L / 44100;
	/** Seconds a stream connection lasts at most, so that no run goes on forever. */
	static final int STREAM_SECONDS = 600;
	static final int MAX_LISTENERS = 32;

	/** The remote tracks: file name, title, artist, album, year, length in seconds. */
	static final String[][] TRACKS = {
		{"track1.mp3", "Remote Track One", "Local Server", "Stub Album", "2024", "2"},
		{"track2.mp3", "Remote Track Two", "Local Server", "Stub Album", "2025", "3"},
	};

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startNanos = System.nanoTime();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;

	public MediaServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/playlist.m3u")) {
				send(exchange, "audio/x-mpegurl", playlist(exchange.getRequestHeaders().getFirst("Host")));
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.startsWith("/tracks/") && track(path.substring(8)) != null) {
				String[] track = track(path.substring(8));
				send(exchange, "audio/mpeg", trackBytes(track));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static String[] track(String name) {
		for (String[] track : TRACKS) {
			if (track[0].equals(name)) {
				return track;
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static byte[] playlist(String host) {
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (String[] track : TRACKS) {
			m3u.append("#EXTINF:").append(track[5]).append(',').append(track[2]).append(" - ").append(track[1]).append('\n');
			m3u.append("http://").append(host).append("/tracks/").append(track[0]).append('\n');
		}
		return m3u.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Shoutcast v1 status: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
	synchronized String status() {
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + nowStreaming()[1] + "</body></html>";
	}

	/** The stream plays the tracks in turn from the server's start: the one it is on now. */
	private String[] nowStreaming() {
		int total = 0;
		for (String[] track : TRACKS) {
			total += Integer.parseInt(track[5]);
		}
		long second = (System.nanoTime() - startNanos) / 1000000000L % total;
		for (String[] track : TRACKS) {
			second -= Integer.parseInt(track[5]);
			if (second < 0) {
				return track;
			}
		}
		return TRACKS[0];
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] frame = silentFrame();
			long next = System.nanoTime();
			long end = next + STREAM_SECONDS * 1000000000L;
			while (next < end) {
				out.write(frame);
				out.flush();
				next += FRAME_NANOS;
				long wait = (next - System.nanoTime()) / 1000000L;
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/** One MPEG frame whose side information is all zero: it decodes as silence. */
	static byte[] silentFrame() {
		byte[] frame = new byte[FRAME_BYTES];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
		frame[2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
		frame[3] = (byte) 0xC4; // mono
		return frame;
	}

	/** An ID3v2.3 tag with the track's title, artist, album and year, then its silent frames. */
	static byte[] trackBytes(String[] track) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[] ids = {"TIT2", "TPE1", "TALB", "TYER"};
		for (int i = 0; i < ids.length; i++) {
			byte[] text = track[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(ids[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			int size = text.length + 1;
			frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
			frames.write(text, 0, text.length);
		}
		int tagSize = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) (tagSize >> 21 & 0x7F), (byte) (tagSize >> 14 & 0x7F), (byte) (tagSize >> 7 & 0x7F), (byte) (tagSize & 0x7F)}, 0, 10);
		out.write(frames.toByteArray(), 0, tagSize);
		byte[] frame = silentFrame();
		long count = Integer.parseInt(track[5]) * 1000000000L / FRAME_NANOS;
		for (long i = 0; i < count; i++) {
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getProperty("mediaserver.port", System.getenv("MEDIA_SERVER_PORT"));
		MediaServer server = new MediaServer(port != null ? Integer.parseInt(port) : 8765);
		server.start();
		System.out.println("Serving on http://127.0.0.1:" + server.getPort() + "/ (/tracks/track1.mp3, /tracks/track2.mp3, /playlist.m3u, /stream, /7.html)");
	}
}
