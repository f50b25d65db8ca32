package org.ralratia.aoqml.testrun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Zustandsklasse für einen interaktiven Testrun: ein linearer History-Stack mit Cursor
 * (vorwärts/rückwärts) sowie die kumulative Abdeckung über den gesamten Durchlauf.
 */
public class TestRun {
    private final List<TestRunStep> history = new ArrayList<>();
    /**
     * -1 means no step yet, so current() returns null until start() runs.
     */
    private int cursor = -1;
    /**
     * Insertion order records when an edge was first covered, and duplicates count once. Coverage
     * is never removed by back, forward or jumpTo.
     */
    private final Set<String> coverage = new LinkedHashSet<>();

    /** Abdeckungsschlüssel einer Outcome-Option innerhalb einer Verzweigung. */
    public static String outcomeKey(String branchId, int outcomeIndex) {
        // For example, branch "b1" with index 2 gives "b1:2".
        return branchId + ":" + outcomeIndex;
    }

    /** Startet einen neuen Durchlauf an einer Szene; verwirft eine eventuelle Vorwärts-History. */
    public void start(String sceneName) {
        appendStep(new TestRunStep(sceneName, "Start", false, Collections.emptyMap()));
    }

    /**
     * Navigiert zu einer neuen Szene und hängt einen Schritt an; verwirft eine eventuelle
     * Vorwärts-History.
     */
    public void navigate(String targetSceneName, String actionLabel, String coverageKey) {
        if (coverageKey != null) {
            coverage.add(coverageKey);
        }
        appendStep(new TestRunStep(targetSceneName, actionLabel, false, Collections.emptyMap()));
    }

    /**
     * Wählt eine Verzweigungs-Option: trägt die Auswahl in einen neuen Schritt an derselben Szene
     * ein (die Auswahl bleibt über Back/Forward erhalten) und hängt ihn an die History an.
     */
    public void selectOutcome(String branchId, int outcomeIndex, String actionLabel) {
        coverage.add(outcomeKey(branchId, outcomeIndex));
        // Before start() there is no current step, so current() is null and this call throws a
        // NullPointerException.
        appendStep(current().withSelection(branchId, outcomeIndex, actionLabel));
    }

    private void appendStep(TestRunStep step) {
        // Drops every entry after the cursor before appending. For example, with history A,B,C and
        // the cursor at 0, appending D leaves A,D with the cursor at 1.
        while (history.size() > cursor + 1) {
            history.remove(history.size() - 1);
        }
        history.add(step);
        cursor = history.size() - 1;
    }

    public TestRunStep current() {
        return cursor >= 0 ? history.get(cursor) : null;
    }

    public boolean canBack() {
        return cursor > 0;
    }

    public boolean canForward() {
        // cursor >= 0 covers the empty history, where size() - 1 would be -1.
        return cursor >= 0 && cursor < history.size() - 1;
    }

    public void back() {
        if (canBack()) {
            cursor--;
        }
    }

    public void forward() {
        if (canForward()) {
            cursor++;
        }
    }

    /** Springt direkt zu einem Eintrag der History. */
    public void jumpTo(int index) {
        if (index >= 0 && index < history.size()) {
            cursor = index;
        }
    }

    public List<TestRunStep> getHistory() {
        return Collections.unmodifiableList(history);
    }

    public int getCursor() {
        return cursor;
    }

    public Set<String> getCoverage() {
        return Collections.unmodifiableSet(coverage);
    }
}
