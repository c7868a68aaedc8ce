/*
 * Saves an audio cache map to its file on a background worker, one request at a time, and reports
 * the outcome by local broadcast. onStartCommand runs on the main thread: on Android O and later
 * it posts a foreground notification, and for a cancel action it signals the running save through
 * the shared saveTask. onHandleIntent then takes the queued intents in order, saves the map that
 * AudioCacheService holds for the given filename, and broadcasts SAVED, CANCELLED or ERROR with
 * the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * Same channel id and notification id as AudioCacheUpdater, so both services share one channel
	 * and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy; volatile makes a newly set signal visible across those threads.
	 */
	private volatile CancelSignal saveTask;
	private LocalBroadcastManager broadcaster;
	private boolean isForeground;

	public AudioCacheSaver() {
	    super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    // Channels exist only from Android O; creating one whose id already exists on a later
	    // onCreate does not add a second channel.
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
		// Cancels the signal of a save still in progress when the service is destroyed.
		if (saveTask != null) {
			saveTask.cancel();
			saveTask = null;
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
			// Every non-null intent, a cancel included, is first shown as a foreground
			// notification; a cancel then removes it straight away.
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
	            if (action.equals("com.lanrivia.app.AudioCacheSaver.action.CANCEL")) {
					if (saveTask != null) {
						saveTask.cancel();
					}
					stopForeground(true);
					isForeground = false;
	            }
            }
		}
		// Queues the intent for onHandleIntent, a cancel request too: it does nothing there, and
		// the service stops once it has taken its turn, after the saves queued before it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.lanrivia.app.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
			return; // cancelling is done in onStartCommand
		}
		String filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
		AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
		// The map comes from AudioCacheService's lookup for filename; a null map or a null or
		// empty filename ends in an ERROR broadcast carrying the request's extras.
		if (audioCacheMap != null && filename != null && filename.length() > 0) {
			CancelSignal task = new SimpleCancelSignal();
			saveTask = task;
			try {
				// The broadcast is chosen from the signal after save returns: if cancel() was
				// called during the save, CANCELLED is sent even though save returned normally.
				audioCacheMap.save(this, filename, task);
				if (task.isCancelled()) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanrivia.app.AudioCacheSaver.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) broadcastIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanrivia.app.AudioCacheSaver.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) broadcastIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) broadcastIntent.putExtras(intent.getExtras());
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) broadcastIntent.putExtras(intent);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		// Foreground state is dropped after each handled intent, whichever broadcast was sent.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
}
