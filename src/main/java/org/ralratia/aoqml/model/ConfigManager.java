package org.ralratia.aoqml.model;

import java.io.IOException;

/**
 * Speichert den Editor-Zustand einer Quest (Szenen-Positionen, Quest-Notizen)
 * als Bytes.
 */
public interface ConfigManager {

	/**
	 * @return der gespeicherte Zustand, leer wenn noch keiner gespeichert wurde
	 */
	byte[] load() throws IOException;

	/**
	 * Replaces the whole stored state with the given bytes.
	 */
	void save(byte[] config) throws IOException;
}
