/*
 * Runs the quest editor as one main window whose content pane is a desktop of internal frames; it
 * builds the menus and opens quests from command-line arguments or directory choosers. Each loaded
 * quest's graph frame goes into the static quests list. findActiveQuestFrame reads that list
 * together with openScenes to decide which quest the zip and upload actions work on. The class
 * also supplies the XSD schema: getXsdScheme downloads it, caches it for an hour and otherwise
 * falls back to the bundled resource, switching the window title between online and offline state.
 * Closing asks the non-graph quest frames first and closes graph frames and disposes the window
 * only if every one of them agreed.
 */
package org.ralratia.aoqml;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.ralratia.aoqml.model.ConfigManager;
import org.ralratia.aoqml.model.FileConfigManager;
import org.ralratia.aoqml.model.FileSystemQuest;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.XSDFactory;
import org.ralratia.aoqml.model.mock.ExampleQuest;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.SystemWrapper;
import org.ralratia.aoqml.util.ThemeManager;
import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.aoqml.view.ProgressMonitor;
import org.ralratia.aoqml.view.QuestFrame;
import org.ralratia.aoqml.view.QuestGraphFrame;
import org.ralratia.aoqml.view.QuestSceneFrame;
import org.ralratia.aoqml.view.SceneEditorController;
import org.ralratia.aoqml.view.SettingsFrame;
import org.ralratia.aoqml.view.SnippetManagerFrame;
import org.ralratia.api.RalratiaAPI;
import org.apache.commons.lang3.StringUtils;
import org.xnap.commons.gui.DirectoryChooser;
import org.xnap.commons.gui.dnd.FileTransferable;

/**
 * Start-Klasse für den Ralratia-AOQML-Editor
 */
@SuppressWarnings("serial")
public class Editor extends JFrame implements XSDFactory {

    /**
     * The first two labels are also passed to zipQuestAndConfirm as the title of its confirmation
     * dialog, so changing one renames both the menu item and that dialog.
     */
    public static final String ACTION_QUEST_ZIPPEN = "Quest zippen ...";
    public static final String ACTION_QUEST_DIREKT_ZIPPEN = "Quest direkt zippen";
    public static final String ACTION_QUEST_UPLOAD = "Quest zum Test-Server hochladen";

    /**
     * Records whether the last schema download succeeded. For malformed-URL and I/O failures,
     * getXsdScheme shows a dialog only while this is true, so only the first of several failures
     * in a row is reported.
     */
    private static boolean isOnline = true;
    
    static final String TITLE = "AOQML-Editor";
    static final String VERSION = "0.114";
    static final String VERSION_DATE_DE = "29. August 2021";
    static final String CHANGELOG = "changelog.htm";

    /**
     * When false, getXsdScheme never touches the network and always returns the bundled schema
     * resource.
     */
    static boolean useOnlineXsd = true;

    /**
     * will check for updates of the XSD file every hour.
     */
    private static long nextXsdUpdateTime = 0;

    /**
     * Graph frames of loaded or newly created quests, in load order; entries are removed through
     * frameClosed, and the index accessors below read this list directly.
     */
    static List<QuestGraphFrame> quests = new ArrayList<>();
    /**
     * Scene frames consulted by findActiveQuestFrame; within this class the list is only read and
     * handed out through getOpenQuestSceneFrames, so whoever opens scene frames must register them
     * there.
     */
    private static ArrayList<QuestSceneFrame> openScenes = new ArrayList<>();

    /**
     * Menu action for the "Aktiviere" submenu: its label is the frame title at the moment the
     * window menu opened, and invoking it brings that frame to the front.
     */
    static class FrameActivationAction extends AbstractAction {
        final QuestFrame frame;

        FrameActivationAction(JInternalFrame frame) {
            super(frame.getTitle());
            // Precondition: every internal frame placed on the desktop must be a QuestFrame,
            // because this cast runs each time the window menu opens.
            this.frame = (QuestFrame) frame;
        }

        public void actionPerformed(ActionEvent evt) {
            this.frame.toTop();
        }
    }

    /**
     * Single editor window, set in main and cleared by close; the static dialog methods use it as
     * dialog parent and to load quests.
     */
    private static Editor instance;

    // Kept so they can be enabled/disabled whenever the quest menu is opened.
    private static JMenuItem zipQuestDialogMenuItem;
    private static JMenuItem zipQuestDirectMenuItem;
    private static JMenuItem zipQuestAndUploadMenuItem;

    /**
     * Bytes of the last successful schema download; while null, getXsdScheme always goes to the
     * network when online loading is enabled.
     */
    private byte[] xsdBuffer; // mit lokaler Datei vorbelegen?
    /**
     * Shown in the title of the showXSD dialog; getXsdScheme rewrites it on every call to tell
     * whether the text came from the download or the bundled resource.
     */
    private String xsdSource = "Unbekannte Quelle";

    /**
     * Created while the options menu is built and handed to both the settings frame and the
     * snippet manager frame, so both work on the same instance.
     */
    private SnippetManager snippetManager;

