package com.selmelix.CarSounds;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the phone's part for the app under Robolectric: it launches Audio96904, runs each service
 * the app starts, binds the services the app binds to the real service's binder, gives MediaPlayer
 * media info (every sound lasts TRACK_MILLIS), mounts its external storage, answers the permission
 * screens and idles until the screen settles. The launcher and the tests drive the app through it.
 */
public class AppHost {
    public static final int TRACK_MILLIS = 5000;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio96904> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** AsyncTasks run by execute() and not yet done; the pool does not show one it is handing to a thread. */
    private final AtomicInteger tasks = new AtomicInteger();

    public AppHost() {
        AsyncTask.setDefaultExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Managed dialogs as the phone runs them (Activity's own code): showDialog prepares the dialog
     * each time, removeDialog dismisses it. Set in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class PhoneActivity extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }
    }

    /**
     * The phone's MediaStore as an app with storage access sees it: rows of a file path (_data),
     * title, type and flags. (Robolectric's own media provider refuses _data.)
     */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data, title, mime_type, is_ringtone, is_notification, is_alarm)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("files", projection, selection != null ? selection : "_id=" + uri.getLastPathSegment(), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    public Audio96904 launch() {
        bindable(AudioService.class, null);
        bindable(AudioCacheService.class, "com.selmelix.CarSounds.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio96904.class).setup();
        settle();
        return controller.get();
    }

    public Audio96904 activity() {
        return controller.get();
    }

    /** Leaves the screen as a user would, lets the system end the services nothing keeps, and starts it again. */
    public Audio96904 restart() {
        controller.pause().stop().destroy();
        settle();
        ServiceController<? extends Service> cache = services.remove(AudioCacheService.class);
        if (cache != null) {
            cache.destroy();
        }
        settle();
        return launch();
    }

    /**
     * Writes a saved playlist of these tracks, as the app saves it, so the next start loads it.
     * Each track is "TYPE|URI|TITLE", TYPE an AudioItem.TrackType name.
     */
    public void savePlaylist(String... tracks) throws IOException {
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            String[] parts = tracks[i].split("\\|");
            columns[0][i] = parts[1];
            columns[1][i] = parts[2];
            columns[2][i] = parts[2];
            columns[3][i] = parts[0];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio96904/playlist_534723_527763_96904";
        builder.activityClassName = Audio96904.class.getName();
        builder.setTracks(columns[0], columns[1], columns[2], columns[3]);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(app.openFileOutput("Audio96904_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }

    /** Makes the saved playlist look saved that many milliseconds ago (negative: in the future). */
    public void ageSavedPlaylist(long millis) throws Exception {
        java.nio.file.Path file = app.getFileStreamPath("Audio96904_playlist.json").toPath();
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file), "UTF-8"));
        json.put("savedTimeMillis", System.currentTimeMillis() - millis);
        java.nio.file.Files.write(file, json.toString().getBytes("UTF-8"));
    }

    /** The broadcasts sent so far whose action ends with this name, oldest first. */
    public List<Intent> broadcasts(String name) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().endsWith(name)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** Binds with that action reach this service; with none, every other bind does. */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        ComponentName name = new ComponentName(app, cls);
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service(cls).onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(cls).onBind(intent));
        }
    }

    /** Runs the started services and the main and worker loopers until nothing is left to do. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = startServices();
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy |= tasks.get() > 0 || shadowOf(app).peekNextStartedService() != null;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands the intents the app started to their services, without waiting for the work; true when there were any. */
    public boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            any = true;
        }
        return any;
    }

    /** Lets time pass on the phone (playback runs on), then settles. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - step)));
            settle();
        }
    }

    public View row(int index) {
        return activity().layoutManager.findViewByPosition(index);
    }

    public void tap(int index) {
        row(index).performClick();
        settle();
    }

    /** Opens a row's context menu as the window does on a long press. */
    public ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(index).createContextMenu(menu);
        return menu;
    }

    /** Picks the context menu entry with that title; false when the menu has none. */
    public boolean chooseContext(int index, String title) {
        boolean found = pickContext(index, title);
        settle();
        return found;
    }

    /** Picks the entry as chooseContext does, but leaves what it starts unsettled (work still running). */
    public boolean pickContext(int index, String title) {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return true;
            }
        }
        return false;
    }

    public void click(String idName) {
        activity().findViewById(id(idName)).performClick();
        settle();
    }

    public void menu(String idName) {
        activity().invalidateOptionsMenu();
        settle();
        shadowOf(activity()).clickMenuItem(id(idName));
        settle();
    }

    public int id(String idName) {
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /** Presses a button of the dialog on top: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    /** The system's write-settings screen: the user allows it or not, and returns. */
    public void answerWriteSettings(boolean allow) {
        writeSettings(allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(activity()).receiveResult(shadowOf(activity()).getNextStartedActivityForResult().intent, 0, null);
        settle();
    }

    /** Whether the app may write system settings: MODE_DEFAULT as after install (not yet), MODE_ALLOWED. */
    public void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The system's permission screen for the app's request: each permission granted, or denied (then
     * the app may show why it asks). The answer returns through the activity as the system sends it.
     */
    public void answerPermission(boolean grant) {
        Intent request = shadowOf(activity()).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                shadowOf(app).grantPermissions(names[i]);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
            }
        }
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** The phone's default sound of a RingtoneManager type as its MediaStore row; null when none is set. */
    public ContentValues defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            ContentValues row = new ContentValues();
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
            return row;
        }
    }

    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    public String text(String idName) {
        View view = activity().findViewById(id(idName));
        return view == null ? null : view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : "";
    }

    public boolean visible(String idName) {
        View view = activity().findViewById(id(idName));
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            rows.add(texts(row(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return (text.getTypeface() != null && text.getTypeface().isBold() ? "*" : "") + text.getText();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                if (text.length() > 0) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }

    /** What the screen shows, as text. */
    public String describe() {
        Audio96904 activity = activity();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        out.append("track: ").append(text("track_title")).append("  [").append(text("time_current")).append(" / ")
                .append(text("time_total")).append("]  ").append(visible("pause") ? "pause shown" : "play shown").append('\n');
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            out.append("row ").append(i).append(": ").append(rows.get(i)).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        String dialog = dialogText();
        if (dialog != null) {
            out.append("dialog: ").append(dialog).append('\n');
        }
        return out.toString();
    }

    /** The texts of the dialog on top, or null when none shows. */
    public String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null;
    }

    /** Draws the screen, and the dialog on top if one shows, into PNG files. */
    public void savePicture(File file) throws IOException {
        draw(activity().getWindow().getDecorView(), file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), new File(file.getParentFile(), file.getName().replace(".png", "-dialog.png")));
        }
    }

    private static void draw(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
