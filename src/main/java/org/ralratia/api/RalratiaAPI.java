package org.ralratia.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.ralratia.aoqml.util.UISettingsManager;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * API for talking to test server.<br/>
 * <br/>
 * This is more or less a quick solution. For a more sophisticated way using a REST client
 * consider <a href="https://jersey.github.io">Jersey</a>.
 *
 */
public class RalratiaAPI {

    /*
     * Einstellungen, die für die Aufrufe der Test-Server-API benötigt werden.
     */
    public interface TestServerSettings {

        /*
         * TestServerUsername, TestServerPassword, TestServerUrl,
         * uploadedQuestPath, TestServerQuestName müssen implementiert werden
         * um APIs aufzurufen
         */

        /**
         * Benutzername, um sich am Test-Server anmelden zu können.
         */
        String testServerUsername();

        /**
         * Passwort, um sich am Test-Server anmelden zu können.
         */
        char[] testServerPassword();

        /**
         * URL des Test-Servers.
         */
        String testServerUrl();

        /**
         * Questname unter dem aktuell gespielt/getestet wird.
         */
        String testServerQuestName();

        /**
         * Lokaler Pfad der hochgeladenen Quest, relativ zu dem die Szenen
         * adressiert werden.
         */
        File uploadedQuestPath();
    }

    /**
     * Information über einen Fehler, der bei der Ausführung einer API-Anfrage
     * aufgetreten ist. Entweder war der Fehler auf einem Client-Problem
     * zurückzuführen (siehe: {@linkplain ApiClientException}), oder auf einem
     * Server-Problem (siehe: {@linkplain ApiServerException}).
     */
    public static abstract class ApiException extends Exception {

        private String url;
        private String title;

        /**
         * Konstruktor.
         * @param url URL, auf die zum Zeitpunkt des Auftretens des Fehlers
         * zugegriffen wurde.
         * @param title Überschrift für die Meldung, die dem Benutzer präsentiert
         * werden kann.
         * @param message Fehlermeldung, die der Arbeitsspeicher halten kann
         * (für Support-Zwecke).
         */
        public ApiException(String url, String title, String message) {
            super(message);
            this.url = url;
            this.title = title;
        }

        /**
         * Liefert die URL, mit der für den Aufruf zuletzt verwendet wurde.
         */
        public String getURL() {
            return url;
        }

        /**
         * Liefert eine Überschrift für den Fehler, die dem Benutzer dargestellt
         * werden kann.
         */
        public String getTitle() {
            return title;
        }

    }

    /**
     * Fehler, der aufgrund von Problemen in der eigenen Anwendung hervorgerufen
     * wurde.
     */
    public static class ApiClientException extends ApiException {

        /**
         * Konstruktor.
         * @param url URL, auf die zum Zeitpunkt des Auftretens des Fehlers
         * zugegriffen wurde.
         * @param title Überschrift für die Meldung, die dem Benutzer präsentiert
         * werden kann.
         * @param message Fehlermeldung, die der Arbeitsspeicher halten kann
         * (für Support-Zwecke).
         */
        public ApiClientException(String url, String title, String message) {
            super(url, title, message);
        }

    }

    /**
     * Fehler, der aufgrund von Problemen verursacht wurde, die auf dem
     * Test-Server aufgetreten sind.
     *
     * <p>
     * Die Fehlernachricht setzt sich aus dem Response-Body und anderen
     * relevanten Informationen der API-Antwort zusammen und die Überschrift
     * beinhaltet den HTTP-Response-Code.
     * </p>
     */
    public static class ApiServerException extends ApiException {

        /**
         * Konstruktor.
         * @param url URL, auf die zum Zeitpunkt des Auftretens des Fehlers
         * zugegriffen wurde.
         * @param title Überschrift für die Meldung, die dem Benutzer präsentiert
         * werden kann.
         * @param httpCode HTTP-Response Code der Antwort vom Server. Wird im
         * Titel-Parameter mitübergeben.
         * @param httpCon Verbindung, die zum Zugriff auf die API verwendet wurde
         * mit bereits erfolgtem Zugriff.
         */
        public ApiServerException(String url, String title, int httpCode, HttpURLConnection httpCon) {
            // The HTTP code is appended to the title, e.g. "... (Code 500)".
            super(url, title + " (Code " + httpCode + ")", createMessage(httpCon));
        }