    private Editor() {
        super(TITLE);

        // Closing is left to the window listener below, so the close button can be refused when a
        // quest frame does not agree to close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setDefaultSize();

        // Every internal frame lives on this desktop pane; many methods cast getContentPane back
        // to JDesktopPane and depend on this.
        setContentPane(new JDesktopPane());
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The process exits only after close() reports that all quest frames agreed;
                // otherwise the window stays open.
                if (close()) {
                    SystemWrapper.getInstance().exit(0);
                }
            }
        });

        // Menu

        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(createFileMenu());
        menuBar.add(createOptionsMenu());
        menuBar.add(createToolsMenu());
        // The glue pushes the window and help menus to the right end of the menu bar.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(createWinMenu());
        menuBar.add(createHelpMenu());
        setJMenuBar(menuBar);
    }

    private void setDefaultSize() {
        // Places the window 15% from the left and 10% from the top and sizes it to 70% of the
        // screen in both directions; on a 1920x1080 screen that is position (288, 108) and size
        // 1344x756.
        final Dimension displaySize = Toolkit.getDefaultToolkit()
                .getScreenSize();
        setLocation(15 * displaySize.width / 100,
                10 * displaySize.height / 100);
        setSize(70 * displaySize.width / 100, 70 * displaySize.height / 100);
    }

    private JMenu createFileMenu() {
        /* Globale Quest-Funktionen */
        final JMenu fileMenu = new JMenu("Quest");

        JMenuItem menuItem;

        menuItem = new JMenuItem("Quest anlegen ...");
        menuItem.addActionListener(e -> createQuestDialog());
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Quest laden ...");
        menuItem.addActionListener(e -> chooseQuestDialog());
        fileMenu.add(menuItem);

        fileMenu.addSeparator();

        menuItem = new JMenuItem(Editor.ACTION_QUEST_ZIPPEN);
        menuItem.addActionListener(e -> zipQuestDialog());
        // The zip and upload items start disabled; the menu listener below re-enables them each
        // time the menu opens while a quest frame is selected.
        menuItem.setEnabled(false);
        fileMenu.add(menuItem);
        zipQuestDialogMenuItem = menuItem;

        menuItem = new JMenuItem(Editor.ACTION_QUEST_DIREKT_ZIPPEN);
        menuItem.addActionListener(e -> zipQuestDirect());
        menuItem.setEnabled(false);
        fileMenu.add(menuItem);
        zipQuestDirectMenuItem = menuItem;

        fileMenu.addSeparator();

        menuItem = new JMenuItem(Editor.ACTION_QUEST_UPLOAD);
        menuItem.addActionListener(e -> zipQuestAndUpload());
        menuItem.setEnabled(false);
        fileMenu.add(menuItem);
        zipQuestAndUploadMenuItem = menuItem;

        fileMenu.addSeparator();

        menuItem = new JMenuItem("Beenden");
        // Runs the same checks as the window close button, but unlike windowClosing this path does
        // not call exit; it only disposes the window when all frames agreed.
        menuItem.addActionListener(e -> close());
        fileMenu.add(menuItem);

        fileMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
    
                // Checked again on every opening because the selected frame changes in between; a
                // selected scene frame also counts, through its graph frame.
                boolean hasActiveQuest = (findActiveQuestFrame() != null);

                zipQuestDialogMenuItem.setEnabled(hasActiveQuest);
                zipQuestDirectMenuItem.setEnabled(hasActiveQuest);
                zipQuestAndUploadMenuItem.setEnabled(hasActiveQuest);
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        
        return fileMenu;
    }

    private JMenu createOptionsMenu() {

        final JMenu optionsMenu = new JMenu("Optionen");
        JMenuItem menuItem;
        
        // The snippet manager is created here, during menu building in the constructor, so it
        // exists before any settings or snippet manager dialog can be opened.
        snippetManager = new SnippetManager();

        menuItem = new JMenuItem("Einstellungen");
        menuItem.addActionListener(e -> createSettingsDialog());
        optionsMenu.add(menuItem);

        return optionsMenu;
    }

    private JMenu createWinMenu() {
        /* Fenster */

        final JMenu winMenu = new JMenu("Fenster");
        JMenuItem menuItem;

        menuItem = new JMenuItem("Übereinander");
        menuItem.addActionListener(e -> verticalWindows());
        winMenu.add(menuItem);

        menuItem = new JMenuItem("Nebeneinander");
        menuItem.addActionListener(e -> horizontalWindows());
        winMenu.add(menuItem);

        menuItem = new JMenuItem("Kaskadieren");
        menuItem.addActionListener(e -> cascadeWindows());
        winMenu.add(menuItem);

        menuItem = new JMenuItem("Kacheln");
        menuItem.addActionListener(e -> tileWindows());
        winMenu.add(menuItem);

        winMenu.addSeparator();

        // The submenu is filled each time the window menu opens and removed and emptied again when
        // it closes, so it lists only the frames present at that moment.
        final JMenu framesMenu = new JMenu("Aktiviere");
        winMenu.addMenuListener(new MenuListener() {
            // Set once any frame has been listed and not reset afterwards, so from then on every
            // closing removes and clears the submenu.
            boolean hasFrames;

            public void menuCanceled(MenuEvent evt) {
                if (hasFrames) {
                    // Removing and clearing here keeps the next menuSelected from appending
                    // duplicate entries to the old ones.
                    winMenu.remove(framesMenu);
                    framesMenu.removeAll();
                }
            }

            public void menuDeselected(MenuEvent evt) {
                menuCanceled(evt);
            }

            public void menuSelected(MenuEvent evt) {
                // An iconified frame appears among the desktop's components as its JDesktopIcon
                // rather than as the frame, so both kinds are checked and an icon is mapped back
                // to its frame.
                for (Component comp : getContentPane().getComponents()) {
                    if (comp instanceof JInternalFrame) {
                        framesMenu.add(new FrameActivationAction(
                                (JInternalFrame) comp));
                        hasFrames = true;
                    } else if (comp instanceof JInternalFrame.JDesktopIcon) {
                        framesMenu.add(new FrameActivationAction(
                                ((JInternalFrame.JDesktopIcon) comp)
                                .getInternalFrame()));
                        hasFrames = true;
                    }
                }
                if (hasFrames) {
                    winMenu.add(framesMenu);
                }
            }

        });

        return winMenu;
    }

    private JMenu createHelpMenu() {
        /* Hilfe */
        final JMenu helpMenu = new JMenu("Hilfe");
        JMenuItem menuItem;

        menuItem = new JMenuItem("Ralratia AOQML Tutorial");
        menuItem.addActionListener(e -> ralratiaAoqmlTutorial());
        // Opening a web page needs java.awt.Desktop; where it is not supported, both help links
        // stay disabled.
        menuItem.setEnabled(Desktop.isDesktopSupported());
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("Ralratia AOQML Wiki");
        menuItem.addActionListener(e -> ralratiaAoqmlWiki());
        menuItem.setEnabled(Desktop.isDesktopSupported());
        helpMenu.add(menuItem);

        helpMenu.addSeparator();

        menuItem = new JMenuItem("Systeminformation ...");
        menuItem.addActionListener(e -> systemInfoDialog());
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("Verwendete XSD ...");
        menuItem.addActionListener(e -> showXSD());
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("Über ...");
        menuItem.addActionListener(e -> aboutDialog());
        helpMenu.add(menuItem);
        
        return helpMenu;
    }
    
    private JMenu createToolsMenu() {
        final JMenu toolsMenu = new JMenu("Tools");
        JMenuItem menuItem;
        
        menuItem = new JMenuItem("Snippet Manager");
        menuItem.addActionListener(e -> createSnippetManagerDialog());
        toolsMenu.add(menuItem);
        
        return toolsMenu;
    }
    
    public static void main(String... args) {

        // Application properties and the theme are set up before the window is created, because
        // the constructor already builds the menus and frame.
        SystemWrapper.getInstance().loadAppProperties(
                "aoqmlEditor");
        ThemeManager.setupInitial();

        instance = new Editor();

        // The window is shown only when an argument array is given. Each element is taken as a
        // quest directory path to load; a null element instead opens the built-in example quest in
        // a maximized graph frame.
        if (args != null) {
            instance.setVisible(true);
            for (String arg : args) {
                if (arg == null) {
                    QuestGraphFrame frame = new QuestGraphFrame();
                    frame.init(new ExampleQuest());
                    instance.maximizeFrame(frame);
                    quests.add(frame);
                } else {
                    instance.loadQuest(arg);
                }
            }
        }
    }

    /**
     * Overload for command-line paths; the loaded quest is not returned here.
     */
    private void loadQuest(final String dirPath) {
        loadQuest(new File(dirPath));
    }
    /**
     * Loading goes through a progress monitor: the graph frame is initialized, registered, added
     * to the desktop and maximized inside the close handler, not directly after load is started.
     */
    private Quest loadQuest(final File dirPath) {
        // Per-quest editor settings are kept in the file .aoqml-editor inside the quest directory.
        ConfigManager cm = new FileConfigManager(new File(dirPath, ".aoqml-editor"));
        ProgressMonitor progress = createProgressMonitor("Lade Quest " + getName(), 1);
        QuestGraphFrame questGraphFrame = new QuestGraphFrame();
        FileSystemQuest quest = new FileSystemQuest(cm, Editor.this, dirPath);
        progress.setCloseHandler(() -> {
            questGraphFrame.init(quest);
            questGraphFrame.setVertexController(new SceneEditorController());
            quests.add(questGraphFrame);
            getContentPane().add(questGraphFrame);
            maximizeFrame(questGraphFrame);
            questGraphFrame.toTop();
        });
        quest.load(progress);
        return questGraphFrame.getQuest();
    }

    /**
     * Variant used for newly created quest directories: it loads without a progress monitor and
     * sets up the graph frame at once, so the caller can add a start scene to the returned quest
     * right away.
     */
    private Quest loadNewQuest(final File dirPath) {
        ConfigManager cm = new FileConfigManager(new File(dirPath, ".aoqml-editor"));
        QuestGraphFrame questGraphFrame = new QuestGraphFrame();
        FileSystemQuest q = new FileSystemQuest(cm, Editor.this, dirPath);
        // Passing null means the load reports no progress.
        q.load(null);
        questGraphFrame.init(q);
        maximizeFrame(questGraphFrame);
        quests.add(questGraphFrame);
        questGraphFrame.setVertexController(new SceneEditorController());
        getContentPane().add(questGraphFrame);
        questGraphFrame.toTop();
        return questGraphFrame.getQuest();
    }

    public static void createQuestDialog() {
        // Presets the chooser to the parent of the last loaded quest, because a new quest is
        // created as a subdirectory of the chosen base directory; without a stored path it starts
        // in the working directory.
        final DirectoryChooser dirChooser = SystemWrapper.getInstance().createDirectoryChooser("Quest-Basis (!) Verzeichnis wählen");
        final String lastQuest = SystemWrapper.getInstance().getProperty("lastQuest");
        if (lastQuest != null) {
            dirChooser.setSelectedDirectory(new File(lastQuest).getParentFile());
        } else {
            dirChooser.setSelectedDirectory(new File(".").getAbsoluteFile());
        }
        dirChooser.setApplyOnEnter(true);
        // The code treats a chooser result of 1 as the user confirming a directory, here and in
        // chooseQuestDialog.
        if (dirChooser.showChooseDialog(instance) == 1) {
            final File questDir = dirChooser.getSelectedDirectory();
            final String questName = JOptionPane.showInputDialog(
                instance,
                "Bitte den Namen des anzulegenden Quests eingeben.\n" 
                        + "Dieses wird als Verzeichnis unterhalb von '" + questDir.getAbsolutePath() + "' angelegt.\n\n\n" 
                        + "Möglichst nur lateinische Buchstaben, Ziffern und den Bindestrich '-' verwenden.\n"
                        + "Lerzeichen und Umlaute oder andere Sonderzeichen können zu Problemen führen.",
                "Quest-Name", JOptionPane.WARNING_MESSAGE
            );
            // Quest an dessen Stelle in eigenem Verzeichnis anlegen.
            if (questName != null) {
                // The entered name becomes a directory below the chosen base; a cancelled input
                // dialog yields null and nothing is created.
                final File questPath = new File(questDir, questName);
                if (!questPath.mkdir()) { 
                    // an already existing directory is used as it is
                }
                Quest quest = instance.loadNewQuest(questPath);
                if (quest != null) {
                    // Every new quest gets the scene named "start", requested with the flag set to
                    // true, placed at (64, 32) in the graph.
                    Scene s = quest.getScene(null, "start", true);
                    s.setPosition(new Point2D.Double(64, 32));
                } else {
                    JOptionPane.showMessageDialog(instance, "Error: quest is null");
                }
            }
        }
    }

    public static void chooseQuestDialog() {
        final DirectoryChooser dirChooser = SystemWrapper.getInstance().createDirectoryChooser("Quest-Verzeichnis wählen");
        final String lastQuest = SystemWrapper.getInstance().getProperty("lastQuest");
        if (lastQuest != null) {
            // Unlike createQuestDialog, this presets the chooser to the last quest directory
            // itself, since a quest directory is chosen directly here.
            dirChooser.setSelectedDirectory(new File(lastQuest));
        } else {
            dirChooser.setSelectedDirectory(new File(".").getAbsoluteFile());
        }
        dirChooser.setApplyOnEnter(true);
        if (dirChooser.showChooseDialog(instance) == 1) {
            File f = dirChooser.getSelectedDirectory();
            // The chosen path is stored as lastQuest before loading, so both dialogs start near it
            // next time.
            SystemWrapper.getInstance().setProperty("lastQuest", f.getAbsolutePath());
            instance.loadQuest(f);
        }
    }

    public void zipQuestDialog() {

        // The chooser and the added filter restrict the choice to .zip files; the chosen file is
        // passed on as it is.
        final JFileChooser fileChooser = SystemWrapper.getInstance().createFileChooser("Ziel-Zip-Datei wählen", ".zip");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Zip-Files", "zip");
        fileChooser.setFileFilter(filter);
        if (fileChooser.showSaveDialog(instance) == JFileChooser.APPROVE_OPTION) {
            File zipFile = fileChooser.getSelectedFile();
            zipQuestAndConfirm(Editor.ACTION_QUEST_ZIPPEN, zipFile);
        }
    }
    
    public static void zipQuestDirect() {
        final QuestGraphFrame questFrame = findActiveQuestFrame();
        // Uses the quest's default zip file, so no file dialog is shown; the menu enables this
        // item only while findActiveQuestFrame finds a frame.
        final File zipFile = questFrame.getQuest().defaultZipFile();
        zipQuestAndConfirm(Editor.ACTION_QUEST_DIREKT_ZIPPEN, zipFile);
    }
    
    /**
     * Graph frames are checked first; if none is selected, a selected scene frame stands for its
     * owning graph frame. Returns null when neither kind is selected, for example when another
     * window has the focus.
     */
    private static QuestGraphFrame findActiveQuestFrame() {
        
        for (QuestGraphFrame qgf : quests) {
            if (qgf.isSelected()) {
                return qgf;
            }
        }
        for (QuestSceneFrame qsf : openScenes) {
            if (qsf.isSelected()) {
                return qsf.getGraphFrame();
            }
        }
        
        return null;
    }

    private static void zipQuestAndConfirm(
        final String action,
        final File zipFile
    ) {
        final QuestGraphFrame questFrame = findActiveQuestFrame();
        
        try {
            ((FileSystemQuest) questFrame.getQuest()).zipQuest(zipFile);
            // The dialog offers to copy the zip file to the clipboard as a file transfer; the OK
            // button matches YES_OPTION because both JOptionPane constants have the value 0.
            switch (JOptionPane.showConfirmDialog(questFrame, 
                "<html>Die Quest wurde in die folgende Datei gezippt:<br/><span style='color: blue;'>'" 
                + zipFile.getAbsolutePath() + "'</span><br/><br/>Den Dateinamen in die Zwischenablage kopieren?</html>", 
                action, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
            ) {
            case JOptionPane.YES_OPTION:
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new FileTransferable(Collections.singletonList(zipFile)), null
                );
                break;
            case JOptionPane.NO_OPTION:
            default:
            }
        } catch (RuntimeException exc) {
            // Only runtime exceptions from zipping or the clipboard are caught here; their message
            // is shown with a fixed title.
            JOptionPane.showMessageDialog(questFrame, exc.getMessage(), "Quest zippen ...", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void zipQuestAndUpload() {
        final QuestGraphFrame questFrame = findActiveQuestFrame();
        // Upload always uses the default zip file, and the quest is zipped there before the user
        // is asked, so cancelling still leaves the fresh zip file behind.
        final File zipFile = questFrame.getQuest().defaultZipFile();

        try {
            ((FileSystemQuest) questFrame.getQuest()).zipQuest(zipFile);
            switch (JOptionPane.showConfirmDialog(questFrame, 
                "Die aktuelle Quest auf den Test-Server hochladen und starten?\n\n" 
                + "Zudem wird dabei die derzeit auf dem Test-Server aktive Held-ID gespeichert,\n"
                + "welche vom Test-Server bei einem Quest-Upload als Quest-Name verwendet wird.\n" 
                + "Diese bestimmt dann im Folgenden beim Hochladen und Löschen von Szenen\n" 
                + "die Ziel-Quest auf dem Test-Server."
                , "Quest zum Test-Server hochladen", 
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
            ) {
            case JOptionPane.YES_OPTION:
                final UISettingsManager settings = new UISettingsManager();
                // A null name means the upload failed and uploadQuest has already shown the API
                // error; the stored test server quest name and path are then cleared, which the
                // message describes as disabling scene upload and deletion.
                final String questName = uploadQuest(settings, zipFile.getAbsolutePath());
                if (questName == null) {
                    JOptionPane.showMessageDialog(null,
                        "Die Quest konnte nicht auf den Testserver hochgeladen werden.\n" 
                        + "Bis auf weiteres ist das Hochladen und Löschen von Szenen deaktiviert.",
                        "Fehler beim Hochladen auf Test-Server", JOptionPane.ERROR_MESSAGE
                    );
                    settings.testServerQuestName(null).uploadedQuestPath(null).writeSettings();
                } else if (StringUtils.isBlank(settings.testServerQuestName()) || !settings.testServerQuestName().equals(questName)) {
                    // Reached when no quest name was stored or the server returned a different
                    // one; the user is told the new name, and it is saved together with the quest
                    // path for later scene uploads and deletions.
                    JOptionPane.showMessageDialog(null,
                        "<html>Die Quest wurde unter einem neuen Namen auf den Testserver geladen.<br/><span style='color: gray;'>(Z.B. weil auf dem Test-Server der aktive Held des Spielers gewechselt wurde.)</span><br/><br/>" 
                        + "Der neue Quest-Name <span style='color: blue;'>'" + questName + "'</span><br/>"
                        + "wird im Folgenden für das Hochladen und Löschen von Szenen verwendet.</html>",
                        "Aktive Held-ID geändert", JOptionPane.INFORMATION_MESSAGE
                    );
                    settings.testServerQuestName(questName) .uploadedQuestPath(questFrame.getQuest().getPath()).writeSettings();
                } else {
                    // Same name as before: only the message differs, and the settings are written
                    // again with the current quest path.
                    JOptionPane.showMessageDialog(null, 
                        "<html>Die aktuelle Quest wurde als <span style='color: blue;'>'" + questName + "'</span>"
                        + "<br/>auf den Test-Server geladen und gestartet.<br/><br/>" 
                        + "Zur Ausführung der start-Szene bitte einmal die Hauptseite neu laden.</html>", 
                        "Quest zum Test-Server hochladen", JOptionPane.INFORMATION_MESSAGE
                    );
                    settings.testServerQuestName(questName).uploadedQuestPath(questFrame.getQuest().getPath()).writeSettings();
                }
                break;
            case JOptionPane.NO_OPTION:
            default:
            }
        } catch (RuntimeException exc) {
            // Falls back to the exception class when there is no message, so the dialog never
            // shows an empty text.
            JOptionPane.showMessageDialog(questFrame,
                exc.getMessage() != null ? exc.getMessage() : exc.getClass(),
                "Quest zum Test-Server hochladen", JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * @param settings The UISettingsManager holding the test server settings.
     * @param zipFileName Local ZIP file of the quest to upload
     * @return name of the uploaded quest
     */
    private static String uploadQuest(UISettingsManager settings, String zipFileName) {
        try {
            // API errors are shown with their URL, message and title and turned into a null
            // result; runtime exceptions are not caught here and reach the handler in
            // zipQuestAndUpload.
            return RalratiaAPI.questUpload(settings, zipFileName);
        } catch (RalratiaAPI.ApiException exc) {
            JOptionPane.showMessageDialog(null, exc.getURL() + "\n" + exc.getMessage(), exc.getTitle(), JOptionPane.ERROR_MESSAGE);   
            return null;
        }
    }

    private void createSettingsDialog() {
        SettingsFrame sf = new SettingsFrame(snippetManager);
        sf.setVisible(true);
    }

    private void createSnippetManagerDialog() {
        SnippetManagerFrame smf = new SnippetManagerFrame(snippetManager);
        smf.setVisible(true);
    }
    
    /**
     * Supplies the bundled schema from the classpath; the result is null if the resource is
     * missing.
     */
    @Override
    public InputStream createInputStream() {
        return getClass().getClassLoader().getResourceAsStream(
                "ralratia-aoqml.xsd");
    }

    /**
     * Sources are tried in this order: the cached download while it is less than an hour old, then
     * a fresh download, then the bundled resource. A download at time t ms sets nextXsdUpdateTime
     * to t + 3600000, and calls before then reuse xsdBuffer without network access.
     */
    @Override
    public InputStream getXsdScheme() {
        if (Editor.useOnlineXsd) {
            if (xsdBuffer != null && System.currentTimeMillis() < nextXsdUpdateTime) {
                return new ByteArrayInputStream(xsdBuffer);
            }
            try {
                final URLConnection connection = new URL("https://eisentrutz.ralratia.eu/aoqml.xsd").openConnection();
                // Requests identify themselves with the editor title as User-Agent.
                connection.setRequestProperty("User-Agent", Editor.TITLE);
                
                connection.connect();

                // Buffer the schema so it can be reused until the next update time.
                final BufferedInputStream xsdStream = new BufferedInputStream(connection
                        .getInputStream());
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();       

                int nRead;
                // Copies the response in 16384-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] data = new byte[16384];

                while ((nRead = xsdStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
                xsdStream.close();

                // Cache, expiry time and source label are updated and the title reset to online
                // only after the whole response was read.
                xsdBuffer = buffer.toByteArray();
                nextXsdUpdateTime = System.currentTimeMillis() + 3600000;
                xsdSource = "https://eisentrutz.ralratia.eu/aoqml.xsd";
                setOnline();
                return new ByteArrayInputStream(xsdBuffer);
            } catch (UnknownHostException e) {
                // An unknown host is taken as having no network: the editor switches to offline
                // without any dialog.
                setOffline();
            } catch (MalformedURLException e) {
                // Other failures show a stack trace only on the change from online to offline;
                // later failures fall back silently.
                if (isOnline) {
                    showException(e);
                    setOffline();
                }
            } catch (IOException e) {
                if (isOnline) {
                    showException(e);
                    setOffline();
                }
            }
        }
        // Reached when online loading is disabled or the download failed; an expired cache is not
        // used as a fallback.
        xsdSource = "ralratia-aoqml.xsd";
        return getClass().getClassLoader().getResourceAsStream("ralratia-aoqml.xsd");
    }

    /**
     * Indexes follow load order in quests, and a removal through frameClosed shifts all later
     * indexes down by one.
     */
    public static QuestGraphFrame getQuestGraphFrame(final int i) {
        return quests.get(i);
    }

    public static int getQuestGraphFrameCount() {
        return quests.size();
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove frames change what
     * findActiveQuestFrame sees.
     */
    public static ArrayList<QuestSceneFrame> getOpenQuestSceneFrames() {
        return openScenes;
    }

    public JDesktopPane getDesktop() {
        return (JDesktopPane) getContentPane();
    }

    /**
     * Fills the desktop from the origin, minus the height of an iconified frame's desktop icon so
     * the icon row stays visible; the last icon found decides. A 1000x700 desktop with 40-pixel
     * icons gives a 1000x660 frame.
     */
    private void maximizeFrame(final JInternalFrame frame) {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        frame.setLocation(0, 0);
        Dimension fullSize = desktop.getSize();
        JInternalFrame[] frames = desktop.getAllFrames();
        // Leave room for the desktop icons
        int iconHeight = 0;
        for (JInternalFrame jInternalFrame : frames) {
            if (jInternalFrame.isIcon()) {
                iconHeight = jInternalFrame.getDesktopIcon().getHeight();
            }
        }
        fullSize.setSize(fullSize.getWidth(), fullSize.getHeight() - iconHeight);
        frame.setSize(fullSize);
    }

    /** Arranges all frames side by side */
    private void horizontalWindows() {
        // Splits the width evenly among frames that are not iconified; with three such frames on a
        // 1200-pixel-wide desktop each gets 400 pixels at x 0, 400 and 800, at full height minus
        // the icon row.
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();
        int frameCount = 0;
        int iconHeight = 0;
        // Leave room for the desktop icons
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                frameCount++;
            } else {
                iconHeight = frame.getDesktopIcon().getHeight();
            }
        }
        int desktopHeight = desktop.getHeight() - iconHeight;
        // The early return avoids dividing by zero when every frame is iconified or there are
        // none.
        if (0 == frameCount) {
            return;
        }
        int x = 0;
        int height = desktopHeight;
        int width = desktop.getWidth() / frameCount;
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    // Un-maximizing first lets reshape take effect; if a frame vetoes, it is
                    // skipped without advancing x, so the next frame takes its slot.
                    frame.setMaximum(false);
                    frame.reshape(x, 0, width, height);
                    x += width;
                } catch (final PropertyVetoException e) {
                }
            }
        }
    }

    /** Arranges all frames one above the other */
    private void verticalWindows() {
        // Same scheme as horizontalWindows with the roles of width and height swapped: frames are
        // stacked top to bottom at full desktop width.
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();
        int frameCount = 0;
        int iconHeight = 0;
        // Leave room for the desktop icons
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                frameCount++;
            } else {
                iconHeight = frame.getDesktopIcon().getHeight();
            }
        }
        int desktopHeight = desktop.getHeight() - iconHeight;
        if (0 == frameCount) {
            return;
        }
        int y = 0;
        // Integer division: three frames on a desktop 700 pixels high get 233 pixels each, leaving
        // 1 pixel unused at the bottom.
        int height = desktopHeight / frameCount;
        int width = desktop.getWidth();
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(0, y, width, height);
                    y += height;
                } catch (final PropertyVetoException e) {
                }
            }
        }
    }

    /** Arranges all frames in a cascade */
    private void cascadeWindows() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();
        int x = 0;
        int y = 0;
        // Each frame is moved 20 pixels right and down from the previous one, and all share one
        // size that leaves room for the whole staircase; four frames on 1000x700 each get 940x640.
        // With no open frames the loop places nothing, so no early return is needed.
        int frameDistance = 20;
        int frameCount = 0;
        int iconHeight = 0;
        // Leave room for the desktop icons
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                frameCount++;
            } else {
                iconHeight = frame.getDesktopIcon().getHeight();
            }
        }
        int desktopHeight = desktop.getHeight() - iconHeight;
        int width = desktop.getWidth() - (frameCount - 1) * frameDistance;
        int height = desktopHeight - (frameCount - 1) * frameDistance;
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(x, y, width, height);
                    x += frameDistance;
                    y += frameDistance;
                    // Wrap if we won't fit any more:
                    if (x + width > desktop.getWidth()) {
                        x = 0;
                    }
                    if (y + height > desktopHeight) {
                        y = 0;
                    }
                } catch (final PropertyVetoException e) {
                }
            }
        }
    }

    /** Arranges all windows in a grid */
    public void tileWindows() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();
        int frameCount = 0;
        int iconHeight = 0;
        // Leave room for the desktop icons
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                frameCount++;
            } else {
                iconHeight = frame.getDesktopIcon().getHeight();
            }
        }
        int desktopHeight = desktop.getHeight() - iconHeight;
        if (0 == frameCount) {
            return;
        }
        // Rows is the floor of the square root of the frame count and columns the count divided by
        // rows; the remainder goes to the last columns, which get one more row. For seven frames
        // rows is 2, cols 3 and extra 1: columns 0 and 1 hold two frames each at half height, then
        // rows becomes 3 and column 2 holds three frames at a third of the height.
        int rows = (int) Math.sqrt(frameCount);
        int cols = frameCount / rows;
        // Number of columns with an extra row:
        int extra = frameCount % rows;
        // Frame width
        int width = desktop.getWidth() / cols;
        // Frame height
        int height = desktopHeight / rows;
        int r = 0;
        int c = 0;
        for (final JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(c * width, r * height, width, height);
                    r++;
                    // Start a new column!
                    if (r == rows) {
                        r = 0;
                        c++;
                        // Rows is raised only once, because after this point c keeps growing past
                        // cols - extra.
                        if (c == cols - extra) {
                            // Start adding an extra row:
                            rows++;
                            // Shorter windows!
                            height = desktopHeight / rows;
                        }
                    }
                } catch (final PropertyVetoException e) {
                }
            }
        }
    }

    /**
     * Reads the schema through getXsdScheme, so opening this dialog can start a download or switch
     * the title to offline; xsdSource, read afterwards, names where the shown text came from.
     */
    protected void showXSD() {
        try {
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(getXsdScheme()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();
            JTextArea textArea = new JTextArea(20, 75);
            textArea.setText(stringBuilder.toString());
            textArea.setEditable(false);
            final JScrollPane scrollPane = new JScrollPane(textArea);
            textArea.setCaretPosition(0); // scroll to the start
            JOptionPane.showMessageDialog(Editor.this, scrollPane, "Schema wurde aus " + xsdSource + " geladen", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            showException(e);
        }
    }

    /**
     * Builds an HTML page from a fixed header with title, version and date, followed by the
     * bundled changelog, whose lines are inserted as raw HTML into the body.
     */
    protected void aboutDialog() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<!DOCTYPE html>\n<html lang=\"de\">\n<head>\n<meta charset=\"utf-8\"/>\n</head>\n<body>\n");
            stringBuilder.append("<h1>Editor zum Erstellen und Bearbeiten von AOQML Quests</h1>\n<p>(u. a. für das Ralratia Browsergame)<br/>\n"
                    + "Max Mustermann, Erika Beispiel und Paul Platzhalter<br/>\n"
                    + "Version " + VERSION + " vom " + VERSION_DATE_DE);
            stringBuilder.append("</p><br/>\n\n");
            // requireNonNull turns a missing changelog resource into a NullPointerException here;
            // the IOException handler below does not catch it.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNull(
                            getClass().getClassLoader().getResourceAsStream(
                                    CHANGELOG)),
                            StandardCharsets.UTF_8));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            stringBuilder.append("</body>\n</html>\n");
            JEditorPane htmlArea = new JEditorPane("text/html",
                    stringBuilder.toString());
            htmlArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(htmlArea);
            scrollPane.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // Damit er nicht zu große Ausmaße annimmt
            scrollPane.setPreferredSize(new Dimension(600, 400));
            scrollPane.setMinimumSize(new Dimension(10, 10));
            htmlArea.setCaretPosition(0); // scroll to the start
            JOptionPane.showMessageDialog(Editor.this, scrollPane,
                    "Über " + TITLE, JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            showException(e);
        }
    }

    /**
     * Shows the Java vendor and version and the operating system's name, architecture and version,
     * all read from system properties.
     */
    protected void systemInfoDialog() {
        JOptionPane.showMessageDialog(
                Editor.this, 
                "Java-Anbieter: " + System.getProperty("java.vendor")
                + " \nJava-Version: " + System.getProperty("java.version") 
                + " \nBetriebssytem: " + System.getProperty("os.name") 
                + " \nArchitektur: " + System.getProperty("os.arch") 
                + " \nBetriebssystem-Version: " + System.getProperty("os.version"),
                "Systeminformationen", JOptionPane.INFORMATION_MESSAGE);                
    }

    /**
     * Opens the beginner tutorial page in the system browser. The URI is a constant, so its syntax
     * exception is not expected and is ignored; a failed browser launch is reported in a dialog.
     */
    protected void ralratiaAoqmlTutorial() {
        final String uriString = "https://wiki.ralratia.eu/index.php/AOQML_f%C3%BCr_Anf%C3%A4nger";
        URI uri;
        try {
            uri = new URI(uriString);
            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException e) {
        } // snh
        catch (IOException e) {
            JOptionPane.showMessageDialog(Editor.this,
                    "Fehler beim Aufrufen eines Browsers für\n" + uriString,
                    "AOQML-Editor", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same scheme as ralratiaAoqmlTutorial, for the main wiki page.
     */
    protected void ralratiaAoqmlWiki() {
        final String uriString = "https://wiki.ralratia.eu/index.php/AOQML";
        URI uri;
        try {
            uri = new URI(uriString);
            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException e) {
        } // snh
        catch (IOException e) {
            JOptionPane.showMessageDialog(Editor.this,
                    "Fehler beim Aufrufen eines Browsers für\n" + uriString,
                    "AOQML-Editor", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns whether the editor closed; windowClosing exits the process only on true, and the
     * menu item ignores the result.
     */
    public boolean close() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        boolean close = true;

        final JInternalFrame[] frames = desktop.getAllFrames();
        for (JInternalFrame frame : frames) {
            // graph windows last: closing one forgets its quest, also when another frame refuses
            if (frame instanceof QuestFrame && !(frame instanceof QuestGraphFrame)) {
                QuestFrame questFrame = (QuestFrame) frame;
                // &= rather than && so that one refusal does not keep the remaining frames from
                // being asked.
                close &= questFrame.close();
            }
        }
        if (close) {
            // Graph frames are closed without checking their result, and only after every other
            // quest frame agreed.
            for (JInternalFrame frame : frames) {
                if (frame instanceof QuestGraphFrame) {
                    ((QuestGraphFrame) frame).close();
                }
            }
            this.dispose();
            // Clears the static reference, so getInstance returns null after closing.
            instance = null;
        }
        return close;
    }

    /**
     * Shows the full stack trace as the dialog text and the exception message as its title, with
     * no parent window.
     */
    protected void showException(final Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
        JOptionPane.showMessageDialog(null, stacktrace, e.getMessage(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The offline state is visible in the title bar and keeps getXsdScheme from showing further
     * error dialogs.
     */
    protected void setOffline() {
        this.setTitle(TITLE + " - WARNUNG: XSD konnte nicht geladen werden, verwende lokale Version!");
        isOnline = false;
    }

    /**
     * Called after each successful download; restores the plain title and lets the next failure be
     * reported again.
     */
    protected void setOnline() {
        this.setTitle(TITLE);
        isOnline = true;
    }

    public static Editor getInstance() {
        return instance;
    }

    public static ProgressMonitor createProgressMonitor(String title, int stepCount) {
        return new ProgressMonitor(instance, title);
    }

    /**
     * Must be called when a graph frame closes, so it no longer counts for findActiveQuestFrame or
     * the index accessors.
     */
    public static void frameClosed(final QuestGraphFrame questGraphFrame) {
        quests.remove(questGraphFrame);
    }
}
