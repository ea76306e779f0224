/*
 * Stand-in for the app's server (not available here), JDK only. It answers the two calls of
 * RequestService from a release folder and serves the APK that a release names:
 *   app/getNewestAppVesion.do?type=T  the release in release-T.properties (version, apkDesc,
 *                                     isForceUpdate, createDate, apk: a file in the folder)
 *   app/bandAppId.do?deviceid=D&appid=A  records D=A in memory and in bindings.properties
 *   apk/NAME                          the file NAME of the folder
 * Start: java stubs/server/appserver/AppServer.java FOLDER PORT
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class AppServer {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at http://localhost:" + args[1] + "/");
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Properties bindings = new Properties();
        server.createContext("/app/getNewestAppVesion.do", exchange -> {
            File file = new File(dir, "release-" + query(exchange).get("type") + ".properties");
            if (!file.isFile()) {
                reply(exchange, "{\"resultcode\":\"1\"}");
                return;
            }
            Properties release = new Properties();
            try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
                release.load(in);
            }
            String apk = release.getProperty("apk");
            String size = String.format(Locale.ROOT, "%.1f", new File(dir, apk).length() / 1048576.0);
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + apk;
            reply(exchange, "{\"resultcode\":\"0\",\"data\":{\"version\":" + quote(release.getProperty("version"))
                    + ",\"apkSize\":" + quote(size) + ",\"apkDesc\":" + quote(release.getProperty("apkDesc"))
                    + ",\"apkUrl\":" + quote(url) + ",\"isForceUpdate\":" + quote(release.getProperty("isForceUpdate"))
                    + ",\"createDate\":" + quote(release.getProperty("createDate")) + "}}");
        });
        server.createContext("/app/bandAppId.do", exchange -> {
            Map<String, String> query = query(exchange);
            String deviceid = query.get("deviceid");
            String appid = query.get("appid");
            if (deviceid == null || deviceid.isEmpty() || appid == null || appid.isEmpty()) {
                reply(exchange, "{\"resultcode\":\"1\"}");
                return;
            }
            synchronized (bindings) {
                bindings.setProperty(deviceid, appid);
                try (OutputStream out = new FileOutputStream(new File(dir, "bindings.properties"))) {
                    bindings.store(out, "deviceid=appid");
                }
            }
            reply(exchange, "{\"resultcode\":\"0\"}");
        });
        server.createContext("/apk/", exchange -> {
            File apk = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
            if (!apk.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, apk.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(apk.toPath(), out);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder json = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                json.append('\\').append(ch);
            } else if (ch < 0x20) {
                json.append(String.format("\\u%04x", (int) ch));
            } else {
                json.append(ch);
            }
        }
        return json.append('"').toString();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
