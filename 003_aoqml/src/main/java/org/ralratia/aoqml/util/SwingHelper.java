package org.ralratia.aoqml.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * Helper library for use with Swing components.
 */
public class SwingHelper {

    /**
     * Mouse button numbers.
     */
    public static final int BUGGY_JEMMY_MOUSE_KEY = 0;
    public static final int LEFT_MOUSE_KEY = 1;
    public static final int MIDDLE_MOUSE_KEY = 2;
    public static final int RIGHT_MOUSE_KEY = 3;

    /**
     * Keyboard shortcuts as used in the program.
     */
    public static final char CTRL_F = (char) 6;
    public static final char CTRL_I = (char) 9;
    public static final char CTRL_N = (char) 14;
    public static final char CTRL_R = (char) 18;
    public static final char CTRL_S = (char) 19;
    public static final char CTRL_U = (char) 21;
    public static final char CTRL_Y = (char) 25;
    public static final char CTRL_Z = (char) 26;

    /**
     * Colours used in the program.
     */
    public static final Color DARK_RALRATIA_BROWN = new Color(184, 138, 0);
    public static final Color LIGHT_RALRATIA_BROWN = new Color(255, 221, 153);
    public static final Color MEDIUM_GREEN = new Color(0, 163, 0);
    public static final Color DARK_BLUE = new Color(0, 46, 184);

    static String indent = "";

    public static <T> T findComponent(Container container, Class<T> clazz) {
        return findComponent(container, clazz, null);
    }

    public static <T> T findComponent(Container container, Class<T> clazz, String name) {
        for (int n = 0; n < container.getComponentCount(); n++) {
            Component comp = container.getComponent(n);
            if (clazz.isInstance(comp)) {
                if (name == null || name.equals(comp.getName())) {
                    return (T) comp;
                }
            }
            if (comp instanceof Container) {
                indent += "    ";
                T c = findComponent((Container) comp, clazz, name);
                indent = indent.substring(4);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nearest JFrame that is the given component or contains it directly or indirectly.
     *
     * @param comp The component in question.
     * @return <tt>Null</tt> if no such frame is found.
     */
    public static JFrame findTopFrame(Component comp) {
        while ((comp != null) && !(comp instanceof JFrame)) {
            comp = comp.getParent();
        }
        return (JFrame) comp;
    }
}
