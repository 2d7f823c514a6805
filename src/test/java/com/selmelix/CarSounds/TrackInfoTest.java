/*
 * Tests the Track info dialog for asset, remote and live-stream rows, plus ShoutcastInfo.parse on
 * status lines. info opens the dialog from a row's context menu, checks that no progress dialog is
 * still showing, returns the text with asterisks removed and closes it with OK. serve starts a
 * local HTTP server for sound files and /7.html pages. One test instead starts a separate java
 * process that runs the SHOUTcast script. stop shuts down whichever of the two the test started.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * server and standIn are set only by the tests that need them, so stop checks both for null.
     */
    private HttpServer server;
    private Process standIn;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (standIn != null) {
            standIn.destroy();
        }
    }

    private String info(int row) {
        host.chooseContext(row, "Track info");
        assertFalse("loader gone", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        String text = host.dialogText().replace("*", "");
        // Closing the dialog lets one test call info several times in a row.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    /** Serves the asset sounds, and /7.html answers with these pages in turn ("" is a 404). */
    static HttpServer serve(String... pages) throws Exception {
        // One iterator is shared by all requests. Each /7.html request takes the next page, so the
        // first info call gets the first page, and so on.
        Iterator<String> next = Arrays.asList(pages).iterator();
        // Port 0 lets the system pick a free port, which tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path maps to an asset file: /horn.ogg reads
            // src/main/assets/car_sounds/horn.ogg.
            byte[] body = path.equals("/7.html") ? next.next().getBytes("UTF-8") : Files.readAllBytes(Paths.get("src/main/assets/car_sounds" + path));
            // An empty page is answered with 404 and a length of -1, meaning no body. Writing the
            // empty array then adds nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void assetShowsTitleAndDescription() {
        host.launch();
        assertEquals("Track info | Engine Start | Description | A car engine starting up | OK", info(0));
    }

    @Test
    public void loaderRestoredByRotationBeforeThePlaylistLoads() {
        host.launch();
        // The dialog is recreated while loading. After settle, the result dialog must still show
        // the same text as without the recreate.
        host.pickContext(0, "Track info");
        host.controller.recreate();
        host.settle();
        assertEquals("Track info | Engine Start | Description | A car engine starting up | OK", host.dialogText().replace("*", ""));
    }

    @Test
    public void remoteTrackShowsTitleAndDescription() throws Exception {
        server = serve();
        host.savePlaylist("REMOTE|http://127.0.0.1:" + server.getAddress().getPort() + "/horn.ogg|Remote horn");
        host.launch();
        // A remote item has no description of its own, so its title fills the Description field.
        assertEquals("Track info | Remote horn | Description | Remote horn | OK", info(0));
    }

    @Test
    public void liveStreamShowsSongAndStatusFromTheServer() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port number to hand to the child
        // process.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The arguments follow the script's usage: port, maximum listeners 32, bitrate 128 kbps,
        // song title, sound file.
        standIn = new ProcessBuilder("java", "stubs/shoutcast/ShoutcastStandIn.java", "" + port, "32", "128", "Engine, idle, 2",
                "src/main/assets/car_sounds/engine_start.ogg").redirectErrorStream(true).start();
        // Blocks until the script prints its startup line, which it writes only after its server
        // has started.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        host.savePlaylist("LIVE_STREAM|http://127.0.0.1:" + port + "/|Car radio");
        host.launch();
        // No one is listening to the stream, so every listener count is 0. Status 1 reads as
        // online, and the song title appears under the row name.
        assertEquals("Track info | Car radio\n\nEngine, idle, 2 | Stream | Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps | Description | Car radio | OK", info(0));
    }

    @Test
    public void missingOrBadStatusPageShowsTheItemOnly() throws Exception {
        // The three info calls below get these pages in order: a 404, a page without numbers, then
        // six fields without a title. The last maps to status 0, shown as offline, with max 10,
        // unique 1 and 64 kbps.
        server = serve("", "<html><body>Welcome</body></html>", "<html><body>0,0,1,10,1,64</body></html>");
        host.savePlaylist("LIVE_STREAM|http://127.0.0.1:" + server.getAddress().getPort() + "/|Car radio");
        host.launch();
        String plain = "Track info | Car radio | Description | Car radio | OK";
        assertEquals(plain, info(0));
        assertEquals(plain, info(0));
        assertEquals("Track info | Car radio | Stream | Stream is offline\nListeners: 0 (1 unique)\nPeak listeners: 1\n"
                + "Maximum listeners: 10\nBitrate: 64 kbps | Description | Car radio | OK", info(0));
    }

    @Test
    public void statusLineFields() {
        // The first six comma-separated fields are numbers. Everything after the sixth comma is
        // the song title, trimmed, with its inner commas kept, so "A, B,,C " becomes "A, B,,C".
        // The tags and the trailing CRLF are stripped.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,2,128,A, B,,C </body></html>\r\n");
        assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(info.currentListeners, info.streamStatus, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("A, B,,C", info.getSongTitle());
        // Leading spaces before numbers are accepted, and a missing seventh field gives an empty
        // title.
        assertEquals("", ShoutcastInfo.parse(" 3, 1, 5, 32, 2, 128").getSongTitle());
        // An empty line, only five fields, a non-number, or a value beyond int range all make
        // parse return null.
        for (String bad : new String[]{"", "3,1,5,32,2", "3,1,5,x,2,128,T", "3,1,5,32,2,99999999999,T"}) {
            assertNull(bad, ShoutcastInfo.parse(bad));
        }
    }
}
