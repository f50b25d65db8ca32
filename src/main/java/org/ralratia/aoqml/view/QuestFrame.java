package org.ralratia.aoqml.view;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

/**
 * Superclass for internal frames of the application.
 */
@SuppressWarnings("serial")
public abstract class QuestFrame extends JInternalFrame {

    public QuestFrame(String title) {
        // Frames are resizable, closable, maximizable and iconifiable.
        super(title, true, true, true, true);
    }

    /**
     * Tries to close the window without direct user contact.
     * The user may be prompted for decisions but in case of yes the window can be closed.
     * @return true if the window was actually closed, false otherwise.
     */
    public abstract boolean close();

    public void toTop() {
        try {
            // Restore from icon before selecting. If either change is vetoed, the rest is skipped
            // and the frame stays as it was.
            setIcon(false);
            setSelected(true);
        } catch (PropertyVetoException e) {
            // nothing we can do here
        }
    }
}
