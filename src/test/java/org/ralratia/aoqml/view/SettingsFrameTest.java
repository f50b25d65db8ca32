/*
 * Checks the settings window against values stored through UISettingsManager. Setup writes
 * distinctive values before opening the window, so each control can be found by the value it
 * shows. accept() clicks Übernehmen while a helper thread answers one dialog with OK, then expects
 * the window to be disposed. Each test reads the results back through a fresh UISettingsManager.
 * Teardown disposes the window, reapplies the light theme, closes the editor and restores the
 * default settings, so later tests do not inherit this test's settings or theme.
 */
package org.ralratia.aoqml.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.util.ThemeManager;
import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.aoqml.util.UiColors;

/** Optionen > Einstellungen shows, saves and applies the settings. */
public class SettingsFrameTest {

    private SettingsFrame frame;

    @Before
    public void start() throws Exception {
        GuiTestSupport.startEditor();
        // Each value differs from the defaults asserted in resetInDiversesRestoresTheDefaults, so
        // a control showing 17, Monospaced, this URL or tester can only have been filled from the
        // stored settings.
        new UISettingsManager().editorPanelFontStyle("Monospaced").editorPanelFontSize(17).newVertexAlignNearby(true)
                .testServerUrl("http://127.0.0.1:8080/").testServerUsername("tester")
                .testServerPassword("geheim".toCharArray()).testServerSceneUpload(true).writeSettings();
        GuiTestSupport.onEdt(() -> GuiTestSupport.menuItem("Optionen", "Einstellungen").doClick());
        // Window.getWindows also returns windows that are hidden or already disposed, so only the
        // showing SettingsFrame is taken.
        frame = (SettingsFrame) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof SettingsFrame && w.isShowing()).findFirst().get();
    }

    @After
    public void close() throws Exception {
        GuiTestSupport.onEdt(() -> {
            frame.dispose();
            // Restores the light theme here, because darkThemeIsAppliedAtOnce leaves the dark one
            // applied.
            ThemeManager.apply(ThemeManager.HELL, false);
        });
        GuiTestSupport.closeEditor();
        new UISettingsManager().setDefaults();
    }

    private <T> T find(Class<T> type, Predicate<T> test) {
        T found = GuiTestSupport.find(frame, type, test);
        // A missing control fails here with the type name as the message, instead of a
        // NullPointerException later in the test.
        Assert.assertNotNull(type.getSimpleName(), found);
        return found;
    }

    private void accept() throws Exception {
        // The answerer is started before the click, because a modal dialog opened inside the EDT
        // task would block onEdt until something answers it.
        Thread answerer = GuiTestSupport.answerNextDialog(dialog -> GuiTestSupport.find(dialog, JOptionPane.class, pane -> true)
                .setValue(JOptionPane.OK_OPTION));
        GuiTestSupport.onEdt(find(AbstractButton.class, b -> "\u00dcbernehmen".equals(b.getText()))::doClick);
        // The answerer is interrupted once the click returns, in case no dialog appeared for it to
        // answer.
        answerer.interrupt();
        // A window that is no longer displayable has been disposed, which shows that Übernehmen
        // accepted and closed it.
        Assert.assertFalse(frame.isDisplayable());
    }

    @Test
    public void showsTheSavedSettingsAndSavesChangesWithTheEditorFontAtOnce() throws Exception {
        // The panel is created before the change is accepted, so the font check at the end shows
        // that an existing editor picks up the new size at once.
        XMLEditorPanel editor = new XMLEditorPanel("<scene/>");
        File snippetDir = Files.createTempDirectory("aoqml-snippets").toFile();
        JSpinner fontSize = find(JSpinner.class, s -> s.getValue().equals(17));
        // The upload checkbox has empty text, so it is found as the first selected button with ""
        // as its text.
        AbstractButton upload = find(AbstractButton.class, b -> "".equals(b.getText()) && b.isSelected());
        // Prefixing "" turns a null button text into the string null, so startsWith cannot throw.
        AbstractButton nearby = find(AbstractButton.class, b -> ("" + b.getText()).startsWith("Neue Knoten") && b.isSelected());
        JTextField url = find(JTextField.class, t -> "http://127.0.0.1:8080/".equals(t.getText()));
        JTextField user = find(JTextField.class, t -> "tester".equals(t.getText()));
        JTextField snippetPath = find(JTextField.class, t -> new UISettingsManager().snippetFilePath().equals(t.getText()));
        find(JComboBox.class, c -> "Monospaced".equals(c.getSelectedItem()));
        Assert.assertEquals("geheim", new String(find(JPasswordField.class, p -> true).getPassword()));

        GuiTestSupport.onEdt(() -> {
            fontSize.setValue(20);
            upload.doClick();
            nearby.doClick();
            // Sub-Quests was not set in setup, and clicking it is expected to turn
            // separateSubQuests on, as asserted below.
            find(AbstractButton.class, b -> ("" + b.getText()).startsWith("Sub-Quests")).doClick();
            url.setText("http://127.0.0.1:9090/");
            user.setText("anna");
            find(JPasswordField.class, p -> true).setText("neu");
            snippetPath.setText(snippetDir.getPath());
        });
        accept();

        UISettingsManager saved = new UISettingsManager();
        Assert.assertEquals(20, saved.editorPanelFontSize());
        Assert.assertEquals("Monospaced", saved.editorPanelFontStyle());
        // Both options were true in setup and were clicked once each, so both must now be false.
        Assert.assertFalse(saved.testServerSceneUpload() || saved.newVertexAlignNearby());
        Assert.assertTrue(saved.separateSubQuests());
        Assert.assertEquals("http://127.0.0.1:9090/", saved.testServerUrl());
        Assert.assertEquals("anna", saved.testServerUsername());
        Assert.assertEquals("neu", new String(saved.testServerPassword()));
        Assert.assertEquals(snippetDir.getPath(), saved.snippetFilePath());
        // Accepting a new snippet path creates snippets.aoqmlEditor inside the chosen folder.
        Assert.assertTrue(new File(snippetDir, "snippets.aoqmlEditor").isFile());
        Font font = GuiTestSupport.find(editor, RSyntaxTextArea.class, area -> true).getFont();
        // Font equality compares name, style and size, so this checks Monospaced, plain and 20
        // together.
        Assert.assertEquals(new Font("Monospaced", Font.PLAIN, 20), font);
    }

    @Test
    public void darkThemeIsAppliedAtOnce() throws Exception {
        Assert.assertEquals(Color.GREEN, UiColors.sceneValid());
        GuiTestSupport.onEdt(() -> find(JComboBox.class, c -> "Hell".equals(c.getSelectedItem())).setSelectedItem("Dunkel"));
        accept();

        Assert.assertEquals(ThemeManager.DUNKEL, new UISettingsManager().theme());
        Assert.assertTrue(ThemeManager.isDark());
        // The dark theme replaces the scene and edge colours at once, for example sceneValid
        // changes from GREEN to 0x3C8C3C.
        Assert.assertEquals(new Color(0x3C8C3C), UiColors.sceneValid());
        Assert.assertEquals(new Color(0xC8C8C8), UiColors.edgeDefault());
    }

    @Test
    public void listSwitchesTheTabsAndAClearedSelectionKeepsTheTab() throws Exception {
        JList<?> list = find(JList.class, l -> true);
        AbstractButton reset = find(AbstractButton.class, b -> "Einstellungen zur\u00fccksetzen".equals(b.getText()));
        // Selecting entry 5 of the list shows the page that holds the reset button; clearing the
        // selection afterwards must keep that page showing.
        GuiTestSupport.onEdt(() -> list.setSelectedIndex(5));
        Assert.assertTrue(reset.isShowing());
        GuiTestSupport.onEdt(list::clearSelection);
        Assert.assertTrue(reset.isShowing());
    }

    @Test
    public void resetInDiversesRestoresTheDefaults() throws Exception {
        Thread warning = GuiTestSupport.answerNextDialog(dialog -> GuiTestSupport.find(dialog, JOptionPane.class, pane -> true)
                .setValue(JOptionPane.OK_OPTION));
        GuiTestSupport.onEdt(find(AbstractButton.class, b -> "Einstellungen zur\u00fccksetzen".equals(b.getText()))::doClick);
        // Joining waits until the answerer has confirmed the warning, so the reset has finished
        // before accept() looks for its own dialog.
        warning.join();
        accept();

        UISettingsManager saved = new UISettingsManager();
        // These are the default values the reset restores: JetBrains Mono at 13, an empty URL, and
        // both options off.
        Assert.assertEquals("JetBrains Mono", saved.editorPanelFontStyle());
        Assert.assertEquals(13, saved.editorPanelFontSize());
        Assert.assertEquals("", saved.testServerUrl());
        Assert.assertFalse(saved.testServerSceneUpload() || saved.newVertexAlignNearby());
    }
}
