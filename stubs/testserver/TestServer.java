/*
 * Test-Server-Stand-in: NOT the game's test server, only a small stand-in that
 * answers the calls the editor's RalratiaAPI makes (quest upload, scene upload
 * and delete, scene test), so these editor functions can be tried locally.
 * Uses only the JDK and listens on 127.0.0.1. Start without building the editor:
 *
 *   java stubs/testserver/TestServer.java <port> <user> <password> [dataDir]
 *
 * Then set the editor's test server URL to http://127.0.0.1:<port>/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TestServer {

    private static Path dataDir;
    private static String expectedAuth;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Aufruf: java stubs/testserver/TestServer.java <port> <user> <password> [dataDir]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        dataDir = (args.length > 3 ? Files.createDirectories(Path.of(args[3]))
                : Files.createTempDirectory("aoqml-testserver")).toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TestServer::handle);
        server.start();
        System.out.println("Test-Server-Stand-in: http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (Daten: " + dataDir + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            int status;
            try {
                status = answer(ex, method, ex.getRequestURI().getPath(), body);
            } catch (IOException | RuntimeException exc) {
                status = send(ex, 500, "Fehler: " + exc);
            }
            System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
        } catch (IOException exc) {
            System.err.println("Fehler: " + exc);
        }
    }

    /** Handles one request and returns the status sent. */
    private static int answer(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            // no WWW-Authenticate header: the JDK client shall not try to re-authenticate
            return send(ex, 401, "Nicht angemeldet: falscher Benutzer oder falsches Passwort"
                    + " / Unauthorized: wrong user or password");
        }
        if (path.equals("/api/questupload.php")) {
            return method.equals("POST") ? questUpload(ex, body) : send(ex, 405, "Methode nicht erlaubt: " + method);
        }
        boolean sceneUpload = path.equals("/api/sceneupload.php");
        boolean sceneTest = path.equals("/api/scenetest.php");
        if (!sceneUpload && !sceneTest) {
            return send(ex, 404, "Unbekannte Adresse: " + path);
        }
        if (sceneUpload ? !method.equals("PUT") && !method.equals("DELETE") : !method.equals("POST")) {
            return send(ex, 405, "Methode nicht erlaubt: " + method);
        }

        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String quest = query.get("quest");
        String scene = query.get("scene");
        Path questDir = resolve(dataDir, quest);
        Path sceneFile = questDir == null || scene == null ? null : resolve(questDir, scene + ".xml");
        if (sceneFile == null) {
            return send(ex, 400, "Ungültige Parameter quest='" + quest + "', scene='" + scene + "'");
        }
        if (!Files.isDirectory(questDir)) {
            return send(ex, 404, "Quest '" + quest + "' wurde nie hochgeladen");
        }
        if (method.equals("PUT")) {
            Files.createDirectories(sceneFile.getParent());
            Files.write(sceneFile, body);
            return send(ex, 201, "Szene '" + scene + "' gespeichert");
        }
        if (!Files.isRegularFile(sceneFile)) {
            return send(ex, 404, "Szene '" + scene + "' gibt es in Quest '" + quest + "' nicht");
        }
        if (method.equals("DELETE")) {
            Files.delete(sceneFile);
            return send(ex, 204, null);
        }
        return send(ex, 202, "Szene '" + scene + "' gesetzt");
    }

    /** Unpacks the zip into a new quest folder held-<n> and answers its name. */
    private static int questUpload(HttpExchange ex, byte[] zip) throws IOException {
        String name;
        int n = 1;
        while (Files.exists(dataDir.resolve(name = "held-" + n))) {
            n++;
        }
        Path questDir = Files.createDirectories(dataDir.resolve(name));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = resolve(questDir, entry.getName());
                if (target == null) {
                    return send(ex, 400, "Ungültiger Eintrag im Zip: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.write(target, in.readAllBytes());
                }
            }
        }
        return send(ex, 200, "targetQuestName=" + name + "\n");
    }

    /** The path of name below base, or null when name is empty or leaves base. */
    private static Path resolve(Path base, String name) {
        if (name == null || name.isEmpty() || name.contains("..")) {
            return null;
        }
        Path path = base.resolve(name).normalize();
        return path.startsWith(base) && !path.equals(base) ? path : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static int send(HttpExchange ex, int status, String text) throws IOException {
        if (text == null) {
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
