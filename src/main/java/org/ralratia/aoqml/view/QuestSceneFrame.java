/*
 * Internal desktop frame that edits the AOQML source of one scene. It holds an XML editor panel
 * with a toolbar above it, a snippet tree on the left, the quest notes on the right and a
 * validation message area at the bottom. The constructor builds these parts, registers the frame
 * in the list of open scene frames and loads the scene text and notes as baselines. Closing,
 * reloading and saving compare the editor and note text with those baselines to decide whether the
 * user must confirm. Toolbar buttons and the editor's command bindings both call the public action
 * methods.
 */
package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.SceneDocument;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.SwingHelper;
import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.api.RalratiaAPI;
import org.apache.commons.lang3.StringUtils;

/**
 * Die Klasse zeigt den Namen und schwebt frei auf dem Desktop.
 * Sie enthält den XML-Editor zum Bearbeiten einer Szene.
 *
 */
public class QuestSceneFrame extends QuestFrame 
  implements CommandProcessor, Observer
{
    /**
     * Column width shared by the find and replace fields, so both are laid out 15 columns wide.
     */
    private final int FINDER_COL_COUNT = 15;
    
    private Scene scene;
    private XMLEditorPanel editor;
    /**
     * Baseline for change detection: the scene text as last loaded or saved, with tabs already
     * turned into two spaces. isModified compares the editor text against it.
     */
    private String originalsource;
    /**
     * Baseline for the notes, set on load, save and observer updates. isModified compares the note
     * area text against it.
     */
    private String originalnotes;
    private JInternalFrame graphFrame;
    /**
     * Receives the cleaned notes text on each save.
     */
    private QuestnoteObserver observer;
    /**
     * Scroll pane around the snippet tree. Its visibility follows snippetsChecker.
     */
    private Component snippets;
    /**
     * Read-only status area at the bottom. updateMessageArea sets its text, colour and row count.
     */
    private JTextArea messageArea = new JTextArea("", 5, 20);
    /**
     * This initial text stays shown when the quest has no notes, and updateNoteArea then takes it
     * as the baseline.
     */
    private JTextArea noteArea = new JTextArea("Notizen zur Quest", 10, 20);
    private JScrollPane noteContainer;
    private JScrollPane messageContainer;
    /**
     * The focus listeners in createToolbar match this placeholder string literally, so changing it
     * here requires changing them too.
     */
    final JTextField finder =
        new JTextField("Finden (Strg-f)");
    final JCheckBox snippetsChecker =
        new JCheckBox("Schnipsel");
    final JCheckBox noteChecker =
        new JCheckBox("Notizen");
    /**
     * Position exchanged with editor.findAndSelect, so repeated searches continue from the last
     * hit. It starts at -1.
     */
    private int lastSearchpos;
    
    public QuestSceneFrame(
        JInternalFrame graphFrame, Scene scene, QuestnoteObserver observer) 
    {
        // makeTitle is static because it runs in the super constructor call, before the instance
        // exists. Here it gets an empty message.
        super(makeTitle(scene, ""));
        // Closing does nothing by itself. The closing listener below routes it through close(),
        // which may keep the frame open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.scene = scene;
        this.graphFrame = graphFrame;
        this.observer = observer;

        setLayout(new BorderLayout());
        messageArea.setEditable(false);
        messageArea.setAlignmentX(Component.CENTER_ALIGNMENT);
        noteArea.setLineWrap(true);
        noteArea.setFont(noteArea.getFont().deriveFont(10.0f));
        // The frame adds itself to the application's content pane while its own constructor is
        // still running.
        Editor.getInstance().getContentPane().add(this);
        finder.setColumns(FINDER_COL_COUNT);
        
        editor = new XMLEditorPanel("");
        // notwendig für Undo-Kommandos, Suchen und Einrücken,
        // aber immer im Fokus halten möchte ich den Editor auch nicht.
        editor.installCommandBindings(this);
        // Puts an empty selection at the start of the text.
        editor.select(0,0);
        add(editor, BorderLayout.CENTER);
        
        
        // The tree and the notes pane both start hidden. They are shown only when the quest's
        // snippetsInGUI or notesInGUI flag is set, checked below.
        snippets = createTemplateTree();
        add(snippets, BorderLayout.LINE_START);
        snippets.setVisible(false);
        
        noteContainer = new JScrollPane(noteArea);
        noteContainer.setVisible(false);
        add(noteContainer, BorderLayout.LINE_END);
        
        add(createToolbar(), BorderLayout.PAGE_START);
        messageContainer = new JScrollPane(messageArea);
        add(messageContainer, BorderLayout.PAGE_END);
        
        if (scene.getQuest().snippetsInGUI)
        {
            snippetsChecker.setSelected(true);
            snippets.setVisible(true);
        }
        if (scene.getQuest().notesInGUI)
        {
            noteChecker.setSelected(true);
            noteContainer.setVisible(true);
        }
        
        addInternalFrameListener(new InternalFrameAdapter()
        {
            @Override
            public void internalFrameClosing(InternalFrameEvent e)
            {   
                // close() disposes only when nothing changed or the user confirms discarding.
                // Otherwise the frame stays open.
                close();
            }

            @Override
            public void internalFrameClosed(InternalFrameEvent e)
            {
                // The frame leaves the list of open frames only after it has actually closed,
                // which mirrors the add at the end of the constructor.
                Editor.getOpenQuestSceneFrames().remove(QuestSceneFrame.this);
            }
        });
        Editor.getOpenQuestSceneFrames().add(this);
        
        try
        {
            loadData();
        }
        catch (IOException exc)
        {
            // On a load failure the exception text is added without a layout constraint.
            // BorderLayout treats that as the center slot, so the text takes the editor's place.
            JTextArea excText = new JTextArea(exc.toString(), 40, 20);
            excText.setEnabled(false);
            this.add(excText);
        }
        // -1 marks that no search has run yet.
        lastSearchpos = -1;
    }

    
    /**
     * Shows one of three states from the scene's document. With no document, a red prompt to save.
     * With a null or blank error message, green OK and the editor's error marks cleared.
     * Otherwise, the error text in red with the error lines marked in the editor. In the error
     * case the row count is the number of error lines capped at eight: 3 lines give 3 rows, 12
     * give 8.
     */
    private void updateMessageArea()
    {
        SceneDocument doc = scene.getDocument();
        if (doc == null)
        {
            messageArea.setForeground(Color.RED);
            messageArea.setText("Achtung! "
             + "Es gibt noch kein Dokument auf der Festplatte."
             + " Bitte Speichern!");
            messageArea.setRows(1);
        }
        else if (doc.getErrorMessage() == null
            || doc.getErrorMessage().trim().equals(""))
        {
            messageArea.setForeground(SwingHelper.MEDIUM_GREEN);
            messageArea.setText("OK! Das Dokument ist gültiges AOQML.");
            messageArea.setRows(1);
            editor.clearValidationErrors();
        }
        else
        {
            messageArea.setForeground(Color.RED);
            messageArea.setText(doc.getErrorMessage());
            messageArea.setRows(Math.min(doc.getErrorlines().size(), 8));
            editor.setValidationErrors(doc.getErrorlines(), doc.getErrorMessage());
        }
    }
    

    /**
     * Copies the quest notes into the area only when they are not null, then takes the area's text
     * as the baseline. This overwrites the baseline loadData set. With null notes the baseline
     * becomes the text already shown rather than null, so isModified reports no change for it.
     */
    private void updateNoteArea()
    {
        String notes = scene.getQuest().getNotes();
        if (notes != null)
            noteArea.setText(notes);
        originalnotes = noteArea.getText();
    }
    
    
    /**
     * Builds the toolbar as columns of stacked controls: save and reload, undo and redo, indent
     * and unindent, the two panel toggles, line wrapping, and the find and replace fields. Each
     * button only calls the matching public action method, so buttons and keyboard bindings behave
     * alike.
     */
    private Component createToolbar()
    {   
        JPanel toolbar = new JPanel();
        toolbar.setLayout(
            new FlowLayout(FlowLayout.LEFT));
        
        JPanel saveload = new JPanel();
        saveload.setLayout(
            new BoxLayout(saveload, BoxLayout.PAGE_AXIS));
        JButton saver = new JButton("Speichern");
        saver.setToolTipText(
            "(Strg-s) Die Szene in die zugehörige Datei speichern.");
        saver.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
        saveload.add(saver);
        JButton reloader = new JButton("Neu laden");
        reloader.setToolTipText(
            "(Strg-r) Die Szene erneut aus der Datei laden.");
        reloader.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // abbrechen, wenn das Verwerfen von Änderungen nicht gewünscht.
                reload();
            }
        });
        saveload.add(reloader);
        toolbar.add(saveload);
        
        JPanel undoredo = new JPanel();
        undoredo.setLayout(
                new BoxLayout(undoredo, BoxLayout.PAGE_AXIS));
        JButton undo = new JButton("Undo");
        undo.setToolTipText("(Strg-z) Den letzten Bearbeitungsschritt rückgängig machen.");
        undo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                undo();
            }
        });
        undoredo.add(undo);
        JButton redo = new JButton("Redo");
        redo.setToolTipText("(Strg-y) Den letzten Bearbeitungsschritt wiederholen.");
        redo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                redo();
            }
        });
        undoredo.add(redo);
        toolbar.add(undoredo);
        
        JPanel indentpanel = new JPanel();
        indentpanel.setLayout(
                new BoxLayout(indentpanel, BoxLayout.PAGE_AXIS));
        JButton indentbutton = new JButton(">>");
        indentbutton.setToolTipText(
            "(Strg-i) [Indent] Die Selektion um einen Tabulator einrücken.");
        indentbutton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                indent();
            }
        });
        indentpanel.add(indentbutton);
        JButton unindentbutton = new JButton("<<");
        unindentbutton.setToolTipText(
            "(Strg-u) [Unindent] Die Einrückung der Selektion um einen Tabulator verkleinern.");
        unindentbutton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                unindent();
            }
        });
        indentpanel.add(unindentbutton);
        toolbar.add(indentpanel);
        
        JPanel settingspanel = new JPanel();
        settingspanel.setLayout(
                new BoxLayout(settingspanel, BoxLayout.PAGE_AXIS));
        snippetsChecker.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Größe vor dem pack merken und danach wieder setzen,
                // damit die Fenstergröße nicht schwankt.
                int width = getWidth();
                // The choice is also written to the quest's snippetsInGUI flag, which the
                // constructor reads when a scene frame opens. The maximized state is captured so
                // it can be restored after pack.
                int height = getHeight();
                boolean isFullscreen = isMaximum();
                snippets.setVisible(snippetsChecker.isSelected());
                scene.getQuest().snippetsInGUI =
                    snippetsChecker.isSelected();
                pack();
                setSize(width, height);
                try
                {
                    setMaximum(isFullscreen);
                }
                catch (PropertyVetoException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
        settingspanel.add(snippetsChecker);
        noteChecker.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Same size-preserving sequence as the snippet toggle, here for the notes pane and
                // the quest's notesInGUI flag.
                int width = getWidth();
                int height = getHeight();
                boolean isFullscreen = isMaximum();
                noteContainer.setVisible(noteChecker.isSelected());
                scene.getQuest().notesInGUI =
                    noteChecker.isSelected();
                pack();
                setSize(width, height);
                try
                {
                    setMaximum(isFullscreen);
                }
                catch (PropertyVetoException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
        settingspanel.add(noteChecker);
        toolbar.add(settingspanel);

        final JCheckBox wrappingChecker = new JCheckBox("Umbruch");
        wrappingChecker.setSelected(editor.isLineWrappingEnabled());
        wrappingChecker.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // After wrapping changes and the UI refreshes, the document's error lines and
                // message are applied to the editor again, but only when a document exists.
                editor.setLineWrappingEnabled(wrappingChecker.isSelected());
                editor.updateUI();
                if (scene.getDocument() != null)
                    editor.setValidationErrors(scene.getDocument().getErrorlines(),
                        scene.getDocument().getErrorMessage());
            }
        });
        toolbar.add(wrappingChecker);
        
        JPanel searchpanel = new JPanel();
        searchpanel.setLayout(
                new BoxLayout(searchpanel, BoxLayout.PAGE_AXIS));
        finder.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                // Enter in the find field searches for its text. Pressing Enter again continues
                // from lastSearchpos.
                if (e.getKeyChar() == '\n')
                    find(finder.getText());
            }
        });
        finder.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // The field acts as its own placeholder. It is cleared on focus only if it still
                // holds exactly that text, and refilled with it when left empty.
                if (finder.getText().equals("Finden (Strg-f)"))
                    finder.setText("");
            }
            public void focusLost(FocusEvent e)
            {
                if (finder.getText().equals(""))
                    finder.setText("Finden (Strg-f)");
            }
        });
        searchpanel.add(finder);
        final JTextField replacer = new JTextField("Ersetzen");
        replacer.setColumns(FINDER_COL_COUNT);
        replacer.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                if (e.getKeyChar() == '\n')
                {
                    // The search term comes from the find field, and the replacement from this
                    // field.
                    replace(finder.getText(), replacer.getText());
                }
            }
        });
        replacer.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // Entering this field always clears it. Leaving it resets both this field and the
                // find field to their placeholders, so a typed search term is dropped too.
                replacer.setText("");
            }
            public void focusLost(FocusEvent e)
            {
                replacer.setText("Ersetzen");
                finder.setText("Finden (Strg-f)");
            }
        });
        searchpanel.add(replacer);
        toolbar.add(searchpanel);
        
        return toolbar;
    }


    /**
     * Builds a tree with four categories: built-in simple, multi-step and proven snippets, plus
     * the user's own snippets from SnippetManager. Each built-in entry is a pair of texts placed
     * before and after the current selection. An own snippet is an array of lines joined with
     * newlines and put in place of the selection. Category labels are keys in none of the built-in
     * maps.
     */
    private Component createTemplateTree()
    {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(
            "AOQML-Schnipsel");
        DefaultMutableTreeNode basic = new DefaultMutableTreeNode("Basis");
        DefaultMutableTreeNode complex = new DefaultMutableTreeNode(
                "Mehrstufig");
        DefaultMutableTreeNode approved =
            new DefaultMutableTreeNode("Praxiserprobt");
        DefaultMutableTreeNode own =
            new DefaultMutableTreeNode("Eigene");
        top.add(basic);
        top.add(complex);
        top.add(approved);
        top.add(own);
        // TreeMap keeps keys sorted, so the two-digit prefixes fix the display order: 09 sorts
        // before 10, which 9 and 10 would not.
        final TreeMap<String, String[]> simpleSnippetDictionary = 
            new TreeMap<String, String[]>();
        // TODO: Im Baum sollte die Reihenfolge mit führender Nummerierung
        // erhalten bleiben. Ein Treeset wäre sinnvoll
        // Ideen: Nummerierung beim Hinzufügen hochzählen,
        // dann beim Einlesen vor der Key-Vergabe in ein TreeMap
        // Strings vor dem Punkt und dann erst in die GUI.
        simpleSnippetDictionary.put("01 Absatz - p",
            new String []{ "<p>", "</p>" });
        simpleSnippetDictionary.put("02 Zitat - q",
            new String []{ "<q>", "</q>" });
        simpleSnippetDictionary.put("03 Betonung - em",
            new String []{ "<em>", "</em>" });
        simpleSnippetDictionary.put("04 Hervorhebung - strong",
            new String []{ "<strong>", "</strong>" });
        simpleSnippetDictionary.put("05 Auswahl - choice",
            new String []{ "<choice target=\"\">", "</choice>" });
        simpleSnippetDictionary.put("06 Wenn-Dann - if",
            new String []{ "<if attribute|name equals=\"",
            "\" then=\"\" else=\"\" null=\"\"/>" });
        simpleSnippetDictionary.put("07 Geben - take",
            new String []{ "<take item=\"",
            "\" show=\"none\" />" });
        simpleSnippetDictionary.put("08 Verlieren - drop",
            new String []{ "<drop item=\"",
            "\" show=\"none\"/>" });
        simpleSnippetDictionary.put("09 Wert setzen - set",
            new String []{ "<set name|attribute|quality=\"",
            "\" show=\"none\" />" });
        simpleSnippetDictionary.put("10 Wert abrufen - get",
            new String []{ "<get name|attribute|quality=\"",
            "\"/>" });
        simpleSnippetDictionary.put("11 Variable speichern - store",
            new String []{ "<store name=\"",
            "\" scope=\"\" expire=\"\">...</store>" });
        simpleSnippetDictionary.put("12 Variable abrufen - fetch",
            new String []{ "<fetch name=\"",
            "\" />" });
        simpleSnippetDictionary.put("13 Teilszene einbinden - include",
            new String []{ "<include target=\"",
            "\"/>" });
        simpleSnippetDictionary.put("14 Quest steuern - quest",
            new String []{ "<quest status=\"",
            "\" frequency=\"\"/>" });


        for (String abbreviation : simpleSnippetDictionary.keySet())
        {
            basic.add(new DefaultMutableTreeNode(abbreviation));
        }        

        // These keys have no number prefix, so they appear in plain string order, for example
        // <challenge before <fight before <has.
        final TreeMap<String, String[]> complexSnippetDictionary = 
            new TreeMap<String, String[]>();
        complexSnippetDictionary.put("<ul>",
            new String []{ "<ul>\n  <li>",
            "</li>\n  <li></li>\n</ul>" });
        complexSnippetDictionary.put("<challenge .../>",
            new String []{ "<challenge talent|quality=\"\" mod=\"\">\n  <success>\n  ",
            "</success>\n  <failure>\n  </failure>\n</challenge>" });
        complexSnippetDictionary.put("<has .../>",
            new String []{ "<has attribute|item|name|quality|talent=\"\" show=\"none\" >\n  <success>\n  ",
            "</success>\n  <failure>\n  </failure>\n</has>" });
        complexSnippetDictionary.put("<random .../>",
            new String []{ "<random>\n  <case>",
            "</case>\n  <case></case>\n</random>" });
        complexSnippetDictionary.put("<switch .../>", 
            new String []{ "<switch attribute|name=\"\">\n  <null>\n  ",
            "</null>\n\n  <case val=\"\">\n  </case>\n\n  <case val=\"\">\n  </case>\n\n  <else>\n  </else>\n</switch>" });
        complexSnippetDictionary.put("<fight .../>",
                new String []{
                    "<fight>\n  <rivals>\n"
                    + "    <npc npcid=\"\" name=\"\" weapon=\"\" lefthand=\"\""
                    + " gender=\"male\" escape=\"true\"/>\n  </rivals>\n"
                    + "  <victory takeDroppedWeapons=\"true\">\n    ",
                    "\n  </victory>\n"
                    + "  <escape>\n    ...\n  </escape>\n"
                    + "  <defeat>\n    ...\n  </defeat>\n</fight>" });
        
        for (String abbreviation : complexSnippetDictionary.keySet())
        {
            complex.add(new DefaultMutableTreeNode(abbreviation));
        }
        
        final TreeMap<String, String[]> approvedSnippetDictionary =
            new TreeMap<String, String[]>();
        // The first element ends inside the first case after its comment, so the selection lands
        // there. The second element closes that case and adds the remaining ones.
        approvedSnippetDictionary.put("<switch attribute=\"monat\" ",
            new String []{"<switch attribute=\"monat\">\n"
                + "<case value=\"Herdfeuermond|Maskenmond|Lichtmond\">\n"
                + "<!-- Inhalt Winter -->\n",
                "\n</case>\n"
                + "<case value=\"Ehrenmond|Hoffnungsmond|Wassermond\">\n"
                + "<!-- Inhalt Frühling -->\n</case>\n"
                + "<case value=\"Liebesmond|Weisheitsmond|Erdmond\">\n"
                + "<!-- Inhalt Sommer -->\n</case>\n"
                + "<else>\n"
                + "<!-- Inhalt Herbst -->\n"
                + "</else>\n</switch>\n"
                });
        approvedSnippetDictionary.put("<if attribute=\"gender\" ",
            new String []{"<if attribute=\"gender\" "
                + "equals=\"male\" then=\"",
                "\" else=\"\"/>"
                });
        approvedSnippetDictionary.put("<retain ",
            new String []{"<retain name=\"",
                "\" id=\"\">\n\n</retain>\n\n"
                + "<replay name=\"\"/>"
                });
        approvedSnippetDictionary.put("<hero output=",
            new String []{"<hero output=\"name\" by-challenge=\"","" +
                    "\" by-talent=\"\" by-quality=\"\" by-attribute=\"\"" +
                    " val=\"\" select=\"\" />"  
                });
        approvedSnippetDictionary.put("<select role=",
            new String []{"<select role=\"","" +
                    "\" count=\"0\" all=\"false\" hero=\"\" " +
                    "by-attribute=\"\" by-talent=\"\" by-quality=\"\"" +
                    " by-name=\"\" by-item=\"\" val=\"\" min=\"\"" +
                    " max=\"\" />"
                });
        
        for (String abbreviation : approvedSnippetDictionary.keySet())
        {
            approved.add(new DefaultMutableTreeNode(abbreviation));
        }
        
        // The own-snippet nodes are created once, here, when the tree is built.
        final TreeMap<String, String[]> ownSnippetDictionary =
            SnippetManager.getSnippetMap();
        for (String name : ownSnippetDictionary.keySet())
        {
            own.add(new DefaultMutableTreeNode(name));
        }

        final JTree tree = new JTree(top);

        // expand all nodes
        for (int i = 0; i < tree.getRowCount(); i++)
        {
            // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
            // expansions and ends with the whole tree open.
            tree.expandRow(i);
        }
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // get node under mouse coordinates
                TreePath tp = tree.getPathForLocation(me.getX(), me.getY());
                if (tp != null) {
                    // The clicked node's label is the lookup key. Maps are checked in the order
                    // simple, multi-step, proven, own, so a label present in several maps uses the
                    // first match.
                    String key = tp.getLastPathComponent().toString();
                    if (simpleSnippetDictionary.containsKey(key))
                        surroundSelection(simpleSnippetDictionary.get(key));
                    else if (complexSnippetDictionary.containsKey(key))
                        surroundSelection(complexSnippetDictionary.get(key));
                    else if (approvedSnippetDictionary.containsKey(key))
                        surroundSelection(approvedSnippetDictionary.get(key));
                    else if (ownSnippetDictionary.containsKey(key))
                        replaceSelectionAndIndent(
                            String.join("\n", ownSnippetDictionary.get(key)));
                }
            }
        });
        
        return new JScrollPane(tree);
    }

    
    /**
     * Wraps the selection between element 0 and element 1, using an empty string when nothing is
     * selected. Selecting Hallo and choosing the p entry yields <p>Hallo</p>. The result goes
     * through replaceSelectionAndIndent, so every line after the first gets the caret's
     * indentation.
     */
    protected void surroundSelection(String[] textComponents)
    {
        StringBuilder enrichedTextBlock = new StringBuilder();
        String content = editor.getSelectedText();
        if (content == null)
            content = "";
        enrichedTextBlock.append(textComponents[0]);
        enrichedTextBlock.append(content);
        enrichedTextBlock.append(textComponents[1]);
        replaceSelectionAndIndent(enrichedTextBlock.toString());
    }
    
    
    /**
     * Ersetzt die Selektion im Editor durch den String
     * und kopiert die Einrückung der aktuellen
     * Position im Editor an alle Zeilen des Strings.
     * Setzt den Fokus auf den Editor.
     * @param string der einzufügende Text
     */
    protected void replaceSelectionAndIndent(String string)
    {
        String indent = editor.getIndentationAtCaret();
        editor.replaceSelection(indent(indent, string));
        editor.grabFocus();
    }
    
    
    /**
     * Adds the prefix after each newline only, never before the first line. With a four-space
     * indent, <ul>\n  <li> becomes <ul>\n      <li>. The prefix is used in a replaceAll
     * replacement string, where backslash and dollar have special meaning.
     */
    protected String indent(String indent, String string)
    {
        return string.replaceAll("\n", "\n" + indent);
    }


    //--------------------------------------------------------------------
    // UI-Aktionen
    //--------------------------------------------------------------------

    /**
     * Schließt das Fenster; bei Änderungen wird nachgefragt.
     */
    public boolean close()
    {
        // Returns false and leaves the frame open when changes exist and the user cancels. The
        // closing listener depends on this because default closing is disabled.
        if (isModified())
        {
            if (!discardChanges())
                return false;
        }
        dispose();
        return true;
    }
    
    /**
     * Prüft, ob Szene oder Notizen geändert wurden, und weist darauf hin.
     */
    private boolean isModified()
    {
        // Each changed part gets its own warning first, so the user may see up to two messages
        // before the caller's confirm dialog.
        if (!editor.getText().equals(originalsource))
            JOptionPane.showMessageDialog(this,
                "ACHTUNG: Die Szene wurde geändert!");
        if (!noteArea.getText().equals(originalnotes))
            JOptionPane.showMessageDialog(this,
            "ACHTUNG: Die Questnotizen wurden geändert!");
        if (editor.getText().equals(originalsource)
            && noteArea.getText().equals(originalnotes))
            return false;
        else
        {
            return true;
        }
    }
    
    private void loadData() throws IOException
    {
        // Sets both baselines from the scene before filling the editor. updateNoteArea later
        // replaces the notes baseline with the area text.
        originalnotes = scene.getQuest().getNotes();
        originalsource = scene.getSource();
        // Each tab becomes two spaces and the count is reported, so three tabs become six spaces
        // and the message shows 3. The baseline holds the replaced text, so the editor counts as
        // unchanged although the stored source keeps its tabs until the next save.
        if (originalsource.contains("\t")) {
            int tabcount = StringUtils.countMatches(originalsource, "\t");
            originalsource = originalsource.replace("\t", "  ");
            JOptionPane.showMessageDialog(
                this,
                String.format("Es wurden %d Tabulatoren ersetzt", tabcount),
                makeTitle(scene, "Tabulatoren gefunden"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        editor.setText(originalsource);
        // Clearing the undo history after setText keeps undo from stepping back to the text from
        // before this load.
        editor.discardUndoHistory();
        updateMessageArea();
        updateNoteArea();
        graphFrame.repaint();
    }
    
    /**
     * Liest die Inhalte jeweils neu ein.
     * Wenn es nicht gespeichert ist, frag noch mal nach.
     */
    public void reload()
    {
        // Returns without loading when changes exist and the user declines to discard them. Load
        // errors here go to a dialog, not into the frame as in the constructor.
        if (isModified() && !discardChanges())
            return;
        
        try
        {
            loadData();
        }
        catch (IOException exc)
        {
            JOptionPane.showMessageDialog(this, exc.toString(),
                    makeTitle(scene, "Ein-/Ausgabe-Fehler beim Laden"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Übernimmt Notizen und Szenentext in die Objekte und speichert die Szene.
     */
    public void save()
    {
        try
        {
            // CDATA open and close markers are removed wherever they occur, then the result is
            // trimmed. For example, ' a ]]> b ' is stored as 'a  b'.
            String newnotes = noteArea.getText()
                    .replace("<![CDATA[", "")
                    .replace("]]>", "")
                    .trim();
            // The cleaned text goes to the quest, the notes observer and the baseline alike.
            scene.getQuest().setNotes(newnotes);
            originalnotes = newnotes;
            observer.setNote(newnotes);
            originalsource = editor.getText();
            scene.setSource(originalsource);
            // The message area is refreshed after setSource, so it shows the validation state of
            // the text just stored.
            updateMessageArea();
            TestRunController.sceneSaved(scene);
            UISettingsManager settings = new UISettingsManager();
            // The upload runs after the local save and sends the same text that was just stored as
            // the baseline.
            if (isOnTestServer(settings, scene))
            {
                RalratiaAPI.sceneUpload(settings, scene.getQuest().getSceneSourceFile(scene.getName()), originalsource);
            }
            // Same size-preserving pack as the panel toggles, since updateMessageArea may have
            // changed the message area's row count.
            int width = getWidth();
            int height = getHeight();
            boolean isFullscreen = isMaximum();
            pack();
            setSize(width, height);
            try
            {
                setMaximum(isFullscreen);
            }
            catch (PropertyVetoException e1)
            {
                e1.printStackTrace();
            }
            graphFrame.repaint();
        }
        catch (IOException exc)
        {
            JOptionPane.showMessageDialog(
                this, exc.toString(),
                makeTitle(scene, "Ein-/Ausgabefehler beim Speichern"),
                JOptionPane.ERROR_MESSAGE);
        }
        catch (RalratiaAPI.ApiException exc)
        {
            showApiException(this, exc);
        }
    }

    /**
     * Strg-T: setzt die Szene auf dem Test-Server, wenn sie zur hochgeladenen
     * Quest gehört und der Szenen-Upload aktiv ist; sonst startet ein lokaler Testlauf.
     */
    public void test()
    {
        UISettingsManager settings = new UISettingsManager();
        if (!isOnTestServer(settings, scene))
        {
            // Without the test-server conditions, a local run starts and the server is not
            // contacted.
            TestRunController.startRun(scene);
            return;
        }
        try
        {
            RalratiaAPI.sceneTest(settings, scene.getQuest().getSceneSourceFile(scene.getName()));
        }
        catch (RalratiaAPI.ApiException exc)
        {
            showApiException(this, exc);
        }
    }

    /**
     * Ob Aufrufe des Test-Servers für die Szene gelten: Szenen-Upload aktiv
     * und die Szenen-Datei liegt in der hochgeladenen Quest.
     */
    static boolean isOnTestServer(UISettingsManager settings, Scene scene)
    {
        // All four conditions must hold: scene upload enabled, an uploaded quest path set, a scene
        // file found, and that file lying under the path. Path.startsWith compares whole name
        // elements, so /q/alpha/s.xml lies under /q/alpha but not under /q/al.
        File sceneFile = scene.getQuest().getSceneSourceFile(scene.getName());
        return settings.testServerSceneUpload() && settings.uploadedQuestPath() != null
            && sceneFile != null
            && sceneFile.getAbsoluteFile().toPath().startsWith(
                settings.uploadedQuestPath().getAbsoluteFile().toPath());
    }

    static void showApiException(Component parent, RalratiaAPI.ApiException exc)
    {
        // Uses the exception's title, and puts the URL on the first line of the body and the
        // message on the second.
        JOptionPane.showMessageDialog(parent, exc.getURL() + "\n" + exc.getMessage(),
            exc.getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    public QuestGraphFrame getGraphFrame()
    {
        // The cast requires the frame passed to the constructor to be a QuestGraphFrame. Otherwise
        // it throws ClassCastException.
        return (QuestGraphFrame) graphFrame;
    }

    
    private void find(String string)
    {
        lastSearchpos = editor.findAndSelect(string, lastSearchpos);
    }
    
    
    private void replace(String search, String replacement)
    {
        // A null or empty search term does nothing. The replacement is made only when the returned
        // position is greater than zero.
        if (search == null || search.equals(""))
        {
            return;
        }
        lastSearchpos = editor.findAndSelect(search, lastSearchpos);
        if (lastSearchpos > 0)
        {
            editor.replaceSelection(replacement);
        }
        
    }
    
    
    //--------------------------------------------------------------------
    // XMLEditor selbst
    //--------------------------------------------------------------------

    public void undo()
    {
        editor.undo();
    }


    public void redo()
    {
        editor.redo();
    }


    public void find()
    {
        // Only moves focus to the find field. The search itself starts when Enter is pressed
        // there.
        finder.grabFocus();
    }

    
    public void findNext()
    {
        // Delegates to the editor without passing or updating lastSearchpos.
        editor.findNextAndSelect();
    }

    
    /**
     * Rückt die aktuelle Selektion neu einen Tabulator weiter ein.
     */
    public void indent()
    {
        String text = editor.getSelection();
        // Without the MULTILINE flag, ^ matches only at the start of the selection, so this line
        // prefixes the first line and the next line prefixes every later one. For example, a\nb
        // becomes two spaces, a, newline, two spaces, b. The step is two spaces, the same width
        // loadData gives each tab.
        text = text.replaceAll("^", "  ");
        text = text.replaceAll("\\n", "\n  ");
        editor.replaceSelection(text);
    }

    
    /**
     * Rückt die aktuelle Selektion neu einen Tabulator enger.
     */
    public void unindent()
    {
        String text = editor.getSelection();
        // Removes two leading spaces from the first line and after each newline, but only where
        // both spaces are present. A line starting with a single space stays unchanged.
        text = text.replaceAll("^  ", "");
        text = text.replaceAll("\\n  ", "\n");
        editor.replaceSelection(text);
    }

    
    private boolean discardChanges()
    {
        // Only OK counts as consent. Cancel or closing the dialog keeps the changes.
        if (JOptionPane.showConfirmDialog(
                this, "Sollen die Änderungen verworfen werden?",
                makeTitle(scene, "Änderungen verwerfen?"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
        {
            return true;
        }
        return false;
    }

    
    private static String makeTitle(Scene scene, String msg)
    {
        // For quest Q, scene S and message M, the title reads Szene: [Q:S] M.
        return "Szene: [" + scene.getQuest().getName()
          + ":" + scene.getName() + "] " + msg;
    }

    @Override
    public void grabFocus()
    {
        // Focus requests on the frame are passed to the editor.
        editor.grabFocus();
    }

    @Override
    public void update(Observable observable, Object value)
    {
        // The observed object's value is cast to String and becomes both the displayed notes and
        // the baseline, so notes changed elsewhere do not count as local edits.
        noteArea.setText((String) value);
        originalnotes = (String) value;
    }
}
