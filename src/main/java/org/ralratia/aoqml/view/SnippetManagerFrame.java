/*
 * Modeless dialog, owned by the editor window, for managing AOQML code snippets in three tabs:
 * create, edit and delete. Each successful action writes straight to the shared SnippetManager.
 * The edit and delete tabs each keep a combo box of snippet names, and the create and delete
 * handlers update both boxes by hand so the tabs stay in step without reloading. Names and code
 * containing ";;" are refused before anything is stored. The madeChanges flag records any stored
 * change, and each tab's close button uses it to decide whether to warn that the scene window may
 * need a reload before disposing the dialog.
 */
package org.ralratia.aoqml.view;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.UISettingsManager;

/**
 * 
 * The GUI class for the Snippet Manager to add, edit or delete snippets.
 * 
 *
 * Frame of the snippet manager for AOQML. Allows the user to create new snippets, modify existing
 * snippets and to delete snippets.
 */
public class SnippetManagerFrame extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Store that every create, edit and delete goes to. Both name combo boxes are filled from its
	 * name list once, in the constructor, and are kept in step afterwards by the button handlers
	 * rather than by reloading.
	 */
	private SnippetManager snippetManager;
	/**
	 * Set after a snippet is added, changed or deleted, and never reset. Only the three close
	 * buttons read it, to decide whether to show the reload notice.
	 */
	private boolean madeChanges;

	/**
	 * Fields rather than locals because listeners defined in the constructor reach them, some
	 * before the line that assigns them. The button handlers only run on a click, after the
	 * constructor has finished assigning all of these.
	 */
	private JTextField displayedNameTextField;
	private JEditorPane editSnipEditorPane;
	private JEditorPane viewSnipEditorPane;
	private JComboBox<String> chooseSnipComboBox;
	private JComboBox<String> chooseDelSnipComboBox;


	/**
	 * Creates a new snippet manager frame to create, edit and delete code snippets.
	 */
	public SnippetManagerFrame(SnippetManager snippetManager) {
		// The third argument false makes the dialog modeless, so the editor stays usable while it
		// is open. Closing through the window frame disposes it like the close buttons do, but
		// without the change notice.
		super(Editor.getInstance(), "Snippet Manager", false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Size and minimum size are equal, so the dialog opens at 500 by 450 and cannot be shrunk
		// below that. It is centred over the editor window.
		setSize(500, 450);
		setMinimumSize(new Dimension(500, 450));
		setLocationRelativeTo(getOwner());

		this.snippetManager = snippetManager;
		madeChanges = false;

		// One cell with weight 1.0 in both directions, so the tabbed pane filled into it takes all
		// the space when the dialog is resized.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0};
		gridBagLayout.rowHeights = new int[] {0};
		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowWeights = new double[]{1.0};
		getContentPane().setLayout(gridBagLayout);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 0;
		getContentPane().add(tabbedPane, gbc_tabbedPane);

		JPanel createSnippetPanel = new JPanel();
		tabbedPane.addTab("Anlegen", null, createSnippetPanel, null);
		GridBagLayout gbl_createSnippetPanel = new GridBagLayout();
		gbl_createSnippetPanel.columnWidths = new int[]{0, 0};
		gbl_createSnippetPanel.rowHeights = new int[]{0, 0, 0, 0};
		gbl_createSnippetPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// The name and code panels share extra height equally, while the button row keeps its
		// preferred height.
		gbl_createSnippetPanel.rowWeights = new double[]{1.0, 1.0, 0.0, Double.MIN_VALUE};
		createSnippetPanel.setLayout(gbl_createSnippetPanel);

		JPanel displayedNamePanel = new JPanel();
		displayedNamePanel.setBorder(new TitledBorder("Angezeigter Name"));
		GridBagConstraints gbc_displayedNamePanel = new GridBagConstraints();
		gbc_displayedNamePanel.insets = new Insets(10, 10, 5, 10);
		gbc_displayedNamePanel.fill = GridBagConstraints.BOTH;
		gbc_displayedNamePanel.gridx = 0;
		gbc_displayedNamePanel.gridy = 0;
		createSnippetPanel.add(displayedNamePanel, gbc_displayedNamePanel);
		GridBagLayout gbl_displayedNamePanel = new GridBagLayout();
		// Fixed column widths of 119 and 231 px; the label and the text field each span both
		// columns.
		gbl_displayedNamePanel.columnWidths = new int[]{119, 231, 0};
		gbl_displayedNamePanel.rowHeights = new int[]{14, 0, 0};
		gbl_displayedNamePanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_displayedNamePanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		displayedNamePanel.setLayout(gbl_displayedNamePanel);

		JLabel displayedNameLabel = new JLabel("Gib hier den Namen deines neuen Code-Schnipsels ein:");
		GridBagConstraints gbc_displayedNameLabel = new GridBagConstraints();
		gbc_displayedNameLabel.gridwidth = 2;
		gbc_displayedNameLabel.insets = new Insets(15, 0, 5, 5);
		gbc_displayedNameLabel.gridx = 0;
		gbc_displayedNameLabel.gridy = 0;
		displayedNamePanel.add(displayedNameLabel, gbc_displayedNameLabel);

		displayedNameTextField = new JTextField();
		GridBagConstraints gbc_displayedNameTextField = new GridBagConstraints();
		gbc_displayedNameTextField.gridwidth = 2;
		gbc_displayedNameTextField.insets = new Insets(15, 50, 5, 50);
		gbc_displayedNameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_displayedNameTextField.gridx = 0;
		gbc_displayedNameTextField.gridy = 1;
		displayedNamePanel.add(displayedNameTextField, gbc_displayedNameTextField);
		displayedNameTextField.setColumns(10);

		JPanel codePanel = new JPanel();
		codePanel.setBorder(new TitledBorder("AOQML-Code"));
		GridBagConstraints gbc_codePanel = new GridBagConstraints();
		gbc_codePanel.insets = new Insets(10, 10, 5, 10);
		gbc_codePanel.fill = GridBagConstraints.BOTH;
		gbc_codePanel.gridx = 0;
		gbc_codePanel.gridy = 1;
		createSnippetPanel.add(codePanel, gbc_codePanel);
		GridBagLayout gbl_codePanel = new GridBagLayout();
		gbl_codePanel.columnWidths = new int[]{0, 0};
		// The label row is 40 px high. The scroll pane row starts at 80 px and, with weight 1.0,
		// takes all the extra height.
		gbl_codePanel.rowHeights = new int[]{40, 80};
		gbl_codePanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_codePanel.rowWeights = new double[]{0.0, 1.0};
		codePanel.setLayout(gbl_codePanel);

		JLabel codeLabel = new JLabel("F\u00fcge hier den AOQML-Code ein:");
		GridBagConstraints gbc_codeLabel = new GridBagConstraints();
		gbc_codeLabel.insets = new Insets(0, 0, 5, 0);
		gbc_codeLabel.gridx = 0;
		gbc_codeLabel.gridy = 0;
		codePanel.add(codeLabel, gbc_codeLabel);

		JScrollPane codeScrollPane = new JScrollPane();
		GridBagConstraints gbc_codeScrollPane = new GridBagConstraints();
		gbc_codeScrollPane.insets = new Insets(0, 10, 10, 10);
		gbc_codeScrollPane.fill = GridBagConstraints.BOTH;
		gbc_codeScrollPane.gridx = 0;
		gbc_codeScrollPane.gridy = 1;
		codePanel.add(codeScrollPane, gbc_codeScrollPane);

		// Local rather than a field because only the create and discard handlers, which capture
		// it, ever read or clear it.
		JEditorPane editorPane = new JEditorPane();
		editorPane.setFont(new UISettingsManager().editorPanelFont());
		codeScrollPane.setViewportView(editorPane);

		JPanel createSnipBtnPanel = new JPanel();
		GridBagConstraints gbc_createSnipBtnPanel = new GridBagConstraints();
		gbc_createSnipBtnPanel.gridx = 0;
		gbc_createSnipBtnPanel.gridy = 2;
		createSnippetPanel.add(createSnipBtnPanel, gbc_createSnipBtnPanel);

		/*
		 * Create Panel: "Anlegen" button to add the code snippet
		 */

		JButton createSnipBtn = new JButton("Anlegen");
		// The ";;" check runs before the empty check, which decides the message shown: a name
		// "a;;b" with empty code gets the forbidden-sequence message. Only the length is tested,
		// so a name made of a single space passes. On rejection the fields keep their text so the
		// user can correct it. On success the name is appended to both combo boxes and the fields
		// are cleared for the next snippet.
		createSnipBtn.addActionListener(e -> {
			String snippetName = displayedNameTextField.getText();
			String snippetCode = editorPane.getText();
			if (snippetName.contains(";;") || snippetCode.contains(";;")) {
				JOptionPane.showMessageDialog(this,
						"Name oder Codefeld enthalten die unerlaubte Zeichenfolge \";;\".",
						"Unerlaubte Zeichenfolge", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (snippetName.length() == 0 || snippetCode.length() == 0) {
				JOptionPane.showMessageDialog(this, "Name und Codefeld d\u00fcrfen nicht leer sein.",
						"Unvollst\u00e4ndige Angaben", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			madeChanges = true;
			this.snippetManager.addSnippet(snippetName, snippetCode);
			// When the combo box was empty, DefaultComboBoxModel selects the first name added.
			// That fires the item listeners, which load its code into the edit and view panes.
			chooseSnipComboBox.addItem(snippetName);
			chooseDelSnipComboBox.addItem(snippetName);
			displayedNameTextField.setText("");
			editorPane.setText("");
		});
		// Centred flow layout with 20 px between the buttons and a 9 px vertical gap.
		createSnipBtnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 9));
		createSnipBtnPanel.add(createSnipBtn);

		/*
		 * Create Panel: "Verwerfen" button to discard the code snippet
		 */

		JButton cancelSnipBtn = new JButton("Verwerfen");
		// Only clears the input fields. Nothing stored is touched, and madeChanges is left as it
		// is.
		cancelSnipBtn.addActionListener(e -> {
			displayedNameTextField.setText("");
			editorPane.setText("");
		});
		createSnipBtnPanel.add(cancelSnipBtn);


		/*
		 * Create Panel: "Schließen" button to close the snippet manager dialog
		 */

		JButton closeBtn = new JButton("Schließen");
		// The notice is shown only after a stored change; the dialog is disposed either way.
		closeBtn.addActionListener(e -> {
			if (madeChanges) {
				JOptionPane.showMessageDialog(this,
						"Einige der \u00c4nderungen werden m\u00f6glicherweise erst beim Neuladen des Szenenfensters \u00fcbernommen.",
						"\u00c4nderungen", JOptionPane.INFORMATION_MESSAGE);
			}
			dispose();
		});
		createSnipBtnPanel.add(closeBtn);

		/*
		 * Edit Panel
		 */

		JPanel editSnippetPanel = new JPanel();
		// The children of this panel use gridwidth 3, so each spans every declared column and
		// fills the full width.
		tabbedPane.addTab("Bearbeiten", null, editSnippetPanel, null);
		GridBagLayout gbl_editSnippetPanel = new GridBagLayout();
		gbl_editSnippetPanel.columnWidths = new int[]{0, 0, 10};
		gbl_editSnippetPanel.rowHeights = new int[]{0, 160, 0, 10};
		gbl_editSnippetPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_editSnippetPanel.rowWeights = new double[]{1.0, 1.0, 0.0, Double.MIN_VALUE};
		editSnippetPanel.setLayout(gbl_editSnippetPanel);

		JPanel chooseSnipPanel = new JPanel();
		chooseSnipPanel.setBorder(new TitledBorder("Schnipsel ausw\u00e4hlen"));
		GridBagConstraints gbc_chooseSnipPanel = new GridBagConstraints();
		gbc_chooseSnipPanel.gridwidth = 3;
		gbc_chooseSnipPanel.insets = new Insets(10, 10, 5, 10);
		gbc_chooseSnipPanel.fill = GridBagConstraints.BOTH;
		gbc_chooseSnipPanel.gridx = 0;
		gbc_chooseSnipPanel.gridy = 0;
		editSnippetPanel.add(chooseSnipPanel, gbc_chooseSnipPanel);
		GridBagLayout gbl_chooseSnipPanel = new GridBagLayout();
		gbl_chooseSnipPanel.columnWidths = new int[]{0, 0};
		gbl_chooseSnipPanel.rowHeights = new int[]{0, 0, 0};
		gbl_chooseSnipPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_chooseSnipPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		chooseSnipPanel.setLayout(gbl_chooseSnipPanel);

		JLabel chooseSnipLabel = new JLabel("W\u00e4hle den Code-Schnipsel aus, den du bearbeiten m\u00f6chtest:");
		GridBagConstraints gbc_chooseSnipLabel = new GridBagConstraints();
		gbc_chooseSnipLabel.insets = new Insets(15, 0, 10, 0);
		gbc_chooseSnipLabel.gridx = 0;
		gbc_chooseSnipLabel.gridy = 0;
		chooseSnipPanel.add(chooseSnipLabel, gbc_chooseSnipLabel);

		/*
		 * Edit Panel: JComboBox
		 */

		chooseSnipComboBox = new JComboBox<String>();
		// A selection change fires a DESELECTED event for the old name and a SELECTED event for
		// the new one, and only the latter loads code. Loading replaces whatever is in the edit
		// pane, so unsaved edits to the previous snippet are lost.
		chooseSnipComboBox.addItemListener(e -> {
			if (e.getStateChange() != ItemEvent.SELECTED) return;
			editSnipEditorPane.setText(snippetManager.getSnippetCode(e.getItem().toString()));
		});
		// DefaultComboBoxModel built from a non-empty array preselects its first name. With no
		// snippets, the selection is null.
		chooseSnipComboBox.setModel(new DefaultComboBoxModel<String>(this.snippetManager.getListOfSnippetNames()));
		GridBagConstraints gbc_chooseSnipComboBox = new GridBagConstraints();
		gbc_chooseSnipComboBox.insets = new Insets(10, 50, 15, 50);
		gbc_chooseSnipComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_chooseSnipComboBox.gridx = 0;
		gbc_chooseSnipComboBox.gridy = 1;
		chooseSnipPanel.add(chooseSnipComboBox, gbc_chooseSnipComboBox);

		JPanel editSnipPanel = new JPanel();
		editSnipPanel.setBorder(new TitledBorder("Schnipsel bearbeiten"));
		GridBagConstraints gbc_editSnipPanel = new GridBagConstraints();
		gbc_editSnipPanel.gridwidth = 3;
		gbc_editSnipPanel.insets = new Insets(10, 10, 5, 10);
		gbc_editSnipPanel.fill = GridBagConstraints.BOTH;
		gbc_editSnipPanel.gridx = 0;
		gbc_editSnipPanel.gridy = 1;
		editSnippetPanel.add(editSnipPanel, gbc_editSnipPanel);
		GridBagLayout gbl_editSnipPanel = new GridBagLayout();
		gbl_editSnipPanel.columnWidths = new int[]{0, 0};
		gbl_editSnipPanel.rowHeights = new int[]{0, 0};
		gbl_editSnipPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_editSnipPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		editSnipPanel.setLayout(gbl_editSnipPanel);

		JScrollPane editSnipScrollPane = new JScrollPane();
		GridBagConstraints gbc_editSnipScrollPane = new GridBagConstraints();
		gbc_editSnipScrollPane.insets = new Insets(15, 15, 15, 15);
		gbc_editSnipScrollPane.fill = GridBagConstraints.BOTH;
		gbc_editSnipScrollPane.gridx = 0;
		gbc_editSnipScrollPane.gridy = 0;
		editSnipPanel.add(editSnipScrollPane, gbc_editSnipScrollPane);

		editSnipEditorPane = new JEditorPane();
		editSnipEditorPane.setFont(new UISettingsManager().editorPanelFont());
		editSnipScrollPane.setViewportView(editSnipEditorPane);

		// Initial display of the code snippet if one exists.
		if (chooseSnipComboBox.getSelectedItem() != null) {
			editSnipEditorPane.setText(this.snippetManager.getSnippetCode(chooseSnipComboBox.getSelectedItem().toString()));
		}

		JPanel editBtnPanel = new JPanel();
		GridBagConstraints gbc_editBtnPanel = new GridBagConstraints();
		gbc_editBtnPanel.gridwidth = 3;
		gbc_editBtnPanel.insets = new Insets(5, 0, 5, 0);
		gbc_editBtnPanel.gridx = 0;
		gbc_editBtnPanel.gridy = 2;
		editSnippetPanel.add(editBtnPanel, gbc_editBtnPanel);
		// Centred flow layout with 20 px between the three buttons, which are added in the order
		// change, reset, close.
		editBtnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 2));

		/*
		 * Edit Panel: "Ändern" button to edit the code snippet
		 */

		JButton editButton = new JButton("\u00C4ndern");
		// Does nothing without a selection. The text is checked for ";;" first and for emptiness
		// second. Valid text is stored through addSnippet under the selected name, and because the
		// name itself does not change, the combo boxes need no update.
		editButton.addActionListener(e -> {
			if (chooseSnipComboBox.getSelectedItem() == null) return;
			if (editSnipEditorPane.getText().contains(";;")) {
				JOptionPane.showMessageDialog(this,
						"Das Codefeld enth\u00e4lt die unerlaubte Zeichenfolge \";;\".",
						"Unerlaubte Zeichenfolge", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (editSnipEditorPane.getText().length() != 0) {
				madeChanges = true;
				snippetManager.addSnippet(chooseSnipComboBox.getSelectedItem().toString(), editSnipEditorPane.getText());
			} else {
				JOptionPane.showMessageDialog(this, "Das Feld f\u00FCr den AOQML-Code darf nicht leer sein.", "Leeres Code-Feld", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		editBtnPanel.add(editButton);

		JButton editCloseButton = new JButton("Schlie\u00DFen");
		// Same close behaviour as the create tab: the notice appears only after a stored change.
		editCloseButton.addActionListener(e -> {
			if (madeChanges) {
				JOptionPane.showMessageDialog(this, "Einige der \u00C4nderungen werden m\u00F6glicherweise erst beim Neuladen des Szenenfensters \u00FCbernommen.", "\u00C4nderungen", JOptionPane.INFORMATION_MESSAGE);
			}
			dispose();
		});

		/*
		 * Edit Panel: "Zurücksetzen" button to reset the edits
		 */

		JButton btnZurcksetzen = new JButton("Zur\u00FCcksetzen");
		// Reloads the stored code for the selected name into the edit pane, dropping any unsaved
		// edits. Does nothing when no snippet is left.
		btnZurcksetzen.addActionListener(e -> {
			if (chooseSnipComboBox.getSelectedItem() == null) return;
			editSnipEditorPane.setText(snippetManager.getSnippetCode(chooseSnipComboBox.getSelectedItem().toString()));
		});
		editBtnPanel.add(btnZurcksetzen);
		editBtnPanel.add(editCloseButton);

		/*
		 * Delete Panel
		 */

		JPanel deleteSnippetPanel = new JPanel();
		tabbedPane.addTab("L\u00F6schen", null, deleteSnippetPanel, null);
		GridBagLayout gbl_deleteSnippetPanel = new GridBagLayout();
		gbl_deleteSnippetPanel.columnWidths = new int[]{0, 0};
		gbl_deleteSnippetPanel.rowHeights = new int[]{0, 160, 0, 10};
		gbl_deleteSnippetPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_deleteSnippetPanel.rowWeights = new double[]{1.0, 1.0, 0.0};
		deleteSnippetPanel.setLayout(gbl_deleteSnippetPanel);

		JPanel chooseSnipDelPanel = new JPanel();
		chooseSnipDelPanel.setBorder(new TitledBorder("Schnipsel ausw\u00E4hlen"));
		GridBagConstraints gbc_chooseSnipDelPanel = new GridBagConstraints();
		gbc_chooseSnipDelPanel.insets = new Insets(10, 10, 5, 10);
		gbc_chooseSnipDelPanel.fill = GridBagConstraints.BOTH;
		gbc_chooseSnipDelPanel.gridx = 0;
		gbc_chooseSnipDelPanel.gridy = 0;
		deleteSnippetPanel.add(chooseSnipDelPanel, gbc_chooseSnipDelPanel);
		GridBagLayout gbl_chooseSnipDelPanel = new GridBagLayout();
		gbl_chooseSnipDelPanel.columnWidths = new int[]{0, 0};
		gbl_chooseSnipDelPanel.rowHeights = new int[]{0, 0, 0};
		gbl_chooseSnipDelPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_chooseSnipDelPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		chooseSnipDelPanel.setLayout(gbl_chooseSnipDelPanel);

		JLabel chooseDelSnipLabel = new JLabel("W\u00E4hle den Code-Schnipsel aus, den du l\u00F6schen m\u00F6chtest:");
		GridBagConstraints gbc_chooseDelSnipLabel = new GridBagConstraints();
		gbc_chooseDelSnipLabel.insets = new Insets(15, 0, 10, 0);
		gbc_chooseDelSnipLabel.gridx = 0;
		gbc_chooseDelSnipLabel.gridy = 0;
		chooseSnipDelPanel.add(chooseDelSnipLabel, gbc_chooseDelSnipLabel);

		/*
		 * Delete Panel: JComboBox
		 */

		chooseDelSnipComboBox = new JComboBox<String>();
		// Unlike the edit combo box, this listener does not filter by state change. One selection
		// change therefore loads the old name's code on the DESELECTED event and then the new
		// name's code on the SELECTED event, so the preview ends up showing the new one.
		chooseDelSnipComboBox.addItemListener(e -> viewSnipEditorPane.setText(snippetManager.getSnippetCode(e.getItem().toString())));
		// Built from its own name array, so this model is separate from the edit combo box's
		// model. Both must be updated on every add and delete.
		chooseDelSnipComboBox.setModel(new DefaultComboBoxModel<>(this.snippetManager.getListOfSnippetNames()));
		GridBagConstraints gbc_chooseDelSnipComboBox = new GridBagConstraints();
		gbc_chooseDelSnipComboBox.insets = new Insets(10, 50, 15, 50);
		gbc_chooseDelSnipComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_chooseDelSnipComboBox.gridx = 0;
		gbc_chooseDelSnipComboBox.gridy = 1;
		chooseSnipDelPanel.add(chooseDelSnipComboBox, gbc_chooseDelSnipComboBox);

		JPanel viewSnipPanel = new JPanel();
		viewSnipPanel.setBorder(new TitledBorder("\u00DCbersicht"));
		GridBagConstraints gbc_viewSnipPanel = new GridBagConstraints();
		gbc_viewSnipPanel.insets = new Insets(10, 10, 5, 10);
		gbc_viewSnipPanel.fill = GridBagConstraints.BOTH;
		gbc_viewSnipPanel.gridx = 0;
		gbc_viewSnipPanel.gridy = 1;
		deleteSnippetPanel.add(viewSnipPanel, gbc_viewSnipPanel);
		GridBagLayout gbl_viewSnipPanel = new GridBagLayout();
		gbl_viewSnipPanel.columnWidths = new int[]{0, 0};
		gbl_viewSnipPanel.rowHeights = new int[]{0, 0};
		gbl_viewSnipPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_viewSnipPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		viewSnipPanel.setLayout(gbl_viewSnipPanel);

		JScrollPane viewSnipScrollPane = new JScrollPane();
		GridBagConstraints gbc_viewSnipScrollPane = new GridBagConstraints();
		gbc_viewSnipScrollPane.insets = new Insets(15, 15, 15, 15);
		gbc_viewSnipScrollPane.fill = GridBagConstraints.BOTH;
		gbc_viewSnipScrollPane.gridx = 0;
		gbc_viewSnipScrollPane.gridy = 0;
		viewSnipPanel.add(viewSnipScrollPane, gbc_viewSnipScrollPane);

		viewSnipEditorPane = new JEditorPane();
		viewSnipEditorPane.setFont(new UISettingsManager().editorPanelFont());
		// Read-only, since this pane only previews the snippet that is about to be deleted.
		viewSnipEditorPane.setEditable(false);
		viewSnipScrollPane.setViewportView(viewSnipEditorPane);

		// Same preselected first name as in the edit tab; an empty list leaves the preview blank.
		if (chooseDelSnipComboBox.getSelectedItem() != null) {
			viewSnipEditorPane.setText(this.snippetManager.getSnippetCode(chooseDelSnipComboBox.getSelectedItem().toString()));
		}

		JPanel deleteBtnPanel = new JPanel();
		GridBagConstraints gbc_deleteBtnPanel = new GridBagConstraints();
		gbc_deleteBtnPanel.insets = new Insets(10, 0, 10, 0);
		gbc_deleteBtnPanel.gridx = 0;
		gbc_deleteBtnPanel.gridy = 2;
		deleteSnippetPanel.add(deleteBtnPanel, gbc_deleteBtnPanel);
		GridBagLayout gbl_deleteBtnPanel = new GridBagLayout();
		gbl_deleteBtnPanel.columnWidths = new int[]{0, 0, 0};
		gbl_deleteBtnPanel.rowHeights = new int[]{0, 0};
		gbl_deleteBtnPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		gbl_deleteBtnPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		deleteBtnPanel.setLayout(gbl_deleteBtnPanel);

		JButton deleteBtn = new JButton("L\u00F6schen");
		deleteBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing to delete once the list is empty.
				if (chooseDelSnipComboBox.getSelectedItem() == null) {
					return;
				}
				madeChanges = true;
				String name = chooseDelSnipComboBox.getSelectedItem().toString();
				// Both combo boxes are updated before the store. Removing the selected name makes
				// DefaultComboBoxModel move the selection to the previous name, or to the next one
				// when it was first: deleting b from [a, b, c] selects a, and deleting a selects
				// b. The item listeners then load that snippet's code. If the edit tab had the
				// same name selected, its pane is refreshed the same way. While this happens, the
				// deleted name is still in the store.
				chooseDelSnipComboBox.removeItem(name);
				chooseSnipComboBox.removeItem(name);
				snippetManager.deleteSnippet(name);
				// When the last name is removed, the selection becomes null and no SELECTED event
				// fires. The DESELECTED event has just loaded the removed snippet's code into the
				// preview, so both panes are cleared explicitly.
				if (chooseDelSnipComboBox.getSelectedItem() == null) { // Clears the editors once no snippet is left
					editSnipEditorPane.setText("");
					viewSnipEditorPane.setText("");
				}
			}
		});
		GridBagConstraints gbc_deleteBtn = new GridBagConstraints();
		// Insets of 20 px on the facing sides of the two buttons leave 40 px between delete and
		// close.
		gbc_deleteBtn.insets = new Insets(0, 0, 0, 20);
		gbc_deleteBtn.gridx = 0;
		gbc_deleteBtn.gridy = 0;
		deleteBtnPanel.add(deleteBtn, gbc_deleteBtn);

		JButton cancelBtn = new JButton("Schlie\u00DFen");
		// Same close behaviour as the other tabs. SnippetManagerFrame.this is required because,
		// inside the anonymous class, plain this refers to the listener.
		cancelBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (madeChanges) {
					JOptionPane.showMessageDialog(SnippetManagerFrame.this,
							"Einige der \u00C4nderungen werden m\u00F6glicherweise erst beim Neuladen des Szenenfensters \u00FCbernommen.",
							"\u00C4nderungen", JOptionPane.INFORMATION_MESSAGE);
				}
				dispose();
			}
		});
		GridBagConstraints gbc_cancelBtn = new GridBagConstraints();
		gbc_cancelBtn.insets = new Insets(0, 20, 0, 0);
		gbc_cancelBtn.gridx = 1;
		gbc_cancelBtn.gridy = 0;
		deleteBtnPanel.add(cancelBtn, gbc_cancelBtn);
	}

}
