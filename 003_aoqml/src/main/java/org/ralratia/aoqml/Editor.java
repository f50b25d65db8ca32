package org.ralratia.aoqml;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.ralratia.aoqml.model.ConfigManager;
import org.ralratia.aoqml.model.FileConfigManager;
import org.ralratia.aoqml.model.FileSystemQuest;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.XSDFactory;
import org.ralratia.aoqml.model.mock.ExampleQuest;
import org.ralratia.aoqml.util.SystemWrapper;
import org.ralratia.aoqml.view.CloseHandler;
import org.ralratia.aoqml.view.ProgressMonitor;
import org.ralratia.aoqml.view.QuestFrame;
import org.ralratia.aoqml.view.QuestGraphFrame;
import org.ralratia.aoqml.view.SceneEditorController;
import org.norretra.commons.gui.DirectoryChooser;

/**
 * Start-Klasse für den Ralratia-AOQML-Editor
 */
@SuppressWarnings("serial")
public class Editor extends JFrame implements XSDFactory {

    static class FrameActivationAction extends AbstractAction {
        
        final QuestFrame frame;
        
        FrameActivationAction(final JInternalFrame frame) {
            super(frame.getTitle());
            this.frame = (QuestFrame) frame;
        }

        public void actionPerformed(final ActionEvent evt) {
            frame.toTop();
        }
    }

    final static String VERSION = "0.9.x (SNAPSHOT)";

    final static String VERSION_DATE_DE = "10. Oktober 2009";

    static List<QuestGraphFrame> quests = new ArrayList<QuestGraphFrame>();

    private static Editor instance;

