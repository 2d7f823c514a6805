/*
 * Keeps a map from remote audio URIs to cached files and, as an Android service, runs downloads,
 * deletions and persistence of that map. Every CacheManager call is forwarded to the map held in
 * cacheManager, and each gives a default result once onDestroy has cleared it. Downloads, saves
 * and loads of the map are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services by intent. Their result broadcasts come back through the three inner receivers, which
 * update the map and re-broadcast AudioCache actions. The saving, loading and pending file names
 * shared by these paths track the latest save and load, and hold back a load of a file until that
 * file's save ends. onCreate must run before any result can be handled, and onDestroy writes the
 * map back to the last loaded file.
 */
package com.selmelix.CarSounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
        extends Service
        implements CacheManager {

    /**
     * Replaced by the map a load returns and set to null in onDestroy, which is why each
     * forwarding method checks it for null first.
     */
    CacheManager cacheManager;
    /**
     * Client listener that gets every status change after it has been re-broadcast; set through
     * setListener and may be null.
     */
    private CacheManager.CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, or empty when none; it stays null until onCreate.
     * AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight. AudioCacheLoaderReceiver uses it the same way, and loadCache
     * uses it to drop repeat requests.
     */
    private String loadingFileName;
    /**
     * Last file whose load succeeded. onDestroy saves the map back to it, and while it is empty no
     * save happens there.
     */
    String loadedFileName = "";
    private final Handler handler = new Handler();

    /**
     * Gives the service a map at once, so the forwarding methods return real results even before
     * onCreate.
     */
    public AudioCacheService() {
        cacheManager = new AudioCacheMap();
    }

    @Override
    public final boolean isItemKnown(String fromUri) {
        // Like every forwarding method below, this gives a default (false, NONE, an empty string
        // or CacheItem.empty()) once the manager is null, instead of throwing.
        return cacheManager != null &&
                cacheManager.isItemKnown(fromUri);
    }

    @Override
    public final boolean hasFile(String fromUri) {
        return cacheManager != null &&
                cacheManager.hasFile(fromUri);
    }

    @Override
    public final CacheItem.CacheItemStatus getItemStatus(String fromUri) {
        return cacheManager != null ?
                cacheManager.getItemStatus(fromUri) :
                CacheItem.CacheItemStatus.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return cacheManager != null ?
                cacheManager.getItemPath(fromUri) :
                "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return cacheManager != null ?
                cacheManager.getItemFileName(fromUri) :
                "";
    }

    @Override
    public final String generateItemPath(String fromUri) {
        return cacheManager != null ?
                cacheManager.generateItemPath(fromUri) :
                "";
    }

    /**
     * Holds a load asked for while the same file was being saved. It has one slot, so a newer
     * request replaces an older one, and the saver receiver starts it when that save ends.
     */
    String pendingLoadFileName = "";

    /**
     * Starts AudioCacheSaver with the whole map parcelled into the intent, so the manager must be
     * an AudioCacheMap. A null or empty name, or a null manager, does nothing.
     */
    final void saveCache(String fileName) {
        if (fileName != null &&
                fileName.length() > 0 &&
                cacheManager != null) {
            // A second request for the name already being saved is dropped. A different name
            // starts a new save and takes over savingFileName, so only its result will be handled.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.selmelix.CarSounds.extra.AUDIO_CACHE", (AudioCacheMap) cacheManager);
                intent.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for fileName. A repeat request for the file already loading is
     * ignored, and one for the file being saved is queued until the save ends. The map is only
     * replaced when the LOADED result comes back, in AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null &&
                fileName.length() > 0 &&
                cacheManager != null) {
            // Queued, so the loader does not read the file before its save has ended. For example,
            // while "a.dat" is saving, loadCache("a.dat") stores it here; the SAVED result clears
            // savingFileName and calls loadCache again, which then starts the loader.
            if (fileName.equals(savingFileName)) {
                pendingLoadFileName = fileName;
            } else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);

                // A queued load that now starts is removed from the queue, so the saver receiver
                // does not start it a second time.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int percentage) {
        if (cacheManager != null)
            cacheManager.setItemProgress(fromUri, percentage);
    }

    @Override
    public final void setItemProgress(String fromUri, int percentage, CacheItem.CacheItemStatus status) {
        if (cacheManager != null)
            cacheManager.setItemProgress(fromUri, percentage, status);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheManager != null)
            cacheManager.setItemStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if (cacheManager != null)
            cacheManager.setItemPath(fromUri, toPath);
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheManager != null)
            cacheManager.setItemDownloaded(fromUri, downloaded);
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        return cacheManager != null ?
                cacheManager.getCacheItem(fromUri) :
                CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cacheManager != null ?
                cacheManager.getCachePath() :
                "";
    }

    @Override
    public final void setListener(CacheManager.CacheListener l) {
        listener = l;
    }

    /**
     * Returns true when the file was already cached or a download was started. Returns false for a
     * null manager, a null or empty URI, or no network.
     */
    public final boolean downloadFile(String fromUri,
                                      boolean overwrite,
                                      boolean autoPlay) {
        if (cacheManager != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            // With overwrite false, an item the map records as having a file is served from disk
            // if that file still exists. If it was removed, control falls through and the file is
            // downloaded again.
            if (!overwrite && cacheManager.hasFile(fromUri)) {
                String toPath = cacheManager.getItemPath(fromUri);
                if ((new File(toPath)).exists()) {
                    // Marks the item READY and broadcasts ALREADY_IN_CACHE with its path and
                    // autoplay flag, so listeners can act as if a download had just finished.
                    cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
                    intent.putExtra("com.selmelix.CarSounds.extra.TO_PATH", toPath);
                    intent.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Without a network nothing is queued and false is returned, even for a known item.
            if (NetworkChecker.isNetworkAvailable()) {
                cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                (new File(cacheManager.getCachePath())).mkdirs();

                // A fresh path is generated and stored before the downloader starts, so the
                // TO_PATH sent next matches what the map records.
                String cachePath = cacheManager.generateItemPath(fromUri);
                cacheManager.setItemPath(fromUri, cachePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.selmelix.CarSounds.extra.TO_PATH", cacheManager.getItemPath(fromUri));
                intent.putExtra("com.selmelix.CarSounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.selmelix.CarSounds.extra.OVERWRITE", false);
                // Audio types are asked for in the Accept header, and text/html responses are
                // listed as unacceptable.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.selmelix.CarSounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever a network is available and the map records a file for the URI. That
     * holds whether the delete runs, is skipped for an empty path, or finds the file already gone;
     * the outcome of a running delete arrives later through broadcasts.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheManager != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            // Deletion is gated on network availability like downloads; without a network it
            // returns false and touches nothing.
            if (NetworkChecker.isNetworkAvailable()) {
                if (cacheManager.hasFile(fromUri)) {
                    final String toPath = cacheManager.getItemPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        if ((new File(toPath)).exists()) {
                            // The outcome arrives in onDeleteFinished, so success and failure are
                            // reported as DELETED or ERROR broadcasts rather than returned.
                            final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleteFinished(boolean deleted) {
                                    if (deleted) {
                                        // The service may have been destroyed meanwhile, which clears cacheManager.
                                        if (cacheManager != null) {
                                            cacheManager.setItemDownloaded(fromUri, false);
                                            // The item stays in the map with downloaded false and
                                            // status READY, so it can be downloaded again.
                                            cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.selmelix.CarSounds.extra.TO_PATH", toPath);
                                        sendBroadcast(intent);
                                    } else {
                                        // The message names the path that could not be deleted,
                                        // while the FILE extra carries the URI.
                                        String message = getString(R.string.unable_to_delete_file, toPath);
                                        Intent intent = new Intent();
                                        intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE", message);
                                        intent.putExtra("com.selmelix.CarSounds.extra.FILE", fromUri);
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                            deleter.execute(toPath);
                        } else {
                            // A file already missing from disk needs no task: the map is reset in
                            // place and no DELETED broadcast is sent.
                            cacheManager.setItemDownloaded(fromUri, false);
                            cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Generic error with no message and an empty FILE extra, used when the failing step supplied
     * no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.CarSounds.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, so receivers get a string rather than the enum.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.CarSounds.extra.STATUS", status.name());
        intent.putExtra("com.selmelix.CarSounds.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Puts the name under the FILENAME extra; callers pass the cache file name of a cancelled save
     * or load.
     */
    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.CarSounds.extra.FILENAME", fromUri);
        sendBroadcast(intent);
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it. Older versions use the plain overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkChecker receives this service as its context before downloadFile or
        // deleteCachedFile query it.
        NetworkChecker.setContext(this);
        // A null or AudioCacheMap.EMPTY manager is replaced with a new map before the listener is
        // attached.
        if (cacheManager == null || cacheManager == AudioCacheMap.EMPTY) {
            cacheManager = new AudioCacheMap();
        }

        // Every status change in the map is re-broadcast as STATUS_CHANGE and then passed to the
        // client listener. The same wrapper is attached again when a loaded map replaces this one.
        cacheManager.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
                broadcastStatusChange(fromUri, status);

                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is created and registered only if absent, and onDestroy unregisters and
        // clears it, so registrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.selmelix.CarSounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selmelix.CarSounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selmelix.CarSounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selmelix.CarSounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selmelix.CarSounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selmelix.CarSounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selmelix.CarSounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverFilter);
                // Save and load tracking start empty, so the first request for any name is not
                // taken as a repeat.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selmelix.CarSounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selmelix.CarSounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selmelix.CarSounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no saver, loader or downloader result is handled during
        // teardown.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Runs after savingFileName was cleared, so a save in progress to the same name does not
        // block it. Runs before the manager is nulled, since saveCache needs it. With nothing
        // loaded, loadedFileName is "" and no save starts.
        saveCache(loadedFileName);

        if (cacheManager != null) {
            // Detaching the listener stops the map calling back into a destroyed service.
            cacheManager.setListener(null);
        }
        cacheManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.selmelix.CarSounds.AudioCache.action.START")) {              // successfully started service, do nothing
        } else if (action.equals("com.selmelix.CarSounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file, for both save and
            // load.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.selmelix.CarSounds_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.selmelix.CarSounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.selmelix.CarSounds_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.selmelix.CarSounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.selmelix.CarSounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selmelix.CarSounds.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.selmelix.CarSounds.extra.AUTOPLAY", false);
            // The boolean results are dropped here, so a caller that starts the service learns the
            // outcome only from broadcasts.
            downloadFile(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.selmelix.CarSounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // If the service is killed, the system does not recreate it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. Each branch ignores
     * URIs the current map does not know, such as downloads started before a load replaced the
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selmelix.CarSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {         // progress received from service
                String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Every progress broadcast sets DOWNLOADING again and re-broadcasts the target
                    // path.
                    if (cacheManager.isItemKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.selmelix.CarSounds.extra.TO_PATH");
                        cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction("com.selmelix.CarSounds.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.selmelix.CarSounds.extra.TO_PATH", toPath);
                        sendBroadcast(downloading);
                    }
                }
            }

            // A plain if rather than else-if, but the action strings differ, so at most one branch
            // runs.
            if ("com.selmelix.CarSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {          // done downloading
                String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheManager.isItemKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.selmelix.CarSounds.extra.TO_PATH");
                        // The downloaded flag is set before the status changes, so a listener
                        // reacting to DOWNLOADED already sees it set.
                        cacheManager.setItemDownloaded(fromUri, true);
                        cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.selmelix.CarSounds.extra.AUTOPLAY", false);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.selmelix.CarSounds.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.selmelix.CarSounds.extra.TO_PATH", toPath);
                        downloaded.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if ("com.selmelix.CarSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {    // download was cancelled
                String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheManager.isItemKnown(fromUri)) {
                        // A cancel only changes the status; the path and downloaded flag stay as
                        // they were.
                        cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }
                }
            } else if ("com.selmelix.CarSounds.FileDownloader.broadcast.ERROR".equals(action)) {        // encountered an error
                String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheManager.isItemKnown(fromUri)) {
                        cacheManager.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE");
                        // With no message from the downloader, the generic error is sent instead,
                        // and its FILE extra is empty rather than the URI.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.selmelix.CarSounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.selmelix.CarSounds.extra.FILE", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the tracked save on any of its three results, then starts a load that was queued behind
     * it. Results for names other than savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selmelix.CarSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent saved = new Intent();
                    saved.setAction("com.selmelix.CarSounds.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
                    sendBroadcast(saved);
                    saving = false;
                    savingFileName = "";

                    // savingFileName was cleared just above; otherwise loadCache would queue this
                    // name again. The slot is emptied afterwards, so the queued load is tried only
                    // once.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.selmelix.CarSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // A cancelled save still releases the queued load in the same order.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.selmelix.CarSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // A failed save also releases the queued load after clearing the saving state.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Swaps in the map from a finished load. A cancelled or failed load only broadcasts and clears
     * the tracking, leaving the current map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selmelix.CarSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Remembered so that onDestroy saves the map back to this file.
                    loadedFileName = fileName;
                    // The parcelled map replaces the current one whole, so the old map's state and
                    // listener are left behind. That is why the listener is attached again below.
                    cacheManager = (AudioCacheMap) intent.getParcelableExtra("com.selmelix.CarSounds.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    cacheManager.setListener(new CacheManager.CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
                            broadcastStatusChange(fromUri, status);

                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.selmelix.CarSounds.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
                    sendBroadcast(loaded);
                    // Loading state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selmelix.CarSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selmelix.CarSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
