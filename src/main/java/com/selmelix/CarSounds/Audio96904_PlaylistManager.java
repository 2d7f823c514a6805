/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeping the
 * result in a static currentPlaylist that the rest of the app reads. Each step records a
 * PlaylistManagerStatus both in a field and in private shared preferences, so other components can
 * poll it through the static getStatus helpers without a service instance. Each outcome is
 * announced by a broadcast. CANCEL is intercepted in onStartCommand on the main thread, which sets
 * a flag and cancels the current PlaylistFile or PlaylistExpander, so the worker discards its
 * result. An expand can be followed by a save to the filename in the same intent.
 */
package com.selmelix.CarSounds;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio96904_PlaylistManager extends IntentService {
	/**
	 * This is static so the playlist outlives each service instance and can be read by callers
	 * that have no service reference.
	 */
	private static Playlist			currentPlaylist				= null;
	
	/**
	 * This is volatile because the worker thread writes it while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistManagerStatus	status						= PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * These hold the objects of the current load, save or expand so that onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile			playlistFile;
	private volatile Playlist.PlaylistExpander		playlistExpander;
	
	/**
	 * This is set only by CANCEL, and nothing shown resets it, so later intents handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean				cancelled;
	
	public Audio96904_PlaylistManager() {
		super("Audio96904_PlaylistManager");
	}
	
	/**
	 * Playlist last loaded, expanded or set by a caller; may be null.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the playlist from disk in filename.
	 * 
	 * @param filename
	 * @return playlist if read successfully and NOT stale
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null when the file is stale, missing, unreadable, still busy or in ERROR state;
		// the recorded status tells which. For busy or ERROR it stays as the caller set it.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the age is measured from the moment loading
				// began.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if ((!playlistFile.isBusy()) && (!(playlistFile.state == Playlist.PlaylistFile.State.ERROR))) {
					final long ageMillis = now - playlistFile.savedTimeMillis;
					
					// 0 means do not check for staleness
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						playlist = new Playlist (playlistFile);
						setStatus(PlaylistManagerStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fileNotFound) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (final IOException ioError) {
				ioError.printStackTrace();
				
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * This reads from preferences rather than the field, so it works from any context. A missing
	 * key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw.
	 */
	static PlaylistManagerStatus getStatus(final ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		final SharedPreferences plistPrefs = context.getSharedPreferences("com.selmelix.CarSounds.Audio96904.PlaylistManager", MODE_PRIVATE);
		
		if ((plistPrefs != null) && (plistPrefs.contains("STATUS"))) {
			status = PlaylistManagerStatus.valueOf(plistPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio96904_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Writes the playlist to the given file; broadcasts Saved, or Error if it cannot be written.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistManagerStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			try {
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.SAVING;
					
					DataOutputStream out = null;
					
					try {
						// MODE_PRIVATE replaces any existing file of that name in the app's
						// private storage.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						
						playlistFile.write(out);
						
						playlistFile.state = Playlist.PlaylistFile.State.SAVED;
					} catch (final IOException ioError) {
						playlistFile.state = Playlist.PlaylistFile.State.ERROR;
						
						// The exception is rethrown after marking the file ERROR, so the outer
						// catch reports ERROR_SAVING.
						throw ioError;
					} finally {
						// A flush or close failure reaches the outer catch and ends in
						// ERROR_SAVING. The stream is closed even when the flush fails.
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					
					// The status becomes SAVED, and the broadcast is sent, only after the stream
					// has been flushed and closed without error.
					setStatus(PlaylistManagerStatus.SAVED);
					
					final Intent intent = new Intent();
					
					intent.setAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(intent);
				}
				
				// Returning here skips the error status and broadcast below.
				return;
			} catch (final IOException ioError) {
				ioError.printStackTrace();
			}
		}
		
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		
		broadcastError (filename, null);
	}
	
	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;
		
		final SharedPreferences plistPrefs = getSharedPreferences("com.selmelix.CarSounds.Audio96904.PlaylistManager", MODE_PRIVATE);
		
		if (plistPrefs != null) {
			final SharedPreferences.Editor plistPrefsEditor = plistPrefs.edit();
			
			if (plistPrefsEditor != null) {
				plistPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				plistPrefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String file, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field carries the reason for the error, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.STATUS", status.name());
		if (file != null) intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", file);
		if (playlistId != null) intent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = getStatus(context);
		
		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = getStatus(context);
		
		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the service status is SAVING, a write in progress is left to finish; otherwise a
		// load or save that is still running is marked CANCELLED.
		if (!(status == PlaylistManagerStatus.SAVING)) {
			if ((playlistFile != null)
					&& ((playlistFile.state == Playlist.PlaylistFile.State.LOADING) || (playlistFile.state == Playlist.PlaylistFile.State.SAVING))) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		
		if ((playlistExpander != null)
				&& ((playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING) || (playlistExpander.state == Playlist.PlaylistExpander.State.CANCELLING))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// The default maximum age is 86400000 ms, one day, and 0 turns the staleness check
			// off.
			if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.LOAD".equals(action)) { // To load the specified file; fires Loaded, NotLoaded or Error
				setStatus(PlaylistManagerStatus.LOADING);
				
				final String file = intent.getStringExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.selmelix.CarSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((file == null) || ("".equals(file))) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					
					broadcastError (file, null);
				} else {
					final Playlist playlist = loadPlaylist(file, maxAgeMillis);
					
					// A CANCEL, or a file or expander still busy after loading, overrides any
					// result with CANCELLED_LOADING.
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isBusy())) || ((playlistExpander != null) && (playlistExpander.isBusy()))) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						
						broadcastError (file, null);
					} else if (playlist != null) {
						final Intent pMIntent = new Intent();
						
						pMIntent.setAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_LOADED");
						pMIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current playlist is replaced only on a successful load, and the
						// status stays FRESH.
						currentPlaylist = playlist;
						
						pMIntent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", file);
						
						sendBroadcast(pMIntent);
					} else {
						final Intent pMIntent = new Intent();
						
						pMIntent.setAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						pMIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						pMIntent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.STATUS", status.name());
						pMIntent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME", file);
						
						sendBroadcast(pMIntent);
					}
				}
			} else if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.EXPAND".equals(action)) { // To re-expand the current playlist; fires Expanded or Error
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				final Playlist current = Audio96904_PlaylistManager.getCurrentPlaylist();
				
				if (current != null) {
					final String playlistId = current.id;
					
					final Playlist playlist;
					// All four ids are needed, since each one is passed to getStringArray and the
					// arrays go to withTracks together.
					final int filesResourceId = intent.getIntExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.selmelix.CarSounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId = intent.getIntExtra("com.selmelix.CarSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResourceId = intent.getIntExtra("com.selmelix.CarSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME");
					
					final boolean saveAfterExpanding;
					
					// An empty filename turns saving off. A null filename still reads the flag and
					// then ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.selmelix.CarSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					} else {
						saveAfterExpanding = false;
					}
					
					if (cancelled) {
						playlist = null;
					} else if (current != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The new expander keeps the current playlist's id and name, and the
							// fields copied below carry folder, artist, base URL and category into
							// the rebuilt playlist.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (playlistExpander != null) {
								final String[] files = resources .getStringArray(filesResourceId);
								final String[] titles = resources .getStringArray(titlesResourceId);
								final String[] descriptions = resources .getStringArray(descriptionResourceId);
								final String[] trackTypes = resources .getStringArray(trackTypeResourceId);
								
								playlistExpander.folder = current.folder;
								playlistExpander.artist = current.artist;
								playlistExpander.baseUrl = current.baseUrl;
								playlistExpander.category = current.category;
								
								playlist = playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// A CANCEL, or the expander still being busy after build, discards the result.
					if ((cancelled) || ((playlistExpander != null) && (playlistExpander.isBusy()))) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						final Intent pMIntent = new Intent();
						
						pMIntent.setAction("com.selmelix.CarSounds.Audio96904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						pMIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is replaced before the broadcast so that receivers read the
						// expanded one.
						currentPlaylist = playlist;
						
						pMIntent.putExtra("com.selmelix.CarSounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						sendBroadcast(pMIntent);
						
						// The save runs after the EXPANDED broadcast, so its SAVED or error
						// broadcast arrives second.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so no playlist id is
					// sent.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.SAVE".equals(action)) { // To save the current playlist; fires Saved or Error
				setStatus(PlaylistManagerStatus.SAVING);
				
				savePlaylist(Audio96904_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.selmelix.CarSounds.PlaylistManager.extra.FILENAME"));
			} else if ("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while the worker may still be handling an earlier intent,
		// so a cancel takes effect at once instead of waiting in the queue. The CANCEL intent is
		// still queued by super and is then ignored in onHandleIntent.
		if ((intent != null) && ("com.selmelix.CarSounds.Audio96904.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels any file or expander that is
			// still running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
