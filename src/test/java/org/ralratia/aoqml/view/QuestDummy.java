/*
 * A Quest with no folder behind it: scene sources read as empty, writes are dropped, and there are
 * no scene names, config bytes, source files or path.
 */
package org.ralratia.aoqml.view;

import java.io.File;

import org.ralratia.aoqml.model.Quest;

/**
 * A quest for tests whose scenes have empty sources and no files.
 */
public class QuestDummy extends Quest {

	public QuestDummy(String name) {
		super(name);
	}

	@Override
	public String getSceneSource(String sceneName) {
		return "";
	}

	@Override
	public void setSceneSource(String sceneName, String source) {
	}

	@Override
	public File getSceneSourceFile(String sceneName) {
		return null;
	}

	@Override
	public String[] getSceneNames() {
		return new String[0];
	}

	@Override
	public byte[] getConfigAsBytes() {
		return new byte[0];
	}

	@Override
	public File getPath() {
		return null;
	}
}
