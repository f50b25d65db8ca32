/*
 * Keeps the editor's per-user settings in a java.util.prefs node for this package. The constructor
 * reads every key and falls back to a default when it is missing. The fluent setters only change
 * fields in this object, and nothing is stored until writeSettings() puts every value, flushes the
 * node and then calls every listener registered through onUpdate. Those listeners sit in a static
 * list, so they are shared by all instances, and whichever instance writes will notify them.
 * setDefaults() clears the node first and then copies from a freshly built instance, which can
 * only read defaults at that point. SnippetManager reads snippetFilePath() from a new instance
 * each time it needs it.
 */
package org.ralratia.aoqml.util;

import java.awt.Font;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.ralratia.api.RalratiaAPI;

/**
 * Die Einstellungen des Editors, je Benutzer gespeichert (java.util.prefs).
 * {@code new UISettingsManager()} liest die gespeicherten Werte; die Setter
 * ändern sie nur im Objekt, erst {@link #writeSettings()} speichert sie und
 * benachrichtigt die mit {@link #onUpdate(Consumer)} angemeldeten Beobachter.
 */
public class UISettingsManager implements RalratiaAPI.TestServerSettings {

    /**
     * Static and copy-on-write, so each iteration in writeSettings works on a snapshot: a listener
     * that registers another listener while it runs causes no ConcurrentModificationException. The
     * new listener is only called on the next write, and entries are never removed.
     */
    private static final List<Consumer<UISettingsManager>> listeners = new CopyOnWriteArrayList<>();

    /**
     * All instances resolve to the same node, so a value written by one instance is read by any
     * instance constructed later.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(UISettingsManager.class);

    private String editorPanelFontStyle;
    private int editorPanelFontSize;
    private String uiFontStyle;
    private int uiFontSize;
    private String theme;
    private boolean textWrapping;
    private boolean newVertexAlignNearby;
    private boolean separateSubQuests;
    private String snippetFilePath;
    private String testServerUrl;
    private boolean testServerSceneUpload;
    private String testServerUsername;
    private char[] testServerPassword;
    private String testServerQuestName;
    private File uploadedQuestPath;

    public UISettingsManager() {
        editorPanelFontStyle = prefs.get("editorPanelFontStyle", "JetBrains Mono");
        editorPanelFontSize = prefs.getInt("editorPanelFontSize", 13);
        uiFontStyle = prefs.get("uiFontStyle", "Standard");
        uiFontSize = prefs.getInt("uiFontSize", 0);
        theme = prefs.get("theme", ThemeManager.HELL);
        textWrapping = prefs.getBoolean("textWrapping", false);
        newVertexAlignNearby = prefs.getBoolean("newVertexAlignNearby", false);
        separateSubQuests = prefs.getBoolean("separateSubQuests", false);
        snippetFilePath = prefs.get("snippetFilePath", System.getProperty("user.home"));
        testServerUrl = prefs.get("testServerUrl", "");
        testServerSceneUpload = prefs.getBoolean("testServerSceneUpload", false);
        testServerUsername = prefs.get("testServerUsername", "");
        // With the default "", this gives a zero-length array. Together with the null check in the
        // setter, the field is never null, which writeSettings relies on when it calls new
        // String(testServerPassword).
        testServerPassword = prefs.get("testServerPassword", "").toCharArray();
        testServerQuestName = prefs.get("testServerQuestName", null);
        // A missing key stays null instead of becoming a File built from an empty path.
        String path = prefs.get("uploadedQuestPath", null);
        uploadedQuestPath = path == null ? null : new File(path);
    }

    /** Meldet einen Beobachter an, der nach jedem {@link #writeSettings()} gerufen wird. */
    public static void onUpdate(Consumer<UISettingsManager> listener) {
        listeners.add(listener);
    }

    /** Speichert alle Werte und benachrichtigt die Beobachter. */
    public void writeSettings() {
        prefs.put("editorPanelFontStyle", editorPanelFontStyle);
        prefs.putInt("editorPanelFontSize", editorPanelFontSize);
        prefs.put("uiFontStyle", uiFontStyle);
        prefs.putInt("uiFontSize", uiFontSize);
        prefs.put("theme", theme);
        prefs.putBoolean("textWrapping", textWrapping);
        prefs.putBoolean("newVertexAlignNearby", newVertexAlignNearby);
        prefs.putBoolean("separateSubQuests", separateSubQuests);
        prefs.put("snippetFilePath", snippetFilePath);
        prefs.put("testServerUrl", testServerUrl);
        prefs.putBoolean("testServerSceneUpload", testServerSceneUpload);
        prefs.put("testServerUsername", testServerUsername);
        prefs.put("testServerPassword", new String(testServerPassword));
        // Preferences.put rejects a null value with NullPointerException, so a null value removes
        // the key instead, and the next constructor reads null again.
        putOrRemove("testServerQuestName", testServerQuestName);
        putOrRemove("uploadedQuestPath", uploadedQuestPath == null ? null : uploadedQuestPath.getPath());
        try {
            // Forces the values into the backing store. If that fails, the error is only printed
            // and the listeners below are still notified.
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        // Listeners run on the calling thread after the flush and receive this instance, not a
        // fresh read of the node.
        for (Consumer<UISettingsManager> listener : listeners) {
            listener.accept(this);
        }
    }

    private void putOrRemove(String key, String value) {
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.put(key, value);
        }
    }

