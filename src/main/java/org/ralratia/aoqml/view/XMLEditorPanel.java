package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.ralratia.aoqml.model.highlightColoringFactories.HighlightColoringFactory;
import org.ralratia.aoqml.model.highlightColoringFactories.TangoHighlightColoringFactory;
import org.ralratia.aoqml.util.UISettingsManager;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * XML editing panel with syntax highlighting and integrated find/replace.
 *
 * <p>The panel hosts a single {@link RSyntaxTextArea} configured for XML
 * (syntax highlighting, auto-closing tags, code folding, tab replacement) and
 * provides simple accessors for selection, search, undo/redo and validation
 * markers.
 * Panel, das einen XML-Editor enthält.
 */
public class XMLEditorPanel extends JPanel
{
    /** Replacement string for a tab character. */
    public static final String TAB_REPLACEMENT = "  ";

    /**
     * Classpath folder of the themes bundled with RSyntaxTextArea. applyEditorTheme appends the
     * file name.
     */
    private static final String THEME_PATH = "/org/fife/ui/rsyntaxtextarea/themes/";

    /**
     * A 12x12 gutter marker drawn in code (a red disc with a white bar), so no image resource is
     * needed.
     */
    private static final Icon ERROR_ICON = new Icon()
    {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(0xD64545));
            g2.fillOval(x + 1, y + 1, 10, 10);
            g2.setColor(Color.WHITE);
            g2.fillRect(x + 3, y + 5, 6, 2);
            // The drawing happens on a copy from g.create(), and disposing it keeps the hint and
            // colour out of the caller's Graphics.
            g2.dispose();
        }

        @Override
        public int getIconWidth()
        {
            return 12;
        }

        @Override
        public int getIconHeight()
        {
            return 12;
        }
    };

    /** eigentlicher Editor */
    private final RSyntaxTextArea textArea = new RSyntaxTextArea();
    private final RTextScrollPane scrollPane;
    private final Gutter gutter;
    private final CollapsibleSectionPanel sectionPanel;
    private final FindToolBar findToolBar;
    private final ReplaceToolBar replaceToolBar;
    private final Action showFindAction;
    private final Action showReplaceAction;
    private final ValidationResultParser validationParser;
    private final Consumer<UISettingsManager> fontUpdateCallback;
    private PropertyChangeListener lafListener;
    /** last search */
    private String search;
    /** pos of last found substring */
    private int lastFoundPos;
    /** Farbgebung der Syntax */
    private HighlightColoringFactory colors = new TangoHighlightColoringFactory();

    /**
     * Erzeugt den Editor mit dem gegebenen Text.
     */
    public XMLEditorPanel(String text)
    {
        // Setup the options.
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        textArea.setCloseMarkupTags(true);
        textArea.setCodeFoldingEnabled(true);
        textArea.setMarkOccurrences(true);
        textArea.setTabsEmulated(true);
        // With tabs emulated, Tab inserts spaces. A tab size of 2 matches the two spaces of
        // TAB_REPLACEMENT.
        textArea.setTabSize(2);
        textArea.setLineWrap(new UISettingsManager().textWrapping());
        textArea.setWrapStyleWord(true);
        textArea.setText(text);
        textArea.setCaretPosition(0);
        // Drops the initial setText from the undo history, so the first undo cannot empty the
        // editor.
        textArea.discardAllEdits();

        scrollPane = new RTextScrollPane(textArea, true);
        // The icon row header must be on for the tracking icons added in setValidationErrors to
        // show.
        scrollPane.setIconRowHeaderEnabled(true);
        gutter = scrollPane.getGutter();
        // Setup the colors.
        applyEditorTheme();

        validationParser = new ValidationResultParser();
        // This parser does no parsing. It only hands back the notices given to
        // setValidationErrors.
        textArea.addParser(validationParser);
        // Registration is needed for the tooltips of parser notices to appear on hover.
        ToolTipManager.sharedInstance().registerComponent(textArea);

        SearchListener searchListener = new SearchListener()
        {
    /**
     * @return the selected Text
     */
    public String getSelectedText() {
        return textArea.getSelectedText();
    }

            @Override
            public void searchEvent(SearchEvent e)
            {
                SearchContext context = e.getSearchContext();
                SearchResult result;
                switch (e.getType())
                {
                case FIND:
                    result = SearchEngine.find(textArea, context);
                    break;

                case REPLACE:
                    result = SearchEngine.replace(textArea, context);
                    break;

                case REPLACE_ALL:
                    result = SearchEngine.replaceAll(textArea, context);
                    break;

                default:
                    // Any other event type marks all occurrences.
                    result = SearchEngine.markAll(textArea, context);
                    break;
                }

                // A search that wrapped past the document end also gives error feedback, not only
                // a failed one.
                if (!result.wasFound() || result.isWrapped())
                {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                }
            }
        };

        findToolBar = new FindToolBar(searchListener);
        replaceToolBar = new ReplaceToolBar(searchListener);
        // Both toolbars share one SearchContext, so the search text and options carry over when
        // switching between them.
        replaceToolBar.setSearchContext(findToolBar.getSearchContext());

        sectionPanel = new CollapsibleSectionPanel();
        sectionPanel.add(scrollPane);

        showFindAction = sectionPanel.addBottomComponent(
                KeyStroke.getKeyStroke("control F"), findToolBar);
        showReplaceAction = sectionPanel.addBottomComponent(
                KeyStroke.getKeyStroke("control H"), replaceToolBar);

        // Putting the same keystrokes into the text area's own maps makes them open the toolbars
        // while the text area has focus, ahead of any binding it has for them.
        textArea.getInputMap().put(KeyStroke.getKeyStroke("control F"), "aoqml-show-find");
        textArea.getActionMap().put("aoqml-show-find", showFindAction);
        textArea.getInputMap().put(KeyStroke.getKeyStroke("control H"), "aoqml-show-replace");
        textArea.getActionMap().put("aoqml-show-replace", showReplaceAction);

        setLayout(new BorderLayout());
        add(sectionPanel, BorderLayout.CENTER);
        add(new ErrorStrip(textArea), BorderLayout.LINE_END);
        setVisible(true);

        fontUpdateCallback = settings ->
        {
            Font font = settings.editorPanelFont();
            textArea.setFont(font);
            gutter.setLineNumberFont(font);
        };
        // Keeps the text font and the line-number font in step with later settings changes.
        UISettingsManager.onUpdate(fontUpdateCallback);
    }

    /**
     * Applies the syntax highlighting theme matching the active Look&amp;Feel.
     */
    private void applyEditorTheme()
    {
        Font font = new UISettingsManager().editorPanelFont();
        // If "laf.dark" is not set, getBoolean yields false and the default theme is used.
        String themeFile = UIManager.getBoolean("laf.dark") ? "dark.xml" : "default.xml";
        try (InputStream in = XMLEditorPanel.class.getResourceAsStream(THEME_PATH + themeFile))
        {
            // The font is passed to the theme so that it is applied together with the colours.
            Theme.load(in, font).apply(textArea);
        }
        catch (IOException exc)
        {
            // If the theme cannot be read, only the font is set and the current colours stay.
            textArea.setFont(font);
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // addNotify runs again each time the panel is re-added. The null check keeps one listener
        // registered at most.
        if (lafListener == null)
        {
            lafListener = evt ->
            {
                if ("lookAndFeel".equals(evt.getPropertyName()))
                {
                    applyEditorTheme();
                }
            };
            // The UIManager listener list is global. Registering only while displayed, and
            // removing in removeNotify, stops it from holding on to a removed panel.
            UIManager.addPropertyChangeListener(lafListener);
        }
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        if (lafListener != null)
        {
            UIManager.removePropertyChangeListener(lafListener);
            lafListener = null;
        }
    }

    /**
     * Registers all command key bindings at the text area's input map.
     *
     * @param commandProcessor processor that receives dispatched commands
     */
    public void installCommandBindings(CommandProcessor commandProcessor)
    {
        EditorKeyBindings.install(textArea, commandProcessor);
    }

    /**
     * Replaces the whole editor content as a single undoable edit.
     *
     * @param text new editor content
     */
    public void setText(String text)
    {
        // beginAtomicEdit combines the remove and insert into one undoable edit.
        textArea.beginAtomicEdit();
        try
        {
            textArea.setText(text);
        }
        finally
        {
            textArea.endAtomicEdit();
        }
        // After replacing everything, the caret returns to the start, as in the constructor.
        textArea.setCaretPosition(0);
    }

    /**
     * @return der Text in diesem Editor
     */
    public String getText()
    {
        return textArea.getText();
    }

    @Override
    public void addKeyListener(KeyListener keyListener) {
        textArea.addKeyListener(keyListener);
    }

    /**
     * Discards the undo history.
     */
    public void discardUndoHistory()
    {
        textArea.discardAllEdits();
    }

    public boolean isLineWrappingEnabled()
    {
        return textArea.getLineWrap();
    }

    public void setLineWrappingEnabled(boolean selected)
    {
        textArea.setLineWrap(selected);
    }

    public boolean hasSelection()
    {
        // Strictly greater: a bare caret with start equal to end counts as no selection.
        return textArea.getSelectionEnd() > textArea.getSelectionStart();
    }

    /**
     * @param allIfNoSelection when true and nothing is selected, the whole
     *     document is returned
     * @return the selected text, or the whole document when nothing is selected
     *     and {@code allIfNoSelection} is set
     */
    public String getSelection(boolean allIfNoSelection)
    {
        if (!hasSelection() && allIfNoSelection)
        {
            return textArea.getText();
        }
        // The offsets index into getText(). With nothing selected and the flag off, this returns
        // an empty string.
        return textArea.getText().substring(textArea.getSelectionStart(),
                textArea.getSelectionEnd());
    }

    /**
     * @return the selected text 
     */
    public String getSelection() {
        return textArea.getText().substring(textArea.getSelectionStart(), textArea.getSelectionEnd());
    }

    /**
     * @return the selected Text
     */
    public String getSelectedText()
    {
        return textArea.getSelectedText();
    }

    /**
     * Replaces the selection with {@code text} as one undoable edit, leaving
     * the replacement selected. When nothing is selected and
     * {@code allIfNoSelection} is set, the whole content is replaced instead.
     *
     * @param text         the replacement text
     * @param allIfNoSelection replace whole content when nothing is selected
     */
    public void replaceSelection(String text, boolean allIfNoSelection)
    {
        textArea.beginAtomicEdit();
        try
        {
            if (!hasSelection() && allIfNoSelection)
            {
                textArea.setText(text);
            }
            else
            {
                int start = textArea.getSelectionStart();
                textArea.replaceSelection(text);
                // replaceSelection leaves the caret after the inserted text. Resetting start and
                // end selects exactly that text, e.g. start 10 with "abc" selects 10 to 13.
                textArea.setSelectionStart(start);
                textArea.setSelectionEnd(start + text.length());
            }
        }
        finally
        {
            textArea.endAtomicEdit();
        }
    }

    /**
     * ersetzt den selektierten Text und setzt die Selektion auf den eingefügten Text.
     * 
     * @param text
     */
    public void replaceSelection(String text) {
        // Same steps as replaceSelection(text, false), but without the atomic edit around them.
        int start = textArea.getSelectionStart();
        textArea.replaceSelection(text);
        textArea.setSelectionStart(start);
        textArea.setSelectionEnd(start + text.length());
    }

    /**
     * Starts search (if another on before, replaces it) and searches for first occurence.
     * If found, selects the found substring.
     * @param string the string to search
     * @param lastsearch the position to start searching from
     * @return a negative value if search was unsuccessful, the position after the found substring otherwise
     */
    public int findAndSelect(String string, int lastsearch) {
        search = string;
        // indexOf gives -1 when there is no match, and that is returned as the negative result. A
        // start past the text end also gives -1.
        lastFoundPos = textArea.getText().indexOf(search, lastsearch);
        if (lastFoundPos < 0) {
            return lastFoundPos;
        }
        textArea.select(lastFoundPos, lastFoundPos + search.length());
        // The returned end offset can be passed back as lastsearch to continue after this match,
        // e.g. "ab" found at 5 returns 7.
        return lastFoundPos + search.length();
    }

    public boolean findAndSelect(String string) {
        search = string;
        // Always searches from the document start. An empty string matches at 0, selects nothing
        // and returns true.
        lastFoundPos = textArea.getText().indexOf(search);
        if (lastFoundPos < 0)
            return false;  // string was not found.
        textArea.select(lastFoundPos, lastFoundPos + search.length());
        textArea.grabFocus();
        return true;
    }

    /**
     * Searches for next occurence.
     * If found, selects the found substring and gives it the focus.
     * @return true if search was successful, - also if another one before - else return false
     */
    public boolean findNextAndSelect() {
        if (search != null) {
            // Continues one character after the last match start, so overlapping matches are
            // found: "aa" in "aaa" gives 0, then 1. After a failed search lastFoundPos is -1, so
            // the next search restarts at 0.
            lastFoundPos = textArea.getText().indexOf(search, lastFoundPos + 1);
            if (lastFoundPos < 0) {
                return false;
            }
            textArea.select(lastFoundPos, lastFoundPos + search.length());
            textArea.grabFocus();
            return true;
        }
        return false;
    }

    /**
     * Positions the caret at the start of the document and searches forward.
     *
     * @param searchText literal text to find; null or empty values are ignored
     * @return {@code true} when a match was found and selected
     */
    public boolean findFirst(String searchText)
    {
        if (searchText == null || searchText.isEmpty())
        {
            return false;
        }
        // SearchEngine.find searches from the caret, so the caret is moved to 0 to get the first
        // match.
        textArea.setCaretPosition(0);
        // Uses the toolbar's context, so the match options set there apply and findNext continues
        // with this text.
        SearchContext context = findToolBar.getSearchContext();
        context.setSearchFor(searchText);
        context.setSearchForward(true);
        return SearchEngine.find(textArea, context).wasFound();
    }

    /**
     * Searches forward for the current {@link SearchContext} search string.
     * Opens the find toolbar instead when no search string is set.
     *
     * @return {@code true} when a match was found and selected
     */
    public boolean findNext()
    {
        SearchContext context = findToolBar.getSearchContext();
        // With no search text there is nothing to repeat, so the find toolbar opens for input
        // instead.
        if (context.getSearchFor() == null || context.getSearchFor().isEmpty())
        {
            showFindToolBar();
            return false;
        }
        context.setSearchForward(true);
        SearchResult result = SearchEngine.find(textArea, context);
        if (!result.wasFound())
        {
            UIManager.getLookAndFeel().provideErrorFeedback(textArea);
        }
        return result.wasFound();
    }

    public void showFindToolBar()
    {
        // The action from addBottomComponent shows its toolbar. It is called with a null event.
        showFindAction.actionPerformed(null);
    }

    public void showReplaceToolBar()
    {
        showReplaceAction.actionPerformed(null);
    }

    @Override
    public void grabFocus()
    {
        textArea.grabFocus();
    }

    public void select(int from, int to)
    {
        textArea.select(from, to);
    }

    /**
     * Undoes the last edit.
     *
     * @return {@code true} when an edit was undone
     * Undoes the last not undone edit
     * @return true if done, false if not done
     */
    public boolean undo()
    {
        if (!textArea.canUndo())
        {
            return false;
        }
        textArea.undoLastAction();
        return true;
    }

    /**
     * Redoes the last undone edit.
     *
     * @return {@code true} when an edit was redone
     * redoes the last not redone edit
     * @return true if done, false if not done
     */
    public boolean redo()
    {
        if (!textArea.canRedo())
        {
            return false;
        }
        textArea.redoLastAction();
        return true;
    }

    /**
     * Returns one space for each character between the start of the caret's
     * line and the caret.
     *
     * @return indentation string, possibly empty
     * @return the indentation at caret position in text.
     */
    public String getIndentationAtCaret()
    {
        // Counts back from the character before the selection start to the previous newline. Every
        // character counts as one space, tabs and text included: a caret after "  <a>" gives 5
        // spaces.
        int caretPosition = textArea.getSelectionStart() - 1;
        StringBuilder indent = new StringBuilder();
        while (caretPosition >= 0 && textArea.getText().charAt(caretPosition) != '\n')
        {
            indent.append(' ');
            caretPosition--;
        }
        return indent.toString();
    }

    public void setColors(HighlightColoringFactory colors) {
        this.colors = colors;
    }

    /**
     * transforms the line value of exception into positions.
     * @param line the line of the parse exception
     * @return the start- and endposition of the line (byte positions known to EditorPane)
     */
    public int[] transformLine2Positions(int line) {
        int[] startendpos = new int[2];
        int start = 0;
        int end = 0;
        int currentline = 1;
        int currentpos = 1;
    
        startendpos[0] = start;
        startendpos[1] = end;
    
        // Lines of 0 or below give {0, 0}. A line past the last one leaves start at 0 and gives
        // {-1, 0}.
        if (line <= 0) {
            return startendpos;
        }
        // Strip carriage returns before counting positions
        String fulltext = textArea.getText();
        fulltext = fulltext.replace("\r", ""); // \r is not counted as a position
        for (char c : fulltext.toCharArray()) {
            if (start == 0) {
                if (line == currentline) {
                    start = currentpos;
                }
            }
            if (c == '\n') {
                if (start > 0) {
                    end = currentpos;
                    break;
                }
                currentline++;
            }
            currentpos++;
        }
        if (start > 0 && end == 0) {
            end = currentpos;
        }
        startendpos[0] = start-1;
        startendpos[1] = end;
        return startendpos;
    }

    /**
     * highlights the given line
     * @param errorInLine
     */
    protected void highlight(Integer errorInLine) {
        try {
            int[] hilightrange = transformLine2Positions(errorInLine);
            // Subtracting 1 turns the second value into the exclusive end of the line content.
            if (hilightrange[0] <= hilightrange[1] - 1) {
                textArea.getHighlighter().addHighlight(hilightrange[0], hilightrange[1] - 1, DefaultHighlighter.DefaultPainter);
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    public void highlightAll(List<Integer> lines) {
        // Clear highlights
        Highlighter hl = textArea.getHighlighter();
        if (hl != null) {
            // Earlier highlights are cleared first, so each call replaces the highlighted set
            // rather than adding to it.
            hl.removeAllHighlights();
            if (lines != null) {
                for (Integer i : lines) {
                    if (i != null) {
                        highlight(i);
                    }
                }
            }
        }
    }

    /**
     * Renders validation findings in the error strip and gutter.
     *
     * @param oneBasedLines one notice per entry; null entries carry no line
     * @param errorMessage  validation errors separated by newlines, or null
     */
    public void setValidationErrors(List<Integer> oneBasedLines, String errorMessage)
    {
        // Every call starts from no markers. clearValidationErrors depends on this, because it
        // passes nulls.
        gutter.removeAllTrackingIcons();
        List<DefaultParserNotice> notices = new ArrayList<>();
        if (oneBasedLines != null)
        {
            // Messages pair with lines by index. A line without a matching message gets the
            // generic text.
            String[] messages = errorMessage != null ? errorMessage.split("\n") : new String[0];
            for (int i = 0; i < oneBasedLines.size(); i++)
            {
                // A null entry still uses up its message index, so later messages stay aligned
                // with their list positions.
                if (oneBasedLines.get(i) == null)
                {
                    continue;
                }

                int line = Math.max(0, Math.min(oneBasedLines.get(i) - 1, textArea.getLineCount() - 1));
                String message = i < messages.length ? messages[i] : "Validierungsfehler";
                DefaultParserNotice notice = new DefaultParserNotice(validationParser, message, line);
                notice.setLevel(ParserNotice.Level.ERROR);
                notices.add(notice);
                try
                {
                    gutter.addLineTrackingIcon(line, ERROR_ICON, message);
                }
                catch (BadLocationException badLocation)
                {
                    // the line may be untrackable; the error strip still shows the notice
                }
            }
        }
        validationParser.setNotices(notices);
        // Forces the text area to call parse again, which publishes the new notices to the error
        // strip.
        textArea.forceReparsing(validationParser);
    }

    /**
     * Clears all validation markers.
     */
    public void clearValidationErrors()
    {
        setValidationErrors(null, null);
    }

    /**
     * Parser that injects externally computed validation findings into the
     * RSyntaxTextArea parsing results.
     */
    private static final class ValidationResultParser extends AbstractParser
    {
        /**
         * Iterating a CopyOnWriteArrayList in parse works on a snapshot, so a concurrent
         * setNotices cannot make it fail.
         */
        private final List<DefaultParserNotice> notices = new CopyOnWriteArrayList<>();

        void setNotices(List<DefaultParserNotice> newNotices)
        {
            notices.clear();
            notices.addAll(newNotices);
        }

        @Override
        public ParseResult parse(RSyntaxDocument doc, String style)
        {
            DefaultParseResult result = new DefaultParseResult(this);
            for (DefaultParserNotice notice : notices)
            {
                result.addNotice(notice);
            }
            return result;
        }
    }
}
