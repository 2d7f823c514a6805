/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. Broadcast receivers keep the
 * screen in step with both services. onStart binds both services and registers four receivers, and
 * onStop undoes each of those steps, so every bind and registration is paired within one
 * start/stop cycle. Loading, expanding and saving the playlist go to Audio96904_PlaylistManager by
 * intent: the playlist object travels through its static current-playlist slot, and the outcome
 * returns as a broadcast to PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. Context
 * menu actions set ringtones after permission checks, share text, open a track info dialog and
 * manage cached downloads.
 */
package com.selmelix.CarSounds;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks, so
 * row taps and row context menus call back into this activity.
 */
public class Audio96904
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
    {
        /**
         * Shared by every instance of this activity; only isParentReachable reads it, to decide
         * whether up navigation to a parent screen is possible.
         */
        private static AndromoActivity.NavigationHelper sActivityHelper;
        private static boolean sInitialized;

        static {
            sInitialized = true;
            sActivityHelper = new AndromoActivity.NavigationHelper();
        }

        // Context menu groups (the permission request codes share the first three values)
        private static final int GROUP_RINGTONE = 1;
        private static final int GROUP_NOTIFICATION = 2;
        private static final int GROUP_ALARM = 3;
        private static final int GROUP_SHARE = 4;
        private static final int GROUP_DETAILS = 6;
        /**
         * The cache and player groups start at 11, so they stay apart from the first six values.
         * onContextItemSelected tells entries apart only by group id, while the item id carries
         * the track index, so every group value here must be distinct.
         */
        private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
        private static final int GROUP_DOWNLOAD = 12;
        private static final int GROUP_CANCEL_DOWNLOAD = 13;
        private static final int GROUP_PLAY = 14;
        private static final int GROUP_PLAY_CACHED = 15;
        private static final int GROUP_PAUSE = 16;
        private static final int GROUP_STOP = 17;
        private static final int GROUP_RESET = 18;
        private static final int GROUP_DELETE_DOWNLOAD = 19;

        /**
         * Passed as the request code to requestPermissions, so onRequestPermissionsResult can tell
         * which sound type was asked for. requestRingtonePermission also switches on these values
         * directly when the permission is already held.
         */
        private static final int PERMISSION_RINGTONE = 1;
        private static final int PERMISSION_NOTIFICATION = 2;
        private static final int PERMISSION_ALARM = 3;

        /**
         * Request code for the system write-settings screen. onActivityResult matches it and then
         * resumes the ringtone action stored in the pending fields.
         */
        private static final int REQUEST_WRITE_SETTINGS = 50;

        /**
         * Lowercases the type name and adds a suffix, giving "audio_event".
         */
        private static String analyticsEventName() {
            return "Audio".toLowerCase() + "_event";
        }

        /**
         * Builds share text wrapped in R.string.listening_to. With a title, any album, artist and
         * year follow in parentheses in that order, separated by ", ": title "T", artist "B" and
         * year "Y" give "T (B, Y)". A shareable URL is then appended after a space. Without a
         * title the URI is used alone. A null item, or one with neither title nor URI, gives an
         * empty string, so that callers fall back to the activity label.
         */
        private String buildNowPlayingText(AudioItem item) {
            String string;
            if (item != null) {
                string = item.title;
                if (string != null && string.length() > 0) {
                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    // The parenthesised part is added only when at least one detail is present; a
                    // title "T" with no album, artist or year stays "T".
                    if (hasAlbum || hasArtist || hasYear) {
                        String details = string + " (";
                        if (hasAlbum) {
                            details = details + album;
                            if (hasArtist) {
                                details = details + ", " + artist;
                            }
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else if (hasArtist) {
                            details = details + artist;
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else if (hasYear) {
                            details = details + year;
                        }
                        string = details + ")";
                    }
                    if (item.hasShareableUrl()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + item.uri;
                    }
                } else {
                    // Untitled items fall back to the raw URI whether or not hasShareableUrl
                    // holds, so a share of such an item always contains its URI.
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        string = item.uri;
                    } else {
                        string = "";
                    }
                }
            } else {
                string = "";
            }

            // An empty result is returned as "" rather than wrapped, so callers can test for
            // length zero and substitute the activity label.
            return string.length() > 0 ? getString(R.string.listening_to, string) : "";
        }

        /**
         * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy. Binding is
         * asynchronous, so almost every use below checks it for null first.
         */
        private AudioService audioService;

        /**
         * Stores type and index in the pending fields first, because the rationale dialog and
         * onRequestPermissionsResult read them later. Without storage permission, it either shows
         * a rationale dialog whose OK button requests the permission or requests it at once. The
         * type doubles as the request code, so the result callback knows which sound to set. With
         * the permission already held, it sets the sound immediately and clears the pending pair.
         */
        private void requestRingtonePermission(int type, int trackIndex) {
            pendingPermissionType = type;
            pendingTrackIndex = trackIndex;
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the pending field, which still
                                    // holds the type stored above unless another request replaced
                                    // it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio96904.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                    break;
                                default:
                                    // showPermissionDialog wires both buttons to this listener, so
                                    // any button other than OK means the user declined, and the
                                    // pending request is dropped.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                }
            } else {
                switch (type) {
                    case PERMISSION_RINGTONE:
                        // pendingTrackIndex equals the trackIndex argument here, since it was
                        // assigned at the top of this method.
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case PERMISSION_NOTIFICATION:
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case PERMISSION_ALARM:
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                // Clearing here stops a later onActivityResult from replaying an action that has
                // already run.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        /**
         * On OK, opens the system screen where the user can allow this app to modify system
         * settings, started for a result with REQUEST_WRITE_SETTINGS. onActivityResult then checks
         * canWriteSettings again and, if it is now allowed, continues with
         * requestRingtonePermission using the stored pending pair. Declining or cancelling clears
         * that pair, so nothing is resumed.
         */
        private void requestWriteSettingsPermission(int type, int trackIndex) {
            pendingPermissionType = type;
            pendingTrackIndex = trackIndex;
            showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings screen directly on this app's own
                            // entry instead of the full list of apps.
                            intent.setData(Uri.parse("package:com.selmelix.CarSounds"));
                            Audio96904.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
        }

        /**
         * True while the track info dialog is open. It is saved and restored so the dialog can be
         * rebuilt after recreation, and it is cleared by the dialog's OK button and cancel
         * listener.
         */
        boolean showingTrackInfo;
        /**
         * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog. A null or
         * empty value hides that section of the dialog. setTrackInfo always resets artist, album
         * and year to "", so those sections show only when a saved state restores them.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * The item whose info is being fetched. It is set before the loader dialog is shown, read
         * by onPrepareDialog to start the lookup, and saved as a parcelable so that a recreated
         * activity starts the lookup again.
         */
        AudioItem pendingTrackInfoItem;
        /**
         * Compared against a track URI in isNewStatus, and saved and restored along with the other
         * dialog state.
         */
        volatile String lastStatusHtml;
        /**
         * The running info lookup. It is cancelled when the loader dialog is cancelled or the
         * activity is destroyed, and cleared by onTrackInfoReady.
         */
        TrackInfoTask trackInfoTask;
        /**
         * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
         * scroll view to keep the scroll offset.
         */
        private View trackInfoView;
        /**
         * Scroll offset of the description area. It is restored by a posted scrollTo after layout
         * and reset to 0 each time fresh info arrives.
         */
        int trackInfoScrollY;
        /**
         * The last text passed to setTrackTitle, kept even when the title view is absent. It is
         * saved across recreation and compared with the no_track string by the state receiver.
         */
        private String statusText;
        /**
         * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
         * when the class is not listed and is used to look up the share fallback label.
         */
        int activityIndex = -1;

        /**
         * Both colors are recomputed by applyThemeColors. accentColor tints the controls and any
         * active mode icon, and normalColor tints inactive shuffle and repeat icons.
         */
        private int normalColor = 0xdfffffff;
        private int accentColor = 0xdfffffff;
        /**
         * Background color of the control bar, taken from onToolbarSwatchReady when a color is
         * supplied.
         */
        private int toolbarColor;
        /**
         * Refreshed from PodcastPreferences on every onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * -1 means no request is waiting. onActivityResult resumes a request only when both
         * pending fields are set.
         */
        private int pendingPermissionType = -1;
        private int pendingTrackIndex = -1;

        /**
         * Both buttons share one click listener, which tells them apart by the which argument. The
         * cancel listener covers back-press or outside-touch dismissal, where neither button
         * fires.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click);
            builder.setNegativeButton(android.R.string.cancel, click);
            builder.setOnCancelListener(cancel).create().show();
        }

        /**
         * Before API 23 there is no runtime grant for writing system settings, so the answer is
         * always true there.
         */
        private boolean canWriteSettings() {
            return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
        }

        // Brings the cache states of the playlist items in line with the player and the files on storage
        final class PlaylistSyncTask
            extends AsyncTask
            {
                /**
                 * Must be assigned before execute(), as startPlaylistSync does. doInBackground
                 * reads the activity's playlist, services and file checks from the background
                 * thread.
                 */
                Audio96904 activity;

                /**
                 * Returns a Boolean that says whether any cache state changed. When the audio
                 * service is bound, it also brings each row's play status in line with the
                 * service. Without the service, it only clears download flags for files that are
                 * gone. The loops stop early once the task is cancelled.
                 */
                @Override
                protected final Object doInBackground(Object[] params) {
                    boolean changed = false;
                    if (activity.playlist != null && activity.cacheService != null) {
                        String externalStorageState = Environment.getExternalStorageState();
                        boolean storageAvailable;
                        // Read-only storage counts as available, since this task only checks
                        // whether cached files exist.
                        if (!"mounted".equals(externalStorageState) && !"mounted_ro".equals(externalStorageState)) {
                            storageAvailable = false;
                        } else {
                            storageAvailable = true;
                        }
                        boolean online = NetworkChecker.isNetworkAvailable();
                        if (activity.audioService != null) {
                            // When the service is playing a different list, currentItem becomes
                            // AudioItem.empty(), so no row of this list is treated as the current
                            // one.
                            boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                            AudioItem currentItem;
                            if (samePlaylist) {
                                currentItem = activity.audioService.getCurrentItem();
                            } else {
                                currentItem = AudioItem.empty();
                            }
                            int count = activity.playlist.getTrackCount();
                            changed = false;
                            for (int i = 0; i < count && !isCancelled(); i++) {
                                AudioItem item = activity.playlist.getItem(i);
                                if (item != null) {
                                    String uri = item.uri;
                                    boolean isCurrent;
                                    // URIs are normalized and compared ignoring case, so two
                                    // spellings of the same address still match the current item.
                                    if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                        isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                                    } else {
                                        isCurrent = false;
                                    }
                                    if (activity.cacheService.isItemKnown(uri)) {
                                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                        // A row flagged as downloaded loses the flag when storage
                                        // is unavailable or its file no longer exists; for
                                        // example, a downloaded row with storage unmounted is set
                                        // back to not downloaded.
                                        if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                            activity.cacheService.setItemDownloaded(uri, false);
                                            changed = true;
                                        }
                                        CacheItem.CacheItemStatus status = cacheItem.status;
                                        // Queued rows restart their download only while online,
                                        // and only for downloadable items that are not live
                                        // streams. Offline, they stay QUEUED and fall through the
                                        // next branch unchanged, because that branch only handles
                                        // PLAYING and STREAMING.
                                        if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                activity.cacheService.downloadFile(item.uri, false, false);
                                            }
                                        } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                                && (!samePlaylist || !isCurrent)) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                    // The current row takes its status from the service: STREAMING
                                    // or PLAYING while it plays, PAUSED while paused. A stopped
                                    // service leaves the row's status as it is.
                                    if (samePlaylist && isCurrent) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                                changed = true;
                                            } else {
                                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                                changed = true;
                                            }
                                        } else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no audio service bound, only the downloaded flags are checked,
                            // because play status cannot be compared.
                            int count = activity.playlist.getTrackCount();
                            changed = false;
                            for (int i = 0; i < count && !isCancelled(); i++) {
                                AudioItem item = activity.playlist.getItem(i);
                                if (item != null) {
                                    String uri = item.uri;
                                    if (activity.cacheService.isItemKnown(uri) && activity.cacheService.getCacheItem(uri).downloaded
                                            && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    return changed;
                }

                /**
                 * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled run
                 * never redraws the list.
                 */
                @Override
                protected final void onCancelled() {
                }

                @Override
                protected final void onPostExecute(Object results) {
                    // doInBackground returns a Boolean on every path, and the unboxing below
                    // relies on that.
                    Boolean changed = (Boolean) results;
                    // The whole list is redrawn, because any number of rows may have changed
                    // status.
                    if (!isCancelled() && changed && activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        /**
         * Taken from Playlist.isExpandable, or from saved state. It decides whether onCreate loads
         * the playlist through the manager or builds it from resources, and whether onStop saves
         * it and onRestart reloads it.
         */
        private boolean playlistExpandable;
        /**
         * When set, the next adapter refresh or service connection starts playback at track 0,
         * after which the flag is cleared.
         */
        private boolean refreshPending = false;
        /**
         * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
         */
        private boolean retainingInstance;
        /**
         * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across
         * recreation.
         */
        private boolean refreshAvailable;

        /**
         * Captured when the options menu is built; null until then, and null when refresh is not
         * offered.
         */
        private MenuItem refreshMenuItem;
        /**
         * Records that refresh progress was asked for before the menu existed, so
         * onCreateOptionsMenu can start it later. It is saved across recreation.
         */
        private boolean refreshSpinning;
        private PlaylistSyncTask playlistSyncTask;

        /**
         * Reused by showToast, so a new message replaces the text of the one on screen instead of
         * queuing behind it.
         */
        private Toast toast = null;

        /**
         * Applies the mode to the activity's playlist and, when bound, to the service's playlist.
         * It then updates the shuffle icon, stores the mode in preferences and shows the optional
         * message as a toast.
         */
        private void setShuffleMode(Playlist.ShuffleMode requestedMode, String statusMessage) {
            if (playlist != null) {
                playlist.shuffleMode = requestedMode;
                if (requestedMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            Playlist serviceList;
            if (audioService != null) {
                serviceList = audioService.getPlaylist();
            } else {
                serviceList = null;
            }
            if (serviceList != null) {
                serviceList.shuffleMode = requestedMode;
                if (requestedMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffledOrderApplied;
                    if (playlist != null) {
                        // Reuse the activity's shuffle order so both lists play in the same order
                        if (playlist.shuffleOrder != null
                                && (serviceList.items == null || serviceList.items.size() == 0
                                || playlist.shuffleOrder.size() == serviceList.items.size())) {
                            // The order is copied, so reshuffling one list later leaves the other
                            // list's order alone. It is reused only when the service list is empty
                            // or has the same length; for example, a 10-entry order against a
                            // 12-track service list makes the service shuffle on its own.
                            serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffledOrderApplied = true;
                        } else {
                            shuffledOrderApplied = false;
                        }
                    } else {
                        shuffledOrderApplied = false;
                    }
                    if (!shuffledOrderApplied) {
                        serviceList.shuffle();
                    }
                }
            }

            updateShuffleIcon(requestedMode);
            // The same named preferences file is read by loadShuffleMode and loadRepeatMode.
            // commit() writes synchronously, so a load right after sees the new value.
            SharedPreferences prefs = getSharedPreferences("com.selmelix.CarSounds.AudioActivity", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", requestedMode.name());
                    editor.commit();
                }
            }

            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                showToast(statusMessage);
            }
        }

        /**
         * Reads the stored mode, defaulting to SEQUENTIAL when none is stored; valueOf throws
         * IllegalArgumentException on a name that is not a ShuffleMode. The playlist, service and
         * SEQUENTIAL fallbacks are reached only when no preferences object is returned.
         */
        Playlist.ShuffleMode loadShuffleMode() {
            Playlist.ShuffleMode currentMode = null;
            SharedPreferences prefs = getSharedPreferences("com.selmelix.CarSounds.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
            if (currentMode == null) {
                if (playlist != null) {
                    currentMode = playlist.shuffleMode;
                } else if (audioService != null) {
                    currentMode = audioService.getShuffleMode();
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

            return currentMode;
        }

        /**
         * The service is updated before the local playlist. The icon, stored preference and
         * optional toast follow in the same order as in setShuffleMode.
         */
        private void setRepeatMode(Playlist.RepeatMode requestedMode, String statusMessage) {
            if (audioService != null) {
                audioService.setRepeatMode(requestedMode);
            }
            if (playlist != null) {
                playlist.repeatMode = requestedMode;
            }

            updateRepeatIcon(requestedMode);
            SharedPreferences prefs = getSharedPreferences("com.selmelix.CarSounds.AudioActivity", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", requestedMode.name());
                    editor.commit();
                }
            }

            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                showToast(statusMessage);
            }
        }

        /**
         * Mirrors loadShuffleMode, with OFF as the default when no mode is stored.
         */
        private Playlist.RepeatMode loadRepeatMode() {
            Playlist.RepeatMode currentMode = null;
            SharedPreferences prefs = getSharedPreferences("com.selmelix.CarSounds.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }
            if (currentMode == null) {
                if (playlist != null) {
                    currentMode = playlist.repeatMode;
                } else if (audioService != null) {
                    currentMode = audioService.getRepeatMode();
                } else {
                    currentMode = Playlist.RepeatMode.OFF;
                }
            }
            return currentMode;
        }

        /**
         * These flags gate both which context menu entries are added and whether the matching
         * handlers act.
         */
        private boolean shareEnabled = true;
        private boolean showShareItem = true;
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;

        /**
         * Display rotation recorded in onCreate.
         */
        private int lastRotation = -1;

        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Replaced when the manager loads or expands a playlist. onServiceConnected swaps in the
         * service's instance when both are the same list, so both then share one object.
         */
        private Playlist playlist;
        protected RecyclerView playlistView;
        protected LinearLayoutManager layoutManager;

        /**
         * Each receiver is non-null only between onStart and onStop. The null checks in onStart
         * keep a receiver from being registered twice.
         */
        private AudioServiceReceiver audioReceiver;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private AudioCacheServiceReceiver cacheReceiver;

        /**
         * cacheBound starts as the return value of bindService in onStart and is set again when
         * the connection arrives. onStop unbinds only when it is true.
         */
        private AudioCacheService cacheService;
        private boolean cacheBound;
        private CacheManager cacheManager;

        /**
         * True only when the service's playlist is the same list as this screen's. Broadcast
         * handling and button logic use it so that playback started on another screen does not
         * change this one.
         */
        private boolean isServicePlayingPlaylist() {
            return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

        /**
         * The intent carries only the file name, so the playlist itself is handed over through the
         * manager's static setter just before the service starts.
         */
        private void savePlaylist() {
            Intent intent = new Intent("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.SAVE", null, this, Audio96904_PlaylistManager.class);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", "Audio96904_playlist.json");
            Audio96904_PlaylistManager.setCurrentPlaylist(playlist);
            this.startService(intent);
        }

        /**
         * Asks the manager to read the saved playlist file with the given maximum age. The answer
         * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
         * leads to an expand.
         */
        private void startPlaylistLoad(long maxAgeInMillis) {
            Intent intent = new Intent("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.LOAD", null, this, Audio96904_PlaylistManager.class);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", "Audio96904_playlist.json");
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
            startService(intent);
        }

        /**
         * statusText is stored even when the view cannot be found, so the text survives
         * recreation. titleView is cleared in onStop and playTrackAt, which makes the next call
         * look it up again.
         */
        private void setTrackTitle(String title) {
            statusText = title;
            if (titleView == null) {
                titleView = (TextView) findViewById(R.id.track_title);
            }
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        /**
         * A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE gets
         * false, which hides the ringtone entry and blocks setting a ringtone.
         */
        private boolean isPhoneDevice() {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        /**
         * Flipped on every blink tick; it decides whether the next tick shows or hides the elapsed
         * time.
         */
        private boolean blinkVisible = false;

        // Blinks the elapsed time while playback is paused
        private Blinker blinker = new Blinker(new Runnable() {
            // Each call shows the view if the flag is set and hides it otherwise, then flips the
            // flag, so successive ticks alternate.
            @Override
            public void run() {
                if (Audio96904.this.currentTimeView != null) {
                    if (Audio96904.this.blinkVisible) {
                        Audio96904.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio96904.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio96904.this.blinkVisible = !Audio96904.this.blinkVisible;
                }
            }
        });

        /**
         * Removes the pending tick and forces the time visible, so it never stays hidden after a
         * pause ends. If currentTimeView has not been found yet, nothing is changed, including the
         * running flag.
         */
        private void stopBlinking() {
            if (blinker != null && currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.task);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The running flag keeps a second call from posting a duplicate task; the first tick fires
         * after blinker.interval.
         */
        private void startBlinking() {
            if (blinker != null) {
                if (!blinker.running) {
                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                    blinker.running = true;
                }
            }
        }

        /**
         * Ignores every broadcast unless the service is playing this screen's playlist. It handles
         * state changes, seek position, now-playing text and error messages.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (isServicePlayingPlaylist()) {
                    if ("com.selmelix.CarSounds.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.selmelix.CarSounds.extra.STATE");
                        intent.getIntExtra("com.selmelix.CarSounds.extra.PLAYER_TYPE", 0);

                        switch (AudioService.PlaybackState.valueOf(stateName)) {
                            // A new track is being prepared, so its title is shown, the pause
                            // button appears and the position restarts at 0:00.
                            case Preparing:
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            // On stop, the seek bar and time reset, and the title is cleared
                            // unless it already shows the no_track text.
                            case Stopped:
                                resetSeekBar();
                                updatePlayPauseButtons(false);
                                stopBlinking();
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;
                            // On playing, the seek bar is resynced, which also starts the
                            // one-second progress updates.
                            case Playing:
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            // On pause, the play button returns and the elapsed time starts
                            // blinking.
                            case Paused:
                                updatePlayPauseButtons(false);
                                startBlinking();
                                break;
                            default:
                                break;
                        }

                        // Then refresh the adapter so the status gets changed
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.selmelix.CarSounds.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // The position uses the same unit as the duration given to setMax in
                            // updateSeekBar, so progress and time label stay aligned.
                            int position = intent.getIntExtra("com.selmelix.CarSounds.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    } else if ("com.selmelix.CarSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String newTitle = intent.getStringExtra("com.selmelix.CarSounds.extra.NOW_PLAYING_TEXT");

                        if ((newTitle != null) && (newTitle.length() != 0)) {
                            // When stopped on a cleared title, keep the title cleared
                            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        } else {
                            // An empty or missing text shows the no_track string instead of a
                            // blank title.
                            newTitle = getString(R.string.no_track);
                        }
                        setTrackTitle(newTitle);
                    } else if (!"com.selmelix.CarSounds.broadcast.TRACK_CHANGED".equals(action)
                            && "com.selmelix.CarSounds.broadcast.ERROR".equals(action)) {
                        // The error message takes the place of the track title; a missing message
                        // leaves the title as it is.
                        String errorMessage = intent.getStringExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }

        /**
         * Plays a track whose download was asked to play when done, resyncs once a cache file is
         * loaded, and redraws the list on every cache event so the rows show the new states.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (("com.selmelix.CarSounds.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.selmelix.CarSounds.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                        && intent.getBooleanExtra("com.selmelix.CarSounds.extra.AUTOPLAY", false) && playlist != null) {
                    String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
                    // Plays the first playlist row whose URI equals the downloaded one; a null
                    // source URI matches no row.
                    for (int i = 0; i < playlist.getTrackCount(); i++) {
                        if (fromUri != null && fromUri.equals(playlist.getItemUri(i))) {
                            playTrackAt(i);
                            break;
                        }
                    }
                } else if ("com.selmelix.CarSounds.AudioCache.broadcast.LOADED".equals(action)) {
                    startPlaylistSync();
                }
                // Runs for every cache broadcast, including progress, deletion and cancellation,
                // so each row's download status is redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public class SetRingtoneReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"com.selmelix.CarSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.selmelix.CarSounds.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

        /**
         * Applies playlists that the manager has loaded or expanded, and reacts to its errors.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean updateService = true;
                String action = intent.getAction();
                if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Decided before the playlist field is replaced, so it compares the service
                    // against the previous list. No service, or a service already holding a
                    // different list, means the service is left alone.
                    if (audioService == null
                            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = false;
                    }
                    // The stored modes override whatever modes the loaded file carried.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    Playlist loadedPlaylist = Audio96904_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        // Handed to the service first, so the new list keeps the service's current
                        // track selected before the adapter draws it.
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateModeIcons();
                        savePlaylist();
                        if (updateService) {
                            // audioService is non-null here, because updateService stays true only
                            // when a service is bound.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updateSeekBar();
                        if (audioService != null && isServicePlayingPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                } else if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist is available, so it is built again from the resource
                    // arrays.
                    expandPlaylist();
                } else if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService == null
                            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = false;
                    }
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    Playlist expandedPlaylist = Audio96904_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateModeIcons();
                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The spinner stops whether or not an expanded playlist came back.
                    hideRefreshProgress();
                } else if (!"com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must be a PlaylistManagerStatus name. Only ERROR_EXPANDING stops
                    // the refresh spinner; other errors leave it as it is.
                    String status = intent.getStringExtra("com.selmelix.CarSounds.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistManagerStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Maps one of the three RingtoneManager types to its label string. Any other value throws
         * IllegalArgumentException; the callers here pass only those three constants.
         */
        private String getTypeLabel(int type) {
            String typeLabel;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    typeLabel = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    typeLabel = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    typeLabel = getString(R.string.alarm_sound);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            return typeLabel;
        }

        /**
         * Needs fully mounted external storage (read-only does not count), a playlist and a valid
         * index. Live streams are refused, and so are ringtones on non-phone devices. Each failing
         * check shows its own toast. Otherwise SetRingtoneService gets the item, the playlist
         * folder and the type. An index of -1 fails the index check and shows the
         * could-not-get-item toast.
         */
        private void setRingtone(int trackIndex, int type) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (playlist != null) {
                    AudioItem audioItem;
                    if (playlist.isValidIndex(trackIndex)) {
                        audioItem = playlist.getItem(trackIndex);
                    } else {
                        audioItem = null;
                    }
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(Audio96904.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio96904.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(Audio96904.this, SetRingtoneService.class);
                            i.putExtra("com.selmelix.CarSounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.selmelix.CarSounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.selmelix.CarSounds.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    } else {
                        Toast.makeText(Audio96904.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio96904.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio96904.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds an empty playlist shell with id, modes and owning class name and passes it
         * through the manager's static slot. The intent carries the resource ids of the four
         * parallel track arrays and asks the manager to save after expanding. The result arrives
         * as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
         */
        private void expandPlaylist() {
            Intent intent = new Intent("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio96904_PlaylistManager.class);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same id as the playlist built directly in onCreate, so both ways of building
            // produce a list with one identity.
            builder.id = "Audio96904/playlist_534723_527763_96904";
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.activityClassName = getClass().getName();
            Audio96904_PlaylistManager.setCurrentPlaylist(builder.build());
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96904_track_files);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96904_track_titles);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96904_track_descriptions);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96904_track_types);
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", "Audio96904_playlist.json");
            intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }

        /**
         * Lookup callbacks may arrive off the main thread, so the dialog work is posted to the
         * handler. The task fields are cleared first, so a later cancel finds nothing to cancel.
         * The posted step closes the loader, fills the text fields, resets the scroll offset and
         * opens the info dialog.
         */
        void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio96904.this.removeDialog(DIALOG_TRACK_INFO_LOADER);
                        Audio96904.this.setTrackInfo(item, shoutcastInfo);
                        Audio96904.this.trackInfoScrollY = 0;
                        Audio96904.this.showingTrackInfo = true;
                        Audio96904.this.showDialog(DIALOG_TRACK_INFO);
                        Audio96904.this.isNewStatus(item.uri);
                    }
                });
            }
        }

        /**
         * With stream metadata, the song title follows the item title after a blank line; for
         * example, item "Radio" and song "Tune" give "Radio", an empty line, then "Tune". The
         * metadata text lists stream status, current and unique listeners, peak listeners, maximum
         * listeners and bitrate, one per line. The empty check compares by reference with what
         * ShoutcastInfo.empty() returns.
         */
        private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
            if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                String lineSeparator = System.getProperty("line.separator");
                if (shoutcastInfo.getSongTitle().length() > 0) {
                    trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = new StringBuilder()
                        .append(shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)).append(lineSeparator)
                        .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                        .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                        .toString();
            } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }

        /**
         * An accent of -1 means the color is taken from the toolbar theme's control color, and
         * accentColor keeps its old value if no such theme attribute exists. normalColor becomes
         * the theme's disabled-control color derived from the accent, or the accent itself when
         * there is no theme. Play, pause, previous, next and the time and title texts take the
         * accent, and the mode icons take the normal color.
         */
        private void applyThemeColors(int accent) {
            if (accent == -1) {
                // Take the color from the toolbar theme
                int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    accentColor = ThemeAttrs.getControlColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                }
            } else {
                accentColor = accent;
            }

            normalColor = accentColor;
            int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeAttrs.getDisabledControlColor(ThemeAttrs.resolveTheme(this, toolbarTheme), accentColor);
            }

            ImageView playImg = (ImageView) findViewById(R.id.play);
            if (playImg != null) {
                playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView pauseImg = (ImageView) findViewById(R.id.pause);
            if (pauseImg != null) {
                pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            TextView titleText = (TextView) findViewById(R.id.track_title);
            if (titleText != null) {
                titleText.setTextColor(accentColor);
            }

            TextView currentText = (TextView) findViewById(R.id.time_current);
            if (currentText != null) {
                currentText.setTextColor(accentColor);
            }

            ImageView prevImg = (ImageView) findViewById(R.id.prev);
            if (prevImg != null) {
                prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView nextImg = (ImageView) findViewById(R.id.next);
            if (nextImg != null) {
                nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleImg != null) {
                shuffleImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatImg != null) {
                repeatImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }

            TextView totalText = (TextView) findViewById(R.id.time_total);
            if (totalText != null) {
                totalText.setTextColor(accentColor);
            }
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
            // -1 means no toolbar color was found, so the control bar keeps its background, while
            // the accent is still applied.
            if (toolbarColor != -1) {
                this.toolbarColor = toolbarColor;

                LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null) {
                    controls.setBackgroundColor(this.toolbarColor);
                }
            }

            applyThemeColors(accentColor);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio96904_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Delegates to the shared static helper using the material navigation style.
            return sActivityHelper.canNavigateUp(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
         * Inflates the control bar into its stub and wires the buttons and the list. It finds this
         * class's index in the activity list and restores dialog, title and refresh state. It then
         * either asks the manager for the playlist or builds it from resources. The service is
         * bound later, in onStart, so audioService is still null throughout this method.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio96904_activity_title);

            ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated view keeps the id from its own layout instead of taking
                // a new one.
                controls.setInflatedId(View.NO_ID);
                View inflatedControls = controls.inflate();
                if (inflatedControls == null) {
                    controls.setVisibility(View.GONE);
                }
            }

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleMode != null) {
                shuffleMode.setOnClickListener(this);
            }

            ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatMode != null) {
                repeatMode.setOnClickListener(this);
            }

            playlistView = (RecyclerView) findViewById(R.id.recycler);
            playlistView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            playlistView.setLayoutManager(layoutManager);
            // Compares the full class name with the package name plus "." plus each array entry;
            // the first match gives the index, and no match leaves -1.
            if (activityIndex == -1) {
                String[] classList = getResources().getStringArray(R.array.activity_000_classes);
                String className = getClass().getName();
                String packageNameAndDot = getPackageName() + ".";
                for (int i = 0, size = classList.length; i < size; i++) {
                    if (className.equals(packageNameAndDot + classList[i])) {
                        activityIndex = i;
                        break;
                    }
                }
            }
            // When the info dialog was open or a lookup was pending at save time, the playlist
            // load below asks for a maximum age of 0 instead of one day.
            boolean forceFreshTrackInfo = false;
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastStatusHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackInfoItem != null || showingTrackInfo) {
                    forceFreshTrackInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                // Restored so onCreateOptionsMenu can restart the spinner for an expand that was
                // still running.
                refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

                refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            refreshPending = false;

            if (!Audio96904_PlaylistManager.isLoadingOrExpanding(this)) {
                // The playlist manager is not processing the playlist, so load or build it here
                playlistExpandable = Playlist.isExpandable(this);
                if (playlistExpandable) {
                    refreshAvailable = true;
                    // 86400000 ms is 24 hours, the normal maximum age for the saved playlist file;
                    // 0 is used when track info state was restored.
                    startPlaylistLoad(!showingTrackInfo && !forceFreshTrackInfo ? 86400000L : 0L);
                } else {
                    // A non-expandable playlist is built at once from the four parallel resource
                    // arrays, with no round trip through the manager.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio96904/playlist_534723_527763_96904";
                    builder.expanderState = Playlist.PlaylistBuilder.PlaylistExpanderState.NOT_EXPANDABLE;
                    Resources res = getResources();
                    builder.setTracks(res.getStringArray(R.array.Audio96904_track_files), res.getStringArray(R.array.Audio96904_track_titles), res.getStringArray(R.array.Audio96904_track_descriptions), res.getStringArray(R.array.Audio96904_track_types));

                    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    builder.shuffleMode = loadShuffleMode();
                    builder.repeatMode = loadRepeatMode();
                    builder.activityClassName = getClass().getName();
                    playlist = builder.build();
                    refreshPlaylistAdapter();
                }
            } else {
                // The playlist manager is still processing the playlist
                if (savedInstanceState == null) {
                    // On a fresh start the expandable flag is read here; after recreation the
                    // restored values are kept.
                    playlistExpandable = Playlist.isExpandable(this);
                    refreshAvailable = playlistExpandable;
                }
                if (Audio96904_PlaylistManager.isExpanding(this)) {
                    showRefreshProgress();
                }
            }

            // Allow users to change the media volume level with the hardware volume buttons
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdHelper.addBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }

            // -1 uses the toolbar theme colors until onToolbarSwatchReady supplies real ones.
            applyThemeColors(-1);
        }

        @Override
        public final void onTrackClick(int index) {
            // Negative indexes, which the adapter may send for no row, are ignored.
            if (index >= 0) {
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Context Menu
        @Override
        public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
            if (playlist != null && playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_DETAILS, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }

                // Cache and player entries, each offered under the condition its handler checks.
                if (audioItem != null) {
                    // Download entries are offered only when the file is neither cached nor being
                    // downloaded; a running download offers cancel instead.
                    boolean downloaded = cacheService != null && cacheService.hasFile(audioItem.uri);
                    boolean downloading = cacheService != null
                            && cacheService.getItemStatus(audioItem.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !downloaded && !downloading) {
                        menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // A cached track is offered as "play cached", any other track as plain play;
                    // both lead to playTrackAt.
                    menu.add(downloaded ? GROUP_PLAY_CACHED : GROUP_PLAY, index, Menu.NONE,
                            downloaded ? R.string.audio_context_menu_play_cached : R.string.play);
                    // Pause and stop appear only on the row the service is currently playing from
                    // this screen's list.
                    if (isServicePlayingPlaylist() && playlist.isCurrent(index)) {
                        menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.pause);
                        menu.add(GROUP_STOP, index, Menu.NONE, R.string.stop);
                    }
                    if (audioService != null && cacheService != null) {
                        menu.add(GROUP_RESET, index, Menu.NONE, R.string.audio_context_menu_reset);
                    }
                    if (downloaded) {
                        menu.add(GROUP_DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }

        // Context Menu
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean success;
            int index = item.getItemId();

            if (index != -1) {

                switch (item.getGroupId()) {
                    case GROUP_RINGTONE: {
                        if (ringtoneEnabled) {
                            // The write-settings grant is checked before the storage permission.
                            // On API 23 or later without that grant, the system screen opens, and
                            // onActivityResult continues with the storage request.
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                            }
                        }
                        break;
                    }
                    case GROUP_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                            }
                        }
                        break;
                    }
                    case GROUP_ALARM: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_ALARM, index);
                            }
                        }
                        break;
                    }
                    case GROUP_SHARE: {
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        // An item with no usable text is shared as "listening to"
                                        // plus the activity label.
                                        text = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(Audio96904.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio96904.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    case GROUP_DETAILS: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                // onPrepareDialog reads this item when the loader dialog is shown
                                // and starts the matching lookup.
                                pendingTrackInfoItem = audioItem;
                                showDialog(DIALOG_TRACK_INFO_LOADER);
                            }
                        }
                        break;
                    }
                    case GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Uses the bound cache service when there is one, or starts it
                                // with a download intent otherwise. The autoplay flag makes
                                // AudioCacheServiceReceiver play the track once DOWNLOADED or
                                // ALREADY_IN_CACHE arrives.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true);
                                } else {
                                    Intent i = new Intent("com.selmelix.CarSounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.selmelix.CarSounds.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                    case GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, false);
                                } else {
                                    Intent i = new Intent("com.selmelix.CarSounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.selmelix.CarSounds.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    }
                    case GROUP_CANCEL_DOWNLOAD: {
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                AudioCacheService service = cacheService;
                                String uri = audioItem.uri;
                                // A cancel is sent to the downloader only for a URI whose status
                                // is DOWNLOADING; queued or finished items are left untouched.
                                if (service.cacheManager != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheItemStatus status = service.cacheManager.getItemStatus(uri);
                                    if (status != CacheItem.CacheItemStatus.QUEUED && status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                        Intent i = new Intent("com.selmelix.CarSounds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                        i.putExtra("com.selmelix.CarSounds.extra.FROM_URI", uri);
                                        service.startService(i);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case GROUP_PLAY: {
                        playTrackAt(index);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case GROUP_PLAY_CACHED: {
                        playTrackAt(index);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case GROUP_PAUSE: {
                        if ((audioService != null) && (playlist != null)) {
                            if (isServicePlayingPlaylist() && playlist.isCurrent(index)) {
                                // The start position and autoplay are reset before the service
                                // receives the pause action.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, Audio96904.this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    }
                    case GROUP_STOP: {
                        if ((audioService != null) && (playlist != null)) {
                            if (isServicePlayingPlaylist() && playlist.isCurrent(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getStopAction(), null, Audio96904.this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    }
                    case GROUP_RESET: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed;
                            // For the current track of a playing list, it seeks to the start and
                            // clears the stored progress. For any other track, it clears only the
                            // stored progress, which needs the cache service. The list is redrawn
                            // only when something was reset.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case GROUP_DELETE_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    // Uses the bound cache service directly, or starts it with a
                                    // delete intent otherwise.
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent i = new Intent("com.selmelix.CarSounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.selmelix.CarSounds.extra.FROM_URI", audioItem.uri);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                success = true;
            } else {
                success = super.onContextItemSelected(item);
            }
            return success;
        }

        // Main Menu
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (showShareItem) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            } else {
                menu.removeItem(R.id.share);
            }

            if (refreshAvailable) {
                // Keep a copy of the refresh item so we can use it to update the current refresh progress
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshSpinning) {
                    showRefreshProgress();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        // Main Menu
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // Set current shuffle mode (if the Shuffle item exists)
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
                if (shuffleSubMenu != null) {
                    Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                    int checkedItemId = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }

            // Set current repeat mode (if the Repeat item exists)
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu repeatSubMenu = repeatItem.getSubMenu();
                if (repeatSubMenu != null) {
                    Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                    // Starts at off so a mode without its own entry still checks one item.
                    int checkedItemId = R.id.repeat_mode_off;
                    switch (currentRepeatMode) {
                        case OFF:
                            checkedItemId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            checkedItemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            checkedItemId = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

        // Main Menu
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean success = false;
            switch (item.getItemId()) {
                case R.id.refresh: {
                    savePlaybackPosition();
                    expandPlaylist();
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                }

                case R.id.stop: {
                    if ((audioService != null)) {
                        Intent i = new Intent(audioService.getStopAction(), null, Audio96904.this, audioService.getClass());
                        startService(i);
                    }
                    success = true;
                    break;
                }
                // When the service has a track loaded, it shares the service's now-playing text,
                // skipping the no_track text, and adds any shareable URI outside the "listening
                // to" wrapper. For example, title "T" with a shareable URL gives the wrapped "T",
                // a space, then the URL. With no loaded track, the current playlist item is used
                // instead. If both give nothing, the activity label is used.
                case R.id.share: {
                    String text = "";
                    if ((audioService != null) && audioService.isTrackLoaded()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && (audioItem.hasShareableUrl())) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    success = true;
                    break;
                }

                case R.id.goto_current_track: {
                    // Scrolls the list so the current track comes into view; with no current
                    // track, a toast says so.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    success = true;
                    break;
                }

                case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                }
                case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        success = true;
                    }
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        success = true;
                    }
                    break;
                }
                case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        success = true;
                    }
                    break;
                }
                default:
                    break;
            }

            // If we didn't handle the item, let the super class take a stab at it
            if (success == false) {
                success = super.onOptionsItemSelected(item);
            }

            return success;
        }

        /**
         * Ids for the managed dialogs opened with showDialog. onCreateDialog builds each one once,
         * and onPrepareDialog refills it every time it is shown.
         */
        static final int DIALOG_TRACK_INFO = 2;
        static final int DIALOG_TRACK_INFO_LOADER = 3;

        @Override
        protected Dialog onCreateDialog(int id) {
            AlertDialog.Builder builder;
            Dialog dialog;
            switch (id) {
                case DIALOG_TRACK_INFO: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated with no parent and kept in a field, so onPrepareDialog and
                    // onSaveInstanceState can reach its views.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Audio96904.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio96904.this.showingTrackInfo = false;
                        }
                    }).create();
                    break;
                }
                case DIALOG_TRACK_INFO_LOADER: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Only acts when a lookup is running. It then cancels the lookup, forgets the
                    // item and discards the loader so it is rebuilt next time.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // If there is an existing loader task, cancel it
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_LOADER);
                            }
                        }
                    });
                    break;
                }
                default: {
                    dialog = super.onCreateDialog(id);
                    break;
                }
            }
            return dialog;
        }

        @Override
        public void onClick(View src) {
            if (src != null) {
                switch (src.getId()) {

                    case R.id.play: {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            Intent i = new Intent(audioService.getPlayAction(), null, Audio96904.this, audioService.getClass());
                            i.putExtra("com.selmelix.CarSounds.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                            i.putExtra("com.selmelix.CarSounds.extra.PLAYER_TYPE", 0);
                            startService(i);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                    }

                    case R.id.pause: {
                        if (audioService != null) {
                            Intent i = new Intent(audioService.getPauseAction(), null, Audio96904.this, audioService.getClass());
                            startService(i);
                        }
                        break;
                    }

                    case R.id.stop: {
                        if (audioService != null) {
                            Intent i = new Intent(audioService.getStopAction(), null, Audio96904.this, audioService.getClass());
                            startService(i);
                        }
                        break;
                    }

                    case R.id.prev: {
                        if (this.isServicePlayingPlaylist()) {
                            Intent i = new Intent(audioService.getPreviousAction(), null, Audio96904.this, audioService.getClass());
                            startService(i);
                        } else if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio96904.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case R.id.next: {
                        if (this.isServicePlayingPlaylist()) {
                            Intent i = new Intent(audioService.getNextAction(), null, Audio96904.this, audioService.getClass());
                            startService(i);
                        } else if (playlist != null) {
                            playlist.advance(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio96904.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case R.id.indicator_shuffle: {
                        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
                        // confirms the change with a toast.
                        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                        break;
                    }
                    case R.id.indicator_repeat: {
                        // Cycles the stored mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                        // to OFF, with a toast for each step.
                        Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                        switch (currentRepeatMode) {
                            case OFF: {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            }
                            case ONE_TRACK: {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            }
                            case ALL_TRACKS: {
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);

            switch (id) {
                case DIALOG_TRACK_INFO: {
                    // If we're not showing the track info, there's nothing to do
                    if (!showingTrackInfo) {
                        // When the dialog is not meant to be showing, the views keep whatever they
                        // held before.
                        return;
                    }
                    if (trackInfoView == null) {
                        return;
                    }

                    TextView desc = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (desc != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            desc.setText(trackInfoTitle);
                        } else {
                            desc.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    desc = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoArtist);
                            desc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    desc = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoAlbum);
                            desc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    desc = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoYear);
                            desc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    desc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoShoutcast);
                            desc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);

                            // Restore the last scroll position once the scroll view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio96904.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case DIALOG_TRACK_INFO_LOADER: {
                    // Held in a final local so the listeners below still refer to this item after
                    // the field is cleared.
                    final AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            // When isNewStatus is false, no network lookup runs and the dialog
                            // opens with empty metadata.
                            if (isNewStatus(audioItem.uri)) {
                                pendingTrackInfoItem = audioItem;
                                StreamMetadataTask.ShoutcastListeners listener = new StreamMetadataTask.ShoutcastListeners() {
                                    @Override
                                    public void retrievalCompleted(ShoutcastInfo shoutcastInfo) {
                                        onTrackInfoReady(audioItem, shoutcastInfo);
                                    }

                                    @Override
                                    public void retrievalFailed() {
                                        onTrackInfoReady(audioItem, null);
                                    }
                                };
                                StreamMetadataTask task = new StreamMetadataTask(listener);
                                trackInfoTask = task;
                                task.execute(new String[]{audioItem.uri});
                            } else {
                                onTrackInfoReady(audioItem, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingTrackInfoItem = audioItem;

                            // Both outcomes pass null metadata, so the dialog is built from the
                            // item's own title and description.
                            AssetTrackInfoTask.AssetTrackInfoListener listener = new AssetTrackInfoTask.AssetTrackInfoListener() {
                                @Override
                                public void fetchCompleted(Hashtable<String, String> info) {
                                    onTrackInfoReady(audioItem, null);
                                }

                                @Override
                                public void fetchFailed() {
                                    onTrackInfoReady(audioItem, null);
                                }
                            };
                            if (audioItem.isAsset()) {
                                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                                trackInfoTask = task;
                                try {
                                    String uri = audioItem.uri;
                                    // A loader restored after recreation runs before the
                                    // playlist has loaded again, so playlist may still be null.
                                    String folder = playlist != null ? playlist.folder : null;
                                    // For example, folder "tracks" and URI "a.mp3" open
                                    // "tracks/a.mp3"; a null or empty folder opens the URI as it
                                    // is.
                                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_LOADER);
                                                onTrackInfoReady(audioItem, null);
                                            }
                                        });
                                    }
                                }
                            } else {
                                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(new String[]{audioItem.uri});
                            }
                        }
                    } else if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADER);
                            }
                        });
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch (requestCode) {
                case PERMISSION_RINGTONE: {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case PERMISSION_NOTIFICATION: {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case PERMISSION_ALARM: {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            switch (requestCode) {
                case REQUEST_WRITE_SETTINGS: {
                    if (canWriteSettings()) {
                        if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                            requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        // Activity life cycle
        @Override
        protected void onDestroy() {
            // Unbinding and unregistering happen in onStop. Here only the running lookup is
            // cancelled and the service reference dropped.
            super.onDestroy();

            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            pendingTrackInfoItem = null;
            // Make sure we don't hold a reference to our audio service.
            audioService = null;
        }

        // Activity life cycle
        @Override
        protected void onRestart() {
            // For expandable playlists, it expands again if the manager last finished an expand,
            // or reloads with a one-day maximum age if it last finished a save. Other manager
            // states trigger nothing.
            super.onRestart();

            if (playlistExpandable) {
                AdHelper.refreshInterstitial();

                PlaylistManagerStatus status = Audio96904_PlaylistManager.getStatus(this);
                if (status == PlaylistManagerStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistManagerStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }

        // Activity life cycle
        @Override
        protected void onResume() {
            super.onResume();
        }

        // Activity life cycle
        @Override
        protected void onStart() {
            // Binds the audio service only when no bind is active or requested. serviceStarted
            // marks the request, because serviceBound is set only once the connection callback
            // arrives. It then registers the three audio receivers, binds the cache service,
            // registers its receiver and resyncs the seek bar.
            super.onStart();

            playerType = PodcastPreferences.getPlayerType(this);

            // Bind to the audio service if necessary
            if ((serviceBound == false) && (serviceStarted == false)) {
                serviceStarted = true;
                Intent i = new Intent("com.selmelix.CarSounds.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.selmelix.CarSounds.extra.PLAYER_TYPE", 0);

                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Register a receiver for player state change events
            if (audioReceiver == null) {
                IntentFilter stateFilter = new IntentFilter("com.selmelix.CarSounds.broadcast.STATE_CHANGED");
                stateFilter.addAction("com.selmelix.CarSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
                stateFilter.addAction("com.selmelix.CarSounds.broadcast.POSITION_CHANGED");
                stateFilter.addAction("com.selmelix.CarSounds.broadcast.TRACK_CHANGED");
                stateFilter.addAction("com.selmelix.CarSounds.broadcast.ERROR");
                stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioReceiver = new AudioServiceReceiver();
                if (audioReceiver != null) {
                    registerReceiver(audioReceiver, stateFilter);
                }
            }

            // Register a receiver for ringtone change messages
            if (ringtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.selmelix.CarSounds.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.selmelix.CarSounds.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }

            // Register a receiver to receive playlist status change messages
            if (playlistReceiver == null) {
                IntentFilter filter = new IntentFilter("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    registerReceiver(playlistReceiver, filter);
                }
            }

            // Bind to the download cache and listen to its events
            if (!cacheBound) {
                Intent i = new Intent("com.selmelix.CarSounds.AudioCache.action.START", null, this, AudioCacheService.class);
                // Keeps bindService's return value, so a bind that failed is never unbound in
                // onStop.
                cacheBound = bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                IntentFilter filter = new IntentFilter("com.selmelix.CarSounds.AudioCache.broadcast.DOWNLOADING");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.DELETED");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.LOADED");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.CANCELLED");
                filter.addAction("com.selmelix.CarSounds.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, filter);
            }

            updateSeekBar();
        }

        // Activity life cycle
        @Override
        protected void onStop() {
            // Saves an expandable playlist unless the manager is already saving or expanding. It
            // stops the sync task, unbinds both services and unregisters all four receivers.
            // Cached views are dropped so they are looked up again after the next start, and the
            // spinner is hidden.
            super.onStop();

            if (playlistExpandable && !Audio96904_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
                playlistSyncTask = null;
            }
            // serviceStarted also covers a bind whose connection callback has not arrived yet.
            if (serviceBound || serviceStarted) {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceStarted = false;
            }
            if (audioReceiver != null) {
                unregisterReceiver(audioReceiver);
                audioReceiver = null;
            }
            if (ringtoneReceiver != null) {
                unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }
            if (playlistReceiver != null) {
                unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }
            if (cacheBound) {
                unbindService(cacheServiceConnection);
                cacheBound = false;
            }
            if (cacheReceiver != null) {
                unregisterReceiver(cacheReceiver);
                cacheReceiver = null;
            }
            // A null titleView makes updateSeekBar restore the title from the service after the
            // next start.
            titleView = null;
            seekBar = null;
            hideRefreshProgress();
        }

        // Activity life cycle
        @Override
        protected void onUserLeaveHint() {
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Saves the list scroll position every time the activity leaves the foreground.
            savePlaybackPosition();

            retainingInstance = false;
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            super.onSaveInstanceState(state);

            if (pendingTrackInfoItem != null) {
                state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
            }
            state.putString("LastBad7Html", lastStatusHtml);
            state.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if (showingTrackInfo && (trackInfoView != null)) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            state.putString("TrackInfoTitle", trackInfoTitle);
            state.putString("TrackInfoAlbum", trackInfoAlbum);
            state.putString("TrackInfoArtist", trackInfoArtist);
            state.putString("TrackInfoYear", trackInfoYear);
            state.putString("TrackInfoShoutcast", trackInfoShoutcast);
            state.putString("TrackInfoDescription", trackInfoDescription);

            state.putBoolean("StartProgressWhenActionReady", refreshSpinning);

            state.putBoolean("NeedRefreshAction", refreshAvailable);
            state.putBoolean("PlaylistIsExpandable", playlistExpandable);
            state.putString("StatusText", statusText);
        }

        @Override
        protected void onRestoreInstanceState(Bundle state) {
            super.onRestoreInstanceState(state);
        }

        /**
         * Created as the activity is constructed on the main thread, so posted runnables run on
         * the UI thread.
         */
        private final Handler handler = new Handler();

        /**
         * Uses the activity's own preferences file, separate from the named file that holds the
         * modes. It stores the first fully visible row, or 0 when none is fully visible, along
         * with the player state and current track when a playlist exists. refreshPlaylistAdapter
         * reads listIndex back to restore the scroll position.
         */
        private void savePlaybackPosition() {
            if (layoutManager != null) {

                // Save the current position in the list view so we can return here later
                int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (itemIndex == RecyclerView.NO_POSITION) {
                    itemIndex = 0;
                }

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", itemIndex);
                        if (playlist != null) {
                            editor.putString("playerState", playlist.playerState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
        }

        /**
         * Creates the adapter on first use, passing this activity as both the click and the menu
         * listener; after that it only swaps the playlist in. It restores the saved scroll row and
         * handles a pending refresh. A sync is always started at the end, which itself waits for
         * both playlist and cache service.
         */
        void refreshPlaylistAdapter() {
            if (playlistView != null) {
                if (playlistView.getAdapter() == null) {
                    playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
                } else {
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    int listIndex = prefs.getInt("listIndex", 0);
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(listIndex);
                    }
                }
                if (refreshPending && playlist != null && audioService != null) {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    // Reads as stopped, or paused on a different list. For example, a service
                    // paused on another screen's list starts track 0 here, while one paused on
                    // this list is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
            startPlaylistSync();
        }

        /**
         * Runs a new PlaylistSyncTask in place of any running one, once both the playlist and the
         * cache service are at hand.
         */
        private void startPlaylistSync() {
            if (playlist != null && cacheService != null) {
                if (playlistSyncTask != null) {
                    // The replaced task is cancelled, so its onPostExecute skips the redraw and
                    // only the new result is applied.
                    playlistSyncTask.cancel(true);
                }
                playlistSyncTask = new PlaylistSyncTask();
                playlistSyncTask.activity = this;
                playlistSyncTask.execute();
            }
        }

        /**
         * The selection moves even when nothing can be played. The item is taken from the
         * adapter's playlist, and playback needs a bound service. Starting the service and then
         * binding keeps it alive after unbind. Clearing titleView lets the next updateSeekBar take
         * the title from the service.
         */
        private void playTrackAt(int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
            if (audioItem != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selmelix.CarSounds.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }

        // Service connections
        private boolean serviceBound = false;
        /**
         * True once a bind has been requested in onStart or playTrackAt, even before the
         * connection arrives. onStop unbinds when either this flag or serviceBound is set.
         */
        private boolean serviceStarted = false;

        /**
         * A true argument shows as playing only when the service plays this screen's list. Exactly
         * one of play and pause ends up visible.
         */
        private void updatePlayPauseButtons(boolean playing) {
            if (playing && isServicePlayingPlaylist()) {
                playing = true;
            } else {
                playing = false;
            }
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                if (playing) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (playing) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Looks the seek bar up again on every call, since onStop drops it. When the service plays
         * this list, the bar is enabled with the track duration as its maximum, and a position or
         * duration of -1 shows 0:00. It then schedules one-second updates while playing and
         * attaches a listener that seeks only on user drags. For any other list, the bar is
         * disabled.
         */
        private void updateSeekBar() {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService != null && isServicePlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isTrackLoaded()) {
                        seekBar.setMax(audioService.getDuration());

                        // titleView is null after onStop or playTrackAt, so this is when the title
                        // is taken from the service again.
                        if (titleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        int totalTime = audioService.getDuration();
                        if (totalTime != -1) {
                            setTotalTime(TimeFormatter.format(totalTime));
                        } else {
                            setTotalTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        // Update the player's current seek position to reflect the user's change
                        @Override
                        public void onProgressChanged(SeekBar src, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar src) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar src) {
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                }
            }
        }

        /**
         * Reuses the cached seek bar if present; the time text resets to 0:00 either way.
         */
        private void resetSeekBar() {
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
        }

        private SeekBar seekBar;

        /**
         * Lazily finds the elapsed-time view. It is also the view the blinker shows and hides.
         */
        private void setCurrentTime(String text) {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(text);
            }
        }

        private void setTotalTime(String text) {
            if (totalTimeView == null) {
                totalTimeView = (TextView) findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(text);
            }
        }

        private TextView currentTimeView;
        private TextView totalTimeView;

        // Seekbar Update
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        private TextView titleView;
        /**
         * Takes the service from the binder's reference, resyncs the seek bar and starts blinking
         * if playback is paused. If the service holds this same list with tracks, this screen
         * adopts the service's instance. If the service has no list or an empty one, it receives
         * this screen's list. A different non-empty list on the service is left as it is. A
         * pending refresh then starts track 0.
         */
        private ServiceConnection audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's own object means that selection and status
                            // changes made on either side are seen by both.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist yet, give it ours
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                serviceBound = false;
            }
        };

        private void updateModeIcons() {
            // Icons always follow the stored preferences, not the playlist fields.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        /**
         * SHUFFLE keeps the current drawable and tints it with the accent. Every other mode resets
         * the shuffle drawable with the normal tint.
         */
        private void updateShuffleIcon(Playlist.ShuffleMode mode) {
            ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleMode != null) {
                switch (mode) {
                    case SEQUENTIAL:
                    default:
                        shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleMode.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        shuffleMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
         * drawable and differ only in tint: accent for ALL_TRACKS, normal for OFF.
         */
        private void updateRepeatIcon(Playlist.RepeatMode mode) {
            ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatMode != null) {
                switch (mode) {
                    case OFF:
                    default: {
                        repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatMode.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatMode.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                        repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                }
            }
        }

        // Hands the given playlist to the service, keeping the service's current track selected
        private void syncServicePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    Playlist currentList = playlist;
                    boolean equal;
                    // The same object needs no field comparison.
                    if (currentList == servicePlaylist) {
                        equal = true;
                    } else if (currentList instanceof Playlist) {
                        Playlist other = currentList;
                        // Equality is checked field by field, including items, shuffle order and
                        // selection. When the lists are equal, the index search below is skipped.
                        equal = EqualityHelper.areEqual(servicePlaylist.id, other.id) && EqualityHelper.areEqual(servicePlaylist.name, other.name)
                                && EqualityHelper.areEqual(servicePlaylist.ownerClassName, other.ownerClassName) && EqualityHelper.areEqual(servicePlaylist.folder, other.folder)
                                && EqualityHelper.areEqual(servicePlaylist.shuffleMode, other.shuffleMode) && EqualityHelper.areEqual(servicePlaylist.expandMode, other.expandMode)
                                && EqualityHelper.areEqual(servicePlaylist.repeatMode, other.repeatMode) && EqualityHelper.areEqual(servicePlaylist.source, other.source)
                                && EqualityHelper.areEqual(servicePlaylist.items, other.items) && EqualityHelper.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder)
                                && servicePlaylist.getCurrentIndex() == other.getCurrentIndex();
                    } else {
                        equal = false;
                    }
                    if (!equal) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null) {
                                if (newPlaylist.items != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentItem.equals(newPlaylist.items.get(i))) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // When no match is found, the index stays -1 and the new list keeps
                        // whatever selection it already had.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes on the service's playback state, so the rows show the
                    // right status.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }

        /**
         * Called from PlaylistSyncTask on its background thread. It checks that a file exists at
         * the path the cache service reports for the URI. A missing service or an empty URI gives
         * false.
         */
        private boolean isCachedFileAvailable(String uri) {
            return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
        }

        /**
         * A null URI gives false, and so does a URI equal to lastStatusHtml; any other URI counts
         * as new.
         */
        private boolean isNewStatus(String uri) {
            return uri != null && !uri.equals(lastStatusHtml);
        }

        /**
         * Empty messages are skipped. The single toast is created on first use with empty text,
         * then its text is replaced for each message.
         */
        private void showToast(String message) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        /**
         * Expands the refresh item's action view when the menu exists. Otherwise it records the
         * request so onCreateOptionsMenu calls this method again once the item is captured.
         */
        private void showRefreshProgress() {
            if (refreshMenuItem != null) {
                MenuItemCompat.expandActionView(refreshMenuItem);
                refreshSpinning = false;
            } else {
                // The menu is not ready yet; start the progress once it is
                refreshSpinning = true;
            }
        }

        /**
         * Clears the deferred request even when there is no menu item yet, so a spinner is not
         * started later for work that has already finished.
         */
        void hideRefreshProgress() {
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            refreshSpinning = false;
        }

        /**
         * Takes the cache service from the binder. If the service has a different cache file
         * loaded, it records this screen's file as pending and saves the loaded one. If the same
         * file is already loaded, it clears the pending name. If nothing is loaded yet, it loads
         * this screen's file at once. A playlist sync follows in every case.
         */
        private ServiceConnection cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                AudioCacheService connectedService = cacheService;
                String cacheFile = "Audio96904_cache.dat";
                if (cacheFile.length() > 0) {
                    if (connectedService.loadedFileName != null && connectedService.loadedFileName.length() != 0) {
                        if (!cacheFile.equals(connectedService.loadedFileName)) {
                            connectedService.pendingLoadFileName = cacheFile;
                            connectedService.saveCache(connectedService.loadedFileName);
                        } else {
                            connectedService.pendingLoadFileName = "";
                        }
                    } else {
                        connectedService.loadCache(cacheFile);
                    }
                }
                startPlaylistSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag and cacheManager are cleared; the cacheService reference is kept.
                cacheBound = false;
                cacheManager = null;
            }
        };
    }
