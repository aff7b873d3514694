/*
 * Stand-in for the two servers that the app calls and that can't be had here, written from the
 * app's own calls: the common auth service (HTTPS, where MyHelper.commonURL points) and the instance
 * server (plain HTTP) whose base URL that service returns. It serves the instances and users of
 * stubs/stubs.properties, and writes each one-time password to its console in place of an SMS.
 * Start it from the project's root with: java stubs/StubServers.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two servers on ephemeral loopback ports: an HTTPS one under /auth/ and a plain HTTP one
 * under /webhandler/. The HTTPS server issues a random bearer token for the configured
 * credentials. Given the api_key Token header and a known bearer, it returns the HTTP server's URL
 * for a listed client, or an empty URL otherwise. The HTTP server checks a login against the
 * user.* properties, taking the password either as plain text or as its MD5 hex. It also creates
 * and validates OTPs, and lists a user's client codes. Every request goes through answer, which
 * merges query and form-body parameters (the body wins on a duplicate name) and turns an HttpError
 * into a JSON error carrying its status. Tokens sit in a concurrent set, while OTPs sit in a map
 * that only the synchronized otp method touches; an OTP lasts five minutes and is dropped on its
 * third wrong try.
 */
public class StubServers {
    /** The password of the keystore that holds the auth service's self-signed certificate. */
    public static final String KEYSTORE_PASSWORD = "changeit";
    static final long OTP_LIFETIME_MILLIS = 5 * 60 * 1000;
    static final int OTP_TRIES = 3;

    public final String authURL;
    public final String instanceURL;
    public final File keystore;

    private final Properties data = new Properties();
    private final PrintStream console;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Otp> otps = new HashMap<>();

    private static class Otp {
        String code;
        long expires;
        int wrongTries;
    }

    public static void main(String[] args) throws Exception {
        StubServers stub = new StubServers(System.out);
        System.out.println("auth service (MyHelper.commonURL): " + stub.authURL);
        System.out.println("instance server: " + stub.instanceURL);
        System.out.println("keystore to trust (PKCS12, password " + KEYSTORE_PASSWORD + "): " + stub.keystore);
    }

    /** Starts both servers on free ports of this machine's loopback address. */
    public StubServers(PrintStream console) throws Exception {
        this.console = console;
        try (Reader in = Files.newBufferedReader(Paths.get("stubs", "stubs.properties"))) {
            data.load(in);
        }
        keystore = makeKeystore();
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);

        HttpsServer auth = HttpsServer.create(loopback, 0);
        auth.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        auth.createContext("/auth/", exchange -> answer(exchange, this::auth));
        auth.start();
        authURL = "https://localhost:" + auth.getAddress().getPort() + "/auth/";