        private static String createMessage(HttpURLConnection httpCon) {
            // The error body comes first, then the normal body. Each part starts with a newline. A
            // part that cannot be read contributes its exception message instead; getInputStream
            // throws for 4xx and 5xx responses.
            return fetchResponse(httpCon.getURL(), () -> httpCon.getErrorStream())
                    + fetchResponse(httpCon.getURL(), () -> httpCon.getInputStream());
        }
    }

    
    /**
     * Uploads a quest (zip file) to the test server.
     * Returns the quest name.
     */
    public static String questUpload(TestServerSettings settings, String zipFileName) throws ApiException {
        // testServerUrl must end with '/', because the API path is appended directly.
        String target = settings.testServerUrl() + "api/questupload.php"
                + "?deleteQuestVars=true"
                + "&deleteHeroVars=true";
        try {
            URL targetURL = new URL(target);
            HttpURLConnection httpCon = (HttpURLConnection) targetURL.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setConnectTimeout(60000);
            httpCon.setReadTimeout(60000);
            httpCon.setRequestProperty("Authorization", authHeaderValue(settings));
            httpCon.setRequestProperty("Content-Type", "application/zip");
            // Asks for an uncompressed response so that Properties.load reads plain text.
            httpCon.setRequestProperty("Accept-Encoding", "identity");
            File zipFile = new File(zipFileName);
            try (InputStream zipInputStream = new FileInputStream(zipFile)) {
                // The zip bytes are sent unchanged. The getResponseCode call below completes the
                // request and reads the status.
                IOUtils.copy(zipInputStream, httpCon.getOutputStream());
            }
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ApiServerException(target, "Fehler beim Hochladen der Quest zum Test-Server",
                        httpCon.getResponseCode(), httpCon) {
                };
            }

            Properties properties = new Properties();
            // The response is parsed as Java properties. The result is null if "targetQuestName"
            // is missing.
            properties.load(httpCon.getInputStream());
            return properties.getProperty("targetQuestName");
        } catch (IOException exc) {
            throw new ApiClientException(target, "Fehler beim Hochladen der Quest zum Test-Server",
                    exc.getMessage());
        }
    }
    
    /**
     * Uploads a scene to the test server.
     */
    public static void sceneUpload(TestServerSettings settings, File scenePath, String source) 
            throws ApiException {

        // relativize needs both paths of the same kind (both absolute or both relative). Otherwise
        // it throws IllegalArgumentException, which is not caught here.
        String targetRelativeToUploadedQuest = settings.uploadedQuestPath().toPath().relativize(scenePath.toPath()).toString();
        // The scene parameter is the path relative to the uploaded quest, without extension and
        // with '/' separators. For example "scenes\intro.xml" becomes "scenes/intro", sent as
        // "scenes%2Fintro".
        String target = settings.testServerUrl() + "api/sceneupload.php"
                + "?quest=" + URLEncoder.encode(settings.testServerQuestName(), StandardCharsets.UTF_8)
                + "&scene=" + URLEncoder.encode(FilenameUtils.removeExtension(targetRelativeToUploadedQuest)
                        .replace(File.separatorChar, '/'), StandardCharsets.UTF_8);
        try {
            URL targetURL = new URL(target);
            HttpURLConnection httpCon = (HttpURLConnection) targetURL.openConnection();
            httpCon.setRequestMethod("PUT");
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setConnectTimeout(60000);
            httpCon.setReadTimeout(60000);
            httpCon.setRequestProperty("Accept-Encoding", "identity");
            httpCon.setRequestProperty("Content-Type", "text/xml");
            httpCon.setRequestProperty("Authorization", authHeaderValue(settings));
            // The body is encoded as UTF-8. close() flushes the writer and closes the request
            // stream before the response is read.
            OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), StandardCharsets.UTF_8);
            out.write(source);
            out.close();
            // Only 201 Created counts as success; even 200 raises ApiServerException.
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                throw new ApiServerException(target, "Fehler beim Szenen-Upload zum Testserver",
                        httpCon.getResponseCode(), httpCon) {
                };
            }
        } catch (IOException exc) {
            throw new ApiClientException(target, "Fehler beim Szenen-Upload zum Testserver",
                    exc.getMessage());
        }
    }

    public static void sceneDelete(UISettingsManager settings, File scenePath) 
            throws ApiException {
        // HTTP-Anfrage HTTP DELETE an die URL sende, die der Test-Server für
        // das Löschen der Datei vorsieht
        String targetRelativeToUploadedQuest = settings.uploadedQuestPath().toPath().relativize(scenePath.toPath()).toString();
        // Same URL as sceneUpload. Only the DELETE method tells the server to remove the scene.
        String target = settings.testServerUrl() + "api/sceneupload.php"
                + "?quest=" + URLEncoder.encode(settings.testServerQuestName(), StandardCharsets.UTF_8)
                + "&scene=" + URLEncoder.encode(FilenameUtils.removeExtension(targetRelativeToUploadedQuest)
                        .replace(File.separatorChar, '/'), StandardCharsets.UTF_8);
        try {
            URL targetURL = new URL(target);
            HttpURLConnection httpCon = (HttpURLConnection) targetURL.openConnection();
            httpCon.setRequestMethod("DELETE");
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setConnectTimeout(60000);
            httpCon.setReadTimeout(60000);
            httpCon.setRequestProperty("Accept-Encoding", "identity");
            httpCon.setRequestProperty("Authorization", authHeaderValue(settings));
            // Only 204 No Content counts as success.
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ApiServerException(target, "Fehler beim Löschen der Szenen-Datei vom Testserver",
                        httpCon.getResponseCode(), httpCon) {
                };
            }
        } catch (IOException exc) {
            throw new ApiClientException(target, "Fehler beim Löschen der Szenen-Datei vom Testserver",
                    exc.getMessage());
        }
    }
    
    public static void sceneTest(UISettingsManager settings, File scenePath) 
            throws ApiException {
        // HTTP-Anfrage HTTP POST an die URL sende, die der Test-Server für
        // das Szene setzen vorsieht
        String targetRelativeToUploadedQuest = settings.uploadedQuestPath().toPath().relativize(scenePath.toPath()).toString();
        String target = settings.testServerUrl() + "api/scenetest.php"
                + "?quest=" + URLEncoder.encode(settings.testServerQuestName(), StandardCharsets.UTF_8)
                + "&scene=" + URLEncoder.encode(FilenameUtils.removeExtension(targetRelativeToUploadedQuest)
                        .replace(File.separatorChar, '/'), StandardCharsets.UTF_8);
        try {
            URL targetURL = new URL(target);
            HttpURLConnection httpCon = (HttpURLConnection) targetURL.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setConnectTimeout(60000);
            httpCon.setReadTimeout(60000);
            httpCon.setRequestProperty("Accept-Encoding", "identity");
            httpCon.setRequestProperty("Authorization", authHeaderValue(settings));
            // Only 202 Accepted counts as success.
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {
                throw new ApiServerException(target, "Fehler beim Setzen einer Szenen auf dem Testserver",
                        httpCon.getResponseCode(), httpCon) {
                };
            }
        } catch (IOException exc) {
            throw new ApiClientException(target, "Fehler beim Setzen einer Szenen auf dem Testserver",
                    exc.getMessage());
        }
    }
    
    
    private static String authHeaderValue(TestServerSettings settings) {
        String auth = settings.testServerUsername() + ":"
                + new String(settings.testServerPassword());
        // The credentials are "user:password" as UTF-8 bytes, then Base64. For example, "a:b"
        // gives "Basic YTpi".
        byte[] encodedAuth = Base64.getEncoder().encode(
                auth.getBytes(StandardCharsets.UTF_8));
        return "Basic " + new String(encodedAuth);
    }
    
    
    /**
     * Never throws. Returns "" for a null stream; otherwise the text starts with a newline so that
     * parts can be concatenated.
     */
    private static String fetchResponse(URL url, Callable<InputStream> inputStreamSupplier) {
        try {
            InputStream inputStream = inputStreamSupplier.call();
            if (inputStream == null) {
                return "";
            }
            try {
                return "\n" + new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                        .lines()
                        .collect(Collectors.joining("\n"));
            } catch (Exception exc) {
                String message = exc.getMessage();
                if (message == null) {
                    // For exceptions without a message, the class and the URL are given instead,
                    // so the text is never "null".
                    return "\n" + exc.getClass() + " while fetching\n" + url;
                }
                return "\n" + exc.getMessage();
            }
        } catch (Exception exc) {
            return "\n" + exc.getMessage();
        }
    }
}
