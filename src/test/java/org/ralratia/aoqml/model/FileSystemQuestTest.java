/*
 * Exercises FileSystemQuest against real quest folders built by GuiTestSupport. It covers loading
 * scenes and the .aoqml-editor config, keeping positions and notes across a fresh load, and
 * validating each scene into a SceneDocument. It also covers zipping the quest, resolving relative
 * targets and placing scenes created while parsing. The load helper keeps the folder in dir, so a
 * later call without arguments reads the same files into a new quest. UI settings are reset around
 * every test because one test writes the nearby-placement setting.
 */
package org.ralratia.aoqml.model;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.util.UISettingsManager;

/** The quest folder as model (scenes, .aoqml-editor, validation, zip). */
public class FileSystemQuestTest {

    /**
     * Folder of the current quest. It is set by the first load call in a test and reused by
     * argument-free calls and by the zip test's output paths.
     */
    private File dir;

    /**
     * Runs both before and after every test, so a setting written by one test reaches neither the
     * next test nor later runs.
     */
    @Before
    @After
    public void resetSettings() {
        new UISettingsManager().setDefaults();
    }

    /**
     * Arguments come in name/source pairs. With none, no folder is created and the quest is read
     * again from the previous dir, which gives a fresh load from disk.
     */
    private FileSystemQuest load(String... namesAndSources) throws Exception {
        if (namesAndSources.length > 0) {
            dir = GuiTestSupport.questFolder(namesAndSources);
        }
        FileSystemQuest quest = new FileSystemQuest(new FileConfigManager(new File(dir, ".aoqml-editor")), new SceneTest(), dir);
        // Reads the folder before the quest is returned, since the tests query scenes and
        // documents straight after.
        quest.load(null);
        return quest;
    }

    @Test
    public void positionsAndNotesSurviveSaveAndFreshLoad() throws Exception {
        // The target fehlt has no file, yet getScene finds a scene for it below, because parsing
        // the choice brings that scene into the quest.
        String source = "<scene><choice target=\"fehlt\">Los</choice></scene>";
        FileSystemQuest quest = load("start", source);
        Scene start = quest.getScene("start", false);
        Assert.assertNull(quest.getNotes());
        Assert.assertNull(start.getPosition());
        start.setPosition(new Point2D.Double(10, 20));
        quest.getScene("fehlt", false).setPosition(new Point2D.Double(30.5, 40));
        quest.setNotes("Notiz\nzweite Zeile");
        start.setSource(source);

        // No explicit save call comes before this fresh load. The assertions therefore require
        // that the notes and both positions have reached the files by the time setSource returns.
        FileSystemQuest reloaded = load();
        Assert.assertEquals("Notiz\nzweite Zeile", reloaded.getNotes());
        Assert.assertEquals(new Point2D.Double(10, 20), reloaded.getScene("start", false).getPosition());
        Assert.assertEquals(new Point2D.Double(30.5, 40), reloaded.getScene("fehlt", false).getPosition());
    }

    @Test
    public void sceneDocumentsCarryTheirMessagesAndLines() throws Exception {
        FileSystemQuest quest = load(
                "gut", "<scene>\n<p>Hallo</p>\n</scene>",
                "falsch", "<scene>\n<foo/>\n<quest status=\"bogus\"/>\n</scene>",
                "kaputt", "<scene>\n<p>\n</scene>");
        SceneDocument valid = quest.getSceneDoc("gut");
        Assert.assertTrue(valid.isValid());
        Assert.assertEquals(List.of(), valid.getErrorlines());

        SceneDocument invalid = quest.getSceneDoc("falsch");
        Assert.assertNotNull(invalid.getDom());
        String[] messages = invalid.getErrorMessage().split("\n");
        Assert.assertEquals(messages.length, invalid.getErrorlines().size());
        Assert.assertEquals(2, (int) invalid.getErrorlines().get(0));
        Assert.assertEquals(3, (int) invalid.getErrorlines().get(messages.length - 1));
        Assert.assertTrue(messages[0], messages[0].contains("foo"));
        Assert.assertTrue(messages[messages.length - 1], messages[messages.length - 1].contains("bogus"));

        SceneDocument broken = quest.getSceneDoc("kaputt");
        Assert.assertNull(broken.getDom());
        Assert.assertFalse(broken.isValid());
        Assert.assertEquals(List.of(3), broken.getErrorlines());
        // A scene without a file has no document at all.
        Assert.assertNull(quest.getSceneDoc("fehlt"));
    }

