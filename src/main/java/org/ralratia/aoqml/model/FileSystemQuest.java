/*
 * Maps a quest onto a directory tree in which every regular '.xml' file is a scene named by its
 * relative path without the extension. load() registers those scenes, restores stored positions
 * and notes through the ConfigManager, and then parses every scene against the XSD; parsing adds
 * the relations. Positions and notes travel as an XML Properties document that getConfigAsBytes
 * builds and loadConfig reads. Because Scene.setPosition calls saveConfig, the loading flag stops
 * the store from being rewritten while positions are being applied.
 */
package org.ralratia.aoqml.model;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.aoqml.view.ProgressMonitor;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Eine Quest in einem Verzeichnis: jede Szene ist eine Datei '&lt;name&gt;.xml',
 * Szenen in Unterverzeichnissen heißen "sub/name". Positionen und Notizen
 * verwaltet der {@link ConfigManager}.
 */
public class FileSystemQuest extends Quest {

	/**
	 * Property keys: the notes text sits under "notes", and each position sits under "position."
	 * plus the scene name with the value "x,y".
	 */
	private static final String NOTES = "notes";
	private static final String POSITION = "position.";

	private final ConfigManager configManager;
	private final XSDFactory xsdFactory;
	private final File dir;
	private final Map<String, Point2D> storedPositions = new HashMap<>();
	/**
	 * True only inside loadConfig, so that setPosition calls made there do not save the
	 * half-restored state.
	 */
	private boolean loading;
	/**
	 * Scene.getDocument sets the anchor to the position of the scene being parsed, so target
	 * scenes found in it are placed beside it; the counter stacks them.
	 */
	private Point2D defaultPositionAnchor;
	private int scenesNearAnchor;

	public FileSystemQuest(ConfigManager configManager, XSDFactory xsdFactory, File dir) {
		super(dir.getName());
		this.configManager = configManager;
		this.xsdFactory = xsdFactory;
		this.dir = dir;
	}

	/**
	 * Nimmt alle Szenen-Dateien auf, lädt die Konfiguration, liest jede Szene
	 * und schließt danach den Fortschrittsdialog (falls vorhanden).
	 */
	public void load(ProgressMonitor progress) {
		// When separateSubQuests() is true, scenes in subdirectories are not added here.
		for (String sceneName : getSceneNames()) {
			if (!separateSubQuests() || !sceneName.contains("/")) {
				addScene(sceneName);
			}
		}
		// Runs after the scenes are added, so that stored positions can be applied to vertices
		// that already exist.
		loadConfig();
		// Iterates a copy because parsing a scene adds relations and target scenes to the graph.
		for (Scene scene : new ArrayList<>(getGraph().getVertices())) {
			scene.getDocument();
		}
		if (progress != null) {
			progress.close();
		}
	}

	public Scene getScene(String name, boolean create) {
		return getScene(null, name, create);
	}

	@Override
	public Scene addScene(Scene scene) {
		Scene added = super.addScene(scene);
		if (added != null && added.getPosition() == null) {
			Point2D stored = storedPositions.get(added.getName());
			if (stored != null) {
				added.setPosition(stored);
			} else if (defaultPositionAnchor != null && new UISettingsManager().newVertexAlignNearby()) {
				scenesNearAnchor++;
				added.setPosition(new Point2D.Double(defaultPositionAnchor.getX() + 160,
						defaultPositionAnchor.getY() + 60 * (scenesNearAnchor - 1)));
			}
		}
		return added;
	}

	/**
	 * Löscht mit der verwaisten Szene auch ihre Datei und ihre gespeicherte Position.
	 */
	@Override
	public boolean deleteScene(Scene scene) {
		if (!super.deleteScene(scene)) {
			return false;
		}
		// Reached only when the base class has removed the scene; the file may already be missing.
		File file = getSceneSourceFile(scene.getName());
		if (file != null) {
			file.delete();
		}
		storedPositions.remove(scene.getName());
		// Saves the configuration again so the removed position is dropped from the store.
		saveConfig();
		return true;
	}

	@Override
	public void setDefaultPositionAnchor(Point2D position) {
		defaultPositionAnchor = position;
		scenesNearAnchor = 0;
	}

