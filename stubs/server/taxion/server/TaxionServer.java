// Stand-in replacement server for the Taxion backend and the map services, written for this project (not the real server).
// TaxionServer: the HTTP server (JDK com.sun.net.httpserver only), sessions and users, favourites, driver photos and the
// operator API used by tests. Rides and the simulated fleet are in Dispatch, the map web services in GeoServices.
//
// Start:  javac -d target/server stubs/server/taxion/server/*.java && java -cp target/server taxion.server.TaxionServer [port]
// Paths:  POST /taxion/<method> (the app API), GET /files/<path> (driver photos), GET /graph/<facebook id>/picture
//         (Facebook profile pictures), /operator/<action> (tests and operators),
//         plus what GeoServices installs (/maps/api/..., /maplink/...).
// Data:   -Dtaxion.data=<dir> (default stubs/server/data); -Dtaxion.fast=true makes the rides move about ten times faster.
package taxion.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class TaxionServer {

    // ------------------------------------------------------------------ model

    static final class User {
        int id;
        String name = "", email = "", cellphone = "", password = "", facebookId = "";
        boolean validated;
        String code;                  // pending account code (SMS)
        String pendingCellphone, pendingCode;
        String deviceToken;
        int payPal;
    }

    static final class Session {
        final String salt;
        Integer userId;

        Session(String salt) {
            this.salt = salt;
        }
    }

    static final class Favorite {
        int id, userId;
        String localId;
        boolean deleted;
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    static final class Sms {
        final String to, text, code;
        final List<String> keys = new ArrayList<>();

        Sms(String to, String text, String code) {
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    static final class Business {
        final String code, name;
        String mask;

        Business(String code, String mask, String name) {
            this.code = code;
            this.mask = mask;
            this.name = name;
        }
    }

    static final String[] FAVORITE_FIELDS = {"titulo", "rua", "numero", "complemento", "referencia", "bairro", "cidade",
            "estado", "latitude", "longitude"};

    // ------------------------------------------------------------------ data and state (guarded by LOCK)

    static final Object LOCK = new Object();
    static Path dataDir;
    static final Map<String, String> config = new HashMap<>();
    static final Map<String, Business> businesses = new LinkedHashMap<>();
    static final Map<String, String> companies = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final List<User> users = new ArrayList<>();
    static final List<Favorite> favorites = new ArrayList<>();
    static final List<Sms> outbox = new ArrayList<>();
    static int nextUserId = 1, nextFavoriteId = 1;

    private static final SecureRandom random = new SecureRandom();
    private static KeyPair keys;
    private static final Map<String, byte[]> photos = new HashMap<>();
    static volatile double speedFactor = Boolean.getBoolean("taxion.fast") ? 0.1 : 1.0;

    private static TaxionServer running;
    private final HttpServer server;
    private final int port;

    private TaxionServer(HttpServer server, int port) {
        this.server = server;
        this.port = port;
    }

    public int port() {
        return port;
    }

    // ------------------------------------------------------------------ start, stop and the static test API

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("[taxion] stand-in server on http://127.0.0.1:" + port + "/ (data " + dataDir.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running. */
    public static synchronized TaxionServer start(int port) {
        if (running != null)
            return running;
        dataDir = Paths.get(System.getProperty("taxion.data", "stubs/server/data"));
        reset();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "taxion-http");
                t.setDaemon(true);
                return t;
            }));
            TaxionServer s = new TaxionServer(http, port);
            http.createContext("/taxion/", s::api);
            http.createContext("/files/", s::files);
            http.createContext("/graph/", s::graph);
            http.createContext("/operator/", s::operator);
            GeoServices.install(http, dataDir);
            http.start();
            running = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Back to the data files' state: users (seed file only), sessions, rides, fleet, favourites and outbox. */
    public static void reset() {
        synchronized (LOCK) {
            config.clear();
            businesses.clear();
            companies.clear();
            sessions.clear();
            users.clear();
            favorites.clear();
            outbox.clear();
            for (String[] f : read("config.txt")) {
                int eq = f[0].indexOf('=');
                config.put(f[0].substring(0, eq).trim(), f[0].substring(eq + 1).trim());
            }
            for (String[] f : read("businesses.txt"))
                businesses.put(f[0], new Business(f[0], f[1], f[2]));
            for (String[] f : read("companies.txt"))
                companies.put(f[0], f[1]);
            if (Files.exists(dataDir.resolve("users.txt"))) {
                for (String[] f : read("users.txt"))
                    addUser(f);
            }
            Dispatch.reset(read("fleet.txt"));
        }
    }

    /** Adds a user as a line of users.txt would: name, email, cellphone, password, facebookId, validated (1/0). */
    public static void addUser(String... f) {
        synchronized (LOCK) {
            User u = new User();
            u.id = nextUserId++;
            u.name = f[0];
            u.email = f[1];
            u.cellphone = digits(f[2]);
            u.password = f[3];
            u.facebookId = f[4];
            u.validated = f[5].equals("1");
            u.payPal = configInt("payPal");
            users.add(u);
            // a user not yet validated has had the sign-up SMS with its code
            if (!u.validated) {
                u.code = newCode();
                sendCode(u, u.cellphone, u.code);
            }
        }
    }

    /** Timing of the simulated rides: 1 is the normal pace (seconds per step), 0.1 about ten times faster. */
    public static void setSpeedFactor(double factor) {
        speedFactor = factor;
    }

    /** Every SMS and e-mail written so far, as "recipient: text". */
    public static List<String> outbox() {
        synchronized (LOCK) {
            List<String> l = new ArrayList<>();
            for (Sms s : outbox)
                l.add(s.to + ": " + s.text);
            return l;
        }
    }

    /** The last code (or new password) sent to that cellphone or e-mail, or null. */
    public static String lastCode(String cellphoneOrEmail) {
        String key = key(cellphoneOrEmail);
        synchronized (LOCK) {
            for (int k = outbox.size() - 1; k >= 0; k--)
                if (outbox.get(k).keys.contains(key))
                    return outbox.get(k).code;
        }
        return null;
    }

    public static boolean setRideStatus(int rideId, String status) {
        synchronized (LOCK) {
            return Dispatch.forceStatus(rideId, status, System.currentTimeMillis());
        }
    }

    public static boolean postDriverMessage(int rideId, String text) {
        synchronized (LOCK) {
            return Dispatch.driverMessage(rideId, text, System.currentTimeMillis());
        }
    }

    /** What the app sent for that ride (getTaxiPost's fields) with its "status" and "prog" (S = scheduled), or null. */
    public static Map<String, Object> ride(int rideId) {
        synchronized (LOCK) {
            for (Dispatch.Ride r : Dispatch.rides) {
                if (r.id == rideId) {
                    Map<String, Object> m = new LinkedHashMap<>(r.req);
                    m.put("status", r.status);
                    m.put("prog", r.prog);
                    return m;
                }
            }
        }
        return null;
    }

    public static void setMinVersion(String version) {
        synchronized (LOCK) {
            config.put("minVersion", version);
        }
    }

    public static void setMask(String business, String hex) {
        synchronized (LOCK) {
            Business b = businesses.get(business);
            if (b == null)
                businesses.put(business, new Business(business, hex, business));
            else
                b.mask = hex;
        }
    }

    /** A favourite place of that user, as the app sends one: titulo, rua, numero, complemento, referencia, bairro,
     *  cidade, estado, latitude, longitude (FAVORITE_FIELDS). */
    public static void addFavorite(String email, String... values) {
        synchronized (LOCK) {
            Favorite f = new Favorite();
            f.id = nextFavoriteId++;
            f.userId = byLogin(email).id;
            f.localId = "";
            for (int k = 0; k < FAVORITE_FIELDS.length; k++)
                f.fields.put(FAVORITE_FIELDS[k], values[k]);
            favorites.add(f);
        }
    }

    /** The titles of that user's favourites the server keeps (deleted ones left out). */
    public static List<String> favorites(String email) {
        synchronized (LOCK) {
            List<String> l = new ArrayList<>();
            int userId = byLogin(email).id;
            for (Favorite f : favorites)
                if (f.userId == userId && !f.deleted)
                    l.add(f.fields.get("titulo"));
            return l;
        }
    }

    /** The push token the app registered for that user (setUpdateDeviceToken), or null. */
    public static String deviceToken(String email) {
        synchronized (LOCK) {
            return byLogin(email).deviceToken;
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** A body sent as it is (not JSON-encoded by the server). */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> req = Json.parseObject(decode(ex.getRequestBody().readAllBytes()));
            String host = ex.getRequestHeaders().getFirst("Host");
            String files = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/files";
            Object answer;
            synchronized (LOCK) {
                Dispatch.tick(System.currentTimeMillis());
                answer = call(method, req, files);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "unknown method " + method);
                return;
            }
            String text = answer instanceof Raw ? ((Raw) answer).text : Json.write(answer);
            System.out.println("[taxion] " + method + " -> " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            send(ex, 200, "application/json; charset=utf-8", text);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object call(String method, Map<String, Object> req, String files) {
        switch (method) {
            case "GetStartupParameters": {
                Business b = businesses.get(Json.str(req, "sCodTelletec"));
                return new Raw("\"" + (b != null ? b.mask : "XX") + "\"");
            }
            case "getToken": return getToken();
            case "loginWithName": return loginWithName(req, files);
            case "newUserPost2": return newUser(req);
            case "accountValidatePost": return accountValidate(req);
            case "getNewAccessCode": return newAccessCode(req);
            case "recoveryUserPasswordPost": return recoveryPassword(req);
            case "setUserUpdate": return userUpdate(req);
            case "setValidateUserUpdate": return validateUserUpdate(req);
            case "setUpdateDeviceToken": {
                User u = sessionUser(req);
                if (u == null)
                    return new Raw("false");
                u.deviceToken = Json.str(req, "sDeviceToken");
                return new Raw("true");
            }
            case "logoutSessionPost":
                sessions.remove(Json.str(req, "sToken"));
                return Json.obj("C", 1, "D", "OK");
            case "getFavorits": return getFavorites(req);
            case "setInsertListFavorits": return insertFavorites(req);
            case "setDeleteFavorits": return deleteFavorites(req);
            default: return Dispatch.call(method, req, sessionUser(req), System.currentTimeMillis());
        }
    }

    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] jpeg;
        synchronized (LOCK) {
            jpeg = Dispatch.hasPhoto(path) ? photo(path) : null;
        }
        sendJpeg(ex, jpeg);
    }

    /** Facebook's profile pictures, GET /graph/<facebook id>/picture, for the users signed up with Facebook. */
    private void graph(HttpExchange ex) throws IOException {
        // Unlike Facebook's Graph API, whose /picture edge by default answers with a redirect to
        // the person's real profile image, this stub returns a generated 96 by 96 JPEG directly in
        // the response body, built by photo from the path's hash.
        String path = ex.getRequestURI().getPath().substring("/graph/".length());
        byte[] jpeg;
        synchronized (LOCK) {
            jpeg = path.endsWith("/picture") && byFacebook(path.substring(0, path.length() - "/picture".length())) != null
                    ? photo(path) : null;
        }
        sendJpeg(ex, jpeg);
    }

    private static void sendJpeg(HttpExchange ex, byte[] jpeg) throws IOException {
        if (jpeg == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(jpeg);
        }
    }

    private void operator(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/operator/".length());
        Map<String, String> q = GeoServices.query(ex);
        Object answer;
        switch (action) {
            case "outbox": answer = outbox(); break;
            case "lastCode": answer = Json.obj("code", lastCode(q.getOrDefault("to", ""))); break;
            case "rideStatus": answer = Json.obj("ok", setRideStatus(Integer.parseInt(q.get("id")), q.get("status"))); break;
            case "message": answer = Json.obj("ok", postDriverMessage(Integer.parseInt(q.get("id")), q.get("text"))); break;
            case "minVersion": setMinVersion(q.get("v")); answer = Json.obj("ok", true); break;
            case "mask": setMask(q.get("business"), q.get("hex")); answer = Json.obj("ok", true); break;
            case "speed": setSpeedFactor(Double.parseDouble(q.get("factor"))); answer = Json.obj("ok", true); break;
            case "reset": reset(); answer = Json.obj("ok", true); break;
            default: send(ex, 404, "text/plain", "unknown operator action " + action); return;
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Bodies come in UTF-8, except the three StringEntity calls, which are ISO-8859-1. */
    private static String decode(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    // ------------------------------------------------------------------ session and login

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                keys = g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    private static Object getToken() {
        byte[] r = new byte[16];
        random.nextBytes(r);
        String salt = String.format("%032x", new BigInteger(1, r));
        sessions.put(salt, new Session(salt));
        RSAPublicKey pub = (RSAPublicKey) keys().getPublic();
        String v = salt + "|" + pub.getPublicExponent().toString(16) + "|" + pub.getModulus().toString(16);
        return Json.obj("C", 1, "D", "OK", "V", Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8)));
    }

    static User sessionUser(Map<String, Object> req) {
        Session s = sessions.get(Json.str(req, "sToken"));
        return s == null || s.userId == null ? null : user(s.userId);
    }

    /** strLogin = B64(type) \ salt \ hex(RSA(B64(id) \ B64(secret))), as CtrUser.loginWithName and ClsCrypto build it. */
    private static Object loginWithName(Map<String, Object> req, String files) {
        String[] parts = Json.str(req, "strLogin").split("\\\\");
        String salt = Json.str(req, "sToken");
        if (parts.length != 3 || !parts[1].equals(salt))
            return Json.obj("C", 0, "D", "Sessão inválida");
        String type, ident, secret;
        try {
            type = unbase64(parts[0]);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            String plain = new String(c.doFinal(unhex(parts[2])), StandardCharsets.UTF_8);
            String[] cred = plain.split("\\\\", -1);
            ident = unbase64(cred[0]);
            secret = unbase64(cred[1]);
        } catch (Exception e) {
            return Json.obj("C", 0, "D", "Credenciais inválidas");
        }
        Session session = sessions.computeIfAbsent(salt, Session::new);
        String version = Json.str(req, "sVersao");
        if (!version.isEmpty() && compareVersions(version, config.get("minVersion")) < 0)
            return Json.obj("C", 10, "D", "Versão expirada", "E", "1|" + config.get("minVersion"));
        User u = type.equals("FBK") ? byFacebook(secret) : byLogin(ident);
        if (u == null)
            return Json.obj("C", 0, "D", "Usuário não cadastrado");
        if (!type.equals("FBK") && !u.password.equals(secret))
            return Json.obj("C", 2, "D", "Senha inválida ou alterada");
        if (!u.validated)
            return Json.obj("C", 7, "D", "Confirme o código enviado por SMS");
        session.userId = u.id;
        Business b = businesses.get(Json.str(req, "sCodCoopSS"));
        if (b == null)
            b = businesses.get(config.get("defaultBusiness"));
        boolean newer = !version.isEmpty() && compareVersions(version, config.get("latestVersion")) < 0;
        Map<String, Object> cp = Json.obj(
                "apiKey", Base64.getEncoder().encodeToString(config.get("apiKey").getBytes(StandardCharsets.UTF_8)),
                "obrigaAtualizacao", newer ? 2 : 0,
                "parametros", b.mask,
                "tempoViatura", configInt("tempoViatura"),
                "valorKm", configDouble("valorKm"),
                "formulaKM", configDouble("formulaKM"),
                "bandeirada", configDouble("bandeirada"),
                "valorMin", configDouble("valorMin"),
                "versaoAndroid", config.get("latestVersion"));
        return Json.obj("C", 1, "D", "OK", "Name", u.name, "Email", u.email, "Cellphone", u.cellphone,
                "P", Dispatch.current(u) != null ? "1" : "0", "PP", u.payPal, "B", files, "CP", cp);
    }

    // ------------------------------------------------------------------ accounts

    private static Object newUser(Map<String, Object> req) {
        String email = Json.str(req, "Email").trim();
        String cell = digits(Json.str(req, "Cellphone"));
        if (email.isEmpty() && cell.isEmpty())
            return Json.obj("C", 0, "D", "Informe o e-mail ou o celular");
        User byEmail = email.isEmpty() ? null : byLogin(email);
        User byCell = cell.isEmpty() ? null : byLogin(cell);
        User u = byEmail != null ? byEmail : byCell;
        // the same sign-up sent again (the app retries) reuses the unvalidated user and its code
        if (byEmail != null && byEmail.validated)
            return Json.obj("C", 0, "D", "E-mail já cadastrado");
        if (byCell != null && (byCell.validated || byCell != u))
            return Json.obj("C", 0, "D", "Celular já cadastrado");
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.payPal = configInt("payPal");
            users.add(u);
        }
        if (u.code == null)
            u.code = newCode();
        u.name = Json.str(req, "Name");
        u.email = email;
        u.cellphone = cell;
        u.password = Json.str(req, "Password");
        u.facebookId = Json.str(req, "FacebookID");
        sendCode(u, u.cellphone, u.code);
        return Json.obj("C", 1, "D", "Código enviado por SMS");
    }

    private static Object accountValidate(Map<String, Object> req) {
        User u = byLogin(Json.str(req, "sEmail"));
        if (u == null)
            return Json.obj("C", 0, "D", "Usuário não encontrado");
        if (u.validated)
            return Json.obj("C", 3, "D", "Conta já validada");
        if (!Json.str(req, "sCode").trim().equals(u.code))
            return Json.obj("C", 0, "D", "Código inválido");
        u.validated = true;
        return Json.obj("C", 1, "D", "Conta validada");
    }

    private static Object newAccessCode(Map<String, Object> req) {
        User u = byLogin(Json.str(req, "sEmail"));
        if (u == null)
            return Json.obj("C", 0, "D", "Usuário não encontrado");
        if (u.validated)
            return Json.obj("C", 0, "D", "Conta já validada");
        u.code = newCode();
        sendCode(u, u.cellphone, u.code);
        return Json.obj("C", 1, "D", "Código reenviado");
    }

    private static Object recoveryPassword(Map<String, Object> req) {
        User u = byLogin(Json.str(req, "sEmail"));
        if (u == null)
            return Json.obj("C", 0, "D", "E-mail não cadastrado");
        u.password = String.format("%06d", random.nextInt(1000000));
        Sms m = new Sms(u.email.isEmpty() ? u.cellphone : u.email, "Sua nova senha de acesso ao TAXION: " + u.password, u.password);
        write(m, u.email, u.cellphone);
        return Json.obj("C", 1, "D", "OK");
    }

    private static Object userUpdate(Map<String, Object> req) {
        User u = sessionUser(req);
        if (u == null)
            return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
        if (req.containsKey("sName"))
            u.name = Json.str(req, "sName");
        String cell = digits(Json.str(req, "sCellphone"));
        if (cell.isEmpty() || cell.equals(u.cellphone))
            return Json.obj("C", 1, "D", "OK", "V", "");
        User other = byLogin(cell);
        if (other != null && other != u)
            return Json.obj("C", 0, "D", "Celular já cadastrado", "V", "");
        u.pendingCellphone = cell;
        u.pendingCode = newCode();
        sendCode(u, cell, u.pendingCode);
        return Json.obj("C", 1, "D", "OK", "V", "SMS");
    }

    private static Object validateUserUpdate(Map<String, Object> req) {
        User u = sessionUser(req);
        if (u == null)
            return Json.obj("C", -1, "D", "Sessão expirada");
        if (u.pendingCode == null || !u.pendingCode.equals(Json.str(req, "sCode").trim()))
            return Json.obj("C", 0, "D", "Código inválido");
        u.cellphone = u.pendingCellphone;
        u.pendingCellphone = null;
        u.pendingCode = null;
        return Json.obj("C", 1, "D", "Celular atualizado");
    }

    /** The SMS text must start with "Utilize o codigo " (SmsBroadcastReceiver reads the code from position 17). */
    private static void sendCode(User u, String cellphone, String code) {
        write(new Sms(cellphone, "Utilize o codigo " + code + " para liberar seu acesso ao TAXION", code), u.email, cellphone);
    }

    private static void write(Sms m, String email, String cellphone) {
        if (!email.isEmpty())
            m.keys.add(key(email));
        if (!cellphone.isEmpty())
            m.keys.add(key(cellphone));
        outbox.add(m);
        System.out.println("[taxion] OUTBOX to " + m.to + ": " + m.text);
    }

    private static String newCode() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    static User user(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    /** By e-mail (any case) or by cellphone digits: the login screen puts either into the e-mail field. */
    private static User byLogin(String ident) {
        String k = key(ident);
        if (k.isEmpty())
            return null;
        for (User u : users)
            if (k.equals(key(u.email)) || k.equals(u.cellphone))
                return u;
        return null;
    }

    private static User byFacebook(String fbId) {
        for (User u : users)
            if (!fbId.isEmpty() && fbId.equals(u.facebookId))
                return u;
        return null;
    }

    // ------------------------------------------------------------------ favourites

    private static Object getFavorites(Map<String, Object> req) {
        User u = sessionUser(req);
        if (u == null)
            return new ArrayList<>(); // an array: the app wires no callback for it, so it neither wipes nor retries
        List<Object> list = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (Favorite f : favorites) {
            if (f.userId != u.id || f.deleted)
                continue;
            Map<String, Object> o = Json.obj("favoritoID", f.id);
            o.putAll(f.fields);
            list.add(o);
            ids.append(ids.length() > 0 ? "," : "").append(f.id);
        }
        return Json.obj("cFavoritosList", list, "dataSync", Dispatch.date(System.currentTimeMillis()),
                "cFavoritosIDList", ids.toString());
    }

    @SuppressWarnings("unchecked")
    private static Object insertFavorites(Map<String, Object> req) {
        User u = sessionUser(req);
        if (u == null)
            return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
        Object holder = req.get("sListFavorits");
        if (holder instanceof String)
            holder = Json.parseObject((String) holder);
        Object items = holder instanceof Map ? ((Map<String, Object>) holder).get("cFavoritosList") : null;
        StringBuilder v = new StringBuilder();
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                Map<String, Object> m = (Map<String, Object>) item;
                Favorite f = new Favorite();
                f.userId = u.id;
                f.localId = Json.str(m, "favoritoID");
                for (String k : FAVORITE_FIELDS)
                    f.fields.put(k, Json.str(m, k));
                Favorite same = null;
                for (Favorite g : favorites)
                    if (g.userId == u.id && !g.deleted && g.localId.equals(f.localId) && g.fields.equals(f.fields))
                        same = g;
                if (same == null) {
                    f.id = nextFavoriteId++;
                    favorites.add(f);
                    same = f;
                }
                v.append(v.length() > 0 ? "," : "").append(f.localId).append('|').append(same.id);
            }
        }
        return Json.obj("C", 1, "D", "OK", "V", v.toString());
    }

    private static Object deleteFavorites(Map<String, Object> req) {
        User u = sessionUser(req);
        if (u == null)
            return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
        StringBuilder v = new StringBuilder();
        for (String id : Json.str(req, "sFavoritList").split(",")) {
            for (Favorite f : favorites) {
                if (f.userId == u.id && !f.deleted && String.valueOf(f.id).equals(id.trim())) {
                    f.deleted = true;
                    v.append(v.length() > 0 ? "," : "").append(f.id);
                }
            }
        }
        return Json.obj("C", 1, "D", "OK", "V", v.toString());
    }

    // ------------------------------------------------------------------ driver photos

    /** A small generated portrait per driver (any decodable JPEG does for the app). */
    private static byte[] photo(String path) {
        return photos.computeIfAbsent(path, p -> {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((p.hashCode() & 0xff) / 255f, 0.35f, 0.95f));
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color(60, 60, 70));
            g.fillOval(30, 14, 36, 36);
            g.fillOval(14, 56, 68, 60);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Lines of a data file split on '|'; blank lines and '#' comments skipped. */
    static List<String[]> read(String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.trim().startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                for (int k = 0; k < f.length; k++)
                    f[k] = f[k].trim();
                rows.add(f);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Taxion stand-in server: cannot read " + dataDir.resolve(name).toAbsolutePath(), e);
        }
        return rows;
    }

    static int configInt(String k) {
        return Integer.parseInt(config.get(k));
    }

    static double configDouble(String k) {
        return Double.parseDouble(config.get(k));
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** An e-mail in lower case, or the digits of a cellphone. */
    private static String key(String s) {
        s = s == null ? "" : s.trim();
        return s.contains("@") ? s.toLowerCase() : digits(s);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int p = k < x.length ? parseIntOr(digits(x[k]), 0) : 0;
            int q = k < y.length ? parseIntOr(digits(y[k]), 0) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }

    static int parseIntOr(String s, int or) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return or;
        }
    }

    private static String unbase64(String s) {
        return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        return b;
    }
}
