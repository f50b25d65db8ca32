/*
 * Swing progress dialog with a 0 to 1 range and an empty note, which forwards close to a
 * registered CloseHandler.
 */
package org.ralratia.aoqml.view;

import java.awt.Component;

public class ProgressMonitor extends javax.swing.ProgressMonitor {

    private CloseHandler closeHandler;

    public ProgressMonitor(Component parentComponent, String title) {
        // range of 0 to 1 as the progress is not measured
        super(parentComponent, title, "", 0, 1);
    }

    public void setCloseHandler(CloseHandler closeHandler) {
        this.closeHandler = closeHandler;
    }

    @Override
    public void close() {
        // The handler must be set before close is called, because it is used here without a null
        // check, and it runs before the dialog itself closes.
        closeHandler.close();
        super.close();
    }
}
