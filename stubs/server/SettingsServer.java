/*
 * Stand-in for the maker's settings server, which the library com.dramerio.tmelib talks to
 * (settings, analytics and push). Plain HTTP on 127.0.0.1:
 *   GET  /settings?theme_id=&store=&uni=&...   the app's settings document, built from the request
 *   GET  /img/<w>x<h>/<rrggbb>.png             a placeholder PNG of one colour, made here
 *   POST /events                               analytics batches (KinesisFactory), recorded
 *   POST /push                                 push tags (TmeLib.tagHyperpushEvent), recorded
 *   GET  /records/<settings|events|push>       what was recorded, as a JSON array
 * Run: java stubs/server/SettingsServer.java [port]   (port 8765 is the one in res/values/tmelib.xml)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SettingsServer {
    public static final int DEFAULT_PORT = 8765;
    static final String[] INTERSTITIAL_LOCATIONS = {"open", "open-store", "back-store", "open-crop", "back-crop",
            "customize-page-1", "customize-page-2", "customize-page-3", "customize-page-4", "customize-page-5",
            "customize-page-6", "customize-page-7"};
    private static final Pattern IMAGE = Pattern.compile("/img/(\\d+)x(\\d+)/([0-9a-f]{6})\\.png");

    private final HttpServer mServer;
    private final Map<String, List<String>> mRecords = new LinkedHashMap<>();

    public SettingsServer(int port) throws IOException {
        for (String kind : new String[]{"settings", "events", "push"}) {
            mRecords.put(kind, Collections.synchronizedList(new ArrayList<String>()));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new SettingsServer(port);
        System.out.println("settings server on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The recorded settings requests (their parameters as a JSON object), event batches or push
     * tags (the posted JSON), oldest first.
     */
    public List<String> records(String kind) {
        synchronized (mRecords.get(kind)) {
            return new ArrayList<>(mRecords.get(kind));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher image = IMAGE.matcher(path);
        if (method.equals("GET") && path.equals("/settings")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            StringBuilder request = new StringBuilder("{");
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                request.append(request.length() > 1 ? "," : "").append(str(parameter.getKey())).append(':').append(str(parameter.getValue()));
            }
            mRecords.get("settings").add(request.append('}').toString());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            send(exchange, 200, "application/json", settings(query, base).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && image.matches()) {
            send(exchange, 200, "image/png", png(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)),
                    Integer.parseInt(image.group(3), 16)));
        } else if (method.equals("POST") && (path.equals("/events") || path.equals("/push"))) {
            mRecords.get(path.substring(1)).add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/records/") && mRecords.containsKey(path.substring(9))) {
            String json = "[" + String.join(",", records(path.substring(9))) + "]";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The settings document for the theme asked: its promoted themes, launcher, store data
     * (backgrounds with hues, particle sets) and ad placements, with colours and names drawn from
     * the theme id; store links follow the store asked, particle sets are "auto" with uni=1.
     */
    static String settings(Map<String, String> query, String base) {
        int theme = Integer.parseInt(query.getOrDefault("theme_id", "0"));
        String store = query.getOrDefault("store", "googleplay");
        String particleType = "1".equals(query.get("uni")) ? "auto" : "manual";
        StringBuilder json = new StringBuilder("{");
        json.append("\"show_designer_fragment\":true,\"promote_launcher\":true,")
                .append("\"launcher_name\":").append(str("Launcher " + theme)).append(',')
                .append("\"launcher_package\":").append(str("org.example.launcher" + theme)).append(',')
                .append("\"launcher_package_install_url\":").append(str(storeUrl(store, "org.example.launcher" + theme))).append(',');

        json.append("\"promoted_themes\":[");
        for (int i = 1; i <= 8; i++) {
            int id = theme + i;
            String pkg = "org.example.theme" + id;
            json.append(i > 1 ? "," : "").append("{\"theme_id\":").append(id)
                    .append(",\"theme_name\":").append(str("Theme " + id))
                    .append(",\"package_name\":").append(str(pkg))
                    .append(",\"icon\":").append(str(image(base, 128, 128, id)))
                    .append(",\"preview_image\":").append(str(image(base, 360, 640, id)))
                    .append(",\"background\":").append(str(image(base, 1024, 1024, id)))
                    .append(",\"googleplay_url\":").append(str(storeUrl(store, pkg)))
                    .append(",\"screenshots\":[").append(str(image(base, 360, 640, id + 100))).append(',')
                    .append(str(image(base, 360, 640, id + 200))).append(',').append(str(image(base, 360, 640, id + 300))).append("]}");
        }
        json.append("],");

        json.append("\"store-data\":{\"background\":[");
        for (int i = 1; i <= 4; i++) {
            int id = theme * 10 + i;
            json.append(i > 1 ? "," : "").append("{\"name\":").append(str("Background " + i))
                    .append(",\"url\":").append(str(image(base, 1024, 1024, id)))
                    .append(",\"preview\":").append(str(image(base, 256, 256, id)))
                    .append(",\"hues\":[");
            for (int h = 0; h < 4; h++) {
                int shift = -90 + 60 * h;
                json.append(h > 0 ? "," : "").append("{\"name\":").append(str("Hue " + (h + 1)))
                        .append(",\"h\":").append(shift).append(",\"s\":1.0,\"v\":1.0")
                        .append(",\"preview\":").append(str(image(base, 128, 128, id + shift))).append('}');
            }
            json.append("]}");
        }
        json.append("],\"particles\":[");
        for (int i = 1; i <= 3; i++) {
            int id = theme * 10 + 5 + i;
            json.append(i > 1 ? "," : "").append("{\"name\":").append(str("Particles " + i))
                    .append(",\"type\":").append(str(particleType))
                    .append(",\"preview\":").append(str(image(base, 128, 128, id)))
                    .append(",\"images\":[").append(str(image(base, 64, 64, id))).append(',')
                    .append(str(image(base, 64, 64, id + 7))).append("]}");
        }
        json.append("]},");

        // one ad on even locations, a stack of three on odd ones; back-crop goes through supersonic
        json.append("\"interstitials\":{");
        for (int i = 0; i < INTERSTITIAL_LOCATIONS.length; i++) {
            String location = INTERSTITIAL_LOCATIONS[i];
            boolean supersonic = location.equals("back-crop");
            json.append(i > 0 ? "," : "").append(str(location)).append(":{\"network\":").append(str(supersonic ? "supersonic" : "t-me"))
                    .append(",\"id\":").append(str(theme + "_" + location))
                    .append(",\"ad_count\":").append(i % 2 == 0 ? 1 : 3)
                    .append(",\"preload_images\":true,\"show_media_view\":").append(i % 3 == 0).append('}');
        }
        json.append("},\"banners\":{").append(placement(theme, "Loader")).append(',').append(placement(theme, "main"))
                .append("},\"natives\":{").append(placement(theme, "main")).append(',').append(placement(theme, "WpList"))
                .append("}}");
        return json.toString();
    }

    private static String placement(int theme, String location) {
        return str(location) + ":{\"network\":\"t-me\",\"id\":" + str(theme + "_" + location) + "}";
    }

    private static String storeUrl(String store, String pkg) {
        return store.equals("googleplay") ? "https://play.google.com/store/apps/details?id=" + pkg : "market://details?id=" + pkg;
    }

    /**
     * A placeholder image URL, its colour picked from the seed.
     */
    private static String image(String base, int width, int height, int seed) {
        int rgb = Color.HSBtoRGB(Math.floorMod(seed * 37, 360) / 360f, 0.55f, 0.85f) & 0xFFFFFF;
        return base + "img/" + width + "x" + height + "/" + String.format("%06x", rgb) + ".png";
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
