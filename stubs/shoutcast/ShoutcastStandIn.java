/*
 * A stand-in for a SHOUTcast (v1) server, for trying and testing the track info of a live stream
 * without a real server. Listening on 127.0.0.1 only, it streams SOUNDFILE to each listener on
 * GET / (audio/ogg for .ogg, else audio/mpeg; paced at BITRATE kbps; looping unless "once" is
 * given) and answers GET /7.html from its own state, in the format of a SHOUTcast server:
 *   <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *
 * Usage: java stubs/shoutcast/ShoutcastStandIn.java PORT MAXLISTENERS BITRATE "TITLE" SOUNDFILE [once]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ShoutcastStandIn {
    static int listeners, peak;
    static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]), max = Integer.parseInt(args[1]), bitrate = Integer.parseInt(args[2]);
        String title = args[3];
        byte[] sound = Files.readAllBytes(Path.of(args[4]));
        String type = args[4].toLowerCase().endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
        boolean loop = !(args.length > 5 && args[5].equals("once"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            String page;
            synchronized (ShoutcastStandIn.class) {
                page = "<html><body>" + listeners + ",1," + peak + "," + max + "," + addresses.size() + "," + bitrate + "," + title + "</body></html>";
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 0);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            synchronized (ShoutcastStandIn.class) {
                peak = Math.max(peak, ++listeners);
            }
            int chunk = Math.max(1, bitrate * 125 / 4); // a quarter of a second at BITRATE kbps
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < sound.length; ) {
                    int n = Math.min(chunk, sound.length - at);
                    out.write(sound, at, n);
                    out.flush();
                    at += n;
                    if (loop && at == sound.length) {
                        at = 0;
                    }
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException e) {
                // The listener went away.
            } finally {
                synchronized (ShoutcastStandIn.class) {
                    listeners--;
                }
            }
        });
        server.start();
        System.out.println("SHOUTcast stand-in on http://127.0.0.1:" + port + "/ (status page /7.html)");
    }
}
