/*
 * Draws a horizontal separator line with a bold blue title label to its right, for use as a
 * section heading.
 */
package org.xnap.commons.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitledSeparator
        extends JPanel
{

    public TitledSeparator(String title, int alignment)
    {
        setLayout(new BorderLayout());

        // The separator in CENTER takes whatever width the EAST label leaves, so the line
        // stretches as the panel widens.
        add(new JSeparator(), BorderLayout.CENTER);

        JLabel label = new JLabel(title);
        label.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        label.setForeground(Color.blue);
        add(label, BorderLayout.EAST);

    }

}
