package com.jalvazo.bot.lagugalaump3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Looks up a live stream's status, executed with the stream's url. It reads the Shoutcast v1
 * status page /7.html on the stream's host and port, whose body is the line
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE".
 */
final class StreamInfoTask extends InfoLoadTask<String, ShoutcastInfo> {

	/**
	 * Receives the result on the UI thread.
	 */
	interface ProgressListener {

		/**
		 * @param info  the stream's status, or null when the lookup failed.
		 */
		void onInfoLoaded(ShoutcastInfo info);

		/**
		 * Called just before onInfoLoaded(null) when the lookup failed.
		 *
		 * @param url   the stream's url.
		 * @param code  -1: the status page could not be fetched; -3: it did not hold the fields.
		 */
		void onProgress(String url, int code);
	}

	private final ProgressListener listener;
	private String url;
	private int code;

	StreamInfoTask(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
				stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers send a browser the page rather than the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				page = scanner.hasNext() ? scanner.next() : "";
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			code = -1;
			return null;
		}

		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// The song title, last, may itself hold commas.
		String[] fields = (start < 0 || end < start) ? new String[0]
			: page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length == 7) {
			try {
				return new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
			}
			catch (NumberFormatException e) {
				// reported below
			}
		}
		code = -3;
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onProgress(url, code);
		}
		listener.onInfoLoaded(info);
	}
}
