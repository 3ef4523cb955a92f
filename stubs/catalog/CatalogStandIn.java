// Stand-in for the catalog server: answers the few routes the app calls, from a local media folder.
package catalog;

import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Small HTTP catalog on 127.0.0.1. At start it builds one torrent per file of the media folder
 * (names sorted), each with a web seed at its own /media/&lt;name&gt;, and one multi-file torrent
 * per folder in it, named after the folder, whose web seed serves /media/&lt;folder&gt;/&lt;file&gt;. Routes:
 * /m/catalog/caches (its base URL), /uploads/AB/CD/&lt;INFOHASH&gt;/0.z (the .torrent),
 * /media/&lt;path&gt; (the file, with Range), /m/statistics/ads (recorded) and /m/notifications
 * (one item per subscribed anthology id; the id is the file's or folder's 1-based position).
 */
public class CatalogStandIn {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final List<File> files = new ArrayList<File>();
    private final Map<String, File> served = new LinkedHashMap<String, File>();
    private final Map<String, String> infohashByName = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> torrentByInfohash = new LinkedHashMap<String, byte[]>();
    private final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

    private CatalogStandIn(int port, File mediaDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        File[] listed = mediaDir.listFiles();
        if (listed != null) {
            Arrays.sort(listed);
            for (File file : listed) {
                if (file.isFile() || file.isDirectory()) {
                    files.add(file);
                }
            }
        }
        for (File file : files) {
            // a multi-file torrent's web seed is the folder that holds the torrent's own folder
            String seed = file.isDirectory() ? baseUrl + "/media/" : mediaUrl(file.getName());
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                paths.filter(Files::isRegularFile).forEach(path -> served.put(
                        mediaDir.toPath().relativize(path).toString().replace(File.separatorChar, '/'), path.toFile()));
            }
            byte[] torrent = new TorrentBuilder().path(file).addUrlSeed(seed).generate().entry().bencode();
            String infohash = TorrentInfo.bdecode(torrent).infoHash().toHex().toUpperCase();
            infohashByName.put(file.getName(), infohash);
            torrentByInfohash.put(infohash, torrent);
        }

        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                System.out.println("catalog: " + exchange.getRequestURI() + " failed: " + e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static CatalogStandIn start(int port, File mediaDir) throws IOException {
        return new CatalogStandIn(port, mediaDir);
    }

    /**
     * Upper-case hex infohash of the torrent built for that file or folder, or null for an unknown name.
     */
    public String infohash(String mediaName) {
        return infohashByName.get(mediaName);
    }

    /**
     * Query strings received on /m/statistics/ads, in order.
     */
    public List<String> statistics() {
        synchronized (statistics) {
            return new ArrayList<String>(statistics);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: CatalogStandIn <port> <media dir>");
            return;
        }
        CatalogStandIn catalog = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("catalog at " + catalog.baseUrl);
        for (Map.Entry<String, String> entry : catalog.infohashByName.entrySet()) {
            System.out.println(entry.getValue() + " " + entry.getKey());
        }
        // The server threads keep running until the process is stopped.
    }

    private String mediaUrl(String name) throws IOException {
        return baseUrl + "/media/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        drain(exchange.getRequestBody());

        if (path.equals("/m/catalog/caches")) {
            send(exchange, 200, "text/plain", baseUrl.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/uploads/")) {
            String[] parts = path.split("/");
            // "", "uploads", "AB", "CD", "<INFOHASH>", "0.z"
            byte[] torrent = parts.length == 6 ? torrentByInfohash.get(parts[4]) : null;
            if (torrent == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/x-bittorrent", torrent);
            }
        } else if (path.startsWith("/media/")) {
            serveMedia(exchange, path.substring("/media/".length()));
        } else if (path.equals("/m/statistics/ads")) {
            statistics.add(query == null ? "" : query);
            System.out.println("catalog: ads statistics " + query);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (path.equals("/m/notifications")) {
            send(exchange, 200, "application/json", notifications(queryParameter(query, "subscriptions")).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String notifications(String subscriptions) {
        StringBuilder json = new StringBuilder("[");
        if (subscriptions != null) {
            Matcher matcher = Pattern.compile("\\d+").matcher(subscriptions);
            while (matcher.find()) {
                int id = Integer.parseInt(matcher.group());
                if (id >= 1 && id <= files.size()) {
                    String title = quote(files.get(id - 1).getName());
                    if (json.length() > 1) {
                        json.append(',');
                    }
                    json.append("{\"id\":").append(id).append(",\"anthologyId\":").append(id)
                            .append(",\"title\":").append(title).append(",\"text\":").append(title)
                            .append(",\"data\":").append(quote("{\"id\":" + id + "}")).append('}');
                }
            }
        }
        return json.append(']').toString();
    }

    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        File file = served.get(name);
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long total = file.length();
        ByteRange range = ByteRange.of(exchange.getRequestHeaders().getFirst("Range"), total);
        long start = range.start;
        long end = range.end;
        boolean partial = range.partial;
        if (partial) {
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(partial ? 206 : 200, head || length == 0 ? -1 : length);
        if (!head && length > 0) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[65536];
                while (length > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    length -= read;
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String queryParameter(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        while (in.read(buffer) >= 0) {
            // the request body is not used
        }
    }
}