	@Override
	public String getSceneSource(String sceneName) throws IOException {
		File file = getSceneSourceFile(sceneName);
		// A missing scene file yields an empty source, not an exception.
		return file == null ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void setSceneSource(String sceneName, String source) throws IOException {
		File file = new File(dir, sceneName + ".xml");
		// Creates the parent folders needed by names such as "sub/name".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public File getSceneSourceFile(String sceneName) {
		File file = new File(dir, sceneName + ".xml");
		// Returns null unless a regular file exists, so directories and missing files are treated
		// alike.
		return file.isFile() ? file : null;
	}

	/**
	 * Liest die Szene und prüft sie gegen das XSD: die Fehlermeldungen stehen
	 * zeilenweise in der Meldung, je Meldung eine Zeilennummer.
	 */
	@Override
	public SceneDocument getSceneDoc(String sceneName) {
		File file = getSceneSourceFile(sceneName);
		if (file == null) {
			return null;
		}
		List<String> messages = new ArrayList<>();
		List<Integer> lines = new ArrayList<>();
		// Warnings are ignored. Errors are stored as "[line:column] message" together with their
		// line. A fatal error is stored and then rethrown to stop the parse, and the catch below
		// does not record it a second time.
		ErrorHandler errorHandler = new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) {
			}

			@Override
			public void error(SAXParseException exception) {
				messages.add("[" + exception.getLineNumber() + ":" + exception.getColumnNumber() + "] "
						+ exception.getMessage());
				lines.add(exception.getLineNumber());
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				error(exception);
				throw exception;
			}
		};
		Document dom = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(new StreamSource(xsdFactory.getXsdScheme())));
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(errorHandler);
			dom = builder.parse(file);
		} catch (SAXParseException exc) {
			// schon vom ErrorHandler gemeldet
		} catch (Exception exc) {
			// Failures other than parse errors, such as schema or setup problems, carry no
			// position, so a null line keeps the two lists the same length.
			messages.add(exc.getMessage());
			lines.add(null);
		}
		// The DOM stays null whenever parsing was stopped or failed.
		return new SceneDocument(dom, String.join("\n", messages), lines);
	}

	@Override
	void saveConfig() {
		if (configManager == null || loading) {
			return;
		}
		try {
			configManager.save(getConfigAsBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	void loadConfig() {
		if (configManager == null) {
			return;
		}
		loading = true;
		try {
			byte[] config = configManager.load();
			// An empty or missing store leaves everything unchanged; the finally block still
			// clears the loading flag.
			if (config.length == 0) {
				return;
			}
			Properties properties = new Properties();
			properties.loadFromXML(new ByteArrayInputStream(config));
			for (String key : properties.stringPropertyNames()) {
				if (key.startsWith(POSITION)) {
					// For example, "12.5,40.0" becomes the point (12.5, 40.0).
					String[] xy = properties.getProperty(key).split(",");
					storedPositions.put(key.substring(POSITION.length()),
							new Point2D.Double(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
				}
			}
			for (Scene scene : getGraph().getVertices()) {
				Point2D stored = storedPositions.get(scene.getName());
				if (stored != null) {
					scene.setPosition(stored);
				}
			}
			// Runs even without a notes entry, in which case the notes are set to null.
			setNotes(properties.getProperty(NOTES));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			loading = false;
		}
	}

	@Override
	public String[] getSceneNames() {
		Path root = dir.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			// Walks all subdirectories and turns system separators into '/'; for example,
			// "sub\a.xml" on Windows becomes "sub/a". The names are sorted.
			return files.filter(path -> path.toString().endsWith(".xml") && Files.isRegularFile(path))
					.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/'))
					.map(name -> name.substring(0, name.length() - ".xml".length()))
					.sorted()
					.toArray(String[]::new);
		} catch (IOException e) {
			// An unreadable directory yields no scenes instead of an error.
			return new String[0];
		}
	}

	@Override
	public byte[] getConfigAsBytes() {
		Properties properties = new Properties();
		if (getNotes() != null) {
			properties.setProperty(NOTES, getNotes());
		}
		for (Scene scene : getGraph().getVertices()) {
			Point2D position = scene.getPosition();
			if (position != null) {
				// Only scenes that have a position are stored; their positions are written as
				// "x,y".
				properties.setProperty(POSITION + scene.getName(), position.getX() + "," + position.getY());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// An IOException while writing to the in-memory stream is rethrown unchecked.
			properties.storeToXML(out, "AOQML-Editor", StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	@Override
	public File getPath() {
		return dir;
	}

	/**
	 * Schreibt die Konfiguration und alle Szenen in eine Zip-Datei.
	 */
	public void zipQuest(File zipFile) {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// The configuration entry comes first, followed by each scene under its relative name
			// plus ".xml".
			out.putNextEntry(new ZipEntry(".aoqml-editor"));
			out.write(getConfigAsBytes());
			for (String scene : getSceneNames()) {
				out.putNextEntry(new ZipEntry(scene + ".xml"));
				out.write(getSceneSource(scene).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new RuntimeException("Die Quest konnte nicht in die Datei '" + zipFile.getAbsolutePath()
					+ "' gezippt werden: " + e.getMessage(), e);
		}
	}
}