    private Editor() {

        super("AOQML-Editor");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        final Dimension displaySize = Toolkit.getDefaultToolkit().getScreenSize();

        setLocation(15 * displaySize.width / 100, 10 * displaySize.height / 100);
        setSize(70 * displaySize.width / 100, 70 * displaySize.height / 100);
        setContentPane(new JDesktopPane());

        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                if (Editor.this.close()) {
                    SystemWrapper.getInstance().exit(0);
                }
            }
        });

        // Menu

        final JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        /* Globale Quest-Funktionen */

        final JMenu fileMenu = new JMenu("Quest");
        menuBar.add(fileMenu);

        final JMenuItem newQuestItem = new JMenuItem("Quest anlegen ...");
        newQuestItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Editor.createQuestDialog();
            }
        });
        fileMenu.add(newQuestItem);

        final JMenuItem loadQuestItem = new JMenuItem("Quest laden ...");
        loadQuestItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Editor.chooseQuestDialog();
            }
        });
        fileMenu.add(loadQuestItem);

        fileMenu.addSeparator();

        final JMenuItem exitItem = new JMenuItem("Beenden");
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Editor.this.close();
            }
        });
        fileMenu.add(exitItem);

        menuBar.add(Box.createHorizontalGlue());

        /* Fenster */

        final JMenu winMenu = new JMenu("Fenster");
        menuBar.add(winMenu);

        final JMenuItem verticalItem = new JMenuItem("Übereinander");
        verticalItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                verticalWindows();
            }
        });
        winMenu.add(verticalItem);

        final JMenuItem horizontalItem = new JMenuItem("Nebeneinander");
        horizontalItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                horizontalWindows();
            }
        });
        winMenu.add(horizontalItem);

        final JMenuItem cascadeItem = new JMenuItem("Kaskadieren");
        cascadeItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cascadeWindows();
            }
        });
        winMenu.add(cascadeItem);

        final JMenuItem tileItem = new JMenuItem("Kacheln");
        tileItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                tileWindows();
            }
        });
        winMenu.add(tileItem);

        winMenu.addSeparator();

        final JMenu framesMenu = new JMenu("Aktiviere");
        winMenu.addMenuListener(new MenuListener() {

            boolean hasFrames;

            public void menuCanceled(final MenuEvent evt) {
                if (hasFrames) {
                    winMenu.remove(framesMenu);
                    framesMenu.removeAll();
                }
            }

            public void menuDeselected(final MenuEvent evt) {
                menuCanceled(evt);
            }

            public void menuSelected(final MenuEvent evt) {
                for (final Component comp : getContentPane().getComponents()) {
                    if (comp instanceof JInternalFrame) {
                        framesMenu.add(new FrameActivationAction((JInternalFrame) comp));
                        hasFrames = true;
                    } else if (comp instanceof JInternalFrame.JDesktopIcon) {

                        final JInternalFrame.JDesktopIcon icon = (JInternalFrame.JDesktopIcon) comp;
                        framesMenu.add(new FrameActivationAction(icon.getInternalFrame()));
                        hasFrames = true;
                    }
                }

                if (hasFrames) {
                    winMenu.add(framesMenu);
                }

            }

        });

        /* Hilfe */

        final JMenu helpMenu = new JMenu("Hilfe");
        menuBar.add(helpMenu);

        final JMenuItem tutorialItem = new JMenuItem("Ralratia AOQML Tutorial");
        tutorialItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                ralratiaAoqmlTutorial();
            }
        });
        tutorialItem.setEnabled(Desktop.isDesktopSupported());
        helpMenu.add(tutorialItem);

        final JMenuItem wikiItem = new JMenuItem("Ralratia AOQML Wiki");
        wikiItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                ralratiaAoqmlWiki();
            }
        });
        wikiItem.setEnabled(Desktop.isDesktopSupported());
        helpMenu.add(wikiItem);

        helpMenu.addSeparator();

        final JMenuItem systemInfoItem = new JMenuItem("Systeminformation ...");
        systemInfoItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                systemInfoDialog();
            }
        });
        helpMenu.add(systemInfoItem);

        final JMenuItem aboutItem = new JMenuItem("Über ...");
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                aboutDialog();
            }
        });
        helpMenu.add(aboutItem);

    }

    public static void main(final String... args) {

        final SystemWrapper systemWrapper = SystemWrapper.getInstance();
        systemWrapper.loadAppProperties("aoqmlEditor");

        instance = new Editor();

        if (args != null) {

            instance.setVisible(true);

            for (int n = 0; n < args.length; n++) {
                if (args[n] == null) {

                    final QuestGraphFrame frame = new QuestGraphFrame();
                    frame.init(new ExampleQuest());
                    instance.maximizeFrame(frame);
                    quests.add(frame);
                } else {
                    instance.loadQuest(args[n]);
                }
            }
        }

    }

    private void loadQuest(final String dirPath) {
        loadQuest(new File(dirPath));
    }

    private Quest loadQuest(final File dirPath) {

        final ConfigManager cm = new FileConfigManager(new File(dirPath, ".aoqml-editor"), 5000);

        final ProgressMonitor progress = Editor.createProgressMonitor("Lade Quest " + getName(), 1);

        final QuestGraphFrame questGraphFrame = new QuestGraphFrame();

        final FileSystemQuest quest = new FileSystemQuest(cm, this, dirPath);

        progress.setCloseHandler(new CloseHandler() {

            @Override
            public void close() {
                questGraphFrame.init(quest);
                questGraphFrame.setVertexController(new SceneEditorController());
                quests.add(questGraphFrame);
                getContentPane().add(questGraphFrame);
                maximizeFrame(questGraphFrame);
                questGraphFrame.toTop();
            }
        });

        quest.load(progress);

        return questGraphFrame.getQuest();
    }

    private Quest loadNewQuest(final File dirPath) {

        final ConfigManager cm = new FileConfigManager(new File(dirPath, ".aoqml-editor"), 5000);

        final QuestGraphFrame questGraphFrame = new QuestGraphFrame();

        final FileSystemQuest quest = new FileSystemQuest(cm, this, dirPath);
        quest.load(null);
        questGraphFrame.init(quest);
        maximizeFrame(questGraphFrame);
        quests.add(questGraphFrame);
        questGraphFrame.setVertexController(new SceneEditorController());
        quests.add(questGraphFrame);
        getContentPane().add(questGraphFrame);

        return questGraphFrame.getQuest();
    }

    public static void createQuestDialog() {

        final DirectoryChooser dirChooser =
                                            SystemWrapper
                                                .getInstance()
                                                .createDirectoryChooser(
                                                                        "Quest-Basis (!) Verzeichnis wählen");

        final String lastQuest = SystemWrapper.getInstance().getProperty("lastQuest");
        if (lastQuest != null) {
            dirChooser.setSelectedDirectory(new File(lastQuest).getParentFile());
        } else {
            dirChooser.setSelectedDirectory(new File(".").getAbsoluteFile());
        }
        dirChooser.setApplyOnEnter(true);

        if (dirChooser.showChooseDialog(instance) == 1) {

            final File questDir = dirChooser.getSelectedDirectory();

            final String questName =
                                     (String) JOptionPane
                                         .showInputDialog(
                                                          instance,
                                                          "Bitte den Namen des anzulegenden Quests eingeben.\n"
                                                                  + "Dieses wird als Verzeichnis unterhalb von '"
                                                                  + questDir.getAbsolutePath()
                                                                  + "' angelegt.\n"
                                                                  + "\n\n"
                                                                  + "Möglichst nur lateinische Buchstaben, Ziffern und den Bindestrich '-' verwenden.\n"
                                                                  + "Lerzeichen und Umlaute oder andere Sonderzeichen können zu Problemen führen.",
                                                          "Quest-Name", JOptionPane.WARNING_MESSAGE);

            if (questName == null) {
                return;
            }

            final File questPath = new File(questDir, questName);
            // an already existing directory is used as it is
            questPath.mkdir();

            final Quest quest = instance.loadNewQuest(questPath);
            if (quest != null) {
                final Scene startScene = quest.getScene(null, "start", true);
                startScene.setPosition(new Point2D.Double(64, 32));
            } else {
                JOptionPane.showMessageDialog(instance, "Error: quest is null");
            }

        }

    }

    public static void chooseQuestDialog() {

        final DirectoryChooser dirChooser =
                                            SystemWrapper.getInstance().createDirectoryChooser(
                                                                                               "Quest-Verzeichnis wählen");

        final String lastQuest = SystemWrapper.getInstance().getProperty("lastQuest");
        if (lastQuest != null) {
            dirChooser.setSelectedDirectory(new File(lastQuest));
        } else {
            dirChooser.setSelectedDirectory(new File(".").getAbsoluteFile());
        }
        dirChooser.setApplyOnEnter(true);

        if (dirChooser.showChooseDialog(instance) == 1) {

            final File selectedDir = dirChooser.getSelectedDirectory();
            SystemWrapper.getInstance().setProperty("lastQuest", selectedDir.getAbsolutePath());
            instance.loadQuest(selectedDir);
        }

    }

    @Override
    public InputStream createInputStream() {
        final InputStream stream = getClass().getClassLoader().getResourceAsStream(
                "ralratia-aoqml.xsd");
        return stream;
    }

    public static QuestGraphFrame getQuestGraphFrame(final int i) {
        return quests.get(i);
    }

    public static int getQuestGraphFrameCount() {
        return quests.size();
    }

    private void maximizeFrame(final JInternalFrame frame) {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        frame.setLocation(0, 0);

        final Dimension fullSize = desktop.getSize();

        // Leave room for the desktop icons
        final JInternalFrame[] frames = desktop.getAllFrames();
        int iconHeight = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                iconHeight = frames[i].getDesktopIcon().getHeight();
            }
        }
        fullSize.setSize(fullSize.getWidth(), fullSize.getHeight() - iconHeight);

        frame.setSize(fullSize);
    }

    /** Arranges all frames side by side */
    private void horizontalWindows() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();

        final JInternalFrame[] frames = desktop.getAllFrames();
        int frameCount = 0;

        // Leave room for the desktop icons
        int iconHeight = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                iconHeight = frames[i].getDesktopIcon().getHeight();
            } else {
                frameCount++;
            }
        }

        int desktopHeight = desktop.getHeight() - iconHeight;
        if (0 == frameCount) {
            return;
        }

        int x = 0;
        final int height = desktopHeight;
        final int width = desktop.getWidth() / frameCount;

        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                continue;
            }
            try {
                frames[i].setMaximum(false);
                frames[i].reshape(x, 0, width, height);
                x += width;
            } catch (final PropertyVetoException ignored) {
            }
        }

    }

    /** Arranges all frames one above the other */
    private void verticalWindows() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();

        final JInternalFrame[] frames = desktop.getAllFrames();
        int iconHeight = 0;

        int frameCount = 0;

        // Leave room for the desktop icons
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                iconHeight = frames[i].getDesktopIcon().getHeight();
            } else {
                frameCount++;
            }
        }

        int desktopHeight = desktop.getHeight() - iconHeight;
        if (0 == frameCount) {
            return;
        }

        int y = 0;
        final int height = desktopHeight / frameCount;
        final int width = desktop.getWidth();

        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                continue;
            }
            try {
                frames[i].setMaximum(false);
                frames[i].reshape(0, y, width, height);
                y += height;
            } catch (final PropertyVetoException ignored) {
            }
        }

    }

    /** Arranges all frames in a cascade */
    private void cascadeWindows() {
        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();

        int x = 0, y = 0;
        final int frameDistance = 20;
        int frameCount = 0;

        // Leave room for the desktop icons
        int iconHeight = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                iconHeight = frames[i].getDesktopIcon().getHeight();
            } else {
                frameCount++;
            }
        }

        int desktopHeight = desktop.getHeight() - iconHeight;
        int width = desktop.getWidth() - (frameCount - 1) * frameDistance;
        int height = desktopHeight - (frameCount - 1) * frameDistance;

        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                continue;
            }
            try {
                frames[i].setMaximum(false);
                frames[i].reshape(x, y, width, height);
                x += frameDistance;
                y += frameDistance;
                if (x + width > desktop.getWidth()) {
                    x = 0;
                }
                if (y + height > desktopHeight) {
                    y = 0;
                }
            } catch (final PropertyVetoException ignored) {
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
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isIcon()) {
                iconHeight = frames[i].getDesktopIcon().getHeight();
            } else {
                frameCount++;
            }
        }

        int desktopHeight = desktop.getHeight() - iconHeight;
        if (0 == frameCount) {
            return;
        }

        int rows = (int) Math.sqrt(frameCount);

        final int cols = frameCount / rows;
        final int extra = frameCount % rows; // number of columns with an extra row

        // Frame width
        int width = desktop.getWidth() / cols;

        // Frame height
        int height = desktopHeight / rows;

        int r = 0, c = 0; // r = Rows, c = Columns

        for (int i = 0; i < frames.length; i++) {

            if (frames[i].isIcon()) {
                continue;
            }
            try {
                frames[i].setMaximum(false);
                frames[i].reshape(c * width, r * height, width, height);
                if (++r == rows) {
                    r = 0;
                    c++;
                    if (c == cols - extra) { // start adding rows
                        // to frames
                        rows++;
                        height = desktopHeight / rows;
                    }
                }
            } catch (final PropertyVetoException ignored) {
            }

        }
    }

    protected void aboutDialog() {
        javax.swing.JOptionPane
            .showMessageDialog(
                               this,
                               "Editor zum Erstellen und Bearbeiten von AOQML Quests\n(u.a. für das Ralratia Browsergame)\nMax Mustermann und Erika Beispiel\n"
                                       + "Version " + VERSION
                                       + " vom " + VERSION_DATE_DE, "Über AOQML-Editor",
                               javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    protected void systemInfoDialog() {
        javax.swing.JOptionPane.showMessageDialog(this,

        "Java-Anbieter: " + System.getProperty("java.vendor") + " \n" + "Java-Version: "
                + System.getProperty("java.version") + " \n" + "Betriebssytem: "
                + System.getProperty("os.name") + " \n" + "Architektur: "
                + System.getProperty("os.arch") + " \n" + "Betriebssystem-Version: "
                + System.getProperty("os.version")

                , "Systeminformationen", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    protected void ralratiaAoqmlTutorial() {
        final String uriString = "http://aoqml.example/ralratia-aoqml-tutorial.pdf";
        try {
            final URI uri = new URI(uriString);
            Desktop.getDesktop().browse(uri);
        } catch (final URISyntaxException e) {
        } catch (final IOException e) {
            JOptionPane.showMessageDialog(this, "Fehler beim Aufrufen eines Browsers für\n"
                    + uriString, "AOQML-Editor", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected void ralratiaAoqmlWiki() {
        final String uriString = "http://wiki.ralratia-community.de/index.php?title=AOQML";
        try {
            final URI uri = new URI(uriString);
            Desktop.getDesktop().browse(uri);
        } catch (final URISyntaxException e) {
        } catch (final IOException e) {
            JOptionPane.showMessageDialog(this, "Fehler beim Aufrufen eines Browsers für\n"
                    + uriString, "AOQML-Editor", JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean close() {

        final JDesktopPane desktop = (JDesktopPane) getContentPane();
        final JInternalFrame[] frames = desktop.getAllFrames();
        boolean close = true;

        for (final JInternalFrame frame : frames) {
            if (frame instanceof QuestFrame) {
                final QuestFrame qf = (QuestFrame) frame;
                close &= qf.close();
            }
        }

        if (close) {
            dispose();
            instance = null;
        }

        return close;

    }

    public static Editor getInstance() {
        return instance;
    }

    public static ProgressMonitor createProgressMonitor(final String title, final int stepCount) {
        return new ProgressMonitor(instance, title);
    }

}