    @Test
    public void zipQuestWritesConfigAndEveryScene() throws Exception {
        FileSystemQuest quest = load("start", "<scene><choice target=\"sub/x\">Los</choice></scene>",
                "sub/x", "<scene><p>Ä</p></scene>");
        File zip = new File(dir, "quest.zip");
        quest.zipQuest(zip);
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            zipFile.stream().forEach(entry -> names.add(entry.getName()));
            // The config entry comes first, then each scene as a .xml entry under its folder path.
            // The Ä in sub/x must come back as the same UTF-8 text.
            Assert.assertEquals(Arrays.asList(".aoqml-editor", "start.xml", "sub/x.xml"), names);
            ZipEntry sub = zipFile.getEntry("sub/x.xml");
            try (InputStream in = zipFile.getInputStream(sub)) {
                Assert.assertEquals("<scene><p>Ä</p></scene>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The folder fehlt does not exist, so the zip cannot be created. The failure must be a
        // RuntimeException whose message names the absolute target path.
        File unwritable = new File(dir, "fehlt/quest.zip");
        RuntimeException failure = Assert.assertThrows(RuntimeException.class, () -> quest.zipQuest(unwritable));
        Assert.assertTrue(failure.getMessage(), failure.getMessage().contains(unwritable.getAbsolutePath()));
    }

    @Test
    public void targetsResolveInTheSceneFolderAndAQuestTagNeedsNoStatus() throws Exception {
        FileSystemQuest quest = load("sub/start", "<scene><quest target=\"ab/weiter\"/><choice target=\"../ende\">E</choice></scene>",
                "sub/ab/weiter", "<scene/>", "ende", "<scene/>");
        Scene start = quest.getScene("sub/start", false);
        // Targets resolve against the referring scene's folder: from sub/start, ab/weiter is
        // sub/ab/weiter and ../ende is ende. A quest tag with a target but no status yields a
        // PendingRelation, and a vertex count of 3 shows that no extra scene was made from the
        // unresolved names.
        Assert.assertTrue(quest.getGraph().findEdge(start, quest.getScene("sub/ab/weiter", false)) instanceof PendingRelation);
        Assert.assertTrue(quest.getGraph().findEdge(start, quest.getScene("ende", false)) instanceof ChoiceRelation);
        Assert.assertEquals(3, quest.getGraph().getVertexCount());
    }

    @Test
    public void scenesCreatedWhileParsingArePlacedNearTheirReferrerOnlyWhenSet() throws Exception {
        String start = "<scene><choice target=\"a\">A</choice><go target=\"b\"/></scene>";
        // With nearby placement on, the new scenes a and b must get distinct positions within 200
        // of the start at (100, 200).
        new UISettingsManager().newVertexAlignNearby(true).writeSettings();
        FileSystemQuest near = parseStartAt(start);
        Point2D a = near.getScene("a", false).getPosition();
        Point2D b = near.getScene("b", false).getPosition();
        Assert.assertTrue(a.distance(100, 200) < 200 && b.distance(100, 200) < 200);
        Assert.assertNotEquals(a, b);

        // With it off, scenes created by parsing get no position at all.
        new UISettingsManager().newVertexAlignNearby(false).writeSettings();
        FileSystemQuest far = parseStartAt(start);
        Assert.assertNull(far.getScene("a", false).getPosition());
        Assert.assertNull(far.getScene("b", false).getPosition());
    }

    /**
     * Builds a quest with no config manager and no load, then adds only start at (100, 200) and
     * asks for its document. Scenes a and b therefore come into being while that document is
     * parsed.
     */
    private FileSystemQuest parseStartAt(String source) throws Exception {
        FileSystemQuest quest = new FileSystemQuest(null, new SceneTest(), GuiTestSupport.questFolder("start", source));
        Scene start = quest.addScene("start");
        start.setPosition(new Point2D.Double(100, 200));
        start.getDocument();
        return quest;
    }
}
