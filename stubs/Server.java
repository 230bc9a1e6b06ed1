// Stand-in for the servers the app calls, which can't be reached here: the point API
// (api.point-service.jp getAppID and updMember, api.points.example getAppKey), the member site
// (shop-app.example login and member page), the brand server (brand-app.example attribute number)
// and a plain store page (play.google.com) fed from stubs/store.tsv. One HTTPS server on
// 127.0.0.1:443 with stubs/stubs.p12; stubs/hosts points the names here. Members and sessions
// live in memory. Run from the project root: java stubs/Server.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    static final Charset SJIS = Charset.forName("Windows-31J");
    static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
    static final String API_SALT = "YOUR_API_SALT";
    /** brandId -> custom attribute number that holds the device token */
    static final Map<String, String> TOKEN_ATTRIBUTE_NO = Map.of("5", "61");

    static int nextMemberId = 100001;
    static final Map<String, String> prefNames = new ConcurrentHashMap<>();
    static final Map<String, String[]> logins = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("stubs/stubs.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cpapi/getAppID", handler(Server::getAppId));
        server.createContext("/cpapi/getAppKey", handler(Server::getAppKey));
        server.createContext("/cpapi/updMember", handler(Server::updMember));
        server.createContext("/myPoint/login/login", handler(Server::login));
        server.createContext("/myPoint/staticpage/staticPage", handler(Server::memberPage));
        server.createContext("/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo", handler(Server::attributeNo));
        server.createContext("/store/apps/details", handler(Server::storePage));
        server.start();
        System.out.println("stubs: listening on 127.0.0.1:443");
    }

    interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    static HttpHandler handler(Route route) {
        return ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void xml(HttpExchange ex, String body) throws java.io.IOException {
        send(ex, 200, "text/xml; charset=Shift_JIS",
                ("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><Result>" + body + "</Result>").getBytes(SJIS));
    }

    static Map<String, String> params(String raw, Charset cs) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], cs), kv.length > 1 ? URLDecoder.decode(kv[1], cs) : "");
        }
        return map;
    }

    /** The signing is md5 (over Windows-31J bytes) of the unencoded parameters before it, followed by the key. */
    static boolean signed(String rawQuery, String key) throws Exception {
        int at = rawQuery == null ? -1 : rawQuery.lastIndexOf("&signing=");
        if (at < 0) return false;
        String unsigned = URLDecoder.decode(rawQuery.substring(0, at), SJIS);
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest((unsigned + key).getBytes(SJIS))) hex.append(String.format("%02x", b));
        return hex.toString().equals(rawQuery.substring(at + "&signing=".length()));
    }

    static void getAppId(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawQuery();
        String prefName = params(raw, SJIS).getOrDefault("customAttribute100", "");
        if (!signed(raw, SIGNING_KEY)) {
            xml(ex, "<InsStatus>error</InsStatus><Code>E001</Code><Message>署名が不正です</Message>");
        } else if (prefName.isEmpty()) {
            xml(ex, "<InsStatus>error</InsStatus><Code>E002</Code><Message>都道府県名がありません</Message>");
        } else {
            String id;
            synchronized (Server.class) {
                id = Integer.toString(nextMemberId++);
            }
            prefNames.put(id, prefName);
            xml(ex, "<InsStatus>success</InsStatus><AppID>" + id + "</AppID>");
        }
    }

    static void getAppKey(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawQuery();
        String id = params(raw, StandardCharsets.UTF_8).get("netShopMemberId");
        if (!signed(raw, API_SALT) || id == null || !prefNames.containsKey(id)) {
            xml(ex, "<Status>error</Status>");
            return;
        }
        String[] login = logins.computeIfAbsent(id, k -> new String[] {"m" + k, UUID.randomUUID().toString()});
        xml(ex, "<Status>success</Status><AppLoginKey1>" + login[0] + "</AppLoginKey1><AppLoginKey2>" + login[1] + "</AppLoginKey2>");
    }

    static void login(HttpExchange ex) throws Exception {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        boolean ok = logins.values().stream()
                .anyMatch(l -> l[0].equals(form.get("id")) && l[1].equals(form.get("pw")));
        if (!ok) {
            send(ex, 401, "text/html", "<html><body>login failed</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/myPoint");
        ex.getResponseHeaders().add("Set-Cookie", "AWSELBCORS=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/myPoint");
        send(ex, 200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static void memberPage(HttpExchange ex) throws Exception {
        String cookies = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()));
        for (String cookie : cookies.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv[0].equals("JSESSIONID") && kv.length > 1 && sessions.contains(kv[1])) {
                send(ex, 200, "text/html; charset=UTF-8", "<html><body>member page</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 403, "text/html", "<html><body>forbidden</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static void attributeNo(HttpExchange ex) throws Exception {
        String no = TOKEN_ATTRIBUTE_NO.get(params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get("brandId"));
        send(ex, 200, "application/json", ("{\"attributeNo\":" + (no == null ? "null" : "\"" + no + "\"") + "}").getBytes(StandardCharsets.UTF_8));
    }

    static void updMember(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> p = params(raw, SJIS);
        String id = p.get("netShopMemberId");
        String attribute = p.keySet().stream().filter(k -> k.matches("customAttribute\\d+")).findFirst().orElse(null);
        if (!signed(raw, SIGNING_KEY) || id == null || !prefNames.containsKey(id) || attribute == null || p.get(attribute).isEmpty()) {
            xml(ex, "<UpdStatus>error</UpdStatus>");
            return;
        }
        tokens.put(id + " " + attribute, p.get(attribute));
        xml(ex, "<UpdStatus>success</UpdStatus>");
    }

    static void storePage(HttpExchange ex) throws Exception {
        String pkg = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get("id");
        for (String line : Files.readAllLines(Paths.get("stubs/store.tsv"))) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 3 && f[0].equals(pkg)) {
                String html = "<html><body><div itemprop=\"softwareVersion\"> " + f[1] + " </div>\n"
                        + "<div itemprop=\"operatingSystems\"> " + f[2] + " 以上 </div></body></html>";
                send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }
}
