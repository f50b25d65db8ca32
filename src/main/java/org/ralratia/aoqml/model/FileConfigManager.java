package org.ralratia.aoqml.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * {@link ConfigManager} auf einer Datei, z. B. der Datei '.aoqml-editor' im
 * Quest-Verzeichnis.
 */
public class FileConfigManager implements ConfigManager {

	private final File file;

	public FileConfigManager(File file) {
		this.file = file;
	}

	@Override
	public byte[] load() throws IOException {
		// A missing file reads as an empty array, which callers treat as no saved state yet.
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	@Override
	public void save(byte[] config) throws IOException {
		Files.write(file.toPath(), config);
	}
}
