/*
 * Stands in for the wallpaper catalog server, which can't be had: RetrofitClient's base URL, whose
 * PHP endpoints take a form field `tag` by POST. This one builds its answers from a folder of
 * images and serves those images, on 127.0.0.1 only:
 *   getwallpapers.php  [{"folder_name":"<name>","data":[urls of the files in wallpaper/<name>/]}, ...]
 *   getp1s.php         {"p1":[urls of the files in p1/]}   (likewise getp2s.php, getp3s.php)
 *   GET /<path>        the file <folder>/<path>
 * The tag is not read: each endpoint has one answer. URLs are built from the request's Host
 * header, so they point back here.
 *
 * Run:  java stubs/catalog/com/galderia/mahadevmahakalwallpaper/catalog/CatalogServer.java [port, 0 = any free] [folder, default stubs/catalog/files]
 * then start the app with -Dcatalog.url=<the URL it prints>.
 */
package com.galderia.mahadevmahakalwallpaper.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CatalogServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/catalog/files"));
        System.out.println("catalog stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves folder on 127.0.0.1:port (0 picks a free port: read it from getAddress()). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                System.out.println("catalog: " + exchange.getRequestMethod() + " " + path);
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/";
                if (path.equals("/getwallpapers.php")) {
                    List<String> entries = new ArrayList<>();
                    for (File dir : list(new File(folder, "wallpaper"))) {
                        entries.add("{\"folder_name\":" + quote(dir.getName())
                                + ",\"data\":" + urls(base, folder, "wallpaper/" + dir.getName()) + "}");
                    }
                    send(exchange, "application/json", ("[" + String.join(",", entries) + "]").getBytes(StandardCharsets.UTF_8));
                } else if (path.matches("/getp[123]s\\.php")) {
                    String pack = path.substring(4, 6);
                    send(exchange, "application/json",
                            ("{" + quote(pack) + ":" + urls(base, folder, pack) + "}").getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = new File(folder, path);
                    if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        send(exchange, "image/webp", Files.readAllBytes(file.toPath()));
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The URLs of the files in folder/sub, sorted by name, as a JSON array. */
    private static String urls(String base, File folder, String sub) {
        List<String> urls = new ArrayList<>();
        for (File file : list(new File(folder, sub))) {
            urls.add(quote(base + sub + "/" + file.getName()));
        }
        return "[" + String.join(",", urls) + "]";
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
