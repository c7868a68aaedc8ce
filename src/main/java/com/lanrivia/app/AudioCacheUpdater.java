/*
 * Records that one audio file has been downloaded into a cache map file, taking requests one at a
 * time on a background worker and reporting by local broadcast. For SET_DOWNLOADED, onHandleIntent
 * loads the map from the named file, sets the key's path, file flag and DOWNLOADED status, and
 * saves it back. onStartCommand, on the main thread, posts a foreground notification on Android O
 * and later and, for CANCEL, signals whichever load or save updateTask refers to at that moment.
 */
package com.lanrivia.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Holds the signal of the load or save now running, or null between steps; onStartCommand and
	 * onDestroy read it from the main thread.
	 */
	private volatile CancelSignal updateTask;
	private LocalBroadcastManager broadcaster;
	private boolean isForeground;

	public AudioCacheUpdater() {
	    super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
	    	notificationManager.createNotificationChannel(channel);
	    }
	}
	
	@Override
	public void onDestroy() {
		// Read once into a local, so the worker clearing the field between the null check and
		// cancel() cannot cause a null dereference.
		CancelSignal task = updateTask;
		if (task != null) {
			task.cancel();
			updateTask = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}
            String action = intent.getAction();
            if (action != null) {
	            // A cancel reaches only the step whose signal is in updateTask at that moment;
	            // arriving between load and save, it finds null and the save proceeds.
	            if (action.equals("com.lanrivia.app.AudioCacheUpdater.action.CANCEL")) {
					CancelSignal task = updateTask;
					if (task != null) {
						task.cancel();
					}
					stopForeground(true);
					isForeground = false;
	            }
            }
		}
		// A cancel request is queued too: onHandleIntent skips it, and the service stops once it
		// has taken its turn, after the requests queued before it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each break handle jumps to the foreground cleanup at the end, so every path, whether
		// success, error or cancel, leaves the foreground state.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanrivia.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrivia.app.extra.AUDIO_CACHE_FILENAME");
				// Filename, key and path must all be non-empty; the first missing one ends the
				// request with an ERROR broadcast before anything is loaded.
				if (filename == null || filename.length() <= 0) {
					sendErrorBroadcast(intent);
					break handle;
				}
				String key = intent.getStringExtra("com.lanrivia.app.extra.KEY");
				if (key == null || key.length() <= 0) {
					sendErrorBroadcast(intent);
					break handle;
				}
				String path = intent.getStringExtra("com.lanrivia.app.extra.PATH");
				if (path == null || path.length() <= 0) {
					sendErrorBroadcast(intent);
					break handle;
				}
				AudioCacheMap audioCacheMap = new AudioCacheMap();
				CancelSignal task = new SimpleCancelSignal();
				updateTask = task;
				try {
					audioCacheMap.load(this, filename, task);
					// A cancel during the load broadcasts CANCELLED and leaves before any entry is
					// changed or saved.
					if (task.isCancelled()) {
						sendCancelledBroadcast(intent);
						updateTask = null;
						break handle;
					}
					updateTask = null;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(intent);
					updateTask = null;
					break handle;
				}
				// Reached after a normal load and also when the file was not found, since that
				// exception is swallowed; for example key "k" and path "/a.mp3" leave entry k with
				// path /a.mp3, hasFile true and status DOWNLOADED.
				audioCacheMap.setItemPath(key, path);
				audioCacheMap.setHasFile(key, true);
				audioCacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				if (filename != null && filename.length() > 0) {
					task = new SimpleCancelSignal();
					updateTask = task;
					try {
						audioCacheMap.save(this, filename, task);
						if (task.isCancelled()) {
							sendCancelledBroadcast(intent);
							break handle;
						}
						updateTask = null;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanrivia.app.AudioCacheUpdater.broadcast.SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null) broadcastIntent.putExtras(intent.getExtras());
						broadcaster.sendBroadcast(broadcastIntent);
						break handle;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Reached only when the save threw an IOException, since every other path out of
				// this block breaks first.
				sendErrorBroadcast(intent);
			} else if ("com.lanrivia.app.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	/**
	 * CANCELLED and ERROR broadcasts carry the request's extras, so a receiver can match the
	 * result to its key.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanrivia.app.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanrivia.app.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) broadcastIntent.putExtras(intent);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
