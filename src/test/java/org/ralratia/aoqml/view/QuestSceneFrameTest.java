/*
 * Drives the scene window through a real editor started on a temporary quest folder. Text is set
 * in the XML editor and buttons are clicked by label on the event thread. Results are read from
 * the written files, the message and notes areas, the parser notices and the quest graph. The
 * helpers find components by type or BorderLayout region, so they depend on the frame's layout.
 * After each test every open scene window is disposed, the editor closed and the UI settings
 * reset.
 */
package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.model.ChoiceRelation;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.SwingHelper;
import org.ralratia.aoqml.util.UISettingsManager;

/** The scene window saves, validates, marks errors, loads, shares notes and inserts own snippets. */
public class QuestSceneFrameTest {

    /**
     * The blank third line holds two spaces. START.length() - 9 is the offset just before the
     * final line feed, which is the end of those two spaces.
     */
    private static final String START = "<scene>\n  <quest status=\"running\"/>\n  \n</scene>";

    private File dir;
    private Quest quest;

    @After
    public void close() throws Exception {
        // Disposes from a copy, so the loop does not rely on whether dispose changes the live list
        // of open frames.
        GuiTestSupport.onEdt(() -> new ArrayList<>(Editor.getOpenQuestSceneFrames()).forEach(QuestSceneFrame::dispose));
        GuiTestSupport.closeEditor();
        new UISettingsManager().setDefaults();
    }

