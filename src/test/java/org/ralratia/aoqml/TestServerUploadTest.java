/*
 * Runs the editor against a separate Java process that serves the test-server API on a free
 * loopback port, with fixed credentials and a temporary data directory. The process starts once
 * for the whole class, and its output lines are collected in serverLog, which tests poll to see
 * which requests arrived. Each test opens a four-scene quest folder and writes settings that point
 * at the server with the right password. Requests go either through menu items, with their dialogs
 * answered in advance, or straight through RalratiaAPI.
 */
package org.ralratia.aoqml;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ralratia.aoqml.model.FileSystemQuest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.aoqml.view.QuestGraphFrame;
import org.ralratia.aoqml.view.QuestSceneFrame;
import org.ralratia.aoqml.view.QuestTestFrame;
import org.ralratia.aoqml.view.SceneEditorController;
import org.ralratia.api.RalratiaAPI;

/** Zipping, uploading to the test server stand-in and the scene calls on it. */
public class TestServerUploadTest {

    private static Process server;
    private static int port;
    /**
     * Root of the server's storage: a quest uploaded under name N appears below data/N, with its
     * scenes at their relative paths.
     */
    private static Path data;
    /**
     * Copy-on-write because the reader thread appends while tests iterate the list.
     */
    private static final List<String> serverLog = new CopyOnWriteArrayList<>();

