package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyListener;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.ralratia.aoqml.util.SwingHelper;
import org.bounce.text.LineNumberMargin;
import org.bounce.text.ScrollableEditorPanel;
import org.bounce.text.xml.XMLEditorKit;

public class XMLEditorPanel extends JTextPane  {

    private JEditorPane editor = null;
    private String search;
    private int lastFoundPos;
    private UndoManager undoManager;

    public XMLEditorPanel(String text) {

        editor = new JEditorPane();
        XMLEditorKit kit = new XMLEditorKit(true);
        kit.setFolding(false);
        kit.setWrapStyleWord(true);
        editor.setEditorKit(kit);

        editor.setText(text);
        editor.setFont(new Font("Courier", Font.PLAIN, 12));
        editor.getDocument().putProperty("tabSize", new Integer(4));
        editor.getDocument().putProperty("autoIndentation", new Boolean(true));
        editor.getDocument().putProperty("tagCompletion", new Boolean(true));

        kit.setStyle("Entity", SwingHelper.DARK_BLUE, Font.BOLD | Font.ITALIC);

        kit.setStyle("attribute-name", SwingHelper.MEDIUM_GREEN, Font.BOLD);
        kit.setStyle("attribute-prefix", SwingHelper.MEDIUM_GREEN, Font.BOLD);
        kit.setStyle("attribute-value", SwingHelper.MEDIUM_GREEN, Font.PLAIN);

        kit.setStyle("Comment", Color.DARK_GRAY, Font.BOLD | Font.ITALIC);

        kit.setStyle("element-name", Color.BLUE, Font.BOLD);
        kit.setStyle("element-prefix", Color.BLUE, Font.BOLD);
        kit.setStyle("element-value", Color.BLACK, Font.PLAIN);

        kit.setStyle("Special", SwingHelper.DARK_BLUE, Font.BOLD);

        kit.setStyle("namespace-name", Color.BLUE, Font.PLAIN);
        kit.setStyle("namespace-prefix", Color.BLUE, Font.PLAIN);
        kit.setStyle("namespace-value", Color.BLUE, Font.PLAIN);

        kit.setStyle("Declaration", Color.YELLOW, Font.BOLD | Font.ITALIC);
        kit.setStyle("String", Color.RED, Font.BOLD | Font.ITALIC);

        JScrollPane scroller = new JScrollPane(new ScrollableEditorPanel(editor));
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
    
    public void addKeyListener(KeyListener keyListener){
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

    public String getSelection() {
        return editor.getText().substring(
                editor.getSelectionStart(), editor.getSelectionEnd());
    }
    
    public void replaceSelection(String text){
        int start = editor.getSelectionStart();
        editor.replaceSelection(text);
        editor.setSelectionStart(start);
        editor.setSelectionEnd(start + text.length());
    }

    public boolean findAndSelect(String string) {
        search = string;
        lastFoundPos = editor.getText().indexOf(search);
        if (lastFoundPos < 0)
            return false;  // string was not found.
        editor.select(lastFoundPos, lastFoundPos + search.length());
        editor.grabFocus();
        return true;
    }

    public boolean findNextAndSelect() {
        if (search != null) {
            lastFoundPos = editor.getText().indexOf(search, lastFoundPos+1);
            if (lastFoundPos < 0)
                return false;  // string was not found.
            editor.select(lastFoundPos, lastFoundPos + search.length());
            editor.grabFocus();
            return true;
        }
        else
            return false;
    }
    
    public void grabFocus(){
        editor.grabFocus();
    }

    public void select(int from , int to){
        editor.select(from, to);
    }

     public boolean undo(){
        try{
            undoManager.undo();
            return true;
        } catch(CannotUndoException cannotUndoException){
            return false;
        }
    }

    public boolean redo(){
        try{
            undoManager.redo();
            return true;
        } catch(CannotRedoException cannotRedoException){
            return false;
        }
    }
    
    public String getIndentatonAtCaret(){
        int caretPosition = editor.getSelectionStart() -1;
        StringBuilder indent = new StringBuilder();
        char charAt = 0;
        while(caretPosition > 0 && (charAt = editor.getText().charAt(caretPosition)) != '\n'){
            indent.append(charAt == '\t' ? '\t': ' ');
            caretPosition--;
        }
        String ret = indent.toString();
        
        return ret;
    }

 }