    private void start(String... namesAndSources) throws Exception {
        dir = GuiTestSupport.questFolder(namesAndSources);
        GuiTestSupport.startEditor(dir.getPath());
        // Takes the quest from the newest graph frame.
        quest = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1).getQuest();
    }

    private QuestSceneFrame open(String scene) throws Exception {
        QuestGraphFrame graph = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
        // Opening runs on the event thread, and the frame it adds is taken as the last one in the
        // open list.
        GuiTestSupport.onEdt(() -> new SceneEditorController().open(graph, quest.getScene(null, scene, false)));
        List<QuestSceneFrame> frames = Editor.getOpenQuestSceneFrames();
        return frames.get(frames.size() - 1);
    }

    private static XMLEditorPanel editor(QuestSceneFrame frame) {
        return GuiTestSupport.find(frame, XMLEditorPanel.class, panel -> true);
    }

    private static JTextArea area(QuestSceneFrame frame, String where) {
        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
        // The message area sits at PAGE_END and the notes at LINE_END, each as the view of a
        // scroll pane.
        return (JTextArea) ((JScrollPane) layout.getLayoutComponent(where)).getViewport().getView();
    }

    private static void click(QuestSceneFrame frame, String text) throws Exception {
        // Finds a button by its exact label and clicks it on the event thread.
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(frame, AbstractButton.class, b -> text.equals(b.getText())).doClick());
    }

    private static List<ParserNotice> errorMarks(QuestSceneFrame frame) {
        return GuiTestSupport.find(frame, RSyntaxTextArea.class, area -> true).getParserNotices();
    }

    @Test
    public void saveWritesValidatesAndAddsTheNewChoiceToTheGraph() throws Exception {
        start("start", START);
        QuestSceneFrame frame = open("start");
        String text = "<scene>\n  <quest status=\"running\"/>\n  <choice target=\"neu\">Los</choice>\n</scene>";
        GuiTestSupport.onEdt(() -> editor(frame).setText(text));
        click(frame, "Speichern");
        // Saving writes the editor text unchanged to start.xml and reports valid AOQML in green.
        // The choice to neu adds that scene with a ChoiceRelation from start.
        Assert.assertEquals(text, Files.readString(new File(dir, "start.xml").toPath()));
        JTextArea messages = area(frame, BorderLayout.PAGE_END);
        Assert.assertEquals("OK! Das Dokument ist g\u00fcltiges AOQML.", messages.getText());
        Assert.assertEquals(SwingHelper.MEDIUM_GREEN, messages.getForeground());
        Scene neu = quest.getScene(null, "neu", false);
        Assert.assertTrue(quest.getGraph().findEdge(quest.getScene(null, "start", false), neu) instanceof ChoiceRelation);
    }

    @Test
    public void invalidSaveShowsAndMarksErrorsUntilAValidSave() throws Exception {
        start("start", START);
        QuestSceneFrame frame = open("start");
        GuiTestSupport.onEdt(() -> editor(frame).setText("<scene>\n  <p>Hallo</p>\n  <unbekannt/>\n</scene>"));
        click(frame, "Speichern");
        JTextArea messages = area(frame, BorderLayout.PAGE_END);
        Assert.assertTrue(messages.getText(), messages.getText().startsWith("[3:") && messages.getText().contains("unbekannt"));
        Assert.assertNotEquals(SwingHelper.MEDIUM_GREEN, messages.getForeground());
        List<ParserNotice> marks = errorMarks(frame);
        Assert.assertEquals(1, marks.size());
        Assert.assertEquals(2, marks.get(0).getLine());
        Assert.assertEquals(ParserNotice.Level.ERROR, marks.get(0).getLevel());

        GuiTestSupport.onEdt(() -> editor(frame).setText(START));
        click(frame, "Speichern");
        // A valid save replaces the message and removes every error mark.
        Assert.assertEquals("OK! Das Dokument ist g\u00fcltiges AOQML.", messages.getText());
        Assert.assertTrue(errorMarks(frame).isEmpty());
    }

    @Test
    public void openingReplacesTabsAndStartsWithEmptyUndoHistory() throws Exception {
        start("start", "<scene>\n\t<p>\n\t\tHallo\n\t</p>\n</scene>");
        AtomicReference<Object> notice = new AtomicReference<>();
        GuiTestSupport.answerNextDialog(dialog -> {
            notice.set(GuiTestSupport.find(dialog, JOptionPane.class, pane -> true).getMessage());
            dialog.dispose();
        });
        QuestSceneFrame frame = open("start");
        // The dialog is answered in advance and reports four replaced tabs; each tab becomes two
        // spaces.
        Assert.assertEquals("Es wurden 4 Tabulatoren ersetzt", notice.get());
        String replaced = "<scene>\n  <p>\n    Hallo\n  </p>\n</scene>";
        Assert.assertEquals(replaced, editor(frame).getText());
        // Undo leaves the replaced text, so the replacement is not in the undo history.
        click(frame, "Undo");
        Assert.assertEquals(replaced, editor(frame).getText());
    }

    @Test
    public void unindentTakesOneLevelFromEachSelectedLine() throws Exception {
        String text = "<scene>\n  <p>\n    Hallo    Welt\n  </p>\n</scene>";
        start("start", text);
        QuestSceneFrame frame = open("start");
        GuiTestSupport.onEdt(() -> {
            editor(frame).select(8, text.length() - 9);
            frame.unindent();
        });
        Assert.assertEquals("<scene>\n<p>\n  Hallo    Welt\n</p>\n</scene>", editor(frame).getText());
    }

    @Test
    public void savedNotesPersistAndShowInTheOtherSceneWindow() throws Exception {
        start("start", START, "weiter", "<scene/>");
        QuestSceneFrame first = open("start");
        QuestSceneFrame second = open("weiter");
        // The Notizen button shows the notes area at LINE_END.
        click(first, "Notizen");
        // The notes are typed wrapped in CDATA with surrounding whitespace.
        GuiTestSupport.onEdt(() -> area(first, BorderLayout.LINE_END).setText(" <![CDATA[Treffpunkt: Taverne]]>\n"));
        // Saving the scene also writes the notes into .aoqml-editor, which is then read back as
        // XML properties.
        click(first, "Speichern");
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, ".aoqml-editor"))) {
            config.loadFromXML(in);
        }
        Assert.assertEquals("Treffpunkt: Taverne", config.getProperty("notes"));
        // Both the saved property and the other open window hold the bare text, without the CDATA
        // wrapper or whitespace.
        Assert.assertEquals("Treffpunkt: Taverne", area(second, BorderLayout.LINE_END).getText());
    }

    @Test
    public void ownSnippetIsInsertedAtTheCaretWithItsIndentation() throws Exception {
        start("start", START);
        // Own snippets go to a fresh temporary folder named in the UI settings, which close()
        // resets afterwards.
        File snippets = Files.createTempDirectory("aoqml-snippets").toFile();
        new UISettingsManager().snippetFilePath(snippets.getPath()).writeSettings();
        new SnippetManager().addSnippet("Gruss", "<p>\n  Hallo\n</p>");
        QuestSceneFrame frame = open("start");
        click(frame, "Schnipsel");
        JTree tree = GuiTestSupport.find(frame, JTree.class, t -> true);
        TreePath path = null;
        // Walks tree rows until the Gruss node is found; it must sit under the Eigene group.
        for (int row = 0; path == null || !"Gruss".equals(path.getLastPathComponent().toString()); row++) {
            path = tree.getPathForRow(row);
        }
        Assert.assertEquals("Eigene", path.getParentPath().getLastPathComponent().toString());
        Rectangle bounds = tree.getPathBounds(path);
        GuiTestSupport.onEdt(() -> {
            editor(frame).select(START.length() - 9, START.length() - 9);
            // A single click two pixels inside the node's bounds inserts the snippet at the caret,
            // at the end of the blank line. Every snippet line gets that line's two-space
            // indentation.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, bounds.x + 2, bounds.y + 2, 1, false));
        });
        Assert.assertEquals("<scene>\n  <quest status=\"running\"/>\n  <p>\n    Hallo\n  </p>\n</scene>",
                editor(frame).getText());
    }
}
