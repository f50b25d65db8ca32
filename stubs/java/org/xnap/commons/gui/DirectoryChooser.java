/*
 * Stand-in written for this project: xnap-commons' DirectoryChooser is not
 * served by any registry. This is a plain modal folder dialog on a
 * JFileChooser with only the members the editor calls.
 */
package org.xnap.commons.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class DirectoryChooser {

    private String title;
    private File selectedDirectory;

    public DirectoryChooser() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelectedDirectory(File directory) {
        this.selectedDirectory = directory;
    }

    public File getSelectedDirectory() {
        return selectedDirectory;
    }

    /** A JFileChooser always accepts with Enter; kept for the callers. */
    public void setApplyOnEnter(boolean applyOnEnter) {
    }

    /** Shows the modal dialog; 1 when a folder was chosen, else 0. */
    public int showChooseDialog(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(title);
        if (selectedDirectory != null) {
            chooser.setSelectedFile(selectedDirectory.toPath().toAbsolutePath().normalize().toFile());
        }
        if (chooser.showDialog(parent, "Auswählen") != JFileChooser.APPROVE_OPTION) {
            return 0;
        }
        File chosen = chooser.getSelectedFile();
        selectedDirectory = chosen != null ? chosen : chooser.getCurrentDirectory();
        return 1;
    }
}
