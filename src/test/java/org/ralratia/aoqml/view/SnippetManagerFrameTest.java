/*
 * Checks that the Snippet Manager's create, change and delete actions reach the snippet file, and
 * that a name or code containing ;; is refused. Setup points the snippet path at a fresh temporary
 * folder before Editor.main runs, so the manager works on an empty file. The helpers pick the
 * first matching component, so create fills the first text field and the first editor pane and
 * then clicks Anlegen. Results are checked in the raw file, through a new SnippetManager and in a
 * reopened window.
 */
package org.ralratia.aoqml.view;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.UISettingsManager;

/** Own snippets created, changed and deleted in the Snippet Manager are kept in snippets.aoqmlEditor. */
public class SnippetManagerFrameTest {

    private File snippetFile;
    private SnippetManagerFrame frame;

    @Before
    public void start() throws Exception {
        GuiTestSupport.prepare();
        File dir = Files.createTempDirectory("aoqml-snippets").toFile();
        snippetFile = new File(dir, "snippets.aoqmlEditor");
        // The path is written before the editor starts, so the editor and every new SnippetManager
        // read this folder rather than the user's own.
        new UISettingsManager().snippetFilePath(dir.getPath()).writeSettings();
        GuiTestSupport.onEdt(() -> Editor.main());
        frame = openManager();
    }

    @After
    public void close() throws Exception {
        GuiTestSupport.onEdt(frame::dispose);
        GuiTestSupport.closeEditor();
        new UISettingsManager().setDefaults();
    }

    private static SnippetManagerFrame openManager() throws Exception {
        GuiTestSupport.onEdt(() -> GuiTestSupport.menuItem("Tools", "Snippet Manager").doClick());
        return (SnippetManagerFrame) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof SnippetManagerFrame && w.isShowing()).findFirst().get();
    }

    private <T> T find(Class<T> type, Predicate<T> test) {
        return GuiTestSupport.find(frame, type, test);
    }

    private void click(String button) throws Exception {
        GuiTestSupport.onEdt(find(AbstractButton.class, b -> button.equals(b.getText()))::doClick);
    }

    private void create(String name, String code) throws Exception {
        GuiTestSupport.onEdt(() -> {
            find(JTextField.class, t -> true).setText(name);
            find(JEditorPane.class, p -> true).setText(code);
        });
        click("Anlegen");
    }

    @Test
    public void createChangeAndDeleteAreKeptInTheSnippetFile() throws Exception {
        create("Gru\u00df", "<p>Hallo</p>\n<p>Welt</p>");
        create("Abschied", "<p>Tsch\u00fcss</p>");
        // Each entry is stored as its name, ;;, a newline, the code exactly as typed including its
        // newlines, ;;, and a newline. Abschied comes first although it was created second.
        Assert.assertEquals("Abschied;;\n<p>Tsch\u00fcss</p>;;\nGru\u00df;;\n<p>Hallo</p>\n<p>Welt</p>;;\n",
                Files.readString(snippetFile.toPath()));
        Assert.assertEquals("<p>Hallo</p>\n<p>Welt</p>", new SnippetManager().getSnippetCode("Gru\u00df"));

        JComboBox<?> edit = find(JComboBox.class, c -> true);
        // The change pane is the editable JEditorPane that is not the first one, which create
        // uses.
        JEditorPane editPane = find(JEditorPane.class, p -> p.isEditable() && p != find(JEditorPane.class, q -> true));
        GuiTestSupport.onEdt(() -> edit.setSelectedItem("Gru\u00df"));
        Assert.assertEquals("<p>Hallo</p>\n<p>Welt</p>", editPane.getText());
        GuiTestSupport.onEdt(() -> editPane.setText("<p>Servus</p>"));
        click("\u00c4ndern");
        Assert.assertEquals("<p>Servus</p>", new SnippetManager().getSnippetCode("Gru\u00df"));

        // The delete box is the combo box other than the one used for changing.
        GuiTestSupport.onEdt(() -> find(JComboBox.class, c -> c != edit).setSelectedItem("Gru\u00df"));
        click("L\u00f6schen");
        Assert.assertArrayEquals(new String[] {"Abschied"}, new SnippetManager().getListOfSnippetNames());

        // Reopening the window shows that its list is rebuilt from the file, holding only
        // Abschied.
        GuiTestSupport.onEdt(frame::dispose);
        frame = openManager();
        JComboBox<?> reopened = find(JComboBox.class, c -> true);
        Assert.assertEquals(1, reopened.getItemCount());
        Assert.assertEquals("Abschied", reopened.getItemAt(0));
    }

    @Test
    public void snippetWithTheSeparatorIsRefused() throws Exception {
        // Both option dialogs are answered with OK, and their messages are collected in seen, in
        // order, for the checks below.
        List<String> seen = GuiTestSupport.answerOptionDialogs(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        create("a;;b", "<p/>");
        Assert.assertTrue(seen.get(0), seen.get(0).startsWith("Unerlaubte Zeichenfolge"));
        // Readable as an empty string, so the file exists but nothing was written for the refused
        // name, and the list stays empty.
        Assert.assertEquals("", Files.readString(snippetFile.toPath()));
        Assert.assertEquals(0, find(JComboBox.class, c -> true).getItemCount());

        create("Gru\u00df", "<p>Hallo</p>");
        JEditorPane editPane = find(JEditorPane.class, p -> p.isEditable() && p != find(JEditorPane.class, q -> true));
        GuiTestSupport.onEdt(() -> editPane.setText("<p>a;;b</p>"));
        click("\u00c4ndern");
        Assert.assertTrue(seen.get(1), seen.get(1).startsWith("Unerlaubte Zeichenfolge"));
        // The refused change leaves the earlier code in place.
        Assert.assertEquals("<p>Hallo</p>", new SnippetManager().getSnippetCode("Gru\u00df"));
    }
}
