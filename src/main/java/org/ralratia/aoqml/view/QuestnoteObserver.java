/*
 * Passes each note string to registered observers when at least one is registered.
 */
package org.ralratia.aoqml.view;

import java.util.Observable;

public class QuestnoteObserver extends Observable {
    public void setNote(String note) {
        if (countObservers() > 0) {
            // Without setChanged, notifyObservers would skip notifying; notifying clears the flag
            // again.
            setChanged();
            notifyObservers(note);
        }
    }
}
