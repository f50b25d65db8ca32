package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.ralratia.aoqml.model.highlightColoringFactories.HighlightColoringFactory;
import org.ralratia.aoqml.model.highlightColoringFactories.TangoHighlightColoringFactory;
import org.bounce.text.LineNumberMargin;
import org.bounce.text.ScrollableEditorPanel;
import org.bounce.text.xml.XMLEditorKit;

/**
 * Panel, das einen XML-Editor enthält.
 */
public class XMLEditorPanel extends JPanel {

	/** eigentlicher Editor */
	private JEditorPane editor = null;
	/** last search */
	private String search;
	/** pos of last found substring */
	private int lastFoundPos;
	/** undo support */
	private UndoManager undoManager;
	/** Farbgebung der Syntax */
	private HighlightColoringFactory colors = new TangoHighlightColoringFactory();

	/**
	 * Erzeugt den Editor mit dem gegebenen Text.
	 */
	public XMLEditorPanel(String text) {
		editor = new JEditorPane();
		XMLEditorKit kit = new CustomXMLEditorKit(true);
		kit.setFolding(false);
		kit.setWrapStyleWord(true);
		editor.setEditorKit(kit);
		editor.setText(text);
		editor.setFont(new Font("Courier", Font.PLAIN, 12));
		editor.getDocument().putProperty(PlainDocument.tabSizeAttribute, new Integer(2));
		editor.getDocument().putProperty("autoIndentation", new Boolean(true));
		editor.getDocument().putProperty("tagCompletion", new Boolean(true));

		kit.setStyle("Entity", colors.getEntity(), Font.BOLD | Font.ITALIC);
		kit.setStyle("attribute-name", colors.getAttributeName(), Font.BOLD);
		kit.setStyle("attribute-prefix", colors.getAttributePrefix(), Font.BOLD);
		kit.setStyle("attribute-value", colors.getAttributeValue(), Font.PLAIN);
		kit.setStyle("Comment", colors.getComment(), Font.BOLD | Font.ITALIC);
		kit.setStyle("element-name", colors.getElementName(), Font.BOLD);
		kit.setStyle("element-prefix", colors.getElementPrefix(), Font.BOLD);
		kit.setStyle("element-value", colors.getElementValue(), Font.PLAIN);
		kit.setStyle("Special", colors.getSpecial(), Font.BOLD);
		kit.setStyle("namespace-name", colors.getNamespaceName(), Font.PLAIN);
		kit.setStyle("namespace-prefix", colors.getNamespacePrefix(), Font.PLAIN);
		kit.setStyle("namespace-value", colors.getNamespaceValue(), Font.PLAIN);
		kit.setStyle("Declaration", colors.getDeclaration(), Font.BOLD | Font.ITALIC);
		kit.setStyle("String", colors.getString(), Font.BOLD | Font.ITALIC);

		ScrollableEditorPanel editorPanel = new ScrollableEditorPanel(editor);
		JScrollPane scroller = new JScrollPane(editorPanel);
		scroller.setRowHeaderView(new LineNumberMargin(editor));
		undoManager = new UndoManager();
		editor.getDocument().addUndoableEditListener(undoManager);
		setLayout(new BorderLayout());
		add(scroller, BorderLayout.CENTER);
		setVisible(true);
	}

	public void setText(String text) {
		editor.setText(text);
	}

	/**
	 * @return der Text in diesem Editor
	 */
	public String getText() {
		return editor.getText();
	}

	@Override
	public void addKeyListener(KeyListener keyListener) {
		editor.addKeyListener(keyListener);
	}

	public boolean isLineWrappingEnabled() {
		XMLEditorKit kit = (XMLEditorKit) editor.getEditorKit();
		return kit.isLineWrapping();
	}

	public void setLineWrappingEnabled(boolean selected) {
		XMLEditorKit kit = (XMLEditorKit) editor.getEditorKit();
		if (kit.isLineWrapping() != selected) {
			kit.setLineWrappingEnabled(selected);
			editor.updateUI();
		}
	}

	/**
	 * @return the selected text 
	 */
	public String getSelection() {
		return editor.getText().substring(editor.getSelectionStart(), editor.getSelectionEnd());
	}

	/**
	 * @return the selected Text
	 */
	public String getSelectedText() {
		return editor.getSelectedText();
	}

	/**
	 * ersetzt den selektierten Text und setzt die Selektion auf den eingefügten Text.
	 * 
	 * @param text
	 */
	public void replaceSelection(String text) {
		int start = editor.getSelectionStart();
		editor.replaceSelection(text);
		editor.setSelectionStart(start);
		editor.setSelectionEnd(start + text.length());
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
		lastFoundPos = editor.getText().indexOf(search, lastsearch);
		if (lastFoundPos < 0) {
			return lastFoundPos;
		}
		editor.select(lastFoundPos, lastFoundPos + search.length());
		return lastFoundPos + search.length();
	}

	/**
	 * Searches for next occurence.
	 * If found, selects the found substring and gives it the focus.
	 * @return true if search was successful, - also if another one before - else return false
	 */
	public boolean findNextAndSelect() {
		if (search != null) {
			lastFoundPos = editor.getText().indexOf(search, lastFoundPos + 1);
			if (lastFoundPos < 0) {
				return false;
			}
			editor.select(lastFoundPos, lastFoundPos + search.length());
			editor.grabFocus();
			return true;
		}
		return false;
	}

	@Override
	public void grabFocus() {
		editor.grabFocus();
	}

	public void select(int from, int to) {
		editor.select(from, to);
	}

	/**
	 * Undoes the last not undone edit
	 * @return true if done, false if not done 
	 */
	public boolean undo() {
		try {
			undoManager.undo();
			return true;
		} catch (CannotUndoException cannotUndoException) {
			return false;
		}
	}

	/**
	 * redoes the last not redone edit
	 * @return true if done, false if not done
	 */
	public boolean redo() {
		try {
			undoManager.redo();
			return true;
		} catch (CannotRedoException cannotRedoException) {
			return false;
		}
	}

	/**
	 * @return the indentation at caret position in text.
	 */
	public String getIndentatonAtCaret() {
		int caretPosition = editor.getSelectionStart() - 1;
		StringBuilder indent = new StringBuilder();
		char charAt = '\0';
		while (caretPosition > 0) {
			charAt = editor.getText().charAt(caretPosition);
			if (charAt == '\n') {
				break;
			}
			indent.append(' ');
			caretPosition--;
		}
		String ret = indent.toString();
		return ret;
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

		if (line <= 0) {
			return startendpos;
		}
		String fulltext = editor.getText();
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
			if (hilightrange[0] <= hilightrange[1] - 1) {
				editor.getHighlighter().addHighlight(hilightrange[0], hilightrange[1] - 1, DefaultHighlighter.DefaultPainter);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public void highlightAll(List<Integer> lines) {
		Highlighter hl = editor.getHighlighter();
		if (hl != null) {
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
}
