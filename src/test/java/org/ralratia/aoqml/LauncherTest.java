/*
 * Starts the program through Launcher.main on the event thread with a two-scene quest folder. It
 * then checks the visible main window, its menu order and the graph window built from the folder;
 * a second test reads the header of Launcher's class file.
 */
package org.ralratia.aoqml;

import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.ralratia.aoqml.view.QuestGraphFrame;

/**
 * The program starts through the Launcher, opens the main window with
 * its menus and opens a quest folder given as argument as a graph.
 */
public class LauncherTest {

    @After
    public void close() throws Exception {
        GuiTestSupport.closeEditor();
    }

    @Test
    public void startsMainWindowWithQuestGraph() throws Exception {
        // The choice from start to weiter gives the graph expected below: two scenes as vertices
        // and one choice as the edge.
        File quest = GuiTestSupport.questFolder(
                "start", "<scene><quest status=\"running\"/><choice target=\"weiter\">Los</choice></scene>",
                "weiter", "<scene><quest status=\"finished\"/></scene>");
        // Prepared before main so that default settings and the packaged XSD are used and an exit
        // cannot end the test JVM.
        GuiTestSupport.prepare();

        GuiTestSupport.onEdt(() -> {
            try {
                Launcher.main(new String[] {quest.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        Editor editor = Editor.getInstance();
        Assert.assertTrue(editor.isVisible());
        JMenuBar menuBar = editor.getJMenuBar();
        // Only JMenu components are counted, so other components in the menu bar don't shift the
        // expected order.
        String[] menus = Arrays.stream(menuBar.getComponents())
                .filter(c -> c instanceof JMenu).map(c -> ((JMenu) c).getText()).toArray(String[]::new);
        Assert.assertArrayEquals(new String[] {"Quest", "Optionen", "Tools", "Fenster", "Hilfe"}, menus);

        QuestGraphFrame graphFrame = Editor.getQuestGraphFrame(Editor.getQuestGraphFrameCount() - 1);
        Assert.assertEquals("Quest: " + quest.getName(), graphFrame.getTitle());
        Assert.assertSame(editor.getDesktop(), graphFrame.getParent());
        Assert.assertEquals(2, graphFrame.getQuest().getGraph().getVertexCount());
        Assert.assertEquals(1, graphFrame.getQuest().getGraph().getEdgeCount());
    }

    /** The Launcher class must load on a Java older than 21, to report it: its class file version is below 65. */
    @Test
    public void launcherClassLoadsOnAnOlderJava() throws Exception {
        // The class file format starts with the magic number, then the minor version, skipped
        // here, then the major version that is checked.
        try (DataInputStream in = new DataInputStream(Launcher.class.getResourceAsStream("Launcher.class"))) {
            Assert.assertEquals(0xCAFEBABE, in.readInt());
            in.readUnsignedShort();
            Assert.assertTrue(in.readUnsignedShort() < 65);
        }
    }
}
