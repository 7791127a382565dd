/*
 * Stand-in for the video sites (TikTok, Vigo, Kwai), which can't be reached here.
 * A real HTTP server on localhost over a folder of .mp4 files, answering the way the three
 * sites look to the app's clipboard service:
 *   /<site>/<name>       a short link: 302 with a Location to the video's page (site: kwai, vigo, tiktok)
 *   /page/kwai/<name>    a page with meta property="og:video:url"
 *   /page/vigo/<name>    a page with div.player-container data-src
 *   /page/tiktok/<name>  a page with "play_addr":{"url_list":["//host:port/..."]} and og:video:url
 *   /video/<name>        the file itself
 * A name that is not in the folder is 404.
 * Run: java stubs/videosite/VideoSite.java <folder> [port]
 */
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VideoSite {

    private final HttpServer server;

    public VideoSite(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(folder, name);
        String host = "//" + exchange.getRequestHeaders().getFirst("Host");
        String video = host + "/video/" + name;
        String meta = "<meta property=\"og:video:url\" content=\"http:" + video + "\">";
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/video/" + name)) {
            send(exchange, 200, "video/mp4", Files.readAllBytes(file.toPath()));
        } else if (path.matches("/(kwai|vigo|tiktok)/[^/]+")) {
            exchange.getResponseHeaders().add("Location", "http:" + host + "/page" + path);
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (path.equals("/page/kwai/" + name)) {
            send(exchange, 200, "text/html", page(meta));
        } else if (path.equals("/page/vigo/" + name)) {
            send(exchange, 200, "text/html", page("<div class=\"player-container\" data-src=\"http:" + video + "\"></div>"));
        } else if (path.equals("/page/tiktok/" + name)) {
            String play = "\"" + video + "\"";
            send(exchange, 200, "text/html", page(meta + "<script>{\"play_addr\":{\"url_list\":[" + play + "," + play + "]}}</script>"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] page(String head) {
        return ("<html><head>" + head + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VideoSite site = new VideoSite(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Video site on http://localhost:" + site.getPort() + "/<kwai|vigo|tiktok>/<name>.mp4");
    }
}
