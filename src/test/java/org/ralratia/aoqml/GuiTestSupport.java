package org.ralratia.aoqml;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.ralratia.aoqml.util.SystemWrapper;
import org.ralratia.aoqml.util.UISettingsManager;

/**
 * Shared helpers of the GUI tests: start the program without network and
 * without exiting the JVM, answer modal dialogs, make quest folders.
 */
public final class GuiTestSupport {

    private GuiTestSupport() {
    }

    /** Starts the program as Launcher does (Editor.main), prepared as by {@link #prepare()}. */
    public static Editor startEditor(String... args) throws Exception {
        prepare();
        // invokeAndWait returns only after main has run, so the instance read next is the one main
        // set up.
        onEdt(() -> Editor.main(args));
        return Editor.getInstance();
    }

    /** Default settings, the packaged XSD, and an exit that does not end the test JVM. */
    public static void prepare() {
        Editor.useOnlineXsd = false;
        new UISettingsManager().setDefaults();
        // The replacement stays in place for the rest of the JVM, so every later exit call of the
        // program does nothing.
        SystemWrapper.setInstance(new SystemWrapper() {
            @Override
            public void exit(int exitCode) {
            }
        });
    }

    /** Closes the main window of {@link #startEditor} if it is still open. */
    public static void closeEditor() throws Exception {
        onEdt(() -> {
            if (Editor.getInstance() != null) {
                Editor.getInstance().close();
            }
        });
    }

    public static void onEdt(Runnable action) throws Exception {
        // invokeAndWait throws an Error when called on the event thread itself, so there the
        // action runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeAndWait(action);
        }
    }

    /**
     * Waits in the background for the next modal dialog that opens and hands it
     * to {@code action} on the event thread (e.g. to fill in and approve it).
     * Returns the waiting thread: interrupt it to stop waiting.
     */
    public static Thread answerNextDialog(Consumer<JDialog> action) {
        // Snapshot taken before waiting: only a dialog that appears afterwards is answered, never
        // one already showing.
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        Thread answerer = new Thread(() -> {
            // Gives up after 20000 ms without calling the action, polling every 50 ms (about 400
            // checks).
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && !before.contains(window)) {
                        // Handed to the event thread without waiting; a modal dialog keeps events
                        // flowing while it is open, so the action still runs.
                        SwingUtilities.invokeLater(() -> action.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so a wait that never sees a dialog does not keep the JVM alive.
        answerer.setDaemon(true);
        answerer.start();
        return answerer;
    }

    /**
     * Answers the next option dialogs one after the other with the given values
     * (e.g. JOptionPane.OK_OPTION); the list gets "title: message" of each answered dialog.
     */
    public static List<String> answerOptionDialogs(Object... values) {
        List<String> seen = new CopyOnWriteArrayList<>();
        answerOptionDialogs(seen, 0, values);
        return seen;
    }

    private static void answerOptionDialogs(List<String> seen, int next, Object[] values) {
        if (next < values.length) {
            answerNextDialog(dialog -> {
                // The dialog must hold a JOptionPane.
                JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
                seen.add(dialog.getTitle() + ": " + pane.getMessage());
                // The watcher for the next dialog starts before this one is answered, so its
                // snapshot still holds the current dialog. A dialog that opens as soon as setValue
                // closes this one is then new to it and gets answered.
                answerOptionDialogs(seen, next + 1, values);
                pane.setValue(values[next]);
            });
        }
    }

    /**
     * The item of the main window's menus at the path (menu, [sub-menu, ...] item): each menu
     * on the path is opened (its MenuListener runs) and closed again before the item is returned.
     */
    public static JMenuItem menuItem(String... path) {
        // The path starts at the menu bar of the main window.
        Container parent = Editor.getInstance().getJMenuBar();
        Deque<JMenu> opened = new ArrayDeque<>();
        JMenuItem item = null;
        for (String text : path) {
            item = find(parent, JMenuItem.class, i -> text.equals(i.getText()));
            // A text that matches no item gives null; the next text is then searched in the same
            // parent.
            if (item instanceof JMenu) {
                // Selecting the menu runs its MenuListeners before its popup is searched, so items
                // they add or enable are found.
                item.setSelected(true);
                opened.push((JMenu) item);
                parent = ((JMenu) item).getPopupMenu();
            }
        }
        // push puts the innermost menu first, so menus close from the inside out.
        opened.forEach(menu -> menu.setSelected(false));
        return item;
    }

    /** The first component of the type in the container (depth-first) that passes the test, else null. */
    public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component child : container.getComponents()) {
            // A container is tested before its children, so an outer match wins over a nested one.
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A new quest folder in a temp folder with the given scenes (name, source, name, source, ...). */
    public static File questFolder(String... namesAndSources) throws IOException {
        File dir = Files.createTempDirectory("aoqml-quest").toFile();
        // Arguments come in pairs; an odd count fails on the missing source.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            File scene = new File(dir, namesAndSources[i] + ".xml");
            // A name like "sub/tief" puts the scene in a sub-folder, which is created here.
            scene.getParentFile().mkdirs();
            Files.write(scene.toPath(), namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }
}
