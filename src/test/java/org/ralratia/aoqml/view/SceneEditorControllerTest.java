/*
 * Exercises SceneEditorController on a scene from the example quest: one test opens it, one builds
 * its popup menu, and two create its open and delete actions. Before each test the editor is
 * started and a visible frame holding an internal frame is built to serve as the parent passed to
 * the controller. After each test that frame is disposed and the editor instance is closed.
 */
package org.ralratia.aoqml.view;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.mock.ExampleQuest;
import org.ralratia.aoqml.util.SwingHelper;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Testet die {@link SceneEditorController}-Klasse.
 */
public class SceneEditorControllerTest {

	private SceneEditorController controller;
	
	private ExampleQuest quest;
	private Scene scene;
	private JFrame dummyFrame;
	private JInternalFrame dummyGraphFrame;
	
	@Before
	public void init() {
		Editor.main();
		
		dummyFrame = new JFrame();
		dummyGraphFrame = new JInternalFrame();
	    dummyFrame.setVisible(true);
		dummyFrame.add(dummyGraphFrame);
	    dummyGraphFrame.setVisible(true);

		quest = new ExampleQuest();
		controller = new SceneEditorController();
		// Setup stops here if the example quest has no scene named start.
		scene = quest.getScene(null, "start", false);
		Assert.assertNotNull(scene);
	}

	@After
	public void cleanup() {
	    dummyFrame.setVisible(false);
	    dummyFrame.dispose();
		Editor.getInstance().close();
	}

	@Test
	public void openTest() throws InterruptedException {
		controller.open(dummyGraphFrame, scene);
		// The opened frame is searched for inside the editor instance, not the dummy frame.
		QuestSceneFrame frame = SwingHelper.findComponent(Editor.getInstance(), QuestSceneFrame.class);
		Assert.assertNotNull(frame);
		// The trailing space is part of the expected title.
		Assert.assertEquals("Szene: [example-quest:start] ", frame.getTitle());
		frame.dispose();
	}
	
	@Test
	public void popupMenuTest() throws InterruptedException {
		// A synthetic event at the origin with no modifiers and zero clicks, not flagged as a
		// popup trigger.
		Component popupMenu = controller.popupMenu(dummyGraphFrame, scene, new MouseEvent(dummyGraphFrame, 0x0, 0L, 0x0, 0, 0, 0, false));
		Assert.assertNotNull(popupMenu);		
	}

	@Test
	public void createOpenActionTest() {
		Action action = controller.createOpenAction(dummyGraphFrame, scene);
		Assert.assertNotNull(action);
		Assert.assertEquals("Öffnen", action.getValue(Action.NAME));
		Assert.assertTrue(action.isEnabled());
	}

	@Test
	public void createDeleteActionTest() {
		Action action = controller.createDeleteAction(dummyGraphFrame, scene);
		Assert.assertNotNull(action);
		Assert.assertEquals("Löschen", action.getValue(Action.NAME));
		// Unlike the open action, delete is expected to be disabled for this scene.
		Assert.assertFalse(action.isEnabled());
	}

}
