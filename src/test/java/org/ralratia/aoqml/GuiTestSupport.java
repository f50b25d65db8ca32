package org.ralratia.aoqml;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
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
        onEdt(() -> Editor.main(args));
        return Editor.getInstance();
    }

    /** Default settings, the packaged XSD, and an exit that does not end the test JVM. */
    public static void prepare() {
        Editor.useOnlineXsd = false;
        new UISettingsManager().setDefaults();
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
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeAndWait(action);
        }
    }

    /**
     * Waits in the background for the next modal dialog that opens and hands it
     * to {@code action} on the event thread (e.g. to fill in and approve it).
     */
    public static void answerNextDialog(Consumer<JDialog> action) {
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        Thread answerer = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && !before.contains(window)) {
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
        answerer.setDaemon(true);
        answerer.start();
    }

    /** A new quest folder in a temp folder with the given scenes (name, source, name, source, ...). */
    public static File questFolder(String... namesAndSources) throws IOException {
        File dir = Files.createTempDirectory("aoqml-quest").toFile();
        for (int i = 0; i < namesAndSources.length; i += 2) {
            File scene = new File(dir, namesAndSources[i] + ".xml");
            scene.getParentFile().mkdirs();
            Files.write(scene.toPath(), namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }
}
