/*
 * Holds the eleven colors the test-run view draws with, read from the active theme through
 * UiColors. current() builds a new palette on every call, so a theme switch shows up only in
 * palettes created afterwards. hex() turns any of these colors into an HTML color literal.
 */
package org.ralratia.aoqml.testrun;

import java.awt.Color;

import org.ralratia.aoqml.util.UiColors;

/**
 * Die Farbpalette für die gerenderte Testrun-Ansicht, gelesen aus den Theme-Farben der
 * {@link org.ralratia.aoqml.util.UiColors}-Facade.
 */
public final class TestRunPalette {
    public final Color pageBackground;
    public final Color pageText;
    public final Color link;
    public final Color boxBackground;
    public final Color boxHeader;
    public final Color chipBackground;
    public final Color chipText;
    public final Color covered;
    public final Color questEnd;
    public final Color warnBackground;
    public final Color warnText;

    public TestRunPalette(Color pageBackground, Color pageText, Color link, Color boxBackground,
                          Color boxHeader, Color chipBackground, Color chipText, Color covered,
                          Color questEnd, Color warnBackground, Color warnText) {
        this.pageBackground = pageBackground;
        this.pageText = pageText;
        this.link = link;
        this.boxBackground = boxBackground;
        this.boxHeader = boxHeader;
        this.chipBackground = chipBackground;
        this.chipText = chipText;
        this.covered = covered;
        this.questEnd = questEnd;
        this.warnBackground = warnBackground;
        this.warnText = warnText;
    }

    /** Palette für das aktuell aktive Theme. */
    public static TestRunPalette current() {
        // All arguments are of type Color, so they must follow the constructor's parameter order
        // exactly, because a swap would still compile. warnText reuses the general message error
        // color.
        return new TestRunPalette(
                UiColors.testPageBackground(), UiColors.testPageText(), UiColors.testLink(),
                UiColors.testBoxBackground(), UiColors.testBoxHeader(), UiColors.testChipBackground(),
                UiColors.testChipText(), UiColors.testCovered(), UiColors.testQuestEnd(),
                UiColors.testWarnBackground(), UiColors.messageError());
    }

    /** Farbe als {@code #RRGGBB}-Literal für HTML-{@code style}-Attribute. */
    public static String hex(Color color) {
        // getRGB puts alpha in the top byte; masking with 0xFFFFFF drops it, so opaque red
        // 0xFFFF0000 gives #FF0000, and %06X keeps leading zeros, so blue gives #0000FF.
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }
}
