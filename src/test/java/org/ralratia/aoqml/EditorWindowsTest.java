/*
 * Drives the Fenster, Hilfe and Quest menus against two quest graph windows, each opened from its
 * own temporary folder holding one start scene. Menu items are found and clicked on the event
 * thread through GuiTestSupport. Modal dialogs are answered by a background watcher, which must be
 * registered before the click because the click blocks until the dialog closes. After each test,
 * every open scene window is disposed and the editor is closed.
 */
package org.ralratia.aoqml;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.util.SystemWrapper;
import org.ralratia.aoqml.view.QuestGraphFrame;
import org.ralratia.aoqml.view.QuestSceneFrame;
import org.ralratia.aoqml.view.SceneEditorController;

/** The Fenster menu, Hilfe's XSD and Über dialogs, Beenden asking every frame. */
public class EditorWindowsTest {

    private static final String SCENE = "<scene><quest status=\"running\"/><quest status=\"finished\"/></scene>";

    private Editor editor;
    private QuestGraphFrame first;
    private QuestGraphFrame second;

    @Before
    public void start() throws Exception {
        // Each questFolder call makes a new temporary directory, so the same expression written
        // twice yields two distinct folders and two graph windows.
        editor = GuiTestSupport.startEditor(GuiTestSupport.questFolder("start", SCENE).getPath(),
                GuiTestSupport.questFolder("start", SCENE).getPath());
        // The newest two graph windows are taken as the ones this start opened: count-2 is the
        // first folder and count-1 is the second.
        first = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 2);
        second = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
    }

    @After
    public void close() throws Exception {
        GuiTestSupport.onEdt(() -> new ArrayList<>(Editor.getOpenQuestSceneFrames()).forEach(QuestSceneFrame::dispose));
        GuiTestSupport.closeEditor();
    }

    private static void click(String... menuPath) throws Exception {
        GuiTestSupport.onEdt(() -> GuiTestSupport.menuItem(menuPath).doClick());
    }

    /**
     * Runnable cannot throw the checked veto exception, so a veto becomes an AssertionError and
     * fails the test.
     */
    private static void iconify(QuestGraphFrame frame) throws Exception {
        GuiTestSupport.onEdt(() -> {
            try {
                frame.setIcon(true);
            } catch (PropertyVetoException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * A set compares the layout without caring which frame got which slot; Set.of throws
     * IllegalArgumentException if both frames end up with equal bounds.
     */
    private Set<Rectangle> bounds() {
        return Set.of(first.getBounds(), second.getBounds());
    }

    /**
     * Returns the dialog title and the full text of its first text component, handed out of the
     * event-thread lambda through the array. Setting OK on the pane closes the dialog, which lets
     * the blocking click, and so this method, return.
     */
    private static String[] dialogText(String... menuPath) throws Exception {
        String[] shown = new String[2];
        GuiTestSupport.answerNextDialog(dialog -> {
            Document doc = GuiTestSupport.find(dialog, JTextComponent.class, text -> true).getDocument();
            try {
                shown[0] = dialog.getTitle();
                shown[1] = doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                throw new AssertionError(e);
            }
            GuiTestSupport.find(dialog, JOptionPane.class, pane -> true).setValue(JOptionPane.OK_OPTION);
        });
        click(menuPath);
        return shown;
    }

    @Test
    public void arrangeItemsPlaceTheOpenWindows() throws Exception {
        // Expected bounds derive from the desktop size. With w=800 and h=600, Übereinander gives
        // (0,0,800,300) and (0,300,800,300); integer halves leave one pixel unused when the height
        // is odd.
        int w = editor.getDesktop().getWidth();
        int h = editor.getDesktop().getHeight();
        click("Fenster", "\u00dcbereinander");
        Assert.assertEquals(Set.of(new Rectangle(0, 0, w, h / 2), new Rectangle(0, h / 2, w, h / 2)), bounds());
        click("Fenster", "Nebeneinander");
        Assert.assertEquals(Set.of(new Rectangle(0, 0, w / 2, h), new Rectangle(w / 2, 0, w / 2, h)), bounds());
        // Cascading offsets the second frame by 20 and shrinks both frames by 20, so with w=800
        // the second spans x 20 to 800.
        click("Fenster", "Kaskadieren");
        Assert.assertEquals(Set.of(new Rectangle(0, 0, w - 20, h - 20), new Rectangle(20, 20, w - 20, h - 20)), bounds());

        // With the second frame iconified, Kacheln must give the first frame the full width and
        // the height minus the icon row.
        iconify(second);
        click("Fenster", "Kacheln");
        Assert.assertEquals(new Rectangle(0, 0, w, h - second.getDesktopIcon().getHeight()), first.getBounds());
    }

    @Test
    public void activateListRaisesAnIconifiedWindow() throws Exception {
        // The Aktiviere submenu lists frames by title; choosing an iconified one must restore it
        // and make it the only selected frame.
        iconify(first);
        click("Fenster", "Aktiviere", first.getTitle());
        Assert.assertFalse(first.isIcon());
        Assert.assertTrue(first.isSelected());
        Assert.assertFalse(second.isSelected());
    }

    @Test
    public void xsdDialogShowsThePackagedSchema() throws Exception {
        String[] shown = dialogText("Hilfe", "Verwendete XSD ...");
        Assert.assertEquals("Schema wurde aus ralratia-aoqml.xsd geladen", shown[0]);
        try (InputStream xsd = getClass().getClassLoader().getResourceAsStream("ralratia-aoqml.xsd")) {
            Assert.assertEquals(new String(xsd.readAllBytes(), StandardCharsets.UTF_8), shown[1]);
        }
    }

    @Test
    public void aboutDialogShowsVersionAndChangelog() throws Exception {
        String[] shown = dialogText("Hilfe", "\u00dcber ...");
        Assert.assertEquals("\u00dcber AOQML-Editor", shown[0]);
        Assert.assertTrue(shown[1], shown[1].contains("Version " + Editor.VERSION + " vom " + Editor.VERSION_DATE_DE));
        Assert.assertTrue(shown[1], shown[1].contains("Snippet Manager f\u00fcr eigene Schnipsel"));
    }

    @Test
    public void quitAsksTheModifiedSceneAndCancelKeepsTheProgramOpen() throws Exception {
        // Opening the start scene and replacing its text leaves a modified scene window for quit
        // to ask about.
        GuiTestSupport.onEdt(() -> new SceneEditorController().open(first, first.getQuest().getScene(null, "start", false)));
        QuestSceneFrame scene = Editor.getOpenQuestSceneFrames().get(0);
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(scene, RSyntaxTextArea.class, text -> true).setText("<scene/>"));

        // OK dismisses the changed-scene warning and Cancel then refuses to discard, so quitting
        // must stop with everything still open.
        List<String> seen = GuiTestSupport.answerOptionDialogs(JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);
        click("Quest", "Beenden");
        Assert.assertTrue(seen.get(0), seen.get(0).contains("ACHTUNG: Die Szene wurde ge\u00e4ndert!"));
        Assert.assertTrue(seen.get(1), seen.get(1).contains("Sollen die \u00c4nderungen verworfen werden?"));
        Assert.assertSame(editor, Editor.getInstance());
        Assert.assertTrue(editor.isDisplayable() && scene.isVisible());
        // After the cancelled quit, raising the graph window must leave the Zippen item enabled.
        GuiTestSupport.onEdt(first::toTop);
        GuiTestSupport.onEdt(() -> Assert.assertTrue(GuiTestSupport.menuItem("Quest", Editor.ACTION_QUEST_ZIPPEN).isEnabled()));

        // Starts at -1 so the check below can tell a recorded exit from none; this wrapper
        // replaces the one installed by prepare.
        int[] exitCode = {-1};
        SystemWrapper.setInstance(new SystemWrapper() {
            @Override
            public void exit(int code) {
                exitCode[0] = code;
            }
        });
        GuiTestSupport.answerOptionDialogs(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        // With both dialogs answered OK, WINDOW_CLOSING must exit with code 0, clear the editor
        // instance and dispose the window.
        GuiTestSupport.onEdt(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
        Assert.assertEquals(0, exitCode[0]);
        Assert.assertNull(Editor.getInstance());
        Assert.assertFalse(editor.isDisplayable());
    }
}
