/*
 * Keeps an in-memory map of audio cache items for one named cache file and drives helper services
 * that download files, save and load the map, and record downloads in other cache files. Requests
 * arrive as intents in onStartCommand or as direct calls through the binder, and the helpers'
 * local broadcasts come back to receivers that onCreate registers. The active map and currentFile,
 * a static registry of maps by file name, the savingFile and loadingFile guards, and the
 * pendingDownloads set with the activeDownloads counter are shared by all of these paths.
 * lastChangeTime against lastSaveTime decides whether a save is due, and onCreate must run before
 * any broadcast is sent because it sets broadcastManager.
 */
package com.lanrivia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Turns the outcome of a deletion inside a map into a DELETED broadcast or an ERROR broadcast
     * with a message; it is handed to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * When non-null, it is called with each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Installed on the active map so that each item status change updates lastChangeTime and is
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose load is in flight, or empty when there is none; startLoader
     * skips a file equal to it.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver reply handlers start a load for this file once the save in flight
     * ends, and then clear it.
     */
    private String pendingLoadFile;
    /**
     * Name of the cache file whose save is in flight, or empty; startSaver sets it and ignores a
     * second save of the same name until a saver reply for that name, or onDestroy, clears it.
     */
    private String savingFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads counted while the service is in the foreground. Every decrement clamps
     * it at zero, and reaching zero saves the status and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URLs that are queued or downloading. It stays null until the first add, and each removal
     * that empties it sets it back to null, so readers must check for null.
     */
    private Set<String> pendingDownloads;


    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Map of the cache file named by currentFile. onDestroy sets it to null, so the public
     * accessors check for null and return empty defaults.
     */
    AudioCacheMap cacheMap;

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix of the per-file flag that markNotFound writes; the cache file name is appended to it,
     * so "cache2" gives the key "notfound_cache2".
     */
    private static final String PREF_KEY_PREFIX_NOTFOUND = "notfound_";
    /**
     * Start time of the last save that reported SAVED, not the time that save finished.
     */
    private long lastSaveTime;
    /**
     * Time the save now in flight was started; the SAVED handler copies it into lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Time of the last item status change or the last applied load.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file the active map belongs to; empty until a cache is opened, and it tags
     * each download so that replies can be routed.
     */
    String currentFile;

    /**
     * Registry shared by every instance of the service, keyed by cache file name and created on
     * first registration. startSaver puts the map here before it sends the saver nothing but the
     * file name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast and every receiver registration goes through it, within
     * this process only.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Builds both listeners and a first map. Their callbacks use getString and broadcastManager,
     * which only work once the service is attached and onCreate has run, so they must not fire
     * before that.
     */
    public AudioCacheService() {
        super();
        currentFile = "";
        pendingLoadFile = "";
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onItemDeleted(String key, String value, boolean success) {
                // A successful delete is reported with the key and the value; a failed one sends
                // an ERROR with a message that names the value.
                if (success) {
                    broadcastDeleted(key,value);
                } else {
                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,value));
                }
            }
        };
        // This map gets its status listener only in onCreate, so status changes made before then
        // are not broadcast.
        cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheStatus status) {
                // Stamping here is what makes hasUnsavedChanges true until a save that started
                // after this moment completes.
                lastChangeTime = System.currentTimeMillis();
                // Broadcast each status change
                Intent intent = new Intent();
                intent.setAction("com.lanrivia.app.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanrivia.app.extra.STATUS", status.name());
                intent.putExtra("com.lanrivia.app.extra.FILE", file);
                broadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(file,status);
                }
            }
        };
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Runs once per service instance, before any onStartCommand or onBind. Every receiver is
     * registered only when its field is null, and onDestroy unregisters each one and sets its
     * field back to null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the download notification needs one
        // there. Low importance, secret on the lock screen, and no badge, lights or vibration keep
        // the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY sentinel, so item updates always go to a map that
        // belongs to this service.
        if (cacheMap==null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver==null) {
            // Listens for all five downloader replies: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter downloadIntentFilter = new IntentFilter("com.lanrivia.app.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.lanrivia.app.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.lanrivia.app.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.lanrivia.app.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.lanrivia.app.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.lanrivia.app.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.lanrivia.app.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The save guard starts empty, so the first save of any name can proceed.
                savingFile = "";
            }
        }
        if (loaderReceiver ==null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.lanrivia.app.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction(
                    "com.lanrivia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.lanrivia.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.lanrivia.app.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // The load guard starts empty, so the first load of any name can proceed.
                loadingFile = "";
            }
        }
        if (updaterReceiver==null) {
            // The updater reports on downloads that it records in cache files other than the
            // current one.
            IntentFilter updaterIntentFilter = new IntentFilter("com.lanrivia.app.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.lanrivia.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.lanrivia.app.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }

    }

    /**
     * Dispatches on the intent action. Every branch ends with START_NOT_STICKY, either directly or
     * by falling through to the last return, so the system does not restart the service after
     * killing it. The intent and its action are read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only brings the service up, so onCreate has run, and does nothing more.
        if (action.equals("com.lanrivia.app.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.lanrivia.app.AudioCache.action.SAVE_CACHE")) {
            // Specifying a file name is optional
            String fileToSave = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanrivia.app.extra.ONLY_IF_CHANGED",false);
            // Falls back to the current cache file. If both names are empty, startSaver returns
            // without saving.
            if ((fileToSave==null || fileToSave.length()==0) && currentFile!=null && currentFile.length() > 0) {
                fileToSave = currentFile;
            }
            // With ONLY_IF_CHANGED set and no status change since the start of the last completed
            // save, nothing is written.
            if (onlyIfChanged && !hasUnsavedChanges()) {
                // nothing changed since the last save
                return START_NOT_STICKY;
            }
            saveCache(fileToSave);
            return START_NOT_STICKY;
        }

        else if (action.equals("com.lanrivia.app.AudioCache.action.LOAD_CACHE")) {
            // Specifying a file name is optional
            String fileToLoad = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
            // Same fallback as for saving. With no name and no current file, startLoader does
            // nothing.
            if ((fileToLoad==null || fileToLoad.length()==0) && currentFile!=null && currentFile.length() > 0) {
                fileToLoad = currentFile;
            }
            startLoader(fileToLoad);
        }

        else if (action.equals("com.lanrivia.app.AudioCache.action.SET_ITEM")) {
            String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
            String status = intent.getStringExtra("com.lanrivia.app.extra.STATUS");
            if (url != null && url.length() > 0 && status != null) {
                // STATUS must be the exact name of a CacheStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                setItemStatus(url, CacheItem.CacheStatus.valueOf(status));
            }
        }

        else if (action.equals("com.lanrivia.app.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanrivia.app.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.lanrivia.app.extra.AUTOPLAY",false);
            // Passed on to the downloader, and sent from a DOWNLOADED or updater SAVED reply when
            // AUTOPLAY is true.
            PendingIntent playIntent = intent.getParcelableExtra("com.lanrivia.app.extra.AUTOPLAY_INTENT");
            startDownload(url,overwrite,autoplay,playIntent);
            return START_NOT_STICKY;
        }

        else if (action.equals("com.lanrivia.app.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
            deleteCached(url);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Counts one active download and posts the notification under the fixed download ID. A second
     * call replaces the same notification and keeps the service in the foreground.
     */
    private void showForeground(android.app.Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFile only after a status change or load that no completed
     * save covers. startSaver also ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile,cacheMap);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename,cacheMap);
    }

    /**
     * Does nothing for an empty name or a null map, and nothing while a save of the same name is
     * running, so each file has at most one save in flight. The map is registered before the
     * intent is sent because the intent carries only the file name. Recording saveStartTime here
     * is what hasUnsavedChanges later compares with. startForegroundService is required from
     * Android O for a service started from the background.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        Intent saverServiceIntent;
        if (filename == null || filename.length() == 0 || map == null) {
            return;
        }
        if (filename.equals(savingFile)) return;
        saverServiceIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename,map);
        saverServiceIntent.putExtra("com.lanrivia.app.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverServiceIntent);
    }


    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // Same guard as for saving. loadingFile is cleared by the CANCELLED, FILE_NOT_FOUND and
        // ERROR handlers and by a LOADED for it.
        if (filename.equals(loadingFile)) return;
        // The loader is started with plain startService, unlike the saver and the updater.
        Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);
        loaderServiceIntent.putExtra("com.lanrivia.app.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loaderServiceIntent);
        // A direct load of the queued file also satisfies the queued request, so the saver
        // handlers will not start it a second time.
        if (filename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Static and shared by all instances. A null map removes the entry for that name, and an empty
     * name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap m) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMaps==null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps==null) {
            return;
        }
        if (m!=null) {
            cacheMaps.put(filename, m);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when no map is registered
     * for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }


    /**
     * Makes the map for file the active one. If no map is registered for it, an empty map is
     * created, registered and made active, and a load starts; the LOADED reply for the current
     * file then calls this again with merging on. If a map is registered and mergeUnsaved is set,
     * the entries of the previously active map are merged into it first. Example: with the map of
     * "a" active, opening "b" merges a's items into b's registered map, which then becomes active.
     * Either way the registered map gets this service's listeners.
     */
    final void openCache(String file, boolean mergeUnsaved) {
        // Use the registered in-memory map for this file, or start loading it
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(file,cacheMap);
            startLoader(file);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeUnsaved && cacheMap!=null && map!=cacheMap) {
                // Merge the current cache meta data into the in-mem cache meta data
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last; the loader and downloader handlers compare incoming file names against it to
        // decide which map a reply belongs to.
        currentFile = file;
    }

    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so nothing counts as unsaved until the first status change or
        // load. When the SAVED broadcast arrives, lastSaveTime takes the time that save started,
        // so a change made while it ran stays unsaved. Example: a change at 1000 ms and a save
        // from 1200 to 1500 ms give false; another change at 1300 ms gives true again.
        return (lastChangeTime>lastSaveTime);
    }


    /**
     * The set ignores duplicates, so marking a URL that is already pending has no effect.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPending(String url) {
        if (pendingDownloads != null && url != null) {
            return pendingDownloads.contains(url);
        }
        return false;
    }


    /**
     * Starts a download without overwrite or autoplay; the result has the same meaning as in
     * startDownload.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Builds one builder and reuses it, so the start notification and every PROGRESS update change
     * the same ongoing notification; setOnlyAlertOnce keeps those updates silent. Later calls keep
     * whatever text and progress earlier calls set on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the URL is already pending, when its file is already cached and present on
     * disk, or when a new download was started. It returns false for an empty URL, a null map, or
     * storage that is not available. overwrite skips the cache check and downloads again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(url)) {
            return true; // no need to trigger a new download
        }

        if (cacheMap!=null && url != null && url.length() > 0) {
            // Already downloaded and still on disk?
            if (!overwrite && cacheMap.hasFile(url)) {
                String toPath = cacheMap.getItemPath(url);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // Marks the cached item READY and reports ALREADY_IN_CACHE with its path
                    // instead of downloading.
                    cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(url,toPath);
                    return true;
                }
            }
            if (StorageChecker.isAvailable()) {
                // Going foreground counts one active download; the DOWNLOADED, CANCELLED and ERROR
                // handlers count it back down and leave foreground at zero. A URL already pending,
                // already in the cache, empty, or without storage returns before this, leaving the
                // count and the foreground as they were.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Marking the item QUEUED goes through the status listener, so it is broadcast and
                // counts as an unsaved change.
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                // The cache directory may not exist yet, and the downloader writes into it.
                new File(cacheMap.getCachePath()).mkdirs(); // ensure it exists
                String toPath = cacheMap.createItemPath(url);
                // The new path is stored in the map first and read back for TO_PATH, so the
                // downloader writes to exactly the path the map holds.
                cacheMap.setItemPath(url, toPath);
                Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.FROM_URI", url);
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.TO_PATH", cacheMap.getItemPath(url));
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.ACCEPT_HEADER", "audio/*");
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. The reply handlers
                // compare this tag with currentFile at reply time, so a download that ends after
                // another file was opened is handed to the updater.
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.AUDIO_CACHE_FILENAME",currentFile);
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.TIMESTAMP",System.currentTimeMillis());
                if (playIntent!=null) {
                    downloadServiceIntent.putExtra("com.lanrivia.app.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadServiceIntent.putExtra("com.lanrivia.app.extra.OVERWRITE", overwrite);
                // Reject HTML responses
                ArrayList<String>unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadServiceIntent.putStringArrayListExtra(
                        "com.lanrivia.app.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
                startService(downloadServiceIntent);
                // Marked pending after the service is started. A second request for the same URL
                // then returns true at the top without a new download or a second count.
                addPending(url);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns false when there is no map, the URL is empty, storage is unavailable, or the map has
     * no file for the URL. Otherwise it returns true, which means only that a delete was started
     * or the flags were cleared. The outcome of a started delete comes later as a DELETED or ERROR
     * broadcast. An empty stored path returns true without changing anything.
     */
    public final boolean deleteCached(String url) {
        if (cacheMap==null || url == null || url.length() == 0
                || !StorageChecker.isAvailable()) {
            return false;
        }
        boolean isDownloaded = cacheMap.hasFile(url);
        if (!isDownloaded) {
            return false;
        }
        String filePath = cacheMap.getItemPath(url);
        if (filePath!=null && filePath.length()>0) {
            final File downloadedFile = new File(filePath);
            if (downloadedFile.exists()) {
                // The callback may come after onDestroy has set cacheMap to null.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // After a successful delete the item stays in the map, marked
                                    // READY and without a file.
                                    map.setHasFile(url, false);
                                    map.setItemStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url,filePath);
                                } else {
                                    broadcastErrorMessage(url,
                                            getString(R.string.unable_to_delete_file,filePath));
                                }
                            }
                        });
                // The callback reports the result, so this method returns before the file is
                // removed.
                task.execute(filePath);
            }
            else {
                // The file is already gone, so the flags are cleared without any broadcast.
                cacheMap.setHasFile(url, false);
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }


    /**
     * These accessors delegate to the active map and return empty or false defaults once onDestroy
     * has cleared it.
     */
    public final String getCachePath() {
        return cacheMap!=null ? cacheMap.getCachePath() : "";
    }


    public final CacheItem getItem(String key) {
        return cacheMap!=null ? cacheMap.getItem(key) : CacheItem.empty();
    }


    /**
     * True when the map has an entry for the key, whatever that entry's status is.
     */
    public final boolean isItemReady(String key) {
        return cacheMap!=null ? cacheMap.containsItem(key) : false;
    }


    public final boolean hasFile(String key) {
        return cacheMap!=null ? cacheMap.hasFile(key) : false;
    }


    public final void setItemFlag(String key, boolean hasFile) {
        if (cacheMap != null) {
            cacheMap.setHasFile(key, hasFile);
        }
    }


    public final void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, percent);
        }
    }


    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }


    public final void setItemProgressStatus(String key, int percent, CacheItem.CacheStatus
            status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(key, percent, status);
        }
    }


    public final String getItemPath(String key) {
        return cacheMap!=null ? cacheMap.getItemPath(key) : "";
    }


    public final String getItemName(String key) {
        return cacheMap!=null ? cacheMap.getItemName(key) : "";
    }

    /**
     * Unregisters the receivers first, so no replies reach a service whose map is about to be
     * dropped. Resetting savingFile before saveIfChanged keeps the save guard from blocking this
     * last save. Because the saver receiver is already gone, that save's SAVED reply is not
     * handled here. The map can stay in the static registry, so its listeners are detached to stop
     * it calling back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver !=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver !=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver !=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // return true to have onRebind called on later binds
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Handles downloader replies. Each branch acts only when the reply's cache file is the current
     * one or the active map already holds the URL. The pending set and the counter change only for
     * the current file or for a still-pending URL, which keeps a download from being counted down
     * twice.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFile = intent.getStringExtra("com.lanrivia.app.extra.AUDIO_CACHE_FILENAME");
            // False when the reply has no cache file name or names a file other than the current
            // one.
            boolean forCurrentFile = (targetFile!=null && targetFile.equals(currentFile));
            if ("com.lanrivia.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(url)) {
                        String toPath = intent.getStringExtra("com.lanrivia.app.extra.TO_PATH");
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Adds the URL again, so a download that started from elsewhere but lands
                        // in this map also counts as pending.
                        addPending(url);
                        Intent backIntent = new Intent();
                        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.DOWNLOADING");
                        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        backIntent.putExtra("com.lanrivia.app.extra.FROM_URI", url);
                        backIntent.putExtra("com.lanrivia.app.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(backIntent);
                    }
                }
            }
            if ("com.lanrivia.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Decides whether this reply counts activeDownloads down by one.
                    boolean counted = true;
                    if (forCurrentFile || cacheMap.containsItem(url)) {
                        String toPath = intent.getStringExtra("com.lanrivia.app.extra.TO_PATH");
                        cacheMap.setHasFile(url, true);
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // The play intent is sent only when AUTOPLAY is true and the intent is
                        // present; an intent that was cancelled is ignored.
                        if (intent.getBooleanExtra("com.lanrivia.app.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.lanrivia.app.extra.AUTOPLAY_INTENT");
                            if (playIntent!=null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A reply for another file whose URL is no longer pending has already been
                        // counted down, so it must not decrement again.
                        if (!forCurrentFile && !isPending(url)) {
                            counted = false;
                        }
                        if (pendingDownloads!=null) {
                            // Removing the URL here means the updater's later SAVED reply, which
                            // checks isPending, will not decrement a second time.
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url,toPath);
                        if (counted) {
                            activeDownloads -= 1;
                            // When the last counted download ends, the caching status is saved and
                            // the service leaves the foreground, removing the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // persist caching status...
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the updater records it in
                    // that file. Example: a download starts with "a" current, then "b" is opened;
                    // if b's map lacks the URL, the branch above is skipped and the URL stays
                    // pending, so the updater's SAVED reply does the count-down.
                    if (!forCurrentFile) {
                        // Let the updater record the download in the other cache file
                        String key = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                        String path = intent.getStringExtra("com.lanrivia.app.extra.TO_PATH");
                        if (targetFile!=null && !targetFile.isEmpty()
                                && key!=null && !key.isEmpty()
                                && path!=null && !path.isEmpty()) {
                            Intent updaterServiceIntent = new Intent(
                                    "com.lanrivia.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null) {
                                // Copies the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, onto the updater request; the three puts after
                                // it override the name, key and path.
                                updaterServiceIntent.putExtras(intent.getExtras());
                            }
                            updaterServiceIntent.putExtra(
                                    "com.lanrivia.app.extra.AUDIO_CACHE_FILENAME",targetFile);
                            updaterServiceIntent.putExtra("com.lanrivia.app.extra.KEY",key);
                            updaterServiceIntent.putExtra("com.lanrivia.app.extra.PATH",path);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterServiceIntent);
                        }
                    }
                }
            }
            // Updates only the notification; the item status and the counters are left unchanged.
            if ("com.lanrivia.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(url)) {
                        // Both counts default to 0 when the extra is absent.
                        long writeBytes = intent.getLongExtra("com.lanrivia.app.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("com.lanrivia.app.extra.TOTAL_BYTES", 0);
                        String contentText = "";
                        String filePath = intent.getStringExtra("com.lanrivia.app.extra.TO_PATH");
                        if (filePath != null) {
                            // Show only the file name
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos > -1) {
                                filePath = filePath.substring(pos + 1);
                            }
                            contentText = filePath;
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress(
                                        (int) maxBytes, (int) writeBytes, false
                                ).build();
                        notificationManager.notify(R.id.audio_download_notification, n);

                    }
                }
            }
            // Marks the item CANCELLED; the pending set and the counter change only for the
            // current file or a still-pending URL.
            if ("com.lanrivia.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(url)) {
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // persist caching status...
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.lanrivia.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lanrivia.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(url)) {
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                        // A message from the downloader goes out in the FILE extra of the ERROR
                        // broadcast. Without one, broadcastError sends an ERROR whose FILE is
                        // empty.
                        String error = intent.getStringExtra("com.lanrivia.app.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent backIntent = new Intent();
                            backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.ERROR");
                            backIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            backIntent.putExtra("com.lanrivia.app.extra.FILE", error);
                            broadcastManager.sendBroadcast(backIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // persist caching status...
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }


    }


    /**
     * Sets a true flag under "notfound_" plus the file name in the service's private preferences.
     * An empty or null name is ignored, and apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREF_KEY_PREFIX_NOTFOUND + filename, true);
                editor.apply();
            }
        }
    }


    /**
     * Handles saver replies only for the save in flight, whose name is held in savingFile; replies
     * for any other name are ignored. Each of SAVED, CANCELLED and ERROR clears the guard and then
     * starts any load queued in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.lanrivia.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // Uses the save's start time, so a change made while the save ran still counts
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent backIntent = new Intent();
                    backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.SAVED");
                    backIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    backIntent.putExtra("com.lanrivia.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(backIntent);
                    savingFile = "";
                    if (pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        // startLoader can clear pendingLoadFile itself; the line after it clears
                        // the field in any case.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }


    /**
     * LOADED with MERGE_AND_DELETE for a file other than the current one folds the loaded map into
     * the active state under currentFile, then deletes that file, flags it as not found and drops
     * it from the registry. A plain LOADED for the current file opens it with merging. A plain
     * LOADED for any other file only clears the load guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.lanrivia.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // The guard is cleared before any branch, so another load of this name can
                    // start even if this reply is later ignored.
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    boolean success = false;
                    if (intent.getBooleanExtra("com.lanrivia.app.extra.MERGE_AND_DELETE", false)) {
                        // Merge loaded meta-data into the active cacheMap
                        // and delete the loaded file
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // Get the in-mem cacheMap from the Multi-Map
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        // The entries of the active map are merged into the loaded
                                        // one, which then takes its place.
                                        if (map != cacheMap && cacheMap != null) {
                                            // Merge the active cacheMap into the loaded one
                                            map.merge(cacheMap);
                                        }
                                        cacheMap = map;
                                        // The loaded map is registered under the current file's
                                        // name, so later saves of currentFile write the merged
                                        // data.
                                        registerCacheMap(currentFile, cacheMap);
                                        success = true;
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File fileToDelete = getFileStreamPath(filename);
                                    String filePath = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // Nothing needs to be done
                                                }
                                            });
                                        task.execute(filePath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    // Do not keep it in memory
                                    if (filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        // Without a merge, no LOADED broadcast is sent and the change time is left
                        // as it was.
                        if (!success) {
                            return;
                        }
                        // The merged data counts as unsaved, so the next saveIfChanged writes it
                        // into the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    else if (filename.equals(currentFile)) {
                        // Opening with merging applies any unsaved entries of the active map to
                        // the loaded one.
                        openCache(filename, true); // Merge if necessary
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.lanrivia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.lanrivia.app.extra.MERGE_AND_DELETE", false)) {
                    // Just mark a no-longer-present save file
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lanrivia.app.extra.FILENAME");
                // A failed merge load changes no state and sends no broadcast.
                if (intent.getBooleanExtra("com.lanrivia.app.extra.MERGE_AND_DELETE", false)) {
                    // so nothing to do here ...
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles updater replies for downloads recorded in other cache files. SAVED always broadcasts
     * DOWNLOADED for the key; SAVED, CANCELLED and ERROR count the download down only while the
     * key is still pending, which is the case when the downloader handler skipped it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrivia.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanrivia.app.extra.KEY");
                if (key!=null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanrivia.app.extra.PATH");
                    // The play intent is sent only when AUTOPLAY is true and the intent is
                    // present; an intent that was cancelled is ignored.
                    if (intent.getBooleanExtra("com.lanrivia.app.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.lanrivia.app.extra.AUTOPLAY_INTENT");
                        if (playIntent!=null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Still pending means no earlier reply counted this download down, so this
                    // reply does it and may leave the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // persist caching status...
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanrivia.app.extra.KEY");
                // Only a still-pending key changes the set and the counter; no broadcast goes out
                // for a cancelled update.
                if (key!=null && key.length()>0
                        && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // persist caching status...
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lanrivia.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanrivia.app.extra.KEY");
                // Only a still-pending key changes the set and the counter; no broadcast goes out
                // for a failed update.
                if (key!=null && key.length()>0
                        && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // persist caching status...
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Each broadcast helper sends an intent with the DEFAULT category through the local broadcast
     * manager, so only receivers in this process get it.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.DOWNLOADED");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FROM_URI", fromURI);
        backIntent.putExtra("com.lanrivia.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Sent instead of a download when the file is already cached; it carries the same extras as
     * DOWNLOADED under a different action.
     */
    private void broadcastAlreadyCached(String fromURI, String toPath) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FROM_URI", fromURI);
        backIntent.putExtra("com.lanrivia.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Announces that a cache file's data is now in the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.LOADED");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Announces that a save or a load of the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.CANCELLED");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Announces that a deletion of the key's file succeeded, with the path it had.
     */
    final void broadcastDeleted(String key, String toPath) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.DELETED");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FROM_URI", key);
        backIntent.putExtra("com.lanrivia.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE, so receivers must accept an error
     * without details.
     */
    final void broadcastError() {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.ERROR");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.FILE", "");
        broadcastManager.sendBroadcast(backIntent);
    }

    /**
     * Unlike broadcastError, it carries the message in ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent backIntent = new Intent();
        backIntent.setAction("com.lanrivia.app.AudioCache.broadcast.ERROR");
        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
        backIntent.putExtra("com.lanrivia.app.extra.ERROR_MESSAGE", message);
        backIntent.putExtra("com.lanrivia.app.extra.FILE", key);
        broadcastManager.sendBroadcast(backIntent);
    }


}
