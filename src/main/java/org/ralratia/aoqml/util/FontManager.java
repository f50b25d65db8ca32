package org.ralratia.aoqml.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

/**
 * Verwaltet Custom Fonts für die Anwendung (JetBrains Mono im Editor) und registriert sie beim System.
 * Nutzt Lazy-Loading: Fonts werden erst beim ersten Zugriff geladen.
 */
public class FontManager {
    private static Font jetBrainsMonoRegular;
    
    private static Font jetBrainsMonoBold;
    
    private static boolean fontsLoaded = false;
    
    /**
     * Lädt die JetBrains Mono Fonts aus den Ressourcen.
     * Wird automatisch beim ersten Zugriff aufgerufen (Lazy Loading).
     */
    public static synchronized void loadFonts() {
        // Loading runs at most once after a success. Because the method is synchronized,
        // concurrent first callers do not load twice.
        if (fontsLoaded) {
            return;
        }
        
        try {
            // JetBrains Mono Regular
            InputStream regularStream = FontManager.class.getClassLoader()
                    .getResourceAsStream("fonts/JetBrainsMono-Regular.ttf");
            if (regularStream != null) {
                jetBrainsMonoRegular = Font.createFont(Font.TRUETYPE_FONT, regularStream);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(jetBrainsMonoRegular);
                regularStream.close();
            }
            
            // JetBrains Mono Bold
            InputStream boldStream = FontManager.class.getClassLoader()
                    .getResourceAsStream("fonts/JetBrainsMono-Bold.ttf");
            // Bold is loaded independently of regular, so it can be missing while regular is
            // present. Each getter then falls back on its own.
            if (boldStream != null) {
                jetBrainsMonoBold = Font.createFont(Font.TRUETYPE_FONT, boldStream);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(jetBrainsMonoBold);
                boldStream.close();
            }
            
            // This is set even when a resource stream was null, so a missing file is not looked up
            // again. An exception leaves it false, so every later getter call tries to load again.
            fontsLoaded = true;
        } catch (Exception e) {
            System.err.println("Fehler beim Laden der JetBrains Mono Fonts: " + e.getMessage());
            // Fallback: die Getter liefern dann Monospaced
        }
    }
    
    /**
     * Gibt die JetBrains Mono Regular Schriftart für den Editor zurück.
     * Lädt Fonts automatisch beim ersten Zugriff (Lazy Loading).
     * 
     * @param size Schriftgröße
     * @return JetBrains Mono Regular oder Monospaced als Fallback
     */
    public static Font getEditorFont(int size) {
        loadFonts();
        if (jetBrainsMonoRegular != null) {
            // The int size is widened to float, so deriveFont(int, float) sets both style and
            // size.
            return jetBrainsMonoRegular.deriveFont(Font.PLAIN, size);
        }
        // Fallback auf Monospaced
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
    
    /**
     * Gibt die JetBrains Mono Bold Schriftart für den Editor zurück.
     * Lädt Fonts automatisch beim ersten Zugriff (Lazy Loading).
     * 
     * @param size Schriftgröße
     * @return JetBrains Mono Bold oder Monospaced Bold als Fallback
     */
    public static Font getEditorFontBold(int size) {
        loadFonts();
        if (jetBrainsMonoBold != null) {
            return jetBrainsMonoBold.deriveFont(Font.BOLD, size);
        }
        // Fallback auf Monospaced Bold
        return new Font(Font.MONOSPACED, Font.BOLD, size);
    }
    
    /**
     * Gibt den Namen der JetBrains Mono Schriftart zurück.
     * Lädt Fonts automatisch beim ersten Zugriff (Lazy Loading).
     * 
     * @return Fontname von JetBrains Mono oder Monospaced als Fallback
     */
    public static String getJetBrainsFontName() {
        loadFonts();
        // Gives either the loaded face name or the logical name "Monospaced". Both can be used as
        // a font family name.
        return jetBrainsMonoRegular != null ? jetBrainsMonoRegular.getFontName() : Font.MONOSPACED;
    }
    
    /**
     * Prüft, ob JetBrains Mono verfügbar ist.
     * 
     * @return true wenn JetBrains Mono geladen wurde
     */
    public static boolean isJetBrainsFontAvailable() {
        loadFonts();
        return jetBrainsMonoRegular != null;
    }
}
