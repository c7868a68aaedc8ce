/*
 * Runs one cache load for each queued request. onHandleIntent builds a fresh AudioCacheMap and
 * reads it through AudioCacheMap.load with a new cancel signal. Only a load that succeeds and is
 * not cancelled is handed to AudioCacheService.registerCacheMap. loadTask is the one piece of
 * state shared between threads: the worker thread sets and clears it, and onStartCommand and
 * onDestroy cancel through it on the main thread.
 */
package com.lanrivia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache map from the file named by the FILENAME extra, on the IntentService
 * worker thread, and registers it with AudioCacheService under that name. The result goes out as
 * a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Volatile because the main thread reads it while the worker thread writes it. It is null when
	 * no load runs, so a cancel that arrives then reaches nothing.
	 */
	private volatile CancelSignal loadTask;
	private LocalBroadcastManager broadcaster;

	public AudioCacheLoader() {
	    super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		CancelSignal task = loadTask;
		if (task != null) {
			task.cancel();
			loadTask = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, as in AudioCacheSaver, so that it reaches a
		// load that is running on the worker thread. It is queued too, and the service stops after
		// its turn, when the loads before it are done.
		if (intent != null && "com.lanrivia.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			CancelSignal task = loadTask;
			if (task != null) {
				task.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.lanrivia.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
		// Stays ERROR for a missing or empty filename and for any other read failure, such as a
		// truncated file or an unknown status name.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			AudioCacheMap audioCacheMap = new AudioCacheMap();
			CancelSignal task = new SimpleCancelSignal();
			loadTask = task;
			try {
				audioCacheMap.load(this, filename, task);
				// A cancelled load returns normally, so only the signal tells CANCELLED from
				// LOADED.
				if (task.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(filename, audioCacheMap);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadTask = null;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanrivia.app.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast copies every extra of the request, so a receiver can tell which filename
		// it answers.
		broadcastIntent.putExtras(intent);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
