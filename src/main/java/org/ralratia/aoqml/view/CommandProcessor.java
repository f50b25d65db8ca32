package org.ralratia.aoqml.view;

/**
 * Commands that are triggered by keyboard shortcuts.
 */

public interface CommandProcessor {
                                                        // Command - Keystroke
    public void save();                                 // Save - Ctrl S
    /**
     * The methods are called from Swing key handling in EditorKeyBindings, so they run on the
     * event dispatch thread.
     */
    public void test();                                 // Test run - Ctrl T
    public void reload();                               // Reload - Ctrl R
    public void find();                                 // Find - Ctrl F
    public void findNext();                             // Find next - Ctrl N
    public void undo();                                 // Undo - Ctrl Z
    public void redo();                                 // Redo - Ctrl Y
    public void indent();                               // Indent - Ctrl I
    public void unindent();                             // Unindent - Ctrl U
}
