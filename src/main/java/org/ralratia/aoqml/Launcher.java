package org.ralratia.aoqml;

import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Startpunkt des Programms. Enthaelt bewusst keine direkten Editor-Referenzen,
 * damit dieser Launcher auch unter einer zu alten Java-Version laden und eine
 * verstaendliche Meldung ausgeben kann.
 *
 * Erst nach erfolgreicher Versionspruefung wird der eigentliche Editor
 * ("org.ralratia.aoqml.Editor") ueber Reflection geladen.
 */
public final class Launcher {

    private static final int REQUIRED_MAJOR = 21;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        int major = currentMajor();
        // Nur eine erkannt zu alte Version blockieren. Bei unerkannter
        // Version (major <= 0) wird versucht fortzufahren.
        if (major > 0 && major < REQUIRED_MAJOR) {
            reportTooOld(major);
            return;
        }
        // The editor class is named only as a string, so renaming or moving it must be mirrored
        // here. An exception thrown by its main method arrives wrapped in an
        // InvocationTargetException.
        Class<?> editorClass = Class.forName("org.ralratia.aoqml.Editor");
        Method mainMethod = editorClass.getMethod("main", String[].class);
        // The cast makes the args array the single String[] argument instead of being spread into
        // separate arguments.
        mainMethod.invoke(null, (Object) args);
    }

    /** Liest die Java-Hauptversion aus {@code java.specification.version}:
     *  "1.8" -> 8, "11" -> 11, "9" -> 9. Bei nicht auswertbaren Eintraegen
     *  wird -1 geliefert, statt zu werfen. */
    private static int currentMajor() {
        try {
            // A missing property fails to parse and yields -1, so startup continues.
            String spec = System.getProperty("java.specification.version", "");
            if (spec.startsWith("1.")) {
                return Integer.parseInt(spec.substring(2));
            }
            int dot = spec.indexOf('.');
            return Integer.parseInt(dot < 0 ? spec : spec.substring(0, dot));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Verstaendliche Fehlermeldung statt eines UnsupportedClassVersionError. */
    private static void reportTooOld(int major) {
        String msg = "Der AOQML-Editor benoetigt Java " + REQUIRED_MAJOR + " oder neuer.\n"
                + "Gefundene Java-Version: " + System.getProperty("java.version", "?")
                + " (Java " + major + ").\n\n"
                + "Bitte ein aktuelles Java (z. B. Temurin/OpenJDK " + REQUIRED_MAJOR + ") installieren "
                + "und den Editor erneut starten.";
        System.err.println(msg);
        // Zusaetzlich als Dialog anzeigen, sofern moeglich.
        try {
            // In a headless JVM the dialog throws and is ignored, leaving the stderr message as
            // the only report.
            JOptionPane.showMessageDialog(
                    null,
                    msg,
                    "AOQML-Editor – Java zu alt",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // Nicht verfuegbar
        }
    }
}
