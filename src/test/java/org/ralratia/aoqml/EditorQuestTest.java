/*
 * Drives the running editor through its quest dialogs and graph window, checking the effect in the
 * frames, the quest model and the files on disk. Each test starts a fresh editor and preserves the
 * user's app settings file around the run. Dialogs are answered by handlers registered before the
 * action that opens them. Every action that touches Swing runs on the event thread through
 * GuiTestSupport.onEdt. Several tests build a second FileSystemQuest on the same folder to prove
 * that changes reached the quest's .aoqml-editor file rather than only the open model.
 */
package org.ralratia.aoqml;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.model.ChoiceRelation;
import org.ralratia.aoqml.model.FileConfigManager;
import org.ralratia.aoqml.model.FileSystemQuest;
import org.ralratia.aoqml.model.GoRelation;
import org.ralratia.aoqml.model.IncludeRelation;
import org.ralratia.aoqml.model.PendingRelation;
import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.SwingHelper;
import org.ralratia.aoqml.util.SystemWrapper;
import org.ralratia.aoqml.view.QuestGraphFrame;
import org.ralratia.aoqml.view.QuestSceneFrame;

/** Quest anlegen, Quest laden and the graph window of the started program. */
public class EditorQuestTest {

    /**
     * Settings file the editor keeps in the working directory; the tests may change it, so each
     * run saves and restores it.
     */
    private static final File APP_PROPERTIES = new File(System.getProperty("user.dir"), ".aoqmlEditor");

    /**
     * Snapshot of APP_PROPERTIES taken before the test, or null when the file did not exist.
     */
    private byte[] appProperties;
    /**
     * Preselected file the last answered folder chooser held before it was answered; used to check
     * which folder the editor proposes.
     */
    private File offered;

    @Before
    public void start() throws Exception {
        // The snapshot must be taken before the editor starts, because startup may already write
        // the file.
        appProperties = APP_PROPERTIES.exists() ? Files.readAllBytes(APP_PROPERTIES.toPath()) : null;
        GuiTestSupport.startEditor();
    }

    @After
    public void close() throws Exception {
        GuiTestSupport.closeEditor();
        // Restores the exact earlier bytes, or deletes a file the test created, so no test leaks
        // settings into the next.
        if (appProperties != null) {
            Files.write(APP_PROPERTIES.toPath(), appProperties);
        } else {
            Files.deleteIfExists(APP_PROPERTIES.toPath());
        }
    }

    /**
     * Answers the next dialog as a JFileChooser: a null folder cancels it, otherwise the folder is
     * selected and approved.
     */
    private void answerFolder(File folder, Runnable next) {
        GuiTestSupport.answerNextDialog(dialog -> {
            JFileChooser chooser = SwingHelper.findComponent(dialog, JFileChooser.class);
            // Recorded before any answer is given, so it holds what the editor preselected.
            offered = chooser.getSelectedFile();
            if (folder == null) {
                chooser.cancelSelection();
            } else {
                // Runs next before approving, so an answer that next registers is in place before
                // approval lets the editor continue to its following dialog.
                next.run();
                chooser.setSelectedFile(folder);
                chooser.approveSelection();
            }
        });
    }

    /**
     * Answers the next dialog as a JOptionPane; inputValue carries typed text (null when none is
     * needed) and value the pressed option, such as OK_OPTION.
     */
    private void answerOptionPane(Object inputValue, Object value) {
        GuiTestSupport.answerNextDialog(dialog -> {
            JOptionPane pane = SwingHelper.findComponent(dialog, JOptionPane.class);
            pane.setInputValue(inputValue);
            pane.setValue(value);
        });
    }

    /**
     * Answers the chooser with the folder, then takes the newest graph frame, which the code
     * assumes sits at the last index.
     */
    private QuestGraphFrame openQuest(File folder) throws Exception {
        answerFolder(folder, () -> { });
        GuiTestSupport.onEdt(Editor::chooseQuestDialog);
        return Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
    }

    private static Scene scene(QuestGraphFrame frame, String name) {
        return frame.getQuest().getScene(null, name, false);
    }

