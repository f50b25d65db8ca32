package org.ralratia.aoqml.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;

public class SwingHelper {

    public static final int BUGGY_JEMMY_MOUSE_KEY = 0;

    public static final int LEFT_MOUSE_KEY = 1;

    public static final int MIDDLE_MOUSE_KEY = 2;

    public static final int RIGHT_MOUSE_KEY = 3;

    public static final Color DARK_RALRATIA_BROWN = new Color(184, 138, 0);

    public static final Color LIGHT_RALRATIA_BROWN = new Color(255, 221, 153);

    public static final Color MEDIUM_GREEN = new Color(0, 163, 0);

    public static final Color DARK_BLUE = new Color(0, 46, 184);


    public static <T> T findComponent(Container container, Class<T> clazz) {
        return findComponent(container, clazz, null);
    }


    // Tiefensuche nach der ersten Komponente der Klasse (und optional mit dem Namen)
    @SuppressWarnings("unchecked")
    public static <T> T findComponent(Container container, Class<T> clazz, String name) {
        for (int n = 0; n < container.getComponentCount(); ++n) {
            Component comp = container.getComponent(n);
            if (clazz.isInstance(comp) && (name == null || name.equals(comp.getName()))) {
				return (T) comp;
			}
            if (comp instanceof Container) {
            	indent += "  ";
				T found = findComponent((Container) comp, clazz, name);
				indent = indent.substring(2);
				if (found != null) {
					return found;
				}
			}
		}
        return null;
    }

    public static JFrame findTopFrame(Component comp) {
		while (comp != null && !(comp instanceof JFrame)) {
			comp = comp.getParent();
		}
		return (JFrame)comp;
	}


	static String indent = "";

}
