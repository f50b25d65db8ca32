package org.ralratia.aoqml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.xnap.commons.gui.DirectoryChooser;

/**
 * SystemWrapper is a wrapper class of {@link System} Class.
 *
 * SystemWrapper wraps {@link System} Class for testing purpose.
 *
 * Wraps environment function calls.
 * <emph>Not complete by far</emph> - add functions only if required.
 */
public class SystemWrapper {
    /**
     * <p>sys {@code is } {@link SystemWrapper} class attribute.</p>
     *
     * @see SystemWrapper
     * @see SystemWrapper#getInstance
     * @see SystemWrapper#setInstance
     */
    private static SystemWrapper sys;

    /**
     * <p> appProps {@code is } {@link Properties} class attribue.</p>
     *
     * @see Properties
     * @see SystemWrapper#getProperty
     * @see SystemWrapper#setProperty
     * @see SystemWrapper#saveAppProperties
     * @see SystemWrapper#loadAppProperties
     */
    private Properties appProps;

    /**
     * <p> appName is Class attribute for {@linkplain SystemWrapper#saveAppProperties(String)} and {@linkplain
     * SystemWrapper#loadAppProperties(String)} method.</p>
     *
     * @see SystemWrapper#loadAppProperties
     * @see SystemWrapper#saveAppProperties
     */
    private String appName;

    /**
     * Use it when test to use a Mock SystemWrapper
     *
     * @param mockSys a Mock SystemWrapper
     */
    public static void setInstance(final SystemWrapper mockSys) {
        // Passing null makes the next getInstance create a fresh real instance.
        sys = mockSys;
    }


    /**
     * <p>Judge whether sys {@code is} NULL or not.</p>
     *
     * <ul>
     * <li> when sys {@code is} NULL, sys will {@code equals} {@code new SystemWrapper}.</li>
     * </ul>
     *
     * @return non null sys object
     */
    public static SystemWrapper getInstance() {
        // Created on first call and reused afterwards unless replaced by setInstance.
        if (sys == null) {
            sys = new SystemWrapper();
        }
        return sys;
    }

    /**
     * <p>Terminate the currently running Java Virtual Machine</p>
     *
     * @param exitCode the termination status.
     *
     * @see System#exit
     */
    public void exit(int exitCode) {
        System.exit(exitCode);
    }

    /**
     * <p>Returns the standard error stream.
     *
     * @return The standard error stream.
     *
     * @see System#err
     */
    public PrintStream err() {
        return System.err;
    }

    /**
     * <p>Method to write {@link Properties} to a file.</p>
     *
     * @param appName the name of application
     * Saves the properties to the file in the working directory that is <tt>appName</tt> preceded by a dot.
     * @param appName the name of the application
     */
    public void saveAppProperties(String appName) {
        this.appName = appName;
        // The file sits in the working directory (user.dir), not the home directory. For example,
        // appName "editor" gives ".editor".
        String home = System.getProperty("user.dir");
        File file = new File(home, "." + appName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any exception is dropped, so callers cannot tell whether the save happened.
            appProps.store(out, "");
        } catch (Exception e) {

        }
    }

    /**
     * <p>Method to read {@link Properties} from a file.</p>
     *
     * @param appName the name of application
     * Loads the properties from the file in the working directory that is <tt>appName</tt> preceded by a dot.
     * @param appName the name of the application
     */
    public void loadAppProperties(String appName) {
        this.appName = appName;
        // A fresh Properties object replaces the old one before loading. A missing or unreadable
        // file leaves it empty instead of keeping earlier values.
        appProps = new Properties();
        String home = System.getProperty("user.dir");
        File file = new File(home, "." + appName);
        try (FileInputStream in = new FileInputStream(file)) {
            appProps.load(in);
        } catch (Exception e) {

        }
    }

    /**
     * <p>This method is used to get a specific Property</p>
     *
     * @param name property name
     * @return the property value, or null if it is not set
     *
     * @see Properties#getProperty
     */
    public String getProperty(String name) {
        // loadAppProperties must have run first, since appProps starts out null.
        return appProps.getProperty(name);
    }

    /**
     * <p>This method is used to set a specific Property</p>
     *
     * @param name  property name
     * @param value new property value
     */
    public void setProperty(String name, String value) {
        // Each call rewrites the whole file, using the appName from the last load or save.
        appProps.setProperty(name, value);
        saveAppProperties(appName);
    }


    /**
     * <p>Method to initialize {@link DirectoryChooser} class</p>
     *
     * @param title directory chooser dialog's title
     * @return DirectoryChooser object
     *
     * @see DirectoryChooser
     */
    public DirectoryChooser createDirectoryChooser(final String title) {
        // The instance initializer runs after the DirectoryChooser constructor. It sets the title
        // through super, because the override below discards titles. Later setTitle calls on this
        // chooser have no effect.
        DirectoryChooser chooser = new DirectoryChooser() {
            {
                super.setTitle(title);
            }

            // empty method because otherwise setTitle would be called in DirectoryChooser constructor
            @Override
            public void setTitle(String title) {
            }
        };

        return chooser;
    }

    /**
     *
     * Method used to initialize {@link JFileChooser} class
     *
     * @param title    title to use in the filechooser
     * @param ext      for only choose ext type
     *
     * @return {@link JFileChooser}
     *
     * @see JFileChooser
     * @see JFileChooser#setFileFilter(FileFilter)
     * @see JFileChooser#setDialogType(int)
     * @see JFileChooser#setDialogTitle(String)
     */
    public JFileChooser createFileChooser(final String title, final String ext) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // Save-dialog type, even though the chooser is also created for opening.
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);

        chooser.setFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public boolean accept(File file) {
                // Directories are always accepted so the user can navigate. ext is a plain
                // case-sensitive suffix of the whole path, so ".xml" accepts "a.xml" but not
                // "a.XML".
                return file.isDirectory() || file.toString().endsWith(ext);
            }
        });

        return chooser;
    }
}
