package org.ralratia.aoqml.util;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Zentrale Theme-Steuerung: lädt beim Start die in {@link UISettingsManager} gespeicherte
 * Theme-Einstellung und wechselt den Look-and-Feel zur Laufzeit, optional mit kurzer
 * Überblendung ({@link FlatAnimatedLafChange}). Setzt dabei auch die gewählte UI-Schriftart.
 */
public final class ThemeManager {

    public static final String HELL = "Hell";
    public static final String DUNKEL = "Dunkel";

    private ThemeManager() {
        // Nicht instanziierbar
    }

    /**
     * Setzt das initiale Look-and-Feel aus den gespeicherten UI-Einstellungen (Start der
     * Anwendung); ohne Überblendung.
     */
    public static void setupInitial() {
        FontManager.loadFonts();
        apply(new UISettingsManager().theme(), false);
    }

    /**
     * Wendet das angegebene Theme an; jedes andere Theme als Dunkel ergibt Hell. Mit
     * {@code animate} wird eine kurze Überblendung ausgeführt. Das System-Look-and-Feel ist nur
     * letzte Rückfallebene.
     */
    public static void apply(String theme, boolean animate) {
        try {
            if (animate) {
                // The snapshot must be taken before the look-and-feel changes so that the overlay
                // shows the old appearance until the fade.
                FlatAnimatedLafChange.showSnapshot();
            }
            if (DUNKEL.equals(theme)) {
                FlatDarkLaf.setup();
            }
            else {
                FlatLightLaf.setup();
            }
            // The font goes in after setup() and before updateUI(), so components pick it up in
            // the same refresh.
            applyUiFont();
            FlatLaf.updateUI();
            if (animate) {
                FlatAnimatedLafChange.hideSnapshotWithAnimation();
            }
        }
        catch (Throwable t) {
            // App darf auf keinen Fall am Theme scheitern -> System-L&F als Notbremse
            t.printStackTrace();
            // Throwable is caught so that even errors do not stop start-up. If the system
            // look-and-feel also fails, whatever is still installed stays active.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception ignored) {
                // Nichts mehr zu tun
            }
        }
    }

    /** Ob das aktuell aktive FlatLaf-Theme dunkel ist. */
    public static boolean isDark() {
        return FlatLaf.isLafDark();
    }

    /**
     * Basis-UI-Schriftart des aktiven Themes: Theme-{@code defaultFont} -> {@code Label.font} ->
     * Dialog in Größe 13.
     */
    public static Font baseUiFont() {
        // This reads the look-and-feel defaults, not values set by UIManager.put, so an earlier
        // user override never becomes the base.
        Font base = UIManager.getLookAndFeelDefaults().getFont("defaultFont");
        if (base == null) {
            base = UIManager.getLookAndFeelDefaults().getFont("Label.font");
        }
        return base != null ? base : new Font(Font.DIALOG, Font.PLAIN, 13);
    }

    /** Setzt eine benutzerseitig gewählte Schriftfamilie/-größe (Persistenz: {@link UISettingsManager}). */
    private static void applyUiFont() {
        UISettingsManager settings = new UISettingsManager();
        String family = settings.uiFontStyle();
        int size = settings.uiFontSize();
        // A null family, "Standard", and a size of zero or less all mean keep the theme's own
        // value.
        boolean overrideFamily = (family != null && !"Standard".equals(family));
        boolean overrideSize = (size > 0);
        if (!overrideFamily && !overrideSize) {
            // Standard: Eigen-Schrift des Themes unverändert nutzen
            UIManager.put("defaultFont", null);
            return;
        }
        Font base = baseUiFont();
        int newSize = overrideSize ? size : base.getSize();
        // The float cast matters because deriveFont(int) would change the style instead of the
        // size.
        Font f = base.deriveFont((float) newSize);
        if (overrideFamily) {
            Font named = new Font(family, Font.PLAIN, newSize);
            // new Font falls back to a default family for unknown names. Comparing family names
            // detects this and keeps the base font at the new size.
            if (named.getFamily().equalsIgnoreCase(family)) {
                f = named;
            }
        }
        // FontUIResource marks the value as coming from the look-and-feel.
        UIManager.put("defaultFont", new FontUIResource(f));
    }
}
