/*
 * Runs the quest test window against a live editor opened on a two-scene quest folder: start holds
 * a challenge with success and failure branches and a choice leading to weiter, and weiter
 * finishes the quest. The window is found on the editor desktop as a QuestTestFrame. Links are
 * followed by firing HyperlinkEvents straight at its page. Assertions compare the window's current
 * scene and page text with the vertices picked in the graph frame. Setup and teardown share the
 * graph and quest fields and the editor's static state, so every Swing step runs through
 * GuiTestSupport.onEdt.
 */
package org.ralratia.aoqml.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;

/** The test run window opened from the graph or by Ctrl-T, following links, back, re-render on save. */
public class QuestTestFrameTest {

    private QuestGraphFrame graph;
    private Quest quest;

    @Before
    public void start() throws Exception {
        GuiTestSupport.startEditor(GuiTestSupport.questFolder(
                "start", "<scene><quest status=\"running\"/><p>Anfang</p><challenge talent=\"Klettern\">"
                        + "<success>Oben</success><failure>Unten</failure></challenge>"
                        + "<choice target=\"weiter\">Los</choice></scene>",
                "weiter", "<scene><p>Ziel</p><quest status=\"finished\"/></scene>").getPath());
        // Takes the graph frame with the highest index, which the test treats as the one
        // startEditor just opened for this folder.
        graph = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
        quest = graph.getQuest();
    }

    @After
    public void close() throws Exception {
        // Iterates over a copy, so disposing frames cannot disturb the list being walked, even if
        // Editor drops closed frames from its own list.
        GuiTestSupport.onEdt(() -> new ArrayList<>(Editor.getOpenQuestSceneFrames()).forEach(QuestSceneFrame::dispose));
        GuiTestSupport.closeEditor();
    }

    private Scene scene(String name) {
        return quest.getScene(null, name, false);
    }

    private QuestTestFrame testFrame() {
        // The predicate accepts any frame, so this returns the first QuestTestFrame on the
        // desktop; the second test relies on this to show that a second run reuses the same
        // window.
        return GuiTestSupport.find(Editor.getInstance().getDesktop(), QuestTestFrame.class, frame -> true);
    }

    private void link(QuestTestFrame frame, String href) throws Exception {
        JEditorPane page = GuiTestSupport.find(frame, JEditorPane.class, pane -> true);
        // The URL argument is null, so only the description string, such as branch:1 or choice:0,
        // tells the frame which link was activated.
        GuiTestSupport.onEdt(() -> page.fireHyperlinkUpdate(
                new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, href)));
    }

    @Test
    public void testRunFromTheGraphFollowsLinksAndGoesBack() throws Exception {
        GuiTestSupport.onEdt(() -> {
            // Builds the vertex popup directly from a synthetic press at 10,10 with the
            // popup-trigger flag set, so no real mouse input or screen position is needed.
            JPopupMenu menu = new SceneEditorController().popupMenu(graph, scene("start"),
                    new MouseEvent(graph.getVisualizationViewer(), MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, true));
            GuiTestSupport.find(menu, JMenuItem.class, item -> "Testlauf ab hier".equals(item.getText())).doClick();
            // The popup is hidden after the click so it does not stay open over the windows that
            // later tests search.
            menu.setVisible(false);
        });
        QuestTestFrame frame = testFrame();
        Assert.assertEquals("Testlauf: " + quest.getName(), frame.getTitle());
        Assert.assertTrue(frame.getPageText().contains("Anfang"));
        // Starting the run picks exactly the start vertex in the graph, and following a choice
        // later moves the pick along.
        Assert.assertEquals(Set.of(scene("start")), graph.getVisualizationViewer().getPickedVertexState().getPicked());

        // Going by the asserts, branch:1 is the challenge's second branch, the failure text Unten,
        // and the success text is not shown.
        link(frame, "branch:1");
        Assert.assertTrue(frame.getPageText().contains("Unten"));
        Assert.assertFalse(frame.getPageText().contains("Oben"));
        link(frame, "choice:0");
        Assert.assertEquals("weiter", frame.getCurrentSceneName());
        Assert.assertTrue(frame.getPageText().contains("Ziel"));
        Assert.assertEquals(Set.of(scene("weiter")), graph.getVisualizationViewer().getPickedVertexState().getPicked());

        // The back button is located by its tooltip rather than by a label.
        AbstractButton back = GuiTestSupport.find(frame, AbstractButton.class,
                button -> "Einen Schritt im Verlauf zur\u00fcckgehen.".equals(button.getToolTipText()));
        GuiTestSupport.onEdt(back::doClick);
        Assert.assertEquals("start", frame.getCurrentSceneName());
        // After going back the page still shows Unten, so the history restores the rendered branch
        // outcome and not only the scene.
        Assert.assertTrue(frame.getPageText().contains("Unten"));
        Assert.assertEquals(Set.of(scene("start")), graph.getVisualizationViewer().getPickedVertexState().getPicked());
    }

    @Test
    public void ctrlTStartsTheRunAndASavedSceneIsRenderedAgain() throws Exception {
        GuiTestSupport.onEdt(() -> new SceneEditorController().open(graph, scene("start")));
        QuestSceneFrame sceneFrame = Editor.getOpenQuestSceneFrames().get(Editor.getOpenQuestSceneFrames().size() - 1);
        RSyntaxTextArea text = GuiTestSupport.find(sceneFrame, RSyntaxTextArea.class, area -> true);
        // Calls the action bound to Ctrl-T in the text area's focused input map directly, so no
        // key event or keyboard focus is needed.
        GuiTestSupport.onEdt(() -> text.getActionMap()
                .get(text.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke("control T")))
                .actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, null)));
        QuestTestFrame frame = testFrame();
        Assert.assertEquals("start", frame.getCurrentSceneName());

        // Edits the scene text and saves in one EDT task; the assertion after it shows that the
        // open run window re-renders the saved scene.
        GuiTestSupport.onEdt(() -> {
            text.setText(text.getText().replace("Anfang", "Neuer Anfang"));
            sceneFrame.save();
        });
        Assert.assertTrue(frame.getPageText().contains("Neuer Anfang"));

        // A run started through the controller for another scene switches the existing window to
        // weiter instead of opening a new one.
        GuiTestSupport.onEdt(() -> TestRunController.startRun(scene("weiter")));
        Assert.assertSame(frame, testFrame());
        Assert.assertEquals("weiter", frame.getCurrentSceneName());
    }
}
