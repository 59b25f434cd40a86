// Stand-in for the game's servers (update, start log, layout API, device report and their files):
// one JDK HTTP server that the app reaches as its HTTP proxy, so the URLs in the code stay. It
// answers from the files in DATA_DIR and prints, and keeps, each record it receives.
// Run: java stubs/server/GameServer.java PORT DATA_DIR
// DATA_DIR/releases/P.properties (id, vercode, vername, osver, model, file) describes the release
// of package P, its file named relative to DATA_DIR; DATA_DIR/help/P.png is P's help image.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class GameServer {
    /** The start log's DES key, the one DesUtils encrypts with. */
    private static final String LOG_KEY = "shitou26";

    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    private final File dataDir;
    private final HttpServer server;

    public GameServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void record(String line) {
        System.out.println("server: " + line);
        records.add(line);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/1.html") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            record("log POST " + parse(body));
            answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/1.html")) {
            String text;
            try {
                text = decrypt(query);
            } catch (Exception e) {
                record("log undecryptable " + query);
                answer(exchange, 500, new byte[0]);
                return;
            }
            record("log " + parse(text));
            answer(exchange, 200, new byte[0]);
        } else if (path.equals("/update/game/search")) {
            String packet = params.get("packetname");
            File release = new File(dataDir, "releases/" + packet + ".properties");
            record("update " + packet + (release.exists() ? "" : " (no release)"));
            if (!release.exists()) {
                json(exchange, "{\"code\":404,\"message\":\"no release for " + packet + "\"}");
                return;
            }
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(release)) {
                p.load(in);
            }
            File file = new File(dataDir, p.getProperty("file"));
            json(exchange, String.format("{\"code\":200,\"message\":\"\",\"data\":[{\"id\":%s,\"vercode\":%s,"
                    + "\"vername\":\"%s\",\"size\":%d,\"md5\":\"%s\",\"durl\":\"%s\",\"osver\":%s,\"model\":%s,"
                    + "\"packetname\":\"%s\"}]}", p.getProperty("id"), p.getProperty("vercode"),
                    p.getProperty("vername"), file.length(), md5(file), base + p.getProperty("file"),
                    p.getProperty("osver"), p.getProperty("model"), packet));
        } else if (path.equals("/v1/game/layout/search")) {
            String packet = params.get("packetname");
            File image = new File(dataDir, "help/" + packet + ".png");
            record("layout " + packet + (image.exists() ? "" : " (no image)"));
            json(exchange, image.exists() ? "{\"code\":200,\"data\":[{\"md5\":\"" + md5(image) + "\",\"img\":\""
                    + base + "help/" + packet + ".png\"}]}" : "{\"code\":200,\"data\":[]}");
        } else if (path.equals("/game_data/interfaces/report.do")) {
            record("report " + params);
            String imei = params.get("imei");
            answer(exchange, 200, (imei == null || imei.isEmpty() ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(dataDir, path);
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(LOG_KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void json(HttpExchange exchange, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        answer(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GameServer on 127.0.0.1:" + server.getPort() + " with " + args[1]);
    }
}
