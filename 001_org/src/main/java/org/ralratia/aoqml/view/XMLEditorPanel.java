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
import org.ralratia.aoqml.util.UISettingsManager;
import org.bounce.text.LineNumberMargin;
import org.bounce.text.ScrollableEditorPanel;
import org.bounce.text.xml.XMLEditorKit;

public class XMLEditorPanel extends JPanel {
	private JEditorPane editor = null;
	private String search;
	private int lastFoundPos;
	private UndoManager undoManager;
	private HighlightColoringFactory colors;
	{
		colors = new  TangoHighlightColoringFactory();
	};
	
	public XMLEditorPanel(String text) {
		super();
        editor = new JEditorPane();
        // Create the XML editor kit.
        XMLEditorKit kit = new CustomXMLEditorKit(true);
        kit.setFolding(false);
        kit.setWrapStyleWord(true);
        editor.setEditorKit(kit);
        editor.setText(text);
        editor.setFont(new UISettingsManager().editorPanelFont());
        // Setup the options.
        editor.getDocument().putProperty(
                PlainDocument.tabSizeAttribute, new Integer(2));
        editor.getDocument().putProperty(
                "autoIndentation", new Boolean(true));
        editor.getDocument().putProperty(
                "tagCompletion", new Boolean(true));
        // Setup the colors.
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
	
	public String getText() {
		return editor.getText();
	}
	
    public void addKeyListener(KeyListener keyListener) {
		editor.addKeyListener(keyListener);
	}

    public boolean isLineWrappingEnabled() {
        XMLEditorKit kit = (XMLEditorKit)editor.getEditorKit();
    	return kit.isLineWrapping();
    }
    
    public void setLineWrappingEnabled(boolean selected) {
        XMLEditorKit kit = (XMLEditorKit)editor.getEditorKit();
    	if (kit.isLineWrapping() != selected) {
            kit.setLineWrappingEnabled(selected);
            editor.updateUI();
    	}
    }

    public boolean hasSelection() {
    	return editor.getSelectionEnd() > editor.getSelectionStart();
    }
    
    public String getSelection(boolean allIfNoSelection) {
    	if (!hasSelection() && allIfNoSelection) return editor.getText();
    	return editor.getText().substring(editor.getSelectionStart(), editor.getSelectionEnd());
    }
    
    public void replaceSelection(String text, boolean allIfNoSelection) {
    	if (!hasSelection() && allIfNoSelection) {
    		editor.setText(text);
    	} else {
	    	int start = editor.getSelectionStart();
	    	editor.replaceSelection(text);
	    	editor.setSelectionStart(start);
	    	editor.setSelectionEnd(start + text.length());
    	}
    }
    
    public int findAndSelect(String string, int lastsearch) {
        search = string;
        lastFoundPos = editor.getText().indexOf(search, lastsearch);
        if (lastFoundPos < 0) return lastFoundPos;
        editor.select(lastFoundPos, lastFoundPos + search.length());
        return lastFoundPos + search.length();
    }

    public boolean findNextAndSelect() {
        if (search != null) {
            lastFoundPos = editor.getText().indexOf(search, lastFoundPos + 1);
            if (lastFoundPos < 0) return false;
        	editor.select(lastFoundPos, lastFoundPos + search.length());
        	editor.grabFocus();
        	return true;
        }
        return false;
    }
    
    public void grabFocus() {
    	editor.grabFocus();
    }

	public void select(int start, int end) {
		editor.select(start, end);
	}

    public boolean undo() {
		if (!undoManager.canUndo()) return false;
		try { 
			undoManager.undo();
			while (getText().isEmpty() && undoManager.canUndo()) undoManager.undo();
			if (getText().isEmpty() && undoManager.canRedo()) undoManager.redo();
		} catch (CannotUndoException cannotUndoException) { 
			return false;
		}
		return true;
	}

    public boolean redo() {
		if (!undoManager.canRedo()) return false;
		try { 
			undoManager.redo();
			while (getText().isEmpty() && undoManager.canRedo()) undoManager.redo();
			if (getText().isEmpty() && undoManager.canUndo()) undoManager.undo();
		} catch (CannotRedoException cannotRedoException) { 
			return false;
		}
		return true;
	}

    public String getIndentatonAtCaret() {
    	int caretpos = editor.getSelectionStart() - 1;
    	StringBuilder indent = new StringBuilder();
    	char charAt = 0;
    	while (caretpos > 0 && (charAt = editor.getText().charAt(caretpos)) != '\n') {
        	caretpos --;
    		indent.append(' ');
    	}
    	String ret = indent.toString();
        return ret;
    }

	public void setColors(HighlightColoringFactory colors) {
		this.colors = colors;
	}

	public int[] transformLine2Positions(int line) {
		int start = 0;
		int end = 0;
		int currentline = 1;
		int currentpos = 1;
		int[] startendpos = {start, end};
		if (line <= 0) return startendpos;
		String fulltext = editor.getText();
		// Strip carriage returns before counting positions
		fulltext = fulltext.replace("\r", "");
		for(char c : fulltext.toCharArray()) {
			if (start == 0 && line == currentline) start = currentpos;
			if (c == '\n') {
				if (start > 0) {
					end = currentpos;
					break;
				}
				currentline ++;
			}
			currentpos ++;
		}
		if (start > 0 && end == 0) end = currentpos;
		startendpos[0] = start - 1;
		startendpos[1] = end;
		return startendpos;
	}

	protected void highlight(Integer errorInLine) {
		try {
			int[] hilightrange = transformLine2Positions(errorInLine);
			if (hilightrange[0] <= hilightrange [1] - 1) {
				editor.getHighlighter().addHighlight(hilightrange[0], hilightrange[1] - 1, DefaultHighlighter.DefaultPainter);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public void highlightAll(List<Integer> lines) {
		// Clear highlights 
		Highlighter hl = editor.getHighlighter();
		if (hl == null) return;
		hl.removeAllHighlights(); 
		if (lines == null) return;
		for (Integer i: lines) {
			if (i != null) highlight(i);
		}
	}
	
	
}
