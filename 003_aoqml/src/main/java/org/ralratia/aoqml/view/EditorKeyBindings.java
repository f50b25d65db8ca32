package org.ralratia.aoqml.view;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.ralratia.aoqml.util.SwingHelper;

/**
 * Reacts on keystrokes and passes the shortcuts on to the command processor.
 */
public class EditorKeyBindings extends KeyAdapter {

    private CommandProcessor commandProcessor;

    public EditorKeyBindings(CommandProcessor commandProcessor) {
        this.commandProcessor = commandProcessor;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if (e.getModifiers() == InputEvent.CTRL_MASK) {
            switch (e.getKeyChar()) {
                case SwingHelper.CTRL_S:
                    commandProcessor.save();
                    break;
                case SwingHelper.CTRL_R:
                    commandProcessor.reload();
                    break;
                case SwingHelper.CTRL_F:
                    commandProcessor.find();
                    break;
                case SwingHelper.CTRL_N:
                    commandProcessor.findNext();
                    break;
                case SwingHelper.CTRL_Z:
                    commandProcessor.undo();
                    break;
                case SwingHelper.CTRL_Y:
                    commandProcessor.redo();
                    break;
                case SwingHelper.CTRL_I:
                    commandProcessor.indent();
                    break;
                case SwingHelper.CTRL_U:
                    commandProcessor.unindent();
                    break;
            }
        }
    }
}
