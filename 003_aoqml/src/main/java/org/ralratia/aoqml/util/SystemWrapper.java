package org.ralratia.aoqml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.norretra.commons.gui.DirectoryChooser;

/**
 * Wraps environment function calls.
 * <emph>Not complete by far</emph> - add functions only if required.
 */
public class SystemWrapper {
    private static SystemWrapper sys;
    private Properties appProps;
    private String appName;

    public static void setInstance(SystemWrapper mockSys) {
        sys = mockSys;
    }

    public static SystemWrapper getInstance() {
        if (sys == null) {
            sys = new SystemWrapper();
        }
        return sys;
    }

    public void exit(int exitCode) {
        System.exit(exitCode);
    }

    public PrintStream err() {
        return System.err;
    }

    /**
     * Saves the properties to the file in the working directory that is <tt>appName</tt> preceded by a dot.
     *
     * @param appName the name of the application
     */
    public void saveAppProperties(String appName) {
        this.appName = appName;
        String home = System.getProperty("user.dir");
        File file = new File(home, "." + appName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            appProps.store(out, "");
        } catch (Exception e) {
        }
    }

    /**
     * Loads the properties from the file in the working directory that is <tt>appName</tt> preceded by a dot.
     *
     * @param appName the name of the application
     */
    public void loadAppProperties(String appName) {
        this.appName = appName;

        appProps = new Properties();
        String home = System.getProperty("user.dir");
        File file = new File(home, "." + appName);
        try (FileInputStream in = new FileInputStream(file)) {
            appProps.load(in);
        } catch (Exception e) {
        }
    }

    public String getProperty(String name) {
        return appProps.getProperty(name);
    }

    public void setProperty(String name, String value) {
        appProps.setProperty(name, value);

        saveAppProperties(appName);
    }

    public DirectoryChooser createDirectoryChooser(String title) {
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
}