    private File dir;
    private QuestGraphFrame graph;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        data = Files.createTempDirectory("aoqml-server");
        // Runs the server source file with this JDK's java launcher, passing port, user, password
        // and data directory; stderr is merged so all output reaches serverLog.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/testserver/TestServer.java",
                "" + port, "tester", "geheim", data.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the process prints its line starting with the marker text; lines before it
        // are kept in the log.
        for (String line = out.readLine(); !line.startsWith("Test-Server-Stand-in"); line = out.readLine()) {
            serverLog.add(line);
        }
        // The rest of the output is read on a daemon thread, so this reader never keeps the JVM
        // running.
        Thread reader = new Thread(() -> out.lines().forEach(serverLog::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void start() throws Exception {
        // Four scenes: start leads to weiter by a choice, waise is reached by no choice, and
        // sub/tief lies in a subfolder, so the checks cover both nested and unlinked scenes.
        dir = GuiTestSupport.questFolder(
                "start", "<scene><quest status=\"running\"/><choice target=\"weiter\">Los</choice></scene>",
                "weiter", "<scene><quest status=\"finished\"/></scene>",
                "waise", "<scene><quest status=\"finished\"/></scene>",
                "sub/tief", "<scene><quest status=\"finished\"/></scene>");
        GuiTestSupport.startEditor(dir.getPath());
        graph = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
        // No quest name or uploaded path is stored here; tests that need an uploaded quest add
        // them.
        settings("geheim").writeSettings();
    }

    @After
    public void close() throws Exception {
        GuiTestSupport.onEdt(() -> new ArrayList<>(Editor.getOpenQuestSceneFrames()).forEach(QuestSceneFrame::dispose));
        GuiTestSupport.closeEditor();
        // Resets the stored settings so server values don't reach the next test, and deletes the
        // default zip that the zip and upload tests write.
        new UISettingsManager().setDefaults();
        graph.getQuest().defaultZipFile().delete();
    }

    /**
     * Builds the settings without storing them; callers either chain more values and call
     * writeSettings or pass the result to the API directly.
     */
    private UISettingsManager settings(String password) {
        return new UISettingsManager().testServerUrl("http://127.0.0.1:" + port + "/").testServerUsername("tester")
                .testServerPassword(password.toCharArray()).testServerSceneUpload(true);
    }

    /**
     * Answers are registered before the click because a modal dialog blocks doClick until it
     * closes; the list gets "title: message" for each dialog.
     */
    private List<String> clickQuestMenu(String item, Object... answers) throws Exception {
        List<String> seen = GuiTestSupport.answerOptionDialogs(answers);
        GuiTestSupport.onEdt(() -> GuiTestSupport.menuItem("Quest", item).doClick());
        return seen;
    }

    private Scene scene(String name) {
        return graph.getQuest().getScene(null, name, false);
    }

    private QuestSceneFrame openScene(String name) throws Exception {
        GuiTestSupport.onEdt(() -> new SceneEditorController().open(graph, scene(name)));
        return Editor.getOpenQuestSceneFrames().get(Editor.getOpenQuestSceneFrames().size() - 1);
    }

    /**
     * Runs the action bound to the key stroke in the text area's focused input map directly, so no
     * keyboard focus or real key event is needed.
     */
    private static void key(QuestSceneFrame frame, String keyStroke) throws Exception {
        RSyntaxTextArea text = GuiTestSupport.find(frame, RSyntaxTextArea.class, area -> true);
        GuiTestSupport.onEdt(() -> text.getActionMap()
                .get(text.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(keyStroke)))
                .actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, null)));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, and returns the first log line that
     * contains part.
     */
    private static String awaitLog(String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : serverLog) {
                if (line.contains(part)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request " + part + " in " + serverLog);
    }

    private static Set<String> entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return new TreeSet<>(Collections.list(file.entries()).stream().map(ZipEntry::getName).toList());
        }
    }

    @Test
    public void uploadThroughTheMenuStoresQuestNameAndPath() throws Exception {
        // Two OK answers; the second dialog reports the changed hero ID and names the new quest.
        List<String> seen = clickQuestMenu(Editor.ACTION_QUEST_UPLOAD, JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);

        UISettingsManager settings = new UISettingsManager();
        // The upload records the local folder and the server's quest name in the stored settings.
        Assert.assertEquals(dir, settings.uploadedQuestPath());
        String questName = settings.testServerQuestName();
        Assert.assertTrue(seen.get(1), seen.get(1).startsWith("Aktive Held-ID ge\u00e4ndert") && seen.get(1).contains(questName));
        // The nested scene and the .aoqml-editor file arrive on the server at the same relative
        // paths.
        Assert.assertEquals("<scene><quest status=\"finished\"/></scene>",
                Files.readString(data.resolve(questName).resolve("sub/tief.xml")));
        Assert.assertTrue(Files.isRegularFile(data.resolve(questName).resolve(".aoqml-editor")));
    }

    @Test
    public void scenesOfTheUploadedQuestAreSavedTestedAndDeletedOnTheServer() throws Exception {
        // Zips and uploads through the API, then stores the quest name and folder so that the
        // editor treats this folder as uploaded.
        File zip = graph.getQuest().defaultZipFile();
        ((FileSystemQuest) graph.getQuest()).zipQuest(zip);
        String questName = RalratiaAPI.questUpload(settings("geheim"), zip.getPath());
        settings("geheim").testServerQuestName(questName).uploadedQuestPath(dir).writeSettings();
        Path onServer = data.resolve(questName);

        QuestSceneFrame frame = openScene("weiter");
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(frame, RSyntaxTextArea.class, area -> true)
                .setText("<scene><p>Neu</p><quest status=\"finished\"/></scene>"));
        // With the quest uploaded, Ctrl+S must also send the scene to the server.
        key(frame, "control S");
        Assert.assertEquals("<scene><p>Neu</p><quest status=\"finished\"/></scene>",
                Files.readString(onServer.resolve("weiter.xml")));

        key(frame, "control T");
        // Ctrl+T must request the server's scene test, which the server logs with status 202, and
        // must open no local test frame.
        Assert.assertTrue(awaitLog("scenetest.php?quest=" + questName + "&scene=weiter").endsWith("-> 202"));
        Assert.assertNull(GuiTestSupport.find(Editor.getInstance().getDesktop(), QuestTestFrame.class, f -> true));

        // The popup is built for the unlinked scene and hidden again, since only its Löschen item
        // is used. The confirmation is answered OK, and the file must vanish on the server while
        // start.xml stays.
        List<String> seen = GuiTestSupport.answerOptionDialogs(JOptionPane.OK_OPTION);
        GuiTestSupport.onEdt(() -> {
            JPopupMenu menu = new SceneEditorController().popupMenu(graph, scene("waise"),
                    new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, true));
            menu.setVisible(false);
            GuiTestSupport.find(menu, JMenuItem.class, item -> "L\u00f6schen".equals(item.getText())).doClick();
        });
        Assert.assertTrue(seen.get(0).contains("'waise' wirklich gel\u00f6scht"));
        Assert.assertFalse(Files.exists(onServer.resolve("waise.xml")));
        Assert.assertTrue(Files.exists(onServer.resolve("start.xml")));

        // A name with ü, a space and & in a subfolder must keep the same path on the server
        // through upload, test and delete.
        File spaced = new File(dir, "sub/T\u00fcr & Tor.xml");
        RalratiaAPI.sceneUpload(new UISettingsManager(), spaced, "<scene/>");
        Assert.assertEquals("<scene/>", Files.readString(onServer.resolve("sub/T\u00fcr & Tor.xml")));
        RalratiaAPI.sceneTest(new UISettingsManager(), spaced);
        RalratiaAPI.sceneDelete(new UISettingsManager(), spaced);
        Assert.assertFalse(Files.exists(onServer.resolve("sub/T\u00fcr & Tor.xml")));
    }

    @Test
    public void withoutAnUploadedQuestCtrlTRunsLocallyAndSavingStaysLocal() throws Exception {
        // Log size before the keys; the same size afterwards shows that saving and testing sent no
        // request.
        int requests = serverLog.size();
        QuestSceneFrame frame = openScene("start");
        key(frame, "control S");
        key(frame, "control T");

        QuestTestFrame testFrame = GuiTestSupport.find(Editor.getInstance().getDesktop(), QuestTestFrame.class, f -> true);
        Assert.assertEquals("Testlauf: " + graph.getQuest().getName(), testFrame.getTitle());
        Assert.assertEquals(requests, serverLog.size());
    }

    @Test
    public void wrongPasswordOrNoServerGiveApiErrors() throws Exception {
        File zip = graph.getQuest().defaultZipFile();
        ((FileSystemQuest) graph.getQuest()).zipQuest(zip);
        try {
            // A wrong password must raise ApiServerException carrying the 401 title and the
            // server's message.
            RalratiaAPI.questUpload(settings("falsch"), zip.getPath());
            Assert.fail();
        } catch (RalratiaAPI.ApiServerException exc) {
            Assert.assertEquals("Fehler beim Hochladen der Quest zum Test-Server (Code 401)", exc.getTitle());
            Assert.assertTrue(exc.getMessage(), exc.getMessage().contains("Nicht angemeldet: falscher Benutzer oder falsches Passwort"));
        }
        try {
            // A port with no listener must raise ApiClientException holding the request URL,
            // including its delete flags.
            RalratiaAPI.questUpload(settings("geheim").testServerUrl("http://127.0.0.1:" + freePort() + "/"), zip.getPath());
            Assert.fail();
        } catch (RalratiaAPI.ApiClientException exc) {
            Assert.assertTrue(exc.getURL().endsWith("/api/questupload.php?deleteQuestVars=true&deleteHeroVars=true"));
        }

        // A stale quest name with a wrong password: the menu upload shows the login failure, then
        // an upload error, and must clear the stored name and path.
        settings("falsch").testServerQuestName("held-alt").uploadedQuestPath(dir).writeSettings();
        List<String> seen = clickQuestMenu(Editor.ACTION_QUEST_UPLOAD,
                JOptionPane.OK_OPTION, JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        Assert.assertTrue(seen.get(1), seen.get(1).contains("Nicht angemeldet"));
        Assert.assertTrue(seen.get(2), seen.get(2).startsWith("Fehler beim Hochladen auf Test-Server"));
        Assert.assertNull(new UISettingsManager().testServerQuestName());
        Assert.assertNull(new UISettingsManager().uploadedQuestPath());
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port; the socket is closed before
        // the number is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void zipMenusWriteConfigAndScenes() throws Exception {
        File chosen = new File(Files.createTempDirectory("aoqml-zip").toFile(), "quest.zip");
        List<List<String>> confirms = new CopyOnWriteArrayList<>();
        // The confirmation watcher is registered before approveSelection, so a dialog opened by
        // approving is already being watched; that dialog is answered with Cancel.
        GuiTestSupport.answerNextDialog(dialog -> {
            JFileChooser chooser = GuiTestSupport.find(dialog, JFileChooser.class, c -> true);
            confirms.add(GuiTestSupport.answerOptionDialogs(JOptionPane.CANCEL_OPTION));
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        GuiTestSupport.onEdt(() -> GuiTestSupport.menuItem("Quest", Editor.ACTION_QUEST_ZIPPEN).doClick());
        Assert.assertTrue(confirms.get(0).get(0).startsWith(Editor.ACTION_QUEST_ZIPPEN));
        // The zip holds the editor config and all four scenes, the unlinked and nested ones
        // included.
        Assert.assertEquals(Set.of(".aoqml-editor", "start.xml", "weiter.xml", "waise.xml", "sub/tief.xml"), entries(chosen));

        QuestSceneFrame frame = openScene("weiter");
        GuiTestSupport.onEdt(frame::toTop);
        // With a scene window on top, direct zipping needs one OK, writes the same entries to the
        // default zip file and puts that file on the system clipboard.
        clickQuestMenu(Editor.ACTION_QUEST_DIREKT_ZIPPEN, JOptionPane.OK_OPTION);
        File direct = graph.getQuest().defaultZipFile();
        Assert.assertEquals(entries(chosen), entries(direct));
        Assert.assertEquals(List.of(direct),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.javaFileListFlavor));
    }

    @Test
    public void zipAndUploadItemsNeedAnActiveQuestOrSceneWindow() throws Exception {
        String[] items = {Editor.ACTION_QUEST_ZIPPEN, Editor.ACTION_QUEST_DIREKT_ZIPPEN, Editor.ACTION_QUEST_UPLOAD};
        // With the graph window active, all three items must be enabled; with the scene window on
        // top, upload must stay enabled.
        for (String item : items) {
            GuiTestSupport.onEdt(() -> Assert.assertTrue(GuiTestSupport.menuItem("Quest", item).isEnabled()));
        }
        QuestSceneFrame frame = openScene("start");
        GuiTestSupport.onEdt(frame::toTop);
        GuiTestSupport.onEdt(() -> Assert.assertTrue(GuiTestSupport.menuItem("Quest", Editor.ACTION_QUEST_UPLOAD).isEnabled()));

        // Deselecting the scene window leaves no active quest or scene window, so every item must
        // be disabled.
        GuiTestSupport.onEdt(() -> {
            try {
                frame.setSelected(false);
            } catch (PropertyVetoException e) {
                throw new RuntimeException(e);
            }
        });
        for (String item : items) {
            GuiTestSupport.onEdt(() -> Assert.assertFalse(GuiTestSupport.menuItem("Quest", item).isEnabled()));
        }
    }
}
