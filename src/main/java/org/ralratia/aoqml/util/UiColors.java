/*
 * Supplies the colours for the scene graph, relation edges and test-run view. Each accessor passes
 * a light and a dark colour to pick, and the choice is made on every call, so later calls follow a
 * theme switch. Several accessors return the same pair: deadEnd and messageError, edgeInclude and
 * testLink, graphBackground and testBoxBackground, and sceneBorder and testBoxHeader.
 */
package org.ralratia.aoqml.util;

import java.awt.Color;

/**
 * Die Farben von Graph, Relationen und Testlauf-Ansicht, passend zum aktiven
 * Theme: im hellen Theme die Farben der alten Editor-Versionen, im dunklen
 * gut lesbare Gegenstücke.
 */
public final class UiColors {

    private UiColors() {
        // Nicht instanziierbar
    }

    /**
     * ThemeManager is asked again on each call and nothing is cached. A Color that a caller keeps
     * keeps the theme that was active when it was fetched.
     */
    private static Color pick(Color light, Color dark) {
        return ThemeManager.isDark() ? dark : light;
    }

    public static Color sceneValid() {
        // Every dark branch builds a new Color on each call. Most light branches return shared
        // constants from Color or SwingHelper.
        return pick(Color.GREEN, new Color(0x3C8C3C));
    }

    public static Color sceneInvalid() {
        return pick(Color.YELLOW, new Color(0xB39B1E));
    }

    public static Color sceneNoDoc() {
        return pick(Color.RED, new Color(0xB23A3A));
    }

    public static Color deadEnd() {
        return pick(Color.RED, new Color(0xFF6B6B));
    }

    public static Color sceneStart() {
        return pick(Color.BLUE, new Color(0x6FA8FF));
    }

    public static Color sceneBorder() {
        return pick(SwingHelper.DARK_RALRATIA_BROWN, new Color(0xD9A93A));
    }

    public static Color graphBackground() {
        return pick(SwingHelper.LIGHT_RALRATIA_BROWN, new Color(0x3A3328));
    }

    public static Color edgeDefault() {
        return pick(Color.BLACK, new Color(0xC8C8C8));
    }

    public static Color edgeInclude() {
        return pick(SwingHelper.DARK_BLUE, new Color(0x7FA7FF));
    }

    public static Color messageError() {
        return pick(Color.RED, new Color(0xFF6B6B));
    }

    public static Color testPageBackground() {
        return pick(Color.WHITE, new Color(0x2B2B2B));
    }

    public static Color testPageText() {
        return pick(Color.BLACK, new Color(0xDDDDDD));
    }

    public static Color testLink() {
        return pick(SwingHelper.DARK_BLUE, new Color(0x7FA7FF));
    }

    public static Color testBoxBackground() {
        return pick(SwingHelper.LIGHT_RALRATIA_BROWN, new Color(0x3A3328));
    }

    public static Color testBoxHeader() {
        return pick(SwingHelper.DARK_RALRATIA_BROWN, new Color(0xD9A93A));
    }

    public static Color testChipBackground() {
        return pick(new Color(0xEEEEEE), new Color(0x3C3F41));
    }

    public static Color testChipText() {
        return pick(Color.DARK_GRAY, new Color(0xB0B0B0));
    }

    public static Color testCovered() {
        return pick(SwingHelper.MEDIUM_GREEN, new Color(0x6BCB6B));
    }

    public static Color testQuestEnd() {
        return pick(new Color(0xCCE5FF), new Color(0x2D4A6B));
    }

    public static Color testWarnBackground() {
        return pick(new Color(0xFFF3B0), new Color(0x5C4B12));
    }
}
