package org.ralratia.aoqml.testrun;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ein Eintrag im History-Stack eines Testruns: die Szene, auf der man landete, die Aktion, die
 * dorthin führte, sowie die bis zu diesem Punkt getroffenen Verzweigungs-Entscheidungen
 * (Branch-ID → gewählter Outcome-Index).
 */
public final class TestRunStep {
    private final String sceneName;
    private final String actionLabel;
    private final boolean outcomeStep;
    private final Map<String, Integer> branchSelections;

    public TestRunStep(String sceneName, String actionLabel, boolean outcomeStep,
                        Map<String, Integer> branchSelections) {
        this.sceneName = sceneName;
        this.actionLabel = actionLabel;
        this.outcomeStep = outcomeStep;
        // Copies the caller's map so later changes to it cannot reach this step. The branch order
        // is kept.
        this.branchSelections = Collections.unmodifiableMap(new LinkedHashMap<>(branchSelections));
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public boolean isOutcomeStep() {
        return outcomeStep;
    }

    public Map<String, Integer> getBranchSelections() {
        return branchSelections;
    }

    /** Neuer Schritt an derselben Szene mit ergänzter Outcome-Auswahl. */
    TestRunStep withSelection(String branchId, int outcomeIndex, String actionLabel) {
        Map<String, Integer> selections = new LinkedHashMap<>(branchSelections);
        // If the branch id is already present, the earlier choice is replaced but its position in
        // the order stays the same.
        selections.put(branchId, outcomeIndex);
        // The scene is unchanged and the step is always marked as an outcome step.
        return new TestRunStep(sceneName, actionLabel, true, selections);
    }

    @Override
    public String toString() {
        return sceneName + " — " + actionLabel;
    }
}