        HttpServer instance = HttpServer.create(loopback, 0);
        instance.createContext("/webhandler/", exchange -> answer(exchange, this::webhandler));
        instance.start();
        instanceURL = "http://localhost:" + instance.getAddress().getPort();
    }

    private interface Handler {
        String handle(HttpExchange exchange, Map<String, String> params) throws IOException;
    }

    /** Runs the handler on the query's and the form body's parameters and sends its JSON. */
    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            body = handler.handle(exchange, params);
        } catch (HttpError e) {
            status = e.status;
            body = json("error", e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String auth(HttpExchange exchange, Map<String, String> params) {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/auth/token") && exchange.getRequestMethod().equals("POST")) {
            if (!"password".equals(params.get("grant_type"))
                    || !data.getProperty("token.UserName").equals(params.get("UserName"))
                    || !data.getProperty("token.password").equals(params.get("password"))) {
                throw new HttpError(400, "invalid_grant");
            }
            String token = new BigInteger(128, random).toString(16);
            tokens.add(token);
            return json("access_token", token);
        }
        if (path.equals("/auth/IsInstanceValid")) {
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            if (!data.getProperty("api_key").equals(exchange.getRequestHeaders().getFirst("Token"))
                    || bearer == null || !bearer.startsWith("Bearer ") || !tokens.contains(bearer.substring(7))) {
                throw new HttpError(401, "unauthorized");
            }
            boolean known = list("instances").contains(params.get("Client"));
            return json("URL", known ? instanceURL : "");
        }
        throw new HttpError(404, "not found");
    }

    private String webhandler(HttpExchange exchange, Map<String, String> params) {
        String page = exchange.getRequestURI().getPath().substring("/webhandler/".length());
        if (page.equals("androidlogin.ashx")) {
            String[] user = user(params.get("loginid"));
            String pass = params.getOrDefault("pass", "");
            if (user == null || !(pass.equals(user[0]) || pass.equalsIgnoreCase(md5(user[0])))) {
                return json("Loginmessage", "Invalid LoginID or Password.", "OTPRequired", "0");
            }
            return json("Loginmessage", "Login Success", "OTPRequired", user[4],
                    "ID", user[1], "GUID", user[2], "RoleID", user[3]);
        }
        if (page.equals("androidotp.ashx")) {
            return otp(params.get("loginid"), params.get("type"), params.get("otp"));
        }
        if (page.equals("AndroidGetClient.ashx")) {
            for (String name : data.stringPropertyNames()) {
                String[] user = user(name.startsWith("user.") ? name.substring(5) : null);
                if (user != null && user[1].equals(params.get("id")) && user[3].equals(params.get("roleid"))
                        && !user[5].isEmpty()) {
                    List<String> clients = new ArrayList<>();
                    for (String code : user[5].split(",")) {
                        clients.add(json("code", code));
                    }
                    return "{\"clientmessage\":\"Client Found\",\"objclient\":[" + String.join(",", clients) + "]}";
                }
            }
            return json("clientmessage", "No client is assigned to this user.");
        }
        throw new HttpError(404, "not found");
    }

    /** CREATE sends a new OTP to the user; VALIDATE checks one and uses it up. */
    private synchronized String otp(String id, String type, String code) {
        if ("CREATE".equals(type)) {
            Otp otp = new Otp();
            otp.code = String.format("%06d", random.nextInt(1000000));
            otp.expires = System.currentTimeMillis() + OTP_LIFETIME_MILLIS;
            otps.put(id, otp);
            console.println("SMS to user " + id + ": your OTP is " + otp.code);
            return json("Loginmessage", "SUCCESS");
        }
        if (!"VALIDATE".equals(type)) {
            throw new HttpError(400, "unknown type");
        }
        Otp otp = otps.get(id);
        if (otp == null || otp.expires < System.currentTimeMillis()) {
            otps.remove(id);
            return json("Loginmessage", "OTP has expired. Please send a new OTP.", "LoginStatus", "-3");
        }
        if (otp.code.equals(code)) {
            otps.remove(id);
            return json("Loginmessage", "SUCCESS", "LoginStatus", "1");
        }
        if (++otp.wrongTries >= OTP_TRIES) {
            otps.remove(id);
            return json("Loginmessage", "Too many wrong OTPs. Please send a new OTP.", "LoginStatus", "-4");
        }
        return json("Loginmessage", "Invalid OTP.", "LoginStatus", "-1");
    }

    /** password, ID, GUID, RoleID, OTP required, client codes; null for an unknown login id. */
    private String[] user(String loginId) {
        String line = loginId == null ? null : data.getProperty("user." + loginId);
        return line == null ? null : line.split("\\|", -1);
    }

    private List<String> list(String key) {
        return Arrays.asList(data.getProperty(key).split(","));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String json(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(namesAndValues[i])).append(':').append(quote(namesAndValues[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new self-signed certificate for localhost, made with the JDK's keytool. */
    private static File makeKeystore() throws Exception {
        File file = new File(Files.createTempDirectory("stubs").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return file;
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
