/*
 * Opens, focuses and offers actions on scene editor frames inside a graph frame, keeping a
 * class-wide map from each scene to the frame that edits it. open reuses a mapped frame or builds
 * a new QuestSceneFrame, registers it with the shared observer and adds the closing listener,
 * which removes the map entry when that frame closes. popupMenu shows open, delete and test-run
 * entries at the mouse position, and the delete entry is enabled only for orphaned scenes. Both
 * open and the closing listener lock on the class object, so map reads and writes from any
 * instance are serialized.
 */
package org.ralratia.aoqml.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.api.RalratiaAPI;

/**
 * Controller für {@link Scene}-Instanzen.
 */
public class SceneEditorController implements SceneController {

	/**
	 * Static, so every controller instance shares it; open adds a scene only after finding no
	 * frame for it, which keeps at most one frame per scene.
	 */
	private static HashMap<Scene, QuestFrame> openScenes = new HashMap<>();
	/**
	 * A single observer is passed to every scene frame and has each new frame added as an
	 * observer.
	 */
	private static QuestnoteObserver questnoteObserver = new QuestnoteObserver(); 

	/**
	 * One shared instance is attached to every frame that open creates; it holds no state of its
	 * own.
	 */
	private static class SceneClosingListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			JInternalFrame closed = e.getInternalFrame();
			synchronized(SceneEditorController.class) {
				// The map is keyed by scene, so finding the entry for a closed frame means
				// scanning the keys; this check skips the scan for frames that were never mapped.
				if (openScenes.containsValue(closed)) {
					Iterator<Scene> keyIter = openScenes.keySet().iterator();
					Scene key = null;
					boolean found = false;

					while (keyIter.hasNext()) {
						key = keyIter.next();
						// Frames are compared with equals against the closed frame; the first
						// matching scene ends the loop.
						if (openScenes.get(key).equals(closed)) {
							found = true;
							break;
						}
					}

					// found guards against key still pointing at the last scene visited when no
					// value matched.
					if (found) {
						openScenes.remove(key);
					}
				}
			}
		}
	}
	private static SceneClosingListener sceneClosingListenerInstance = 
			new SceneClosingListener();

	/**
	 * Locks both the instance and the class; the class lock is the one shared with the closing
	 * listener.
	 */
	@Override
	public synchronized void open(JInternalFrame graphFrame, Scene scene) {
		synchronized(SceneEditorController.class) {
			// A scene that already has a frame is only brought to the top, with no second frame
			// created.
			QuestFrame myFrame = openScenes.get(scene);
			if (null != myFrame) {
				myFrame.toTop();
				return;
			}
			
			QuestSceneFrame frame = new QuestSceneFrame(graphFrame, scene, questnoteObserver);
			// Registering right after construction lets the frame receive notifications from the
			// shared observer.
			questnoteObserver.addObserver(frame);
			// frame sits on the right half of the graph frame
			frame.setLocation(graphFrame.getWidth() / 2 - 50, 50);
			// Example: a 1000 by 800 graph frame gives a location of (450, 50) and a size of 500
			// by 650.
			frame.setSize(graphFrame.getWidth() / 2, graphFrame.getHeight() - 150);
			frame.setVisible(true);
			frame.grabFocus();
			
			// The map entry and the closing listener are added together, so each mapped frame is
			// also one whose close removes its entry.
			openScenes.put(scene, frame);
			frame.addInternalFrameListener(sceneClosingListenerInstance);
		}
	}

	@Override
	public JPopupMenu popupMenu(JInternalFrame graphFrame, Scene scene, MouseEvent e) {
		JPopupMenu popup = new JPopupMenu();
		popup.add(new JMenuItem(createOpenAction(graphFrame, scene)));
		popup.add(new JMenuItem(createDeleteAction(graphFrame, scene)));
		popup.addSeparator();
		popup.add(new JMenuItem(TestRunController.createTestRunAction(scene)));
		// The menu is shown at the mouse event's position on its source component, then returned
		// to the caller.
		popup.show(e.getComponent(), e.getX(), e.getY());	
		return popup;
	}

	Action createOpenAction(final JInternalFrame graphFrame, final Scene scene) {
		return new AbstractAction("Öffnen") {
			@Override
			public void actionPerformed(ActionEvent e) {
				open(graphFrame, scene);				
			}
		};
	}

	Action createDeleteAction(final JInternalFrame graphFrame, final Scene scene) {		
		return new AbstractAction("Löschen") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// TODO: scene frame is not closed!
				if (JOptionPane.showConfirmDialog(graphFrame, 
						"Soll Szene '" + scene.getName() + "' wirklich gelöscht werden?",
						"Änderungen verwerfen?",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					UISettingsManager settings = new UISettingsManager();
					// The test-server status and the scene's source file are read before
					// deleteScene, so both describe the scene as it was before removal.
					boolean onTestServer = QuestSceneFrame.isOnTestServer(settings, scene);
					File sceneFile = scene.getQuest().getSceneSourceFile(scene.getName());
					// The scene is removed locally and the graph repainted before any server call,
					// so an API failure leaves the local deletion in place.
					scene.getQuest().deleteScene(scene);
					graphFrame.repaint();    										
					// The server copy is deleted only when the scene was on the test server; an
					// ApiException is shown in a dialog over the graph frame.
					if (onTestServer) {
						try {
							RalratiaAPI.sceneDelete(settings, sceneFile);
						} catch (RalratiaAPI.ApiException exc) {
							QuestSceneFrame.showApiException(graphFrame, exc);
						}
					}
				}
			}
			// Overriding isEnabled ties the menu entry's state to the scene: it is enabled only
			// while scene.isOrphaned() returns true.
			@Override
			public boolean isEnabled() {
				return scene.isOrphaned();
			}
		};
	}
}
