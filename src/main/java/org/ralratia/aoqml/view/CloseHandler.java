package org.ralratia.aoqml.view;

/**
 * Anything that can be asked to close should implement the {@link CloseHandler} interface.
 */
public interface CloseHandler {
    /**
     * Called by ProgressMonitor just before its own dialog closes.
     */
    public void close();
}
