/*
 * Tests XMLEditorPanel on its own, without the editor running, by reading the selection of the
 * RSyntaxTextArea it contains. assertSelected joins start and end into one string, so a failure
 * shows both numbers at once.
 */
package org.ralratia.aoqml.view;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Assert;
import org.junit.Test;
import org.ralratia.aoqml.GuiTestSupport;

/** The XMLEditorPanel members the scene window uses (find, selection, indentation, line positions). */
public class XMLEditorPanelTest {

    private XMLEditorPanel panel;
    private RSyntaxTextArea textArea;

    private void panel(String text) {
        panel = new XMLEditorPanel(text);
        textArea = GuiTestSupport.find(panel, RSyntaxTextArea.class, area -> true);
    }

    private void assertSelected(int start, int end) {
        Assert.assertEquals(start + "-" + end, textArea.getSelectionStart() + "-" + textArea.getSelectionEnd());
    }

    @Test
    public void findFromPositionContinuesAndFindNextGoesOn() {
        panel("<p>a</p>\n<p>b</p>\n<p>c</p>");
        // Starting at -1 finds the first <p> at 0 to 3 and returns the match end 3. Each line here
        // is 9 characters including its newline, so the next matches lie at 9 to 12 and 18 to 21.
        int next = panel.findAndSelect("<p>", -1);
        Assert.assertEquals(3, next);
        assertSelected(0, 3);
        Assert.assertEquals(12, panel.findAndSelect("<p>", next));
        assertSelected(9, 12);
        Assert.assertTrue(panel.findNextAndSelect());
        assertSelected(18, 21);
        // After the last match, findNext returns false.
        Assert.assertFalse(panel.findNextAndSelect());
        // From 19 there is no full <p> left, so the result is negative and the last selection 18
        // to 21 stays.
        Assert.assertTrue(panel.findAndSelect("<p>", 19) < 0);
        assertSelected(18, 21);
    }

    @Test
    public void findSelectsFirstMatchAndReportsMisses() {
        panel("x a x a");
        // findNext before any search returns false, and a miss returns false too.
        Assert.assertFalse(panel.findNextAndSelect());
        Assert.assertFalse(panel.findAndSelect("z"));
        Assert.assertTrue(panel.findAndSelect("a"));
        // In "x a x a" the matches lie at 2 and 6.
        assertSelected(2, 3);
        Assert.assertTrue(panel.findNextAndSelect());
        assertSelected(6, 7);
    }

    @Test
    public void replacementStaysSelected() {
        panel("<scene>\n</scene>");
        panel.select(0, 7);
        Assert.assertEquals("<scene>", panel.getSelection());
        panel.replaceSelection("<scene lib=\"true\">");
        Assert.assertEquals("<scene lib=\"true\">", panel.getSelection());
        // <scene lib="true"> is 18 characters and its newline is at 18, so 19 is the start of
        // </scene>; an empty selection there takes the inserted text.
        panel.select(19, 19);
        Assert.assertEquals("", panel.getSelection());
        panel.replaceSelection("<p/>\n");
        Assert.assertEquals("<p/>\n", panel.getSelection());
        Assert.assertEquals("<scene lib=\"true\">\n<p/>\n</scene>", panel.getText());
    }

    @Test
    public void indentationCountsTheCharactersBeforeTheCaretInItsLine() {
        panel("<scene>\n    <p>\n</scene>");
        panel.select(12, 12);
        Assert.assertEquals("    ", panel.getIndentationAtCaret());
        panel.select(15, 16);
        Assert.assertEquals("       ", panel.getIndentationAtCaret());
        panel.select(8, 8);
        Assert.assertEquals("", panel.getIndentationAtCaret());
        panel.select(3, 3);
        Assert.assertEquals("   ", panel.getIndentationAtCaret());
    }

    @Test
    public void linesTransformToTheirPositions() {
        panel("ab\ncde\nf");
        // Lines are counted from 1. Each range runs from the line start to the start of the next
        // line, so it includes the newline; the last line ends at 9, one past the text's length of
        // 8.
        Assert.assertArrayEquals(new int[] {0, 3}, panel.transformLine2Positions(1));
        Assert.assertArrayEquals(new int[] {3, 7}, panel.transformLine2Positions(2));
        Assert.assertArrayEquals(new int[] {7, 9}, panel.transformLine2Positions(3));
        Assert.assertArrayEquals(new int[] {0, 0}, panel.transformLine2Positions(0));
    }
}