    /** Setzt alle Einstellungen auf ihre Vorgaben zurück und speichert sie. */
    public void setDefaults() {
        try {
            // This must come before the constructor call below. Without the clear, the new
            // instance would read back the stored values instead of the defaults.
            prefs.clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        UISettingsManager defaults = new UISettingsManager();
        editorPanelFontStyle = defaults.editorPanelFontStyle;
        editorPanelFontSize = defaults.editorPanelFontSize;
        uiFontStyle = defaults.uiFontStyle;
        uiFontSize = defaults.uiFontSize;
        theme = defaults.theme;
        textWrapping = defaults.textWrapping;
        newVertexAlignNearby = defaults.newVertexAlignNearby;
        separateSubQuests = defaults.separateSubQuests;
        snippetFilePath = defaults.snippetFilePath;
        testServerUrl = defaults.testServerUrl;
        testServerSceneUpload = defaults.testServerSceneUpload;
        testServerUsername = defaults.testServerUsername;
        // Takes over the array of the temporary instance, which is the zero-length array built
        // from the default "".
        testServerPassword = defaults.testServerPassword;
        testServerQuestName = defaults.testServerQuestName;
        uploadedQuestPath = defaults.uploadedQuestPath;
        // Stores the defaults again, except that the null quest name and null path are removed
        // rather than stored, and notifies the listeners.
        writeSettings();
    }

    /** Die Schrift des XML-Editors; JetBrains Mono kommt über den {@link FontManager}. */
    public Font editorPanelFont() {
        // Asks FontManager for its editor font at the stored size, and uses it only when its
        // family name matches the stored style exactly. For example, with the style "Monospaced"
        // and size 13, the result is new Font("Monospaced", Font.PLAIN, 13). With the default
        // "JetBrains Mono", the FontManager font is used if its family is reported under that same
        // name.
        Font jetBrainsMono = FontManager.getEditorFont(editorPanelFontSize);
        return jetBrainsMono.getFamily().equals(editorPanelFontStyle)
                ? jetBrainsMono
                : new Font(editorPanelFontStyle, Font.PLAIN, editorPanelFontSize);
    }

    public String editorPanelFontStyle() {
        return editorPanelFontStyle;
    }

    /**
     * Each setter returns this so that calls can chain, as in new
     * UISettingsManager().theme(t).uiFontSize(s).writeSettings(). Nothing reaches the store or the
     * listeners until that last call.
     */
    public UISettingsManager editorPanelFontStyle(String editorPanelFontStyle) {
        this.editorPanelFontStyle = editorPanelFontStyle;
        return this;
    }

    public int editorPanelFontSize() {
        return editorPanelFontSize;
    }

    public UISettingsManager editorPanelFontSize(int editorPanelFontSize) {
        this.editorPanelFontSize = editorPanelFontSize;
        return this;
    }

    public String uiFontStyle() {
        return uiFontStyle;
    }

    public UISettingsManager uiFontStyle(String uiFontStyle) {
        this.uiFontStyle = uiFontStyle;
        return this;
    }

    public int uiFontSize() {
        return uiFontSize;
    }

    public UISettingsManager uiFontSize(int uiFontSize) {
        this.uiFontSize = uiFontSize;
        return this;
    }

    public String theme() {
        return theme;
    }

    public UISettingsManager theme(String theme) {
        this.theme = theme;
        return this;
    }

    public boolean textWrapping() {
        return textWrapping;
    }

    public boolean newVertexAlignNearby() {
        return newVertexAlignNearby;
    }

    public UISettingsManager newVertexAlignNearby(boolean newVertexAlignNearby) {
        this.newVertexAlignNearby = newVertexAlignNearby;
        return this;
    }

    public boolean separateSubQuests() {
        return separateSubQuests;
    }

    public UISettingsManager separateSubQuests(boolean separateSubQuests) {
        this.separateSubQuests = separateSubQuests;
        return this;
    }

    public String snippetFilePath() {
        return snippetFilePath;
    }

    public UISettingsManager snippetFilePath(String snippetFilePath) {
        this.snippetFilePath = snippetFilePath;
        return this;
    }

    @Override
    public String testServerUrl() {
        return testServerUrl;
    }

    public UISettingsManager testServerUrl(String testServerUrl) {
        this.testServerUrl = testServerUrl;
        return this;
    }

    public boolean testServerSceneUpload() {
        return testServerSceneUpload;
    }

    public UISettingsManager testServerSceneUpload(boolean testServerSceneUpload) {
        this.testServerSceneUpload = testServerSceneUpload;
        return this;
    }

    @Override
    public String testServerUsername() {
        return testServerUsername;
    }

    public UISettingsManager testServerUsername(String testServerUsername) {
        this.testServerUsername = testServerUsername;
        return this;
    }

    @Override
    public char[] testServerPassword() {
        return testServerPassword;
    }

    public UISettingsManager testServerPassword(char[] testServerPassword) {
        // Maps null to an empty array so that the field is never null.
        this.testServerPassword = testServerPassword == null ? new char[0] : testServerPassword;
        return this;
    }

    @Override
    public String testServerQuestName() {
        return testServerQuestName;
    }

    public UISettingsManager testServerQuestName(String testServerQuestName) {
        this.testServerQuestName = testServerQuestName;
        return this;
    }

    @Override
    public File uploadedQuestPath() {
        return uploadedQuestPath;
    }

    /**
     * A null File is accepted here. writeSettings then removes the uploadedQuestPath key instead
     * of storing a path.
     */
    public UISettingsManager uploadedQuestPath(File uploadedQuestPath) {
        this.uploadedQuestPath = uploadedQuestPath;
        return this;
    }
}
