package org.ralratia.aoqml.testrun;

import java.util.Collections;
import java.util.List;

/**
 * Ergebnis eines Renderdurchlaufs: das erzeugte HTML, die klickbaren Navigationslinks auf andere
 * Szenen, die klickbaren Verzweigungs-Optionen sowie der Hinweis, ob die Szene ein Questende
 * darstellt.
 */
public final class RenderResult {
    /** Ein klickbarer Link, der zu einer anderen Szene führt. */
    public static final class NavLink {
        public final String targetSceneName;
        public final String label;
        /**
         * Abdeckungsschlüssel dieser Kante; {@code null} für Kanten ohne Abdeckungsbezug.
         */
        public final String coverageKey;

        /**
         * The constructors are package-private, so links and results are built only inside the
         * testrun package.
         */
        NavLink(String targetSceneName, String label, String coverageKey) {
            this.targetSceneName = targetSceneName;
            this.label = label;
            this.coverageKey = coverageKey;
        }
    }

    /** Ein klickbarer Link, der eine Verzweigungs-Option (Outcome) auswählt. */
    public static final class BranchLink {
        public final String branchId;
        public final int outcomeIndex;
        public final String label;
        public final String anchor;

        BranchLink(String branchId, int outcomeIndex, String label, String anchor) {
            this.branchId = branchId;
            this.outcomeIndex = outcomeIndex;
            this.label = label;
            this.anchor = anchor;
        }
    }

    public final String html;
    public final List<NavLink> navLinks;
    public final List<BranchLink> branchLinks;
    /** {@code true} wenn die Szene ein Questende ist. */
    public final boolean questEnd;

    RenderResult(String html, List<NavLink> navLinks, List<BranchLink> branchLinks, boolean questEnd) {
        this.html = html;
        // The lists are wrapped as read-only views, not copied, so the caller must not change the
        // lists it passed in after building the result.
        this.navLinks = Collections.unmodifiableList(navLinks);
        this.branchLinks = Collections.unmodifiableList(branchLinks);
        this.questEnd = questEnd;
    }

    /** {@code true} wenn die Szene mindestens einen Navigationslink besitzt. */
    public boolean hasNavigation() {
        return !navLinks.isEmpty();
    }

    /** Der Nav-Link zum angegebenen Index oder {@code null}. */
    public NavLink navLink(int index) {
        // An out-of-range index, including a negative one, gives null instead of throwing, so a
        // clicked index can be passed straight through but the result must be checked for null.
        return (index >= 0 && index < navLinks.size()) ? navLinks.get(index) : null;
    }

    /** Der Verzweigungs-Link zum angegebenen Index oder {@code null}. */
    public BranchLink branchLink(int index) {
        return (index >= 0 && index < branchLinks.size()) ? branchLinks.get(index) : null;
    }
}
