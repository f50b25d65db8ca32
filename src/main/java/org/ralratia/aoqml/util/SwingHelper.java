package org.ralratia.aoqml.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * A number of convenience utilities for the GUI classes.
 *
 * Helper library for use with Swing components.
 */
public class SwingHelper {
    /**
     * Special marker value for a mouse key.
     * <p/>
     * Uses an invalid value for mouse-key.
     * Mouse button numbers.
     */
    public static final int BUGGY_JEMMY_MOUSE_KEY = 0;
    /**
     * mouse keys
     */
    public static final int LEFT_MOUSE_KEY = 1;
    public static final int MIDDLE_MOUSE_KEY = 2;
    public static final int RIGHT_MOUSE_KEY = 3;
    /**
     * special keys
     * Keyboard shortcuts as used in the program.
     */
    public static final char CTRL_F = 6;
    /**
     * Ctrl plus a letter gives the letter's position in the alphabet. F is 6 and Z is 26, and
     * CTRL_I equals the tab character 9.
     */
    public static final char CTRL_I = 9;
    public static final char CTRL_N = 14;
    public static final char CTRL_R = 18;
    public static final char CTRL_S = 19;
    public static final char CTRL_T = 20;
    public static final char CTRL_U = 21;
    public static final char CTRL_Y = 25;
    public static final char CTRL_Z = 26;

    /**
     * Colours used in the program.
     */
    public static final Color DARK_RALRATIA_BROWN = new Color(184, 138, 0);
    public static final Color LIGHT_RALRATIA_BROWN = new Color(255, 221, 153);

    public static final Color MEDIUM_GREEN = new Color(0, 163, 0);
    public static final Color DARK_BLUE = new Color(0, 46, 184);

    /**
     * Uses {@link #findComponent(Container, Class, String)} with no name specified.
     *
     * @see #findComponent
     */
    public static <T> T findComponent(Container outerWindow, Class<T> desiredClass) {
        // A null name matches any component of the class.
        return findComponent(outerWindow, desiredClass, null);
    }

    /**
     * Search for a component based on its class and/or name in a window or other container.
     * <p>
     * All Components are recursively being searched until a Component is found of type <em>desiredClass</em> with name
     * <em>name</em> or until there remain no more components to be searched.
     * <p>
     * This method returns the first Component that has the correct class and (if specified) the correct name.
     * For this, the search is executed depth-first.
     * If you want to find the second match, specify a separate search condition that ignores the Component found
     * in the first step.
     *
     *
     * @param outerWindow          The Container to search in.
     * @param desiredClass         A subclass of Component to search for.
     * @param desiredComponentName The name that {@code desiredClass} instance must conform a match with.
     * @return the found Component, or null if there is none.
     */
    // Tiefensuche nach der ersten Komponente der Klasse (und optional mit dem Namen)
    public static <T> T findComponent(Container outerWindow, Class<T> desiredClass, String desiredComponentName) {
        //iterates through all components in outerWindow
        for (int componentIndex = 0; componentIndex < outerWindow.getComponentCount(); componentIndex++) {
            // Pre-order depth first: each child is tested before its own children, and a match
            // deep in an earlier child wins over later siblings.
            Component currentComponent = outerWindow.getComponent(componentIndex);

            // found a suitable component - need to check the name?
            if (desiredClass.isInstance(currentComponent) &&
                    (desiredComponentName == null || desiredComponentName.equals(currentComponent.getName()))) {
                return desiredClass.cast(currentComponent);
            }

            //when currentComponent is again a container, continue searching in its subcomponents.
            if (currentComponent instanceof Container) {
                // Adds two spaces per nesting level and removes them after the recursive call, so
                // the string returns to its previous length.
                indent = indent + "  ";
                T found = findComponent((Container) currentComponent, desiredClass, desiredComponentName);
                indent = indent.substring(2);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the frame containing a component.
     *
     * @param comp A Component, for which the corresponding frame needs to be found.
     * @return the nearest JFrame in the Swing Hierarchy having <em>comp</em> among child components (or <em>comp</em>
     * itself, if it is a JFrame) or null, if no such frame exists.
     * Returns the nearest JFrame that is the given component or contains it directly or indirectly.
     * @param comp The component in question.
     * @return <tt>Null</tt> if no such frame is found.
     */
    public static JFrame findTopFrame(Component comp) {
        // Walks up the parent chain. Returns comp itself if it is a JFrame, or null once the top
        // is reached without one.
        while ((comp != null) && (!(comp instanceof JFrame))) {
            comp = comp.getParent();
        }

        return (JFrame) comp;
    }

    /**
     * Indentation tracking the nesting depth of the current component search.
     */
    static String indent = "";
}
