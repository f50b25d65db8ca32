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
	public interface TestServerSettings {
		String testServerUsername();

		char[] testServerPassword();

		String testServerUrl();

		String testServerQuestName();

		File uploadedQuestPath();
	}

	public static abstract class ApiException extends Exception {
		private String url, title;

		public ApiException(String url, String title, String message) {
			super(message);
			this.url = url;
			this.title = title;
		}

		public String getURL() {
			return url;
		}

		public String getTitle() {
			return title;
		}
	}

	public static class ApiClientException extends ApiException {
		public ApiClientException(String url, String title, String message) {
			super(url, title, message);
		}
	}

	public static class ApiServerException extends ApiException {
		public ApiServerException(String url, String title, int httpCode,
				HttpURLConnection httpCon) {
			super(url, title + " (Code " + httpCode + ")", createMessage(httpCon));
		}

		private static String createMessage(HttpURLConnection httpCon) {
			return
				fetchResponse(httpCon.getURL(), httpCon::getErrorStream) +
				fetchResponse(httpCon.getURL(), httpCon::getInputStream);
		}
	}

	public static String questUpload(TestServerSettings settings, String zipFileName) throws ApiException {
		String target = settings.testServerUrl()
			+ "api/questupload.php?deleteQuestVars=true&deleteHeroVars=true";
		try {
			URL targetURL = new URL(target);
			HttpURLConnection httpCon = (HttpURLConnection) targetURL
					.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.setConnectTimeout(60 * 1000);
			httpCon.setReadTimeout(60 * 1000);
			httpCon.setRequestProperty("Authorization",
					authHeaderValue(settings));
			httpCon.setRequestProperty("Content-Type", "application/zip");
			httpCon.setRequestProperty("Accept-Encoding", "identity"); // disable gzip
			File zipFile = new File(zipFileName);
			try (InputStream zipInputStream = new FileInputStream(zipFile)) {
				IOUtils.copy(zipInputStream, httpCon.getOutputStream());
			}

			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new ApiServerException(target,
						"Fehler beim Hochladen der Quest zum Test-Server",
						httpCon.getResponseCode(), httpCon) {
				};
			Properties properties = new Properties();
			properties.load(httpCon.getInputStream());
			return properties.getProperty("targetQuestName");
		} catch (IOException exc) {
			throw new ApiClientException(target,
					"Fehler beim Hochladen der Quest zum Test-Server",
					exc.getMessage());
		}
	}

	public static void sceneUpload(TestServerSettings settings, File scenePath,
			String source) throws ApiException {
		String targetRelativeToUploadedQuest = settings.uploadedQuestPath()
				.toPath().relativize(scenePath.toPath()).toString();
		String target = settings.testServerUrl() + "api/sceneupload.php?quest="
				+ settings.testServerQuestName() + "&scene="
				+ FilenameUtils.removeExtension(targetRelativeToUploadedQuest);
		try {
			URL targetURL = new URL(target);
			HttpURLConnection httpCon = (HttpURLConnection) targetURL
					.openConnection();
			httpCon.setRequestMethod("PUT");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.setConnectTimeout(60 * 1000);
			httpCon.setReadTimeout(60 * 1000);
			httpCon.setRequestProperty("Accept-Encoding", "identity"); // disable gzip
			httpCon.setRequestProperty("Content-Type", "text/xml");
			httpCon.setRequestProperty("Authorization",
					authHeaderValue(settings));
			OutputStreamWriter out = new OutputStreamWriter(
					httpCon.getOutputStream(), StandardCharsets.UTF_8);
			out.write(source);
			out.close();

			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				throw new ApiServerException(target,
						"Fehler beim Szenen-Upload zum Testserver",
						httpCon.getResponseCode(), httpCon) {
				};
		} catch (IOException exc) {
			throw new ApiClientException(target,
					"Fehler beim Szenen-Upload zum Testserver", exc.getMessage());
		}
	}

	public static void sceneDelete(UISettingsManager settings, File scenePath) throws ApiException {
		String targetRelativeToUploadedQuest = settings.uploadedQuestPath()
				.toPath().relativize(scenePath.toPath()).toString();
		String target = settings.testServerUrl() + "api/sceneupload.php?quest="
				+ settings.testServerQuestName() + "&scene="
				+ FilenameUtils.removeExtension(targetRelativeToUploadedQuest);
		try {
			URL targetURL = new URL(target);
			HttpURLConnection httpCon = (HttpURLConnection) targetURL
					.openConnection();
			httpCon.setRequestMethod("DELETE");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.setConnectTimeout(60 * 1000);
			httpCon.setReadTimeout(60 * 1000);
			httpCon.setRequestProperty("Accept-Encoding", "identity"); // disable gzip
			httpCon.setRequestProperty("Authorization",
					authHeaderValue(settings));

			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT)
				throw new ApiServerException(target,
						"Fehler beim Löschen der Szenen-Datei vom Testserver",
						httpCon.getResponseCode(), httpCon) {
				};
		} catch (IOException exc) {
			throw new ApiClientException(target,
					"Fehler beim Löschen der Szenen-Datei vom Testserver",
					exc.getMessage());
		}
	}

	public static void sceneTest(UISettingsManager settings, File scenePath) throws ApiException {
		String targetRelativeToUploadedQuest = settings.uploadedQuestPath()
				.toPath().relativize(scenePath.toPath()).toString();
		String target = settings.testServerUrl() + "api/scenetest.php?quest="
				+ settings.testServerQuestName() + "&scene="
				+ FilenameUtils.removeExtension(targetRelativeToUploadedQuest);
		try {
			URL targetURL = new URL(target);
			HttpURLConnection httpCon = (HttpURLConnection) targetURL
					.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.setConnectTimeout(60 * 1000);
			httpCon.setReadTimeout(60 * 1000);
			httpCon.setRequestProperty("Accept-Encoding", "identity"); // disable gzip
			httpCon.setRequestProperty("Authorization",
					authHeaderValue(settings));

			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED)
				throw new ApiServerException(target,
						"Fehler beim Setzen einer Szenen auf dem Testserver",
						httpCon.getResponseCode(), httpCon) {
				};
		} catch (IOException exc) {
			throw new ApiClientException(target,
					"Fehler beim Setzen einer Szenen auf dem Testserver",
					exc.getMessage());
		}
	}

	private static String authHeaderValue(TestServerSettings settings) {
		String auth = settings.testServerUsername() + ":" + new String(settings.testServerPassword());
		byte[] encodedAuth = Base64.getEncoder().encode(
				auth.getBytes(StandardCharsets.UTF_8));
		String authHeader = "Basic " + new String(encodedAuth);
		return authHeader;
	}

	private static String fetchResponse(URL url, Callable<InputStream> inputStreamSupplier) {
		try {
			InputStream inputStream = inputStreamSupplier.call();
			if(inputStream == null)
				return "";
			try {
				return "\n" + new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
						.lines().collect(Collectors.joining("\n"));
			}
			catch(Exception exc) {
				String message = exc.getMessage();
				return message == null
						? "\n" + exc.getClass() + " while fetching\n" + url
						: "\n" + exc.getMessage();
			}
		} catch (Exception exc2) {
			return "\n" + exc2.getMessage();
		}
	}
}
