/*
 * Checks how SceneHtmlRenderer turns a scene of a folder-based quest into a RenderResult. It
 * covers which branch links and labels are offered, and which branch content shows for a selection
 * or with expand-all. It also covers how includes stop at cycles and at MAX_INCLUDE_DEPTH, how
 * missing, broken and invalid scenes are reported, and when a page counts as quest end or dead
 * end. Each test builds its quest with the quest helper, then renders by scene name.
 */
package org.ralratia.aoqml.testrun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.ralratia.aoqml.GuiTestSupport;
import org.ralratia.aoqml.model.FileSystemQuest;
import org.ralratia.aoqml.model.SceneTest;

/** The rules of SceneHtmlRenderer (branches, includes, missing targets, quest end, dead end). */
public class SceneHtmlRendererTest {

    /**
     * Set anew by each test through quest().
     */
    private FileSystemQuest quest;

    private void quest(String... namesAndSources) throws IOException {
        // No config manager is passed; load(null) reads the temporary folder so every render can
        // find its scenes.
        quest = new FileSystemQuest(null, new SceneTest(), GuiTestSupport.questFolder(namesAndSources));
        quest.load(null);
    }

    /**
     * selections maps a branch id to the index of its chosen outcome, and coverage holds keys
     * already visited. expandAll shows every branch regardless of selection, and the palette is
     * the current one.
     */
    private RenderResult render(String scene, Map<String, Integer> selections, Set<String> coverage, boolean expandAll) {
        return new SceneHtmlRenderer().render(quest, scene, selections, coverage, expandAll, TestRunPalette.current());
    }

    /**
     * Renders with nothing selected, nothing covered and branches collapsed.
     */
    private RenderResult render(String scene) {
        return render(scene, Map.of(), Set.of(), false);
    }

    @Test
    public void selectedOutcomeShowsOnlyItsBranchAndExpandAllShowsAll() throws IOException {
        quest("start", "<scene><challenge talent=\"Klettern\"><success>Oben<choice target=\"gipfel\">Weiter</choice>"
                + "</success><failure>Abgestuerzt</failure></challenge></scene>", "gipfel", "<scene/>");
        // Collapsed, the challenge offers one link per outcome and shows neither body. Because the
        // only choice sits inside a hidden branch, the page reports no direct way on.
        RenderResult collapsed = render("start");
        Assert.assertEquals(List.of("Probe \u2192 Erfolg", "Probe \u2192 Misserfolg"),
                collapsed.branchLinks.stream().map(link -> link.label).toList());
        Assert.assertFalse(collapsed.html.contains("Oben") || collapsed.html.contains("Abgestuerzt"));
        Assert.assertTrue(collapsed.html.contains("Kein direkter Weiterweg"));
        String branch = collapsed.branchLinks.get(1).branchId;

        // Index 1 is the second link, the failure: its text appears, and because its outcome key
        // is in the coverage, it carries a check mark. Index 2 matches no outcome, so nothing of
        // either branch is shown.
        RenderResult failure = render("start", Map.of(branch, 1), Set.of(TestRun.outcomeKey(branch, 1)), false);
        Assert.assertTrue(failure.html.contains("Abgestuerzt") && failure.html.contains("&#10003;"));
        Assert.assertFalse(failure.html.contains("Oben"));
        Assert.assertFalse(render("start", Map.of(branch, 2), Set.of(), false).html.contains("Abgestuerzt"));

        // With expandAll both bodies appear, and the choice in the success branch becomes
        // navigation link 0.
        RenderResult all = render("start", Map.of(), Set.of(), true);
        Assert.assertTrue(all.html.contains("Oben") && all.html.contains("Abgestuerzt"));
        Assert.assertEquals("gipfel", all.navLink(0).targetSceneName);
    }

    @Test
    public void switchAndRandomOfferTheirCasesAsOutcomes() throws IOException {
        quest("start", "<scene><switch name=\"wetter\"><case val=\"Regen\">nass</case><null>leer</null><else>anders</else>"
                + "</switch><random><case factor=\"2\">oft</case><case>selten</case></random></scene>");
        // Switch outcomes follow source order through case, null and else. Random cases are
        // numbered from 1 and show their factor only where one is given.
        Assert.assertEquals(List.of("Verzweigung \u2192 'Regen'", "Verzweigung \u2192 (leer)", "Verzweigung \u2192 sonst",
                "Zufall \u2192 Fall 1 (factor 2)", "Zufall \u2192 Fall 2"),
                render("start").branchLinks.stream().map(link -> link.label).toList());
    }

