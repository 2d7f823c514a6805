/*
 * Tests downloading, playing, cancelling and deleting cached tracks against a real HTTP server on
 * the loopback address. Tracks are saved as a REMOTE playlist pointing at the server, and the app
 * is launched through AppHost. The tests then drive it through row context menus and check the
 * files on disk, the cache statuses and the player state.
 */
package com.selmelix.CarSounds;

import static com.selmelix.CarSounds.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The cache and audio fields are filled by launch, or directly in a test, before they are
     * used.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private AudioCacheService cache;
    private AudioService audio;

    /**
     * Port 0 lets the system choose a free port, which uri reads back later. Three paths are
     * served: x.ogg sends the asset once, slow.ogg sends it 500 times with pauses, and page.ogg
     * answers with HTML. The cached thread pool keeps the slow answer from holding up other
     * requests.
     */
    @Before
    public void serve() throws IOException {
        byte[] ogg = Files.readAllBytes(Paths.get("src/main/assets/car_sounds/horn.ogg"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x.ogg", ex -> answer(ex, "audio/ogg", ogg, 1));
        server.createContext("/slow.ogg", ex -> answer(ex, "audio/ogg", ogg, 500));
        server.createContext("/page.ogg", ex -> answer(ex, "text/html", "<html></html>".getBytes(), 1));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host.setOnline(true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * A length of 0 in sendResponseHeaders means the body is sent chunked, with no length
     * announced in advance. A 20 ms pause follows each copy only when times is above 1, so
     * slow.ogg takes about 500 × 20 ms = 10 s.
     */
    private static void answer(HttpExchange ex, String type, byte[] body, int times) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, 0);
            for (int i = 0; i < times; i++) {
                out.write(body);
                out.flush();
                Thread.sleep(times > 1 ? 20 : 0);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancelled download)
        }
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Each name becomes a "REMOTE|uri|name" track, so the track title is the file name itself, for
     * example x.ogg.
     */
    private void launch(String... names) throws IOException {
        String[] tracks = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            tracks[i] = "REMOTE|" + uri(names[i]) + "|" + names[i];
        }
        host.savePlaylist(tracks);
        host.launch();
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
    }

    private List<String> menu(int index) {
        List<String> titles = new ArrayList<>();
        android.view.Menu menu = host.contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /**
     * The expected file location is obtained from the cache's own path rule for that URI.
     */
    private File file(String name) {
        return new File(cache.generateItemPath(uri(name)));
    }

    /**
     * A cached copy means playback without streaming, and a menu that offers the cached actions
     * instead of Download.
     */
    private void assertPlaysCachedCopy() {
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertTrue(menu(0).containsAll(List.of("Play downloaded copy", "Delete download")));
        assertFalse(menu(0).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws IOException {
        launch("x.ogg");
        assertTrue(host.chooseContext(0, "Download and play"));
        assertTrue(file("x.ogg").length() > 0);
        assertEquals("x.ogg", host.text("track_title"));
        assertPlaysCachedCopy();
    }

    @Test
    public void downloadedTrackStaysAfterRestartAndPlaysFromCache() throws IOException {
        launch("x.ogg");
        // A plain Download fetches the file but does not start playback.
        assertTrue(host.chooseContext(0, "Download"));
        assertFalse(audio.isPlaying());
        assertTrue(cache.hasFile(uri("x.ogg")));
        host.restart();
        // The service is fetched again after restart, so later checks use the one the restarted
        // app runs.
        cache = host.service(AudioCacheService.class);
        assertTrue(cache.hasFile(uri("x.ogg")));
        assertTrue(host.chooseContext(0, "Play downloaded copy"));
        assertPlaysCachedCopy();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch("slow.ogg");
        // Services are started separately after the pick. The loop then polls up to 500 × 10 ms =
        // 5 s, idling the main looper, until the item is DOWNLOADING. The slow answer lasts about
        // 10 s, so the cancel arrives while data is still coming in.
        assertTrue(host.pickContext(0, "Download"));
        host.startServices();
        for (int i = 0; i < 500 && cache.getItemStatus(uri("slow.ogg")) != DOWNLOADING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(host.chooseContext(0, "Cancel download"));
        // After cancelling, no file is left behind, and Download is offered again.
        assertEquals(CANCELLED, cache.getItemStatus(uri("slow.ogg")));
        assertFalse(file("slow.ogg").exists());
        assertTrue(menu(0).contains("Download"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        launch("x.ogg");
        host.chooseContext(0, "Download");
        assertTrue(file("x.ogg").exists());
        assertTrue(host.chooseContext(0, "Delete download"));
        assertFalse(file("x.ogg").exists());
        assertFalse(cache.hasFile(uri("x.ogg")));
        assertTrue(menu(0).contains("Download"));
        assertFalse(menu(0).contains("Delete download"));
        // The file is downloaded again and then deleted through the service method. The file is
        // only checked after onDestroy and settle have run.
        host.chooseContext(0, "Download");
        assertTrue(cache.deleteCachedFile(uri("x.ogg")));
        cache.onDestroy();
        host.settle();
        assertFalse("deleted after the service ended", file("x.ogg").exists());
    }

    @Test
    public void resetPositionRewindsTheTrack() throws IOException {
        launch("x.ogg");
        host.tap(0);
        host.advance(2000);
        // The stored progress is set to a non-zero value so that the reset can be seen clearing it
        // to 0.
        cache.setItemProgress(uri("x.ogg"), 40);
        assertEquals("0:02", host.text("time_current"));
        // After resetting, the shown time is 0:00, the player position is under 250 ms and the
        // stored progress is 0.
        assertTrue(host.chooseContext(0, "Reset position"));
        assertEquals("0:00", host.text("time_current"));
        assertTrue(audio.getCurrentPosition() < 250);
        assertEquals(0, cache.getCacheItem(uri("x.ogg")).progress);
    }

    @Test
    public void offlineDownloadIsRefusedAndAnHtmlAnswerIsAnError() throws IOException {
        launch("x.ogg", "page.ogg");
        // While offline, Download must not even register the URI.
        host.setOnline(false);
        host.chooseContext(0, "Download");
        assertFalse(cache.isItemKnown(uri("x.ogg")));
        assertFalse(file("x.ogg").exists());
        host.setOnline(true);
        // An HTML answer to an .ogg request ends in ERROR with no file kept, and Download is
        // offered again.
        host.chooseContext(1, "Download");
        assertEquals(ERROR, cache.getItemStatus(uri("page.ogg")));
        assertFalse(file("page.ogg").exists());
        assertTrue(menu(1).contains("Download"));
    }

    @Test
    public void intentsToTheCacheServiceDoTheirWork() {
        cache = host.service(AudioCacheService.class);
        String u = uri("x.ogg");
        send("START", null);
        send("DOWNLOAD", u);
        assertTrue(cache.hasFile(u));
        assertTrue(file("x.ogg").exists());
        send("SAVE_CACHE", null);
        assertTrue(host.app.getFileStreamPath("com.selmelix.CarSounds_cache.dat").exists());
        // The downloaded flag is cleared in memory, so only a load from the saved file can make
        // hasFile true again.
        cache.setItemDownloaded(u, false);
        send("LOAD_CACHE", null);
        assertTrue(cache.hasFile(u));
        assertEquals("com.selmelix.CarSounds_cache.dat", cache.loadedFileName);
        send("DELETE", u);
        assertFalse(file("x.ogg").exists());
        assertFalse(cache.hasFile(u));
    }

    /**
     * An explicit intent to AudioCacheService carries the action and FROM_URI, which is null for
     * actions without a URI. settle lets the work finish before the asserts.
     */
    private void send(String action, String fromUri) {
        Intent i = new Intent("com.selmelix.CarSounds.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(i.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri));
        host.settle();
    }
}
