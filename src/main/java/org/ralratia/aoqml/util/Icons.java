package org.ralratia.aoqml.util;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;

/**
 * Zentrale Icon-Fabrik für Menü- und Toolbar-Aktionen: lädt die SVG-Icons aus den Ressourcen und
 * färbt sie auf eine neutrale Grundfarbe ein — helle Icons auf dunklem Theme, dunkle auf hellem.
 */
public final class Icons {

    // Neutrale Grundfarben: hell wirkende Icons für dunkle UI, graue für helle.
    private static final Color NEUTRAL_LIGHT = new Color(0x6C707E);
    /**
     * NEUTRAL_DARK holds the light grey used on dark themes, and NEUTRAL_LIGHT holds the darker
     * grey used on light themes.
     */
    private static final Color NEUTRAL_DARK = new Color(0xCED0D6);

    private Icons() {
        // Nicht instanziierbar
    }

    /**
     * Lädt ein Icon von {@code icons/<name>.svg} in der gewünschten Pixelgröße (SVG-Unterstützung
     * über {@code flatlaf-extras}) und färbt es theme-bewusst ein (neutrale Grundfarbe).
     */
    public static FlatSVGIcon get(String name, int size) {
        // The path is resolved from the classpath root, and width and height are both set to size.
        FlatSVGIcon icon = new FlatSVGIcon("icons/" + name + ".svg", size, size);
        // The filter ignores the source colour and paints every colour in the SVG with one tone.
        // The theme is read when the filter runs, not when the icon is created.
        icon.setColorFilter(new FlatSVGIcon.ColorFilter(c ->
                FlatLaf.isLafDark() ? NEUTRAL_DARK : NEUTRAL_LIGHT));
        return icon;
    }

    /** Menü-Icon in Standardgröße (16 px). */
    public static FlatSVGIcon menu(String name) {
        return get(name, 16);
    }

    /** Werkzeugleisten-Icon in Standardgröße (20 px). */
    public static FlatSVGIcon toolbar(String name) {
        return get(name, 20);
    }
}
