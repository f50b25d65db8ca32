/*
 * Tests QuestGraphFrame against an ExampleQuest, with the test class itself acting as the frame's
 * SceneController: open and popupMenu record the last scene they receive, so mouse-driven tests
 * can check which vertex was hit. The constructor builds three anonymous Scene stubs with fixed
 * isDocument and isValidXML answers, one for each of the no-document, invalid and valid cases
 * checked by the paint and tooltip transformer tests. The Jemmy-based UI tests are marked ignored.
 */
package org.ralratia.aoqml.view;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.SceneDocument;
import org.ralratia.aoqml.model.mock.ExampleQuest;
import org.ralratia.aoqml.util.SwingHelper;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.netbeans.jemmy.QueueTool;
import org.netbeans.jemmy.operators.ComponentOperator;
import org.netbeans.jemmy.operators.JButtonOperator;
import org.netbeans.jemmy.operators.JFrameOperator;
import org.netbeans.jemmy.operators.JInternalFrameOperator;
import org.netbeans.jemmy.operators.JRadioButtonOperator;
import org.netbeans.jemmy.util.NameComponentChooser;

public class QuestGraphFrameTest implements SceneController {

	public QuestGraphFrameTest() {
		// Field initializers run before this constructor body, so both frame and quest already
		// exist when init is called.
		frame.init(quest);
		noDocScene = new Scene(quest,"no-doc") {
			@Override
			public boolean isDocument() {
				return false;
			}
		};
		// Must be assigned before invalidDocScene is created, because that stub's document
		// captures this list at construction.
		errorlines = new ArrayList<Integer>();
		invalidDocScene = new Scene(quest,"invalid" ) {
			// The message "some XML error" is what the tooltip test expects to see in parentheses.
			SceneDocument doc = new SceneDocument(null, "some XML error", errorlines);		
			@Override
			public boolean isDocument() {
				return true;
			}
			@Override
			public boolean isValidXML() {
				return false;
			}
			@Override 
			public SceneDocument getDocument() {
				return this.doc;
			}
		};
		// Unlike the invalid stub, this one does not override getDocument.
		validDocScene = new Scene(quest,"valid") {
			@Override
			public boolean isDocument() {
				return true;
			}
			
			@Override
			public boolean isValidXML() {
				return true;
			}
		};
	}

	ExampleQuest quest = new ExampleQuest();
	QuestGraphFrame frame = new QuestGraphFrame();
	Scene noDocScene;
	List<Integer> errorlines;
	Scene invalidDocScene;
	Scene validDocScene;

	private Scene lastScenePopupMenu;
	private Scene lastSceneOpen;
	
	/**
	 * JUnit 4 creates a new instance per test, so each test gets a freshly built frame before the
	 * controller is registered here.
	 */
	@Before
	public void init() {
		frame.setVertexController(this);
	}
	
	@Test
	public void testCtor() {
		Assert.assertEquals("Quest: example-quest", frame.getTitle());
		Assert.assertTrue(frame.isVisible());

		VisualizationViewer<Scene, Relation> viewer = findVisualizationViewer(frame.getContentPane());
		Assert.assertNotNull(viewer);
		// The viewer must show the quest's own graph instance, not a copy built elsewhere.
		Assert.assertEquals(quest.getGraph(), viewer.getGraphLayout().getGraph());
		Assert.assertEquals(viewer, frame.getVisualizationViewer());
		
		// The expected class comes from calling the factory directly, so the test only requires
		// that a component of the same class is inside the frame.
		Class<?> expectedZoomControlClass = frame.createZoomControls().getClass();
		Object zoomControl = SwingHelper.findComponent(frame, expectedZoomControlClass);
		Assert.assertNotNull(zoomControl);
		Assert.assertEquals(expectedZoomControlClass, zoomControl.getClass());
		
		Class<?> expectedModeControlClass = frame.createModeControls().getClass();
		Object modeControl = SwingHelper.findComponent(frame, expectedModeControlClass);
		Assert.assertNotNull(modeControl);
		Assert.assertEquals(expectedModeControlClass, modeControl.getClass());

	}

	@Ignore("Jemmy seems to have problems with internal frames :-)")	
	@Test
	public void testSceneDoubleClick() {
		
		Scene sceneDummy = quest.addScene("dont-click-me");
		sceneDummy.setPosition(new Point2D.Double(400, 500));
		Scene sceneToOpen = quest.addScene("click-me");
		sceneToOpen.setPosition(new Point2D.Double(500, 600));
		
		ComponentOperator compOp = new ComponentOperator(frame.getVisualizationViewer());
		
		// The point (501, 601) lies one pixel from sceneToOpen at (500, 600) and far from the
		// dummy at (400, 500).
		compOp.clickMouse(501, 601, 2, 1);
		
		Assert.assertEquals(sceneToOpen, lastSceneOpen);

	}