    @Test
    public void includesStopAtCyclesAndAtTheMaximumDepth() throws IOException {
        List<String> scenes = new ArrayList<>(List.of("a", "<scene><p>A</p><include target=\"b\"/></scene>",
                "b", "<scene><p>B</p><include target=\"a\"/></scene>"));
        // Builds k0 onward, each including the next, so the chain runs as deep as the include
        // limit allows. a and b include each other to form the cycle.
        for (int i = 0; i <= SceneHtmlRenderer.MAX_INCLUDE_DEPTH; i++) {
            scenes.addAll(List.of("k" + i, "<scene><p>K" + i + "</p><include target=\"k" + (i + 1) + "\"/></scene>"));
        }
        quest(scenes.toArray(String[]::new));
        String cycle = render("a").html;
        Assert.assertTrue(cycle.contains("<p>A</p>") && cycle.contains("<p>B</p>") && cycle.contains("Zyklus"));
        // A appears exactly once, because the include back to a yields the cycle marker instead of
        // rendering a again.
        Assert.assertEquals(cycle.indexOf("<p>A</p>"), cycle.lastIndexOf("<p>A</p>"));
        String chain = render("k0").html;
        // The chain stops with the depth message: K15 is rendered and K16 is not.
        Assert.assertTrue(chain.contains("<p>K15</p>") && chain.contains("maximale Einbindungstiefe"));
        Assert.assertFalse(chain.contains("<p>K16</p>"));
    }

    @Test
    public void missingBrokenAndInvalidScenesAreReported() throws IOException {
        quest("start", "<scene><include target=\"fehlt\"/><choice target=\"neu\">Neu</choice>"
                + "<choice target=\"${ziel}\">Variabel</choice></scene>",
                "kaputt", "<scene><p>offen</scene>", "fremd", "<scene><unbekannt/></scene>");
        RenderResult start = render("start");
        // The missing include shows a not-found note with an edit link, and the variable target is
        // flagged. Only the choice to neu counts as a navigation link.
        Assert.assertTrue(start.html.contains("Ziel nicht gefunden") && start.html.contains("href=\"edit:fehlt\""));
        Assert.assertTrue(start.html.contains("variables Ziel"));
        Assert.assertEquals(1, start.navLinks.size());
        // A scene with no file, one that is not well-formed and one that breaks the schema each
        // get their own message.
        Assert.assertTrue(render("neu").html.contains("Diese Szene existiert noch nicht"));
        Assert.assertTrue(render("kaputt").html.contains("Szene ist nicht lesbar"));
        Assert.assertTrue(render("fremd").html.contains("nicht schema-g\u00fcltig"));
    }

    @Test
    public void questEndShowsBannerAndPageWithoutWayOnIsDeadEnd() throws IOException {
        quest("ende", "<scene><p>Fertig</p><quest status=\"finished\"/></scene>",
                "weiter", "<scene><quest status=\"running\"/><go target=\"ende\"/></scene>",
                "sackgasse", "<scene><p>Nichts</p></scene>");
        RenderResult end = render("ende");
        // A finished quest status marks the page as quest end with a banner, and such a page is
        // not called a dead end.
        Assert.assertTrue(end.questEnd && end.html.contains("Quest-Ende"));
        Assert.assertFalse(end.html.contains("Sackgasse"));
        RenderResult onward = render("weiter");
        Assert.assertFalse(onward.questEnd || onward.html.contains("Sackgasse"));
        // A running status is no end, and the go target counts as a way on. The quest tag itself
        // is shown as escaped source.
        Assert.assertTrue(onward.html.contains("quest status=&quot;running&quot;"));
        RenderResult deadEnd = render("sackgasse");
        Assert.assertFalse(deadEnd.questEnd);
        // Text alone with no way on makes a dead end.
        Assert.assertTrue(deadEnd.html.contains("Sackgasse"));
    }
}
