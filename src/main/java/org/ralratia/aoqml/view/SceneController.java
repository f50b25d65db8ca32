package org.ralratia.aoqml.view;

import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

import org.ralratia.aoqml.model.Scene;

/**
 * Reagiert auf Doppelklick und Kontextmenü eines Szenen-Knotens im Graphen.
 */
public interface SceneController {

	void open(JInternalFrame graphFrame, Scene scene);

	/**
	 * The menu is anchored to the component and position taken from e.
	 */
	JPopupMenu popupMenu(JInternalFrame graphFrame, Scene scene, MouseEvent e);
}
