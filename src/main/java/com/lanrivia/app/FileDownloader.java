/*
 * onHandleIntent handles one request per call. It skips the download when the target exists and
 * OVERWRITE is false. Otherwise it opens the connection, checks the response code and content
 * type, and copies the body in 16 KB chunks while polling the cancel signal. downloadTask is
 * shared with the main thread, where onStartCommand and onDestroy cancel through it; the worker
 * sets it for each request and clears it in finally. Every outcome goes through broadcastIntent,
 * which names the action after the result.
 */
package com.lanrivia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the FROM_URI extra over HTTP into the file TO_PATH, one request at a time on the
 * IntentService worker thread. Each request sends DOWNLOADING, PROGRESS as the bytes arrive, and
 * ends in DOWNLOADED, CANCELLED or ERROR; every local broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.lanrivia.app.FileDownloader.action.CANCEL";

	/**
	 * Volatile because the main thread reads it while the worker writes it. It is null between
	 * downloads and for a target that already exists.
	 */
	private volatile CancelSignal downloadTask;
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
	    super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		CancelSignal task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread so that it reaches the running download. It is
		// queued too, and the service stops after its turn, when the downloads before it are done.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			CancelSignal task = downloadTask;
			if (task != null) {
				task.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.lanrivia.app.extra.TO_PATH");
		File toFile = new File(toPath);
		// Without OVERWRITE a file already at the target counts as downloaded.
		if (toFile.exists() && !intent.getBooleanExtra("com.lanrivia.app.extra.OVERWRITE", false)) {
			send(intent, "DOWNLOADED");
			return;
		}
		CancelSignal task = new SimpleCancelSignal();
		downloadTask = task;
		send(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.lanrivia.app.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4.
			if (code / 100 != 2) {
				sendError(intent, "HTTP " + code + " for " + fromUri);
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanrivia.app.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off and the type lower-cased, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg". The list's entries must be in that form to match.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				sendError(intent, "unacceptable content type " + contentType + " for " + fromUri);
				return;
			}
			// This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLengthLong();
			long written = 0;
			// Starting at 0 makes the first chunk always send PROGRESS.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1) {
					// Checked after a read, so once cancelled the chunk just read is not written.
					if (task.isCancelled()) {
						break;
					}
					out.write(buffer, 0, read);
					written += read;
					// At most five PROGRESS broadcasts a second.
					long now = System.currentTimeMillis();
					// Example: with chunks at t, t+50 ms and t+210 ms, PROGRESS goes out at t and
					// at t+210 ms only.
					if (now - lastProgress >= 200) {
						lastProgress = now;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra("com.lanrivia.app.extra.PROGRESS_BYTES", written);
						progress.putExtra("com.lanrivia.app.extra.TOTAL_BYTES", total);
						broadcaster.sendBroadcast(progress);
					}
				}
			}
			if (task.isCancelled()) {
				// The partial file is removed so that a later request without OVERWRITE does not
				// take it as downloaded.
				toFile.delete();
				send(intent, "CANCELLED");
			} else {
				send(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is removed for the same reason: otherwise the next request without
			// OVERWRITE would count it as downloaded.
			toFile.delete();
			sendError(intent, e.toString());
		} finally {
			// finally also runs after the error returns above, so the connection is closed and
			// downloadTask cleared on every path.
			if (connection != null) {
				connection.disconnect();
			}
			downloadTask = null;
		}
	}

	private Intent broadcastIntent(Intent request, String result) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanrivia.app.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers can match a broadcast to its FROM_URI
		// or TO_PATH.
		broadcastIntent.putExtras(request.getExtras());
		return broadcastIntent;
	}

	private void send(Intent request, String result) {
		broadcaster.sendBroadcast(broadcastIntent(request, result));
	}

	private void sendError(Intent request, String message) {
		Intent broadcastIntent = broadcastIntent(request, "ERROR");
		broadcastIntent.putExtra("com.lanrivia.app.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