	@Ignore("Jemmy seems to have problems with internal frames :-)")
	@Test
	public void testSceneRightMouseKey() throws InterruptedException {
		
		Thread.sleep(500);
		
		Scene sceneDummy = quest.addScene("dont-click-me");
		sceneDummy.setPosition(new Point2D.Double(500, 600));
		Scene sceneToOpen = quest.addScene("click-me");
		// Positions are swapped compared with the double-click test, so the clicked scene here
		// sits at (400, 500).
		sceneToOpen.setPosition(new Point2D.Double(400, 500));
		
		ComponentOperator compOp = new ComponentOperator(frame.getVisualizationViewer());
		
		// The point (405, 505) is five pixels from sceneToOpen and away from the dummy at (500,
		// 600).
		compOp.clickMouse(405, 505, 1, 3);
		
		Assert.assertEquals(sceneToOpen, lastScenePopupMenu);
		
	}
	
	@Ignore("Jemmy seems to have problems with internal frames :-)")
	@Test
	public void modeControlsTest() {
		
		JInternalFrameOperator frameOp = new JInternalFrameOperator(frame);
		
		JRadioButtonOperator pickButtonOp = new JRadioButtonOperator(frameOp, new NameComponentChooser("pick"));
		Assert.assertNotNull(pickButtonOp);
		Assert.assertTrue(pickButtonOp.isSelected());
		
		JRadioButtonOperator transformButtonOp = new JRadioButtonOperator(frameOp, new NameComponentChooser("transform"));
		Assert.assertNotNull(transformButtonOp);
		Assert.assertFalse(transformButtonOp.isSelected());
		
		// Each waitEmpty(100) waits until the event queue has stayed empty for 100 ms, so every
		// push is handled before the next step.
		new QueueTool().waitEmpty(100);
		transformButtonOp.push();
		new QueueTool().waitEmpty(100);
		pickButtonOp.push();
		new QueueTool().waitEmpty(100);
		
	}

	@Ignore("Jemmy seems to have problems with internal frames :-)")
	@Test
	public void zoomControlsTest() {
		// Index 0 selects the first matching top-level frame.
		JFrameOperator frameOp = new JFrameOperator(0);
		JButtonOperator plusButtonOp = new JButtonOperator(frameOp, new NameComponentChooser("plus"));
		Assert.assertNotNull(plusButtonOp);

		JButtonOperator minusButtonOp = new JButtonOperator(frameOp, new NameComponentChooser("minus"));
		Assert.assertNotNull(minusButtonOp);

		new QueueTool().waitEmpty(100);

		minusButtonOp.push();
		new QueueTool().waitEmpty(100);

		plusButtonOp.push();
		new QueueTool().waitEmpty(100);

	}
	
	@Test
	public void vertexToPaintTransformerTest() {
		// Red, yellow and green stand for no document, an invalid document and a valid document.
		Assert.assertEquals(Color.RED, frame.vertexToPaintTransformer.transform(noDocScene));
		Assert.assertEquals(Color.YELLOW, frame.vertexToPaintTransformer.transform(invalidDocScene));
		Assert.assertEquals(Color.GREEN, frame.vertexToPaintTransformer.transform(validDocScene));
	}
	
	@Test
	public void sceneToTooltipTransformerTest() {
		Assert.assertEquals("Szene 'no-doc' hat noch kein AOQML Dokument", frame.sceneToTooltipTransformer.transform(noDocScene));
		// For an invalid document the tooltip appends the document's message in parentheses.
		Assert.assertEquals("Szene 'invalid' hat ein defektes AOQML Dokument (some XML error)", frame.sceneToTooltipTransformer.transform(invalidDocScene));
		Assert.assertEquals("Szene 'valid' hat ein korrektes AOQML Dokument", frame.sceneToTooltipTransformer.transform(validDocScene));
	}

	private VisualizationViewer<Scene, Relation> findVisualizationViewer(Container container) {
		return SwingHelper.findComponent(container, VisualizationViewer.class);
	}

	@Test
	public void testActionPerformed() {
	}

	@Test
	public void saveQuestReportsAFailedWrite() throws Exception {
		// A fresh, empty temporary directory is the save target; saveQuest must throw a
		// RuntimeException whose message contains that directory's absolute path.
		File folder = Files.createTempDirectory("aoqml-save").toFile();
		RuntimeException failure = Assert.assertThrows(RuntimeException.class, () -> frame.saveQuest(folder));
		// The message is passed as the assertion text so a failing check shows what was actually
		// reported.
		Assert.assertTrue(failure.getMessage(), failure.getMessage().contains(folder.getAbsolutePath()));
	}

	@Override
	public void open(JInternalFrame parent, Scene scene) {
		// Recorded for testSceneDoubleClick to compare against the scene that was clicked.
		lastSceneOpen = scene;
	}

	@Override
	public JPopupMenu popupMenu(JInternalFrame parent, Scene scene, MouseEvent e) {
		lastScenePopupMenu = scene;
		// Only the scene is recorded; no menu is returned.
		return null;
	}

}