    /**
     * An already open quest must not keep the new quest from becoming the front frame at position
     * 0.
     */
    @Test
    public void createQuestMakesFolderGraphAndStartScene() throws Exception {
        openQuest(GuiTestSupport.questFolder("start", "<scene/>"));
        File base = Files.createTempDirectory("aoqml-base").toFile();
        // The folder chooser gets the base directory and then the name prompt gets "neue-quest";
        // the quest folder is expected as base/neue-quest.
        answerFolder(base, () -> answerOptionPane("neue-quest", JOptionPane.OK_OPTION));
        GuiTestSupport.onEdt(Editor::createQuestDialog);

        File folder = new File(base, "neue-quest");
        Assert.assertTrue(folder.isDirectory());
        QuestGraphFrame frame = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
        Assert.assertEquals("Quest: neue-quest", frame.getTitle());
        Assert.assertSame(Editor.getInstance().getDesktop(), frame.getParent());
        Assert.assertSame(frame, Editor.getInstance().getDesktop().getSelectedFrame());
        Assert.assertEquals(0, Editor.getInstance().getDesktop().getPosition(frame));
        Assert.assertEquals(folder, frame.getQuest().getPath());
        Assert.assertEquals(1, frame.getQuest().getGraph().getVertexCount());
        // A new quest holds exactly one vertex, the start scene, placed at (64, 32).
        Assert.assertEquals(new Point2D.Double(64, 32), scene(frame, "start").getPosition());
        Assert.assertTrue(new File(folder, ".aoqml-editor").isFile());
    }

    /**
     * Relations expected: choice start to a, go start to b, include a to b and pending a to fehlt,
     * giving four edges of four distinct classes.
     */
    @Test
    public void loadQuestShowsScenesRelationsPositionsAndRemembersFolder() throws Exception {
        File folder = GuiTestSupport.questFolder(
                "start", "<scene><quest status=\"running\"/><choice target=\"a\">A</choice><go target=\"b\"/></scene>",
                "a", "<scene><include target=\"b\"/><quest status=\"pending\" target=\"fehlt\"/></scene>",
                "b", "<scene><quest status=\"finished\"/></scene>");
        // Writes a position for scene a into the config file before the editor opens the folder,
        // so the load must read it back.
        FileSystemQuest saved = new FileSystemQuest(
                new FileConfigManager(new File(folder, ".aoqml-editor")), Editor.getInstance(), folder);
        saved.addScene("a").setPosition(new Point2D.Double(300, 120));

        QuestGraphFrame frame = openQuest(folder);
        Graph<Scene, Relation> graph = frame.getQuest().getGraph();
        Assert.assertEquals(Set.of("start", "a", "b", "fehlt"),
                graph.getVertices().stream().map(Scene::getName).collect(Collectors.toSet()));
        Assert.assertEquals(Set.of(ChoiceRelation.class, GoRelation.class, IncludeRelation.class, PendingRelation.class),
                graph.getEdges().stream().map(Object::getClass).collect(Collectors.toSet()));
        Assert.assertEquals(4, graph.getEdgeCount());
        Assert.assertTrue(scene(frame, "b").isDocument());
        // fehlt has no XML file and appears only as a pending target, so it is a vertex without a
        // document.
        Assert.assertFalse(scene(frame, "fehlt").isDocument());
        Assert.assertEquals(new Point2D.Double(300, 120), scene(frame, "a").getPosition());
        Assert.assertEquals(folder.getAbsolutePath(), SystemWrapper.getInstance().getProperty("lastQuest"));

        // After a restart the chooser is cancelled; it must still preselect the last loaded
        // folder, and cancelling must open no frame.
        GuiTestSupport.closeEditor();
        GuiTestSupport.startEditor();
        int frames = Editor.getQuestGraphFrameCount();
        answerFolder(null, null);
        GuiTestSupport.onEdt(Editor::chooseQuestDialog);
        Assert.assertEquals(folder.getAbsoluteFile(), offered);
        Assert.assertEquals(frames, Editor.getQuestGraphFrameCount());
    }

    @Test
    public void draggedPositionIsSavedInTheQuestFile() throws Exception {
        // Scene b has no file of its own and exists only as a choice target, yet its dragged
        // position must still be stored.
        File folder = GuiTestSupport.questFolder("start", "<scene><choice target=\"b\">B</choice></scene>");
        QuestGraphFrame frame = openQuest(folder);
        VisualizationViewer<?, ?> viewer = SwingHelper.findComponent(frame, VisualizationViewer.class);
        @SuppressWarnings("unchecked")
        VisualizationViewer<Scene, Relation> vv = (VisualizationViewer<Scene, Relation>) viewer;
        // Moving the vertex through the layout stands in for a mouse drag.
        GuiTestSupport.onEdt(() -> vv.getGraphLayout().setLocation(scene(frame, "b"), new Point2D.Double(321, 123)));

        FileSystemQuest reloaded = new FileSystemQuest(
                new FileConfigManager(new File(folder, ".aoqml-editor")), Editor.getInstance(), folder);
        reloaded.load(null);
        Assert.assertEquals(new Point2D.Double(321, 123), reloaded.getScene("b", false).getPosition());
    }

