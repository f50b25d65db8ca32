/*
 * Tests TestRun's history navigation and coverage. Every test starts from a run through a, b and c
 * with the cursor on c, as set up in startAtA.
 */
package org.ralratia.aoqml.testrun;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** The test run's history (back, forward, jump, dropped forward history) and coverage. */
public class TestRunTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own run.
     */
    private final TestRun run = new TestRun();

    @Before
    public void startAtA() {
        run.start("a");
        run.navigate("b", "Auswahl: B", null);
        run.navigate("c", "Auswahl: C", null);
    }

    @Test
    public void backForwardAndJumpStayInsideTheHistory() {
        // At the end of the history, forward changes nothing.
        run.forward();
        Assert.assertEquals("c", run.current().getSceneName());
        Assert.assertFalse(run.canForward());
        run.back();
        Assert.assertEquals("b", run.current().getSceneName());
        Assert.assertTrue(run.canForward());
        run.back();
        run.back();
        Assert.assertEquals(0, run.getCursor());
        Assert.assertFalse(run.canBack());
        run.forward();
        Assert.assertEquals("b", run.current().getSceneName());
        run.jumpTo(2);
        Assert.assertEquals("c", run.current().getSceneName());
        // Jumps outside 0 to 2 are ignored and leave the cursor on c.
        run.jumpTo(3);
        run.jumpTo(-1);
        Assert.assertEquals(2, run.getCursor());
        Assert.assertEquals(3, run.getHistory().size());
    }

    @Test
    public void navigateAfterBackDropsTheForwardHistory() {
        run.back();
        run.back();
        // Navigating from a after going back drops b and c, so the history becomes a, d.
        run.navigate("d", "Auswahl: D", null);
        Assert.assertEquals(List.of("a", "d"), run.getHistory().stream().map(TestRunStep::getSceneName).toList());
        Assert.assertEquals(1, run.getCursor());
        Assert.assertFalse(run.canForward());
    }

    @Test
    public void coverageCollectsPathsAndOutcomesAndSurvivesRestart() {
        // Choosing an outcome adds a step for the same scene c, and that step carries the branch
        // selection.
        run.selectOutcome("c!0", 1, "Probe \u2192 Misserfolg");
        TestRunStep outcome = run.current();
        Assert.assertEquals("c", outcome.getSceneName());
        Assert.assertTrue(outcome.isOutcomeStep());
        Assert.assertEquals(Map.of("c!0", 1), outcome.getBranchSelections());
        // The third argument is recorded as a coverage key, and the new step starts with no
        // selections.
        run.navigate("e", "Auswahl: E", "c!1->e");
        Assert.assertTrue(run.current().getBranchSelections().isEmpty());
        run.back();
        Assert.assertEquals(Map.of("c!0", 1), run.current().getBranchSelections());
        // Restarting clears the history but keeps coverage, in the order the keys were added.
        run.start("a");
        Assert.assertEquals(List.of(TestRun.outcomeKey("c!0", 1), "c!1->e"), List.copyOf(run.getCoverage()));
    }
}
