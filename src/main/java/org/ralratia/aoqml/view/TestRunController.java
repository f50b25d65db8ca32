/*
 * Keeps at most one test frame per quest in a static map. startRun restarts the existing frame for
 * the quest, or builds a new one linked to that quest's graph window, registers it and adds a
 * listener that unregisters it when it closes. sceneSaved forwards to the frame of the saved
 * scene's quest. The map is only touched while holding the class lock, including inside the close
 * listener.
 */
package org.ralratia.aoqml.view;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.Icons;

public class TestRunController {

	private static final HashMap<Quest, QuestTestFrame> openTestFrames = new HashMap<>();

	private TestRunController() {
	}

	/** starts a test run for the quest of the given scene */
	synchronized static public void startRun(Scene startScene) {
		Quest quest = startScene.getQuest();
		QuestTestFrame existingFrame = openTestFrames.get(quest);
		if (existingFrame != null) {
			// A second request for the same quest restarts the open frame at the new scene, and
			// the graph window it was linked to at creation stays the same.
			existingFrame.toTop();
			existingFrame.startAt(startScene);
			return;
		}
		QuestGraphFrame graphFrame = findGraphFrame(quest);
		QuestTestFrame frame = new QuestTestFrame(graphFrame, startScene);
		openTestFrames.put(quest, frame);
		frame.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				synchronized (TestRunController.class) {
					// Removal goes by value because the listener only has the frame; it drops the
					// first entry that maps to this frame.
					openTestFrames.values().remove(e.getInternalFrame());
				}
			}
		});
		Editor.getInstance().getDesktop().add(frame);
		if (graphFrame != null) {
			// overlapping the right half of the graph window
			frame.setLocation(Math.max(0, graphFrame.getX() + graphFrame.getWidth() / 2 - 100), graphFrame.getY() + 30);
			frame.setSize(Math.max(600, graphFrame.getWidth() / 2),
					Math.max(420, graphFrame.getHeight() - 60));
		} else {
			frame.setSize(680, 560);
		}
		frame.setVisible(true);
		frame.toTop();
	}

	/** announced after a scene was saved */
	synchronized static public void sceneSaved(Scene scene) {
		QuestTestFrame frame = openTestFrames.get(scene.getQuest());
		if (frame != null) {
			frame.sceneSaved(scene);
		}
	}

	private static QuestGraphFrame findGraphFrame(Quest quest) {
		for (int n = 0; n < Editor.getQuestGraphFrameCount(); n++) {
			QuestGraphFrame graphFrame = Editor.getQuestGraphFrame(n);
			// Quests are compared by identity, and the first matching graph window is used.
			if (graphFrame.getQuest() == quest) {
				return graphFrame;
			}
		}
		return null;
	}

	/** menu entry for the scene context menu */
	static public Action createTestRunAction(final Scene scene) {
		Action action = new AbstractAction("Testlauf ab hier") {
			@Override
			public void actionPerformed(ActionEvent e) {
				startRun(scene);
			}
		};
		action.putValue(Action.SMALL_ICON, Icons.menu("test-run"));
		return action;
	}
}