    /**
     * a is the target of a choice from start, so deleting it is disabled; waise has no incoming
     * relation.
     */
    @Test
    public void contextMenuDeletesOnlyOrphanedScenesAfterConfirmation() throws Exception {
        File folder = GuiTestSupport.questFolder(
                "start", "<scene><choice target=\"a\">A</choice></scene>",
                "a", "<scene/>",
                "waise", "<scene/>");
        QuestGraphFrame frame = openQuest(folder);
        // Giving waise a position puts it into .aoqml-editor, so the final check that the file no
        // longer names it tests real removal.
        GuiTestSupport.onEdt(() -> scene(frame, "waise").setPosition(new Point2D.Double(200, 100)));
        Assert.assertFalse(deleteItem(frame, "a").isEnabled());

        JMenuItem delete = deleteItem(frame, "waise");
        // Cancelling the confirmation must leave the scene untouched; only OK deletes the scene,
        // its XML file and its config entry.
        answerOptionPane(null, JOptionPane.CANCEL_OPTION);
        GuiTestSupport.onEdt(delete::doClick);
        Assert.assertNotNull(scene(frame, "waise"));
        answerOptionPane(null, JOptionPane.OK_OPTION);
        GuiTestSupport.onEdt(delete::doClick);
        Assert.assertNull(scene(frame, "waise"));
        Assert.assertNotNull(scene(frame, "a"));
        Assert.assertFalse(new File(folder, "waise.xml").exists());
        Assert.assertFalse(Files.readString(new File(folder, ".aoqml-editor").toPath()).contains("waise"));

        FileSystemQuest reloaded = new FileSystemQuest(
                new FileConfigManager(new File(folder, ".aoqml-editor")), Editor.getInstance(), folder);
        reloaded.load(null);
        Assert.assertNull(reloaded.getScene("waise", false));
        Assert.assertNotNull(reloaded.getScene("a", false));
    }

    /**
     * Builds the vertex popup menu for a right-click at (10, 10) and returns its "Löschen" item;
     * get throws if the menu has no such item.
     */
    private JMenuItem deleteItem(QuestGraphFrame frame, String sceneName) throws Exception {
        // One-element array so the lambda running on the event thread can hand the menu back.
        JPopupMenu[] popup = new JPopupMenu[1];
        GuiTestSupport.onEdt(() -> {
            VisualizationViewer<?, ?> vv = SwingHelper.findComponent(frame, VisualizationViewer.class);
            popup[0] = frame.getVertexController().popupMenu(frame, scene(frame, sceneName),
                    new MouseEvent(vv, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, true, MouseEvent.BUTTON3));
            // The menu is hidden at once; only its items are inspected.
            popup[0].setVisible(false);
        });
        return Arrays.stream(popup[0].getSubElements()).map(e -> (JMenuItem) e.getComponent())
                .filter(item -> "Löschen".equals(item.getText())).findFirst().get();
    }

    @Test
    public void doubleClickOpensTheSceneWindow() throws Exception {
        QuestGraphFrame frame = openQuest(GuiTestSupport.questFolder("start", "<scene/>"));
        Scene start = scene(frame, "start");
        int open = Editor.getOpenQuestSceneFrames().size();
        GuiTestSupport.onEdt(() -> {
            VisualizationViewer<?, ?> vv = SwingHelper.findComponent(frame, VisualizationViewer.class);
            // The scene position is in layout coordinates, so it is mapped to view coordinates to
            // hit the vertex on screen.
            Point2D at = vv.getRenderContext().getMultiLayerTransformer().transform(start.getPosition());
            // A click count of 2 with button 1 makes this a double click.
            vv.dispatchEvent(new MouseEvent(vv, MouseEvent.MOUSE_CLICKED, 0, 0,
                    (int) at.getX(), (int) at.getY(), 2, false, MouseEvent.BUTTON1));
        });
        Assert.assertEquals(open + 1, Editor.getOpenQuestSceneFrames().size());
        // The new scene frame is expected at index open, directly after the frames that were
        // already open.
        QuestSceneFrame sceneFrame = Editor.getOpenQuestSceneFrames().get(open);
        Assert.assertTrue(sceneFrame.getTitle(), sceneFrame.getTitle().contains(":start]"));
        Assert.assertSame(frame, sceneFrame.getGraphFrame());
    }
}
