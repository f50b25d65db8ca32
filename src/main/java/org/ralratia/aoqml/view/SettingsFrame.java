/*
 * Builds a modeless settings dialog whose left list switches between six cards in a CardLayout:
 * editor font, appearance, graph, snippet path, test server and reset. Each card builder reads the
 * current values from a fresh UISettingsManager to seed its controls. The accept button either
 * resets everything to defaults or writes every control's value back in one chained call, then
 * reapplies the theme and UI font if they changed, shows a one-time notice and disposes the
 * dialog. Card names given to centerPanel.add must match the names used in the list selection
 * listener.
 */
package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.util.SnippetManager;
import org.ralratia.aoqml.util.ThemeManager;
import org.ralratia.aoqml.util.UISettingsManager;

/**
 * The SettingsFrame class provides a graphical user interface for comfortable and clear changing of settings and
 * user configurations of this application.
 */
public class SettingsFrame extends JDialog {
	
	private static final long serialVersionUID = 1L;
	/**
	 * A lowered etched border with a white highlight and a gray shadow.
	 */
	public static final EtchedBorder INNER_PANEL_BORDER = new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
			new Color(160, 160, 160));
	/**
	 * Static, so the notice after accepting appears once per running application, not once per
	 * dialog.
	 */
	private static boolean hasShownChangeSettingsMessage = false;
	
	private JPanel contentPane;
	/**
	 * Shows exactly one card of centerPanel at a time; cards are addressed by the string names
	 * they were added under.
	 */
	private CardLayout cl;
	private JPanel westernPanel;
	private JPanel centerPanel;
	private JPanel southernPanel;
	private JPanel editorPanel;
	private JPanel appearancePanel;
	private JPanel snippetPanel;
	private JPanel testServerPanel;
	private JPanel otherPanel;
	private JList<String> list;
	private JPanel exampleTextPanel;
	private JPanel resetPanel;
	private JPanel emptyPanel1;
	private JTextField resetText;
	private JCheckBox resetCheckbox;
	private JLabel fonttypeLabel;
	private JLabel fontsizeLabel;
	private JComboBox<String> fonttypeComboBox;
	private JSpinner fontsizeSpinner;
	private JComboBox<String> themeComboBox;
	private JComboBox<String> uiFontComboBox;
	private JSpinner uiFontSizeSpinner;
	private JLabel uiFontPreviewLabel;
	private JLabel exampleTextLabel;
	/**
	 * Final because the constructor creates it and hands it to the static createGraphPanel, which
	 * has no access to instance fields.
	 */
	private final JCheckBox newVertexAlignCheckbox;
	private final JCheckBox separateSubQuestsCheckbox;
	private JPanel snippetPathPanel;
	private JPanel emptyPanel2;
	private JLabel snippetPathLabel;
	private JPanel fileChooserPanel;
	private JTextField snippetPathTextField;
	private JTextField testServerUrlTextField;
	private JCheckBox testServerSceneUploadCheckbox;
	private JTextField testServerUsernameTextField;
	private JPasswordField testServerPasswordTextField;
	
	
	/**
	 * Create the frame.
	 *
	 * Creates the settings frame with 3 different panels: 1. west panel containing list to choose the configuration.
	 * 2. central panel which shows each of the selected configuration options. 3. south panel containing buttons for
	 * accepting changes or closing the frame.
	 */
	public SettingsFrame(SnippetManager snippetManager) {
		// Owned by the editor window, titled, and modeless (false), so the main window stays
		// usable while the dialog is open.
		super(Editor.getInstance(), "Einstellungen", false);
		// Closing by the window button only disposes the dialog; nothing is written.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		
		// create contentPane with empty space from frame
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		//create list of options which should be configurable
		westernPanel = new JPanel();
		contentPane.add(westernPanel, BorderLayout.WEST);
		
		list = new JList<String>();
		// The list labels here are the exact strings matched in the selection switch; renaming one
		// means changing that case as well.
		list.setModel(new AbstractListModel() {
			String[] values = new String[] {"Editor", "Aussehen", "Graph", "Snippet", "Test-Server", "Diverses"};
			public int getSize() {
				return values.length;
			}
			public Object getElementAt(int index) {
				return values[index];
			}
		});
		// Index 0 is "Editor", matching the card CardLayout shows first because the editor panel
		// is the first card added.
		list.setSelectedIndex(0);
		westernPanel.add(list);
		
		//create card layout
		centerPanel = new JPanel();
		contentPane.add(centerPanel, BorderLayout.CENTER);
		
		// Cards are added in the call order below; CardLayout initially displays the first added,
		// which is the editor card.
		cl = new CardLayout(0, 0);
		centerPanel.setLayout(cl);
		
		//create panels for each of the possible choices
		createEditorPanel();
		createAppearancePanel();
		createSnippetPanel();
		// The two graph checkboxes are built here so the final fields are set before
		// createGraphPanel configures them.
		newVertexAlignCheckbox = new JCheckBox();
		separateSubQuestsCheckbox = new JCheckBox();
		// The graph card is registered as "graphPanel", the name its list entry switches to.
		centerPanel.add(createGraphPanel(newVertexAlignCheckbox, separateSubQuestsCheckbox), "graphPanel");
		createTestServerPanel();
		createOthersPanel();
		
		//create panel with buttons in south area
		southernPanel = new JPanel();
		contentPane.add(southernPanel, BorderLayout.SOUTH);
		
		//button accepts inputs and changes settings, informs user how to apply corresponding changes if necessary
		JButton accept = new JButton("Übernehmen");
		// The previous theme and UI font are captured before writing, so the comparison below can
		// tell whether anything visible must be reapplied.
		accept.addActionListener(e -> {
			UISettingsManager uiSettingsManager = new UISettingsManager();
			String themeBefore = uiSettingsManager.theme();
			String uiFontStyleBefore = uiSettingsManager.uiFontStyle();
			int uiFontSizeBefore = uiSettingsManager.uiFontSize();
			String selectedTheme;
			// When reset is checked every other control is ignored and the stored settings revert
			// to defaults.
			if (resetCheckbox.isSelected()) {
				uiSettingsManager.setDefaults();
				// A new manager is read after setDefaults so selectedTheme is the default theme,
				// not the value in the combo box.
				selectedTheme = new UISettingsManager().theme();
			} else {
				// Every field is written in a single chain ending in writeSettings; a control left
				// out of this chain is never saved.
				selectedTheme = themeComboBox.getSelectedItem().toString();
				uiSettingsManager
						.editorPanelFontStyle(fonttypeComboBox.getSelectedItem().toString())
						.editorPanelFontSize((Integer) fontsizeSpinner.getValue())
						.uiFontStyle(uiFontComboBox.getSelectedItem().toString())
						.uiFontSize(resolveUiFontSizeToStore())
						.theme(selectedTheme)
						.newVertexAlignNearby(newVertexAlignCheckbox.isSelected())
						.separateSubQuests(separateSubQuestsCheckbox.isSelected())
						.snippetFilePath(snippetPathTextField.getText())
						.testServerUrl(testServerUrlTextField.getText())
						.testServerSceneUpload(testServerSceneUploadCheckbox.isSelected())
						.testServerUsername(testServerUsernameTextField.getText())
						.testServerPassword (testServerPasswordTextField.getPassword())
						.writeSettings();
				// The snippet manager is refreshed only on the write path, after the new snippet
				// path has been saved.
				snippetManager.updateDirectory();
			}
			// theme and UI font changes are applied immediately
			UISettingsManager settingsAfter = new UISettingsManager();
			// The UI font is compared from freshly read settings, so both the reset path and the
			// write path are covered. Example: a stored size of 0 before and 14 after counts as a
			// change.
			boolean uiFontChanged = !uiFontStyleBefore.equals(settingsAfter.uiFontStyle())
					|| uiFontSizeBefore != settingsAfter.uiFontSize();
			if (!themeBefore.equals(selectedTheme) || uiFontChanged) {
				ThemeManager.apply(selectedTheme, true);
			}
			// The static flag makes this notice appear only on the first accept in the running
			// application.
			if (!hasShownChangeSettingsMessage) {
				String changeSettingsInformation = "<html><body width='%1s'><p text-align: justify;>Einige der Änderungen "
						+ "werden möglicherweise erst angezeigt, wenn eine Quest neu geladen oder die Anwendung neu gestartet wurde. <br><br>";
				// The format has one %1s placeholder, filled by 270 to set the HTML body width;
				// String.format ignores the extra 200.
				JOptionPane.showMessageDialog(this, String.format(changeSettingsInformation, 270, 200),
						"Warnung", JOptionPane.PLAIN_MESSAGE);
				hasShownChangeSettingsMessage = true;
			}
			dispose();
		});
		southernPanel.add(accept);
		
		// create Close button
		JButton close = new JButton("Schließen");
		// Close discards every unsaved change in the controls.
		close.addActionListener(e-> dispose());
		southernPanel.add(close);
		
		//list selection event
		list.addListSelectionListener(e -> {
			String selectedItem = list.getSelectedValue();
			// the selection may be cleared (e.g. by ctrl-click)
			if (selectedItem == null)
				return;
			// A label with no matching case leaves the current card showing.
			switch (selectedItem) {
			case "Editor":
				cl.show(centerPanel, "editorPanel");
				break;
			case "Aussehen":
				cl.show(centerPanel, "appearancePanel");
				break;
			case "Graph":
				cl.show(centerPanel, "graphPanel");
				break;
			case "Snippet":
				cl.show(centerPanel, "snippetPanel");
				break;
			case "Test-Server":
				cl.show(centerPanel, "testServerPanel");
				break;
			case "Diverses":
				cl.show(centerPanel, "otherPanel");
				break;
			}
		});
		
		// pack sizes the dialog to its preferred size before the minimum of 720 by 480 is applied
		// and it is centered over the editor window.
		pack();
		
		setMinimumSize(new Dimension(720, 480));
		setLocationRelativeTo(getOwner());
	}
	
	/**
	 * Builds the card with the theme chooser and the UI font controls, including a live preview
	 * label.
	 */
	private void createAppearancePanel() {
		appearancePanel = new JPanel();
		centerPanel.add(appearancePanel, "appearancePanel");
		GridBagLayout gbl_appearancePanel = new GridBagLayout();
		// Row 2 carries weight 1.0 while the two content rows carry 0.0, so spare height goes
		// below the panels and they stay at the top.
		gbl_appearancePanel.columnWidths = new int[] {0, 10};
		gbl_appearancePanel.rowHeights = new int[] {0, 0, 0, 10};
		gbl_appearancePanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_appearancePanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		appearancePanel.setLayout(gbl_appearancePanel);
		
		JPanel themePanel = new JPanel(new GridBagLayout());
		themePanel.setBorder(titledBorder("Farbschema"));
		GridBagConstraints gbc_themePanel = new GridBagConstraints();
		gbc_themePanel.insets = new Insets(5, 15, 5, 5);
		gbc_themePanel.fill = GridBagConstraints.BOTH;
		gbc_themePanel.gridx = 0;
		gbc_themePanel.gridy = 0;
		appearancePanel.add(themePanel, gbc_themePanel);

		createLabelInRow(themePanel, 0, "Theme: ");
		// The theme names listed here are what is stored and later handed to ThemeManager.apply.
		themeComboBox = new JComboBox<String>(new String[] {"Hell", "Dunkel"});
		// A non-editable JComboBox ignores a value not in its list, so an unknown stored theme
		// leaves "Hell" selected.
		themeComboBox.setSelectedItem(new UISettingsManager().theme());
		themeComboBox.setToolTipText("Wird beim Übernehmen sofort angewendet.");
		themePanel.add(themeComboBox, createGridBagConstraintsForRow(0));

		JPanel uiFontPanel = new JPanel(new GridBagLayout());
		uiFontPanel.setBorder(titledBorder("Schrift"));
		GridBagConstraints gbc_uiFontPanel = new GridBagConstraints();
		gbc_uiFontPanel.insets = new Insets(5, 15, 5, 5);
		gbc_uiFontPanel.fill = GridBagConstraints.BOTH;
		gbc_uiFontPanel.gridx = 0;
		gbc_uiFontPanel.gridy = 1;
		appearancePanel.add(uiFontPanel, gbc_uiFontPanel);

		UISettingsManager uiSettings = new UISettingsManager();
		createLabelInRow(uiFontPanel, 0, "Schriftart: ");
		// The list starts with "Standard", which stands for the base UI font in the preview and in
		// the stored size logic.
		uiFontComboBox = new JComboBox<String>(uiFontFamilies(uiSettings.uiFontStyle()));
		uiFontComboBox.setSelectedItem(uiSettings.uiFontStyle());
		uiFontComboBox.setToolTipText("Standard = Systemvorgabe; wird beim Übernehmen sofort angewendet.");
		uiFontPanel.add(uiFontComboBox, createGridBagConstraintsForRow(0));

		createLabelInRow(uiFontPanel, 1, "Schriftgröße: ");
		int storedUiFontSize = uiSettings.uiFontSize();
		// A stored size of 0 or less means the base UI font size is used. Example: stored 0 with a
		// base size of 12 starts the spinner at 12.
		int initialUiFontSize = storedUiFontSize > 0 ? storedUiFontSize : ThemeManager.baseUiFont().getSize();
		// The value is clamped to 7..32 first because SpinnerNumberModel throws if the initial
		// value lies outside its bounds. Example: a stored 40 becomes 32.
		uiFontSizeSpinner = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(initialUiFontSize, 7), 32), 7, 32, 1));
		uiFontPanel.add(uiFontSizeSpinner, createGridBagConstraintsForRow(1));

		createLabelInRow(uiFontPanel, 2, "Beispiel: ");
		uiFontPreviewLabel = new JLabel("Beispieltext 1234567890");
		uiFontPanel.add(uiFontPreviewLabel, createGridBagConstraintsForRow(2));

		// Both controls refresh the preview on change; the direct call below sets the preview once
		// for the initial values.
		uiFontComboBox.addItemListener(e -> updateUiFontPreview());
		uiFontSizeSpinner.addChangeListener(e -> updateUiFontPreview());
		updateUiFontPreview();
	}

	/**
	 * Applies the chosen family and size to the preview label without saving anything.
	 */
	private void updateUiFontPreview() {
		String family = (String) uiFontComboBox.getSelectedItem();
		int size = (Integer) uiFontSizeSpinner.getValue();
		// Example: "Standard" at size 16 derives a 16-point copy of the base UI font; any other
		// name builds a plain font of that family at 16.
		Font font = "Standard".equals(family)
				? ThemeManager.baseUiFont().deriveFont((float) size)
				: new Font(family, Font.PLAIN, size);
		uiFontPreviewLabel.setFont(font);
	}

	/**
	 * Returns the size to save, using 0 for "Standard at the base size" so that case follows the
	 * base font rather than a fixed number.
	 */
	private int resolveUiFontSizeToStore() {
		int spinnerSize = (Integer) uiFontSizeSpinner.getValue();
		boolean standardFamily = "Standard".equals(uiFontComboBox.getSelectedItem());
		// Example with a base size of 13: Standard at 13 stores 0, Standard at 14 stores 14,
		// another family at 13 stores 13.
		return standardFamily && spinnerSize == ThemeManager.baseUiFont().getSize() ? 0 : spinnerSize;
	}

	/**
	 * Lists "Standard" first, then the installed families, with a stored family that is not
	 * installed placed second.
	 */
	private static String[] uiFontFamilies(String storedFamily) {
		List<String> families = new ArrayList<>();
		families.add("Standard");
		Collections.addAll(families, GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		// keep the stored font selectable even if it is not installed
		if (storedFamily != null && !families.contains(storedFamily)) {
			// Index 1 keeps "Standard" first; a stored "Standard" is already in the list and is
			// not added again.
			families.add(1, storedFamily);
		}
		return families.toArray(new String[0]);
	}

	/**
	 * Builds the editor font card: family and size controls above a sample label that shows the
	 * current choice.
	 */
	private void createEditorPanel() {
		editorPanel = new JPanel();
		centerPanel.add(editorPanel, "editorPanel");
		GridBagLayout gbl_editorPanel = new GridBagLayout();
		gbl_editorPanel.columnWidths = new int[] {0, 0, 10};
		gbl_editorPanel.rowHeights = new int[] {0, 0, 10};
		gbl_editorPanel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_editorPanel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		editorPanel.setLayout(gbl_editorPanel);
		
		JPanel fontPanel = new JPanel();
		fontPanel.setBorder(titledBorder("Schrift"));
		GridBagConstraints gbc_fontPanel = new GridBagConstraints();
		// The font panel spans both grid columns of the editor card.
		gbc_fontPanel.gridwidth = 2;
		gbc_fontPanel.insets = new Insets(5, 15, 5, 5);
		gbc_fontPanel.fill = GridBagConstraints.BOTH;
		gbc_fontPanel.gridx = 0;
		gbc_fontPanel.gridy = 0;
		editorPanel.add(fontPanel, gbc_fontPanel);
		GridBagLayout gbl_fontPanel = new GridBagLayout();
		gbl_fontPanel.columnWidths = new int[] {0, 0, 1};
		gbl_fontPanel.rowHeights = new int[] {0, 0, 1};
		gbl_fontPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_fontPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		fontPanel.setLayout(gbl_fontPanel);
		
		fonttypeLabel = new JLabel("Schriftart: ");
		GridBagConstraints gbc_fonttypeLabel = new GridBagConstraints();
		gbc_fonttypeLabel.anchor = GridBagConstraints.WEST;
		gbc_fonttypeLabel.insets = new Insets(20, 20, 10, 5);
		gbc_fonttypeLabel.gridx = 0;
		gbc_fonttypeLabel.gridy = 0;
		fontPanel.add(fonttypeLabel, gbc_fonttypeLabel);
		UISettingsManager uiSettingsManager = new UISettingsManager();
		// filling of the comboBox for selecting the fonttype of the editor
		fonttypeComboBox = new JComboBox<String>();
		// Only monospaced families are offered, plus the stored family when it is not one of them.
		fonttypeComboBox.setModel(new DefaultComboBoxModel<String>(
				monospacedFamilies(uiSettingsManager.editorPanelFontStyle())));
		// The initial selection is made before the item listener is attached; that listener uses
		// exampleTextLabel and fontsizeSpinner, which are created further down and would still be
		// null if it fired here.
		fonttypeComboBox.setSelectedItem(uiSettingsManager.editorPanelFontStyle());
		// font of label exampleTextLabel in panel exampleTextPanel will be changed, if an alternative fonttype is selected
		fonttypeComboBox.addItemListener(e -> exampleTextLabel.setFont(new Font(e.getItem().toString(), Font.PLAIN, (int) fontsizeSpinner.getValue())));
		GridBagConstraints gbc_fonttypeComboBox = new GridBagConstraints();
		gbc_fonttypeComboBox.anchor = GridBagConstraints.WEST;
		gbc_fonttypeComboBox.insets = new Insets(20, 15, 10, 15);
		gbc_fonttypeComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_fonttypeComboBox.gridx = 1;
		gbc_fonttypeComboBox.gridy = 0;
		fontPanel.add(fonttypeComboBox, gbc_fonttypeComboBox);
		
		fontsizeLabel = new JLabel("Schriftgröße: ");
		GridBagConstraints gbc_fontsizeLabel = new GridBagConstraints();
		gbc_fontsizeLabel.insets = new Insets(10, 20, 10, 5);
		gbc_fontsizeLabel.anchor = GridBagConstraints.WEST;
		gbc_fontsizeLabel.gridx = 0;
		gbc_fontsizeLabel.gridy = 1;
		// The size spinner created next clamps the stored editor size into 7..32 for the same
		// reason as the UI font spinner: its model rejects an out-of-range start value.
		fontPanel.add(fontsizeLabel, gbc_fontsizeLabel);
		// filling of the comboBox for selecting the font size of the editor
		fontsizeSpinner = new JSpinner(new SpinnerNumberModel(
				Math.min(Math.max(uiSettingsManager.editorPanelFontSize(), 7), 32), 7, 32, 1));
		// font of label exampleTextLabel in panel exampleTextPanel will be changed, if an alternative font size is selected
		fontsizeSpinner.addChangeListener(e -> exampleTextLabel.setFont(new Font(fonttypeComboBox.getSelectedItem().toString(), Font.PLAIN, (int) fontsizeSpinner.getValue())));
		GridBagConstraints gbc_fontsizeSpinner = new GridBagConstraints();
		gbc_fontsizeSpinner.anchor = GridBagConstraints.WEST;
		gbc_fontsizeSpinner.insets = new Insets(10, 15, 10, 15);
		gbc_fontsizeSpinner.gridx = 1;
		gbc_fontsizeSpinner.gridy = 1;
		fontPanel.add(fontsizeSpinner, gbc_fontsizeSpinner);
		
		exampleTextPanel = new JPanel();
		exampleTextPanel.setBorder(titledBorder("Beispieltext"));
		GridBagConstraints gbc_exampleTextPanel = new GridBagConstraints();
		gbc_exampleTextPanel.weighty = 3.0;
		gbc_exampleTextPanel.weightx = 2.0;
		gbc_exampleTextPanel.insets = new Insets(5, 15, 0, 0);
		gbc_exampleTextPanel.fill = GridBagConstraints.BOTH;
		gbc_exampleTextPanel.gridx = 0;
		gbc_exampleTextPanel.gridy = 1;
		editorPanel.add(exampleTextPanel, gbc_exampleTextPanel);
		GridBagLayout gbl_exampleTextPanel = new GridBagLayout();
		gbl_exampleTextPanel.columnWidths = new int[] {0, 0, 0};
		gbl_exampleTextPanel.rowHeights = new int[] {0, 0};
		gbl_exampleTextPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_exampleTextPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		exampleTextPanel.setLayout(gbl_exampleTextPanel);
		
		exampleTextLabel = new JLabel("Lorem ipsum dolor sit amet.");
		// The sample starts in the stored editor font; later changes to either control replace it
		// with a plain font of the chosen family and size.
		exampleTextLabel.setFont(uiSettingsManager.editorPanelFont());
		GridBagConstraints gbc_exampleTextLabel = new GridBagConstraints();
		gbc_exampleTextLabel.gridwidth = 10;
		gbc_exampleTextLabel.gridheight = 10;
		gbc_exampleTextLabel.insets = new Insets(0, 10, 0, 5);
		gbc_exampleTextLabel.gridx = 0;
		gbc_exampleTextLabel.gridy = 0;
		exampleTextPanel.add(exampleTextLabel, gbc_exampleTextLabel);
	}

	/**
	 * The installed font families in which 'i' and 'W' have the same width.
	 */
	private static String[] monospacedFamilies(String storedFamily) {
		// A 1 by 1 image supplies a Graphics2D only to obtain FontMetrics; it is disposed in the
		// finally block.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		try {
			List<String> families = new ArrayList<>();
			// Each family is measured at 13 points and kept when it can render both 'W' and 'i'
			// and they have equal advance widths. Example: 'i' 8 and 'W' 8 is kept, 'i' 3 and 'W'
			// 12 is dropped.
			for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				Font font = new Font(family, Font.PLAIN, 13);
				if (font.canDisplay('W') && font.canDisplay('i')) {
					FontMetrics metrics = g.getFontMetrics(font);
					if (metrics.charWidth('i') == metrics.charWidth('W')) {
						families.add(family);
					}
				}
			}
			// keep the stored font selectable even if it is not monospaced
			if (storedFamily != null && !families.contains(storedFamily)) {
				// The stored family goes first so it is the top entry when it failed the width
				// test or is not installed.
				families.add(0, storedFamily);
			}
			return families.toArray(new String[0]);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Static builder for the graph card; it returns the panel so the constructor can register it
	 * under the card name.
	 */
	private static JPanel createGraphPanel(JCheckBox newVertexAlignCheckbox, JCheckBox separateSubQuestsCheckbox) {

		UISettingsManager settings = new UISettingsManager();
		JPanel graphPanel = new JPanel();

		GridBagLayout gbl_graphPanel = new GridBagLayout();
		gbl_graphPanel.columnWidths = new int[] {0, 10};
		gbl_graphPanel.rowHeights = new int[] {0, 0, 10};
		gbl_graphPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_graphPanel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		graphPanel.setLayout(gbl_graphPanel);

		JPanel vertexPanel = new JPanel();
		vertexPanel.setBorder(new TitledBorder("Szenen-Knoten"));
		GridBagConstraints gbc_vertexPanel = new GridBagConstraints();
		gbc_vertexPanel.insets = new Insets(5, 15, 5, 0);
		gbc_vertexPanel.fill = GridBagConstraints.BOTH;
		gbc_vertexPanel.gridx = 0;
		gbc_vertexPanel.gridy = 0;
		graphPanel.add(vertexPanel, gbc_vertexPanel);
		GridBagLayout gbl_vertexPanel = new GridBagLayout();
		gbl_vertexPanel.columnWidths = new int[] {0, 2};
		gbl_vertexPanel.rowHeights = new int[] {0, 0, 2};
		gbl_vertexPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_vertexPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		vertexPanel.setLayout(gbl_vertexPanel);

		newVertexAlignCheckbox.setText("Neue Knoten in der Nähe anordnen (siehe auch Tooltip)");
		newVertexAlignCheckbox.setToolTipText("Experimentell (kann zu Verdeckungen führen)");
		// Both checkboxes start from the stored values; they are only read back when accept is
		// pressed.
		newVertexAlignCheckbox.setSelected(settings.newVertexAlignNearby());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(20, 0, 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		vertexPanel.add(newVertexAlignCheckbox, gbc);

		separateSubQuestsCheckbox.setText("Sub-Quests separat laden (siehe auch Tooltip)");
		separateSubQuestsCheckbox.setToolTipText("Für Szenen in anderen Verzeichnissen werden im Graphen nur die Übergangsknoten erzeugt.");
		separateSubQuestsCheckbox.setSelected(settings.separateSubQuests());
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets(20, 0, 0, 0);
		gbc1.gridx = 0;
		gbc1.gridy = 1;
		vertexPanel.add(separateSubQuestsCheckbox, gbc1);
		return graphPanel;
	}
	
	private void createSnippetPanel() {
		
		// Builds the snippet card with a read-only path field and a browse button that chooses a
		// directory.
		snippetPanel = new JPanel();
		centerPanel.add(snippetPanel, "snippetPanel");
		GridBagLayout gbl_snippetManagerPanel = new GridBagLayout();
		gbl_snippetManagerPanel.rowHeights = new int[]{130, 0};
		gbl_snippetManagerPanel.columnWidths = new int[]{0};
		gbl_snippetManagerPanel.columnWeights = new double[]{1.0};
		gbl_snippetManagerPanel.rowWeights = new double[]{1.0, 1.0};
		snippetPanel.setLayout(gbl_snippetManagerPanel);
		
		snippetPathPanel = new JPanel();
		snippetPathPanel.setBorder(titledBorder("Dateipfad auswählen"));
		GridBagConstraints gbc_snippetPathPanel = new GridBagConstraints();
		gbc_snippetPathPanel.insets = new Insets(5, 15, 5, 10);
		gbc_snippetPathPanel.fill = GridBagConstraints.BOTH;
		gbc_snippetPathPanel.gridx = 0;
		gbc_snippetPathPanel.gridy = 0;
		snippetPanel.add(snippetPathPanel, gbc_snippetPathPanel);
		GridBagLayout gbl_snippetPathPanel = new GridBagLayout();
		gbl_snippetPathPanel.columnWidths = new int[]{30, 350, 0};
		gbl_snippetPathPanel.rowHeights = new int[]{58, 27, 0, 0};
		gbl_snippetPathPanel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_snippetPathPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		snippetPathPanel.setLayout(gbl_snippetPathPanel);
		
		snippetPathLabel = new JLabel("<html><body><p align:\"center\">Pfad auswählen, in dem die Datei mit deinen Snippets<br> gespeichert werden soll:</p></body></html>");
		GridBagConstraints gbc_snippetPathLabel = new GridBagConstraints();
		gbc_snippetPathLabel.insets = new Insets(5, 10, 5, 0);
		gbc_snippetPathLabel.fill = GridBagConstraints.BOTH;
		gbc_snippetPathLabel.gridx = 1;
		gbc_snippetPathLabel.gridy = 0;
		snippetPathPanel.add(snippetPathLabel, gbc_snippetPathLabel);
		
		fileChooserPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) fileChooserPanel.getLayout();
		flowLayout.setHgap(10);
		GridBagConstraints gbc_fileChooserPanel = new GridBagConstraints();
		gbc_fileChooserPanel.fill = GridBagConstraints.BOTH;
		gbc_fileChooserPanel.gridx = 1;
		gbc_fileChooserPanel.gridy = 2;
		snippetPathPanel.add(fileChooserPanel, gbc_fileChooserPanel);
		
		snippetPathTextField = new JTextField(new UISettingsManager().snippetFilePath());
		// The path can only change through the browse button, which writes the chosen directory
		// into this field.
		snippetPathTextField.setEditable(false);
		fileChooserPanel.add(snippetPathTextField);
		snippetPathTextField.setColumns(19);
		
		JButton searchDirBtn = new JButton("Durchsuchen");
		searchDirBtn.addActionListener(new ActionListener() {
			// The chooser is a field of the listener, so one instance is reused across clicks.
			JFileChooser fileChooser = new JFileChooser();
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Every click starts browsing in the user's home directory, whatever was chosen
				// before.
				fileChooser.setCurrentDirectory(new java.io.File(System.getProperty("user.home")));
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setAcceptAllFileFilterUsed(false);
				// A cancelled dialog or no selection leaves the current path unchanged.
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION || fileChooser.getSelectedFile() == null) {
					return;
				}
				// A directory typed into the chooser that does not exist leads to a yes/no
				// question; declining keeps the old path and shows a notice.
				if (!new File(fileChooser.getSelectedFile().toString()).exists()) {
					int createNewDirectory = JOptionPane.showConfirmDialog(fileChooser,
							"Das Verzeichnis existiert nicht. Soll es jetzt angelegt werden?", "Neues Verzeichnis",
							JOptionPane.YES_NO_OPTION);
					if (createNewDirectory == JOptionPane.YES_OPTION) {
						File newDir = new File(fileChooser.getSelectedFile().toString());
						// mkdir creates only the last path element.
						newDir.mkdir();
						SettingsFrame.this.snippetPathTextField.setText(fileChooser.getSelectedFile().toString());
					} else {
						JOptionPane.showMessageDialog(fileChooser, "Vorgang abgebrochen.",
								"Kein gültiges Verzeichnis", JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					SettingsFrame.this.snippetPathTextField.setText(fileChooser.getSelectedFile().toString());
				}
			}
		});
		fileChooserPanel.add(searchDirBtn);
		
		emptyPanel2 = new JPanel();
		GridBagConstraints gbc_emptyPanel2 = new GridBagConstraints();
		gbc_emptyPanel2.insets = new Insets(0, 0, 0, 5);
		gbc_emptyPanel2.fill = GridBagConstraints.BOTH;
		gbc_emptyPanel2.gridx = 0;
		gbc_emptyPanel2.gridy = 1;
		snippetPanel.add(emptyPanel2, gbc_emptyPanel2);
	}
	
	private void createTestServerPanel() {
		
		// One manager instance seeds every control on this card.
		UISettingsManager uiSettings = new UISettingsManager();
		
		testServerPanel = new JPanel();
		centerPanel.add(testServerPanel, "testServerPanel");
		GridBagLayout gbl_testServerPanel = new GridBagLayout();
		gbl_testServerPanel.columnWidths = new int[] {0, 0, 10};
		gbl_testServerPanel.rowHeights = new int[] {0, 0, 10};
		gbl_testServerPanel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_testServerPanel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		testServerPanel.setLayout(gbl_testServerPanel);
		
		JPanel credentialsPanel = new JPanel();
		credentialsPanel.setBorder(titledBorder("Zugangsdaten"));
		GridBagConstraints gbc_credentialsPanel = new GridBagConstraints();
		gbc_credentialsPanel.gridwidth = 2;
		gbc_credentialsPanel.insets = new Insets(5, 15, 5, 5);
		gbc_credentialsPanel.fill = GridBagConstraints.BOTH;
		gbc_credentialsPanel.gridx = 0;
		gbc_credentialsPanel.gridy = 0;
		testServerPanel.add(credentialsPanel, gbc_credentialsPanel);
		GridBagLayout gbl_credentialsPanel = new GridBagLayout();
		gbl_credentialsPanel.columnWidths = new int[] {0, 0, 1};
		gbl_credentialsPanel.rowHeights = new int[] {0, 0, 1};
		gbl_credentialsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_credentialsPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		credentialsPanel.setLayout(gbl_credentialsPanel);
		
		//username
		createLabelInRow(credentialsPanel, 0, "Benutzername: ");
			
		testServerUsernameTextField = new JTextField();
		testServerUsernameTextField.setText(uiSettings.testServerUsername());
		GridBagConstraints gbc_usernameInput = new GridBagConstraints();
		gbc_usernameInput.anchor = GridBagConstraints.WEST;
		gbc_usernameInput.insets = new Insets(10, 5, 10, 5);
		gbc_usernameInput.fill = GridBagConstraints.HORIZONTAL;
		gbc_usernameInput.gridx = 1;
		gbc_usernameInput.gridy = 0;
		credentialsPanel.add(testServerUsernameTextField, gbc_usernameInput);
		
		// password
		createLabelInRow(credentialsPanel, 1, "Passwort: ");
		
		testServerPasswordTextField = new JPasswordField();
		// The stored password is copied into a String to fill the field; accept reads it back as a
		// char array with getPassword.
		testServerPasswordTextField.setText(new String(uiSettings.testServerPassword()));
		GridBagConstraints gbc_passwordInput = new GridBagConstraints();
		gbc_passwordInput.anchor = GridBagConstraints.WEST;
		gbc_passwordInput.insets = new Insets(10, 5, 10, 5);
		gbc_passwordInput.fill = GridBagConstraints.HORIZONTAL;
		gbc_passwordInput.gridx = 1;
		gbc_passwordInput.gridy = 1;
		credentialsPanel.add(testServerPasswordTextField, gbc_passwordInput);
		
		JPanel serverUrlPanel = new JPanel();
		serverUrlPanel.setBorder(titledBorder("Test-Server-URL"));
		GridBagConstraints gbc_serverUrlPanel = new GridBagConstraints();
		gbc_serverUrlPanel.gridwidth = 2;
		gbc_serverUrlPanel.insets = new Insets(5, 15, 5, 5);
		gbc_serverUrlPanel.fill = GridBagConstraints.BOTH;
		gbc_serverUrlPanel.gridx = 0;
		gbc_serverUrlPanel.gridy = 1;
		testServerPanel.add(serverUrlPanel, gbc_serverUrlPanel);
		GridBagLayout gbl_serverUrlPanel = new GridBagLayout();
		gbl_serverUrlPanel.columnWidths = new int[] {0, 0, 0};
		gbl_serverUrlPanel.rowHeights = new int[] {0, 0};
		gbl_serverUrlPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_serverUrlPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		serverUrlPanel.setLayout(gbl_serverUrlPanel);
		
		// test server url
		createLabelInRow(serverUrlPanel, 1, "Test-Server-URL: ");
		
		// Shares row-1 constraints with its label, which places it in column 1 beside that label.
		testServerUrlTextField = new JTextField();
		testServerUrlTextField.setText(uiSettings.testServerUrl());
		serverUrlPanel.add(testServerUrlTextField, createGridBagConstraintsForRow(1));

		// scene upload
		createLabelInRow(serverUrlPanel, 2, "Szenen-Upload aktiv: ");
		
		testServerSceneUploadCheckbox = new JCheckBox();
		testServerSceneUploadCheckbox.setSelected(uiSettings.testServerSceneUpload());
		serverUrlPanel.add(testServerSceneUploadCheckbox, createGridBagConstraintsForRow(2));

		// uploaded quest name
		createLabelInRow(serverUrlPanel, 3, "hochgeladene Quest: ");

		// Display only: this field and the active quest field below are not editable and are not
		// part of the chain written on accept.
		JTextField uploadedQuestTextField = new JTextField();
		// A missing uploaded quest path maps to null, which leaves the field empty.
		uploadedQuestTextField.setText(Optional.ofNullable(uiSettings.uploadedQuestPath())
				.map(File::getPath).orElse(null));
		uploadedQuestTextField.setEditable(false);
		uploadedQuestTextField.setToolTipText("Lokaler Pfad der zuletzt aus dem Editor hochgeladenen Quest - über Quest-Upload änderbar.");
		serverUrlPanel.add(uploadedQuestTextField, createGridBagConstraintsForRow(3));

		// active quest name
		createLabelInRow(serverUrlPanel, 4, "aktive Quest: ");

		JTextField activeQuestTextField = new JTextField();
		activeQuestTextField.setText(uiSettings.testServerQuestName());
		activeQuestTextField.setEditable(false);
		activeQuestTextField.setToolTipText("Name der zuletzt aus dem Editor hochgeladenen Quest im Test-Server - über Quest-Upload änderbar.");
		serverUrlPanel.add(activeQuestTextField, createGridBagConstraintsForRow(4));
		
	}

	/**
	 * Constraints for the value column (column 1), stretched horizontally; the insets match
	 * createLabelInRow so a label and its value line up in the same row.
	 */
	private GridBagConstraints createGridBagConstraintsForRow(int row) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 5, 10, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = row;
		return gbc;
	}
	
	/**
	 * Adds a left-anchored label in column 0 of the given row, paired with a component placed via
	 * createGridBagConstraintsForRow.
	 */
	private void createLabelInRow(JPanel panel, int row, String label) {
		JLabel rowLabel = new JLabel(label);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 5, 10, 5);
		gbc.gridx = 0;
		gbc.gridy = row;
		panel.add(rowLabel, gbc);
	}

	private Border titledBorder(String title) {
		return new TitledBorder(title);
	}
	
	/**
	 * Builds the misc card holding the reset option; the reset itself happens only when accept
	 * sees the checkbox selected.
	 */
	private void createOthersPanel() {
		otherPanel = new JPanel();
		centerPanel.add(otherPanel, "otherPanel");
		GridBagLayout gbl_otherPanel = new GridBagLayout();
		gbl_otherPanel.columnWidths = new int[] {0, 10};
		gbl_otherPanel.rowHeights = new int[] {0, 0, 10};
		gbl_otherPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_otherPanel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		otherPanel.setLayout(gbl_otherPanel);
		
		resetPanel = new JPanel();
		resetPanel.setBorder(titledBorder("Zurücksetzen"));
		GridBagConstraints gbc_resetPanel = new GridBagConstraints();
		gbc_resetPanel.insets = new Insets(5, 15, 5, 0);
		gbc_resetPanel.fill = GridBagConstraints.BOTH;
		gbc_resetPanel.gridx = 0;
		gbc_resetPanel.gridy = 0;
		otherPanel.add(resetPanel, gbc_resetPanel);
		GridBagLayout gbl_resetPanel = new GridBagLayout();
		gbl_resetPanel.columnWidths = new int[] {0, 2};
		gbl_resetPanel.rowHeights = new int[] {0, 0, 2};
		gbl_resetPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_resetPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		resetPanel.setLayout(gbl_resetPanel);
		
		// A borderless, transparent, non-editable text field used as a centered caption above the
		// checkbox.
		resetText = new JTextField();
		resetText.setBorder(null);
		resetText.setOpaque(false);
		resetText.setHorizontalAlignment(SwingConstants.CENTER);
		resetText.setEnabled(true);
		resetText.setEditable(false);
		resetText.setText("Markieren, um alle Einstellungen zurückzusetzen:");
		GridBagConstraints gbc_resetText = new GridBagConstraints();
		gbc_resetText.insets = new Insets(10, 0, 5, 0);
		gbc_resetText.fill = GridBagConstraints.HORIZONTAL;
		gbc_resetText.gridx = 0;
		gbc_resetText.gridy = 0;
		resetPanel.add(resetText, gbc_resetText);
		resetText.setColumns(10);
		
		resetCheckbox = new JCheckBox("Einstellungen zurücksetzen");
		// Only selecting the box shows the warning; clearing it shows nothing. invokeLater opens
		// the dialog after the checkbox event has been handled.
		resetCheckbox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				SwingUtilities.invokeLater(() -> {
					int messageWidth = 350;
					String confirmReset = "<html><body width='%1s'><p text-align: justify;>Nach dem Zurücksetzen "
							+ "können die Einstellungen nicht wiederhergestellt werden und gehen dauerhaft verloren. <br><br>"
							+ "Drücke im Menü \"Übernehmen\", um den Vorgang abzu-\nschließen.";
					// As with the accept notice, only the first argument fills the %1s width
					// placeholder.
					JOptionPane.showMessageDialog(this, String.format(confirmReset, messageWidth, messageWidth),
							"Warnung", JOptionPane.PLAIN_MESSAGE);
				});
			}
		});
		GridBagConstraints gbc_resetCheckbox = new GridBagConstraints();
		gbc_resetCheckbox.insets = new Insets(20, 0, 0, 0);
		gbc_resetCheckbox.gridx = 0;
		gbc_resetCheckbox.gridy = 1;
		resetPanel.add(resetCheckbox, gbc_resetCheckbox);
		
		emptyPanel1 = new JPanel();
		GridBagConstraints gbc_emptyPanel1 = new GridBagConstraints();
		gbc_emptyPanel1.insets = new Insets(0, 15, 0, 0);
		gbc_emptyPanel1.fill = GridBagConstraints.BOTH;
		gbc_emptyPanel1.gridx = 0;
		gbc_emptyPanel1.gridy = 1;
		otherPanel.add(emptyPanel1, gbc_emptyPanel1);
	}
	
}
