/*
 * Drives an interactive test run of one quest: each change to the TestRun (start, back, forward,
 * history selection, link activation) is followed by rerender, which renders the current step to
 * HTML and stores the RenderResult that later link clicks are resolved against. It then refreshes
 * the graph highlight, the history list, the toolbar and the status bar. Link descriptions carry a
 * prefix (choice:, branch:, scene:, edit:) that dispatch acts on and describe turns into status
 * text. Two one-shot fields tell the next rendering where to scroll, and rerender consumes and
 * resets them.
 */
package org.ralratia.aoqml.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.html.HTMLEditorKit;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.testrun.RenderResult;
import org.ralratia.aoqml.testrun.SceneHtmlRenderer;
import org.ralratia.aoqml.testrun.TestRun;
import org.ralratia.aoqml.testrun.TestRunPalette;
import org.ralratia.aoqml.testrun.TestRunStep;
import org.ralratia.aoqml.util.Icons;
import org.ralratia.aoqml.util.UiColors;

/**
 * The test run window: renders scenes as HTML and lets the author follow
 * choices and branch links. Every step is recorded in the run's history and
 * coverage, and the current scene is highlighted in the graph window.
 */
@SuppressWarnings("serial")
public class QuestTestFrame extends QuestFrame {

	private final Quest quest;
	/** may be null when no graph window is open for the quest */
	private final QuestGraphFrame graphFrame;
	/**
	 * The same instance is reused for the whole life of the frame; startAt calls start on it
	 * rather than replacing it.
	 */
	private final TestRun testRun = new TestRun();
	private final SceneHtmlRenderer renderer = new SceneHtmlRenderer();

	/** scene the test run restarts at */
	private Scene restartScene;
	/** result of the most recent rendering (null before the first one) */
	private RenderResult lastResult;
	/** anchor to scroll to after the next rendering, from player input */
	private String pendingScrollAnchor;
	/** true if the next rendering should keep the scroll position */
	private boolean keepScrollOnNextRender;
	/** last scene highlighted in the graph */
	private String lastHighlightedScene;

	private final JEditorPane htmlPane;
	private final JScrollPane htmlScrollPane;
	private final JLabel statusBar = new JLabel(" ");
	private final DefaultListModel<TestRunStep> historyModel = new DefaultListModel<>();
	private final JList<TestRunStep> historyList = new JList<>(historyModel);

	private JScrollPane historyContainer;
	private JButton backButton;
	private JButton forwardButton;
	private JButton restartButton;
	private JToggleButton expandAllToggle;
	private JToggleButton historyToggle;
	/**
	 * Set while updateHistoryList rebuilds the list model, so the selection changes that this
	 * causes are not taken for user clicks that call jumpTo.
	 */
	private boolean updatingHistoryList;
	/**
	 * Registered on the global UIManager in addNotify and removed in removeNotify, so a frame that
	 * has left the desktop no longer rerenders on theme changes.
	 */
	private PropertyChangeListener lafListener;

	public QuestTestFrame(QuestGraphFrame graphFrame, Scene startScene) {
		super("Testlauf: " + startScene.getQuest().getTitle());
		this.graphFrame = graphFrame;
		this.quest = startScene.getQuest();
		this.restartScene = startScene;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setFrameIcon(Icons.menu("test-run"));
		setLayout(new BorderLayout());

		htmlPane = new JEditorPane();
		htmlPane.setEditorKit(new HTMLEditorKit());
		htmlPane.setEditable(false);
		htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		// keep scrolling to links from jumping back to the top on rerendering
		((DefaultCaret) htmlPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		htmlPane.setBorder(new EmptyBorder(8, 12, 8, 12));
		// All link events go to onHyperlink: clicks navigate, hovering previews the target in the
		// status bar.
		htmlPane.addHyperlinkListener(this::onHyperlink);
		htmlScrollPane = new JScrollPane(htmlPane);
		htmlScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(htmlScrollPane, BorderLayout.CENTER);

		historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		historyList.setCellRenderer(new HistoryCellRenderer());
		historyList.addListSelectionListener(e -> {
			// Adjusting events and programmatic updates are ignored, and selecting the row already
			// at the cursor does nothing, so only a real user pick moves the run.
			if (e.getValueIsAdjusting() || updatingHistoryList) {
				return;
			}
			int index = historyList.getSelectedIndex();
			if (index >= 0 && index != testRun.getCursor()) {
				testRun.jumpTo(index);
				rerender();
			}
		});
		historyContainer = new JScrollPane(historyList);
		historyContainer.setPreferredSize(new Dimension(240, 100));
		add(historyContainer, BorderLayout.LINE_START);

		add(createToolbar(), BorderLayout.PAGE_START);

		statusBar.setBorder(new EmptyBorder(3, 8, 3, 8));
		add(statusBar, BorderLayout.PAGE_END);

		// startAt must come last: rerender reads expandAllToggle and the toolbar buttons that
		// createToolbar assigns, and it needs the scroll pane.
		applyThemeColors();
		startAt(startScene);
	}

	// ----------------------------------------------------------- construction

	private Component createToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		// These button fields are read by updateToolbarState after every rendering.
		backButton = createIconButton("nav-back", "Einen Schritt im Verlauf zurückgehen.", this::goBack);
		forwardButton = createIconButton("nav-forward", "Einen Schritt im Verlauf vorwärtsgehen.", this::goForward);
		toolbar.add(backButton);
		toolbar.add(forwardButton);
		toolbar.addSeparator();
		// The empty tooltip is replaced on each rendering by updateToolbarState, which names the
		// current restart scene.
		restartButton = createIconButton("reload", "", this::restart);
		toolbar.add(restartButton);
		toolbar.addSeparator();
		expandAllToggle = new JToggleButton(Icons.toolbar("branches"));
		expandAllToggle.setToolTipText("Alle Zweige von Proben, Kämpfen und Verzweigungen aufklappen.");
		expandAllToggle.addActionListener(e -> {
			// Expanding or collapsing branches keeps the page where it is instead of jumping to
			// the top.
			keepScrollOnNextRender = true;
			rerender();
		});
		toolbar.add(expandAllToggle);
		historyToggle = new JToggleButton(Icons.toolbar("history"), true);
		historyToggle.setToolTipText("Verlaufs-Leiste ein-/ausblenden.");
		historyToggle.addActionListener(e -> {
			historyContainer.setVisible(historyToggle.isSelected());
			// Revalidating lets the BorderLayout give the freed or reclaimed width to the HTML
			// view.
			revalidate();
		});
		toolbar.add(historyToggle);
		toolbar.addSeparator();
		toolbar.add(createIconButton("edit-scene", "Die aktuelle Szene im XML-Editor öffnen.",
				this::openCurrentSceneInEditor));
		return toolbar;
	}

	private JButton createIconButton(String icon, String tooltip, Runnable action) {
		JButton button = new JButton(Icons.toolbar(icon));
		button.setToolTipText(tooltip);
		button.addActionListener(e -> action.run());
		return button;
	}

	// ------------------------------------------------------------- test flow

	/** starts (or restarts) the run at the given scene */
	public void startAt(Scene scene) {
		// Remembers the scene for the restart button and clears both scroll hints, so a new run
		// always shows the top of the page.
		restartScene = scene;
		testRun.start(scene.getName());
		pendingScrollAnchor = null;
		keepScrollOnNextRender = false;
		rerender();
	}

	private void restart() {
		startAt(restartScene);
	}

	void goBack() {
		// At either end of the history this is a no-op, with no rerender.
		if (testRun.canBack()) {
			testRun.back();
			rerender();
		}
	}

	void goForward() {
		if (testRun.canForward()) {
			testRun.forward();
			rerender();
		}
	}

	/** announced after a scene was saved; keeps the rendering in sync with edits */
	public void sceneSaved(Scene scene) {
		// Rerenders whichever step is current, whatever scene was saved, and keeps the scroll
		// position so edits show up in place.
		keepScrollOnNextRender = true;
		rerender();
	}

	// ----------------------------------------------------- link interaction

	private void onHyperlink(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			dispatch(event.getDescription());
		} else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
			statusBar.setText(describe(event.getDescription()));
		} else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
			updateStatusBar();
		}
	}

	/**
	 * Choice and branch hrefs hold an index into the links of lastResult, so nothing can be
	 * followed before the first rendering. For example "choice:2" resolves to
	 * lastResult.navLink(2).
	 */
	private void dispatch(String href) {
		if (href == null || lastResult == null) {
			return;
		}
		if (href.startsWith("choice:")) {
			RenderResult.NavLink link = lastResult.navLink(parseIndex(href, "choice:"));
			if (link != null) {
				testRun.navigate(link.targetSceneName, link.label, link.coverageKey);
				pendingScrollAnchor = null;
				rerender();
			}
		} else if (href.startsWith("branch:")) {
			RenderResult.BranchLink link = lastResult.branchLink(parseIndex(href, "branch:"));
			if (link != null) {
				testRun.selectOutcome(link.branchId, link.outcomeIndex, link.label);
				// The branch link's anchor becomes the scroll target, so the expanded outcome
				// stays in view after rerendering.
				pendingScrollAnchor = link.anchor;
				rerender();
			}
		} else if (href.startsWith("scene:")) {
			String sceneName = href.substring("scene:".length());
			// Direct scene jumps are recorded with the label "Sprung: " plus the scene name and no
			// coverage key.
			testRun.navigate(sceneName, "Sprung: " + sceneName, null);
			pendingScrollAnchor = null;
			rerender();
		} else if (href.startsWith("edit:")) {
			// Opening the editor changes neither the run nor the rendering.
			openSceneInEditor(href.substring("edit:".length()));
		}
	}

	/** package visible trigger: follow a link without UI clicking */
	void activateLink(String href) {
		dispatch(href);
	}

	/** package visible access */
	RenderResult getLastResult() {
		return lastResult;
	}

	/** package visible access */
	String getCurrentSceneName() {
		TestRunStep step = testRun.current();
		return step == null ? null : step.getSceneName();
	}

	/** package visible access: the rendered page as plain text */
	String getPageText() {
		try {
			// The document's text content, without HTML markup; a BadLocationException yields an
			// empty string.
			return htmlPane.getDocument().getText(0, htmlPane.getDocument().getLength());
		} catch (BadLocationException exc) {
			return "";
		}
	}

	private int parseIndex(String href, String prefix) {
		try {
			// "choice:3" gives 3; a suffix that is not an integer, such as "choice:x", gives -1.
			return Integer.parseInt(href.substring(prefix.length()));
		} catch (NumberFormatException exc) {
			return -1;
		}
	}

	private String describe(String href) {
		if (href == null || lastResult == null) {
			// A single space rather than an empty string keeps the status label from collapsing to
			// zero height.
			return " ";
		}
		if (href.startsWith("choice:")) {
			RenderResult.NavLink link = lastResult.navLink(parseIndex(href, "choice:"));
			return link == null ? " " : link.label + "  \u2192  Szene '" + link.targetSceneName + "'";
		} else if (href.startsWith("branch:")) {
			RenderResult.BranchLink link = lastResult.branchLink(parseIndex(href, "branch:"));
			return link == null ? " " : link.label + " aufklappen";
		} else if (href.startsWith("scene:")) {
			return "Zu Szene '" + href.substring("scene:".length()) + "' springen";
		} else if (href.startsWith("edit:")) {
			return "Szene '" + href.substring("edit:".length()) + "' im XML-Editor öffnen";
		}
		return " ";
	}

	// --------------------------------------------------------------- editing

	private void openCurrentSceneInEditor() {
		TestRunStep step = testRun.current();
		if (step != null) {
			openSceneInEditor(step.getSceneName());
		}
	}

	private void openSceneInEditor(String sceneName) {
		Scene scene = quest.getScene(null, sceneName, true);
		if (scene != null) {
			// The editor is opened relative to the graph window when there is one, otherwise
			// relative to this frame.
			new SceneEditorController().open(
					graphFrame != null ? graphFrame : this, scene);
		}
	}

	// ------------------------------------------------------------- rendering

	private void rerender() {
		TestRunStep step = testRun.current();
		// Without a current step nothing is rendered and lastResult keeps its old value.
		if (step == null) {
			return;
		}
		lastResult = renderer.render(quest, step.getSceneName(), step.getBranchSelections(),
				testRun.getCoverage(), expandAllToggle.isSelected(), TestRunPalette.current());
		// Captured before setText, because replacing the document can move the viewport.
		Point previousViewPosition = htmlScrollPane.getViewport().getViewPosition();
		htmlPane.setText(lastResult.html);
		// The hints are copied into locals and reset now, so the deferred scroll uses this
		// rendering's values and the next rendering starts from defaults. An anchor wins over
		// keeping the position, and the top of the page is the fallback.
		String anchor = pendingScrollAnchor;
		boolean keepScroll = keepScrollOnNextRender;
		pendingScrollAnchor = null;
		keepScrollOnNextRender = false;
		SwingUtilities.invokeLater(() -> {
			// runs after the layout pass has laid out the replaced document view
			if (anchor != null) {
				htmlPane.scrollToReference(anchor);
			} else if (keepScroll) {
				htmlScrollPane.getViewport().setViewPosition(previousViewPosition);
			} else {
				htmlScrollPane.getViewport().setViewPosition(new Point(0, 0));
			}
		});
		highlightInGraph(step.getSceneName());
		updateHistoryList();
		updateToolbarState();
		updateStatusBar();
	}

	private void highlightInGraph(String sceneName) {
		// Staying on the same scene, for example after expanding a branch, sends nothing to the
		// graph window.
		if (graphFrame == null || sceneName.equals(lastHighlightedScene)) {
			return;
		}
		lastHighlightedScene = sceneName;
		Scene scene = quest.getScene(null, sceneName, false);
		if (scene != null) {
			graphFrame.showTestPosition(scene);
		}
	}

	private void updateHistoryList() {
		updatingHistoryList = true;
		try {
			historyModel.clear();
			for (TestRunStep step : testRun.getHistory()) {
				historyModel.addElement(step);
			}
			// The cursor row is selected while the guard flag is still set, so the selection
			// listener ignores it.
			historyList.setSelectedIndex(testRun.getCursor());
			historyList.ensureIndexIsVisible(testRun.getCursor());
		} finally {
			updatingHistoryList = false;
		}
	}

	private void updateToolbarState() {
		backButton.setEnabled(testRun.canBack());
		forwardButton.setEnabled(testRun.canForward());
		restartButton.setToolTipText("Neustart ab Szene '" + restartScene.getName()
				+ "' — Verlauf und Abdeckung (Haken) bleiben erhalten.");
	}

	private void updateStatusBar() {
		TestRunStep step = testRun.current();
		if (step == null) {
			statusBar.setText(" ");
			return;
		}
		StringBuilder text = new StringBuilder("Szene: ").append(step.getSceneName());
		// The cursor is zero-based: cursor 2 in a five-step history shows "Schritt 3/5".
		text.append("  ·  Schritt ").append(testRun.getCursor() + 1)
				.append("/").append(testRun.getHistory().size());
		// The quest-end note takes precedence over the note about missing navigation.
		if (lastResult != null && lastResult.questEnd) {
			text.append("  ·  Quest-Ende erreicht");
		} else if (lastResult != null && !lastResult.hasNavigation()) {
			text.append("  ·  keine direkte Auswahl auf dieser Seite");
		}
		statusBar.setText(text.toString());
	}

	// ------------------------------------------------------------ lifecycle

	private void applyThemeColors() {
		htmlPane.setBackground(UiColors.testPageBackground());
		if (htmlScrollPane != null) {
			htmlScrollPane.getViewport().setBackground(UiColors.testPageBackground());
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The null check keeps a repeated addNotify from registering a second listener.
		if (lafListener == null) {
			lafListener = evt -> {
				if ("lookAndFeel".equals(evt.getPropertyName())) {
					applyThemeColors();
					// After a theme change the page is rendered again with the current
					// TestRunPalette, keeping the scroll position.
					keepScrollOnNextRender = true;
					rerender();
				}
			};
			UIManager.addPropertyChangeListener(lafListener);
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (lafListener != null) {
			UIManager.removePropertyChangeListener(lafListener);
			lafListener = null;
		}
	}

	@Override
	public boolean close() {
		// The frame disposes itself and always reports that it closed.
		dispose();
		return true;
	}

	// ------------------------------------------------------------ helpers

	private class HistoryCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof TestRunStep) {
				TestRunStep step = (TestRunStep) value;
				// Outcome steps are indented further and show only their action label; the first
				// scene step reads like "1. " followed by scene name, a dash and action label.
				String indent = step.isOutcomeStep() ? "      " : " ";
				setText((index + 1) + "." + indent
						+ (step.isOutcomeStep() ? step.getActionLabel()
								: step.getSceneName() + "  —  " + step.getActionLabel()));
				setToolTipText(step.getSceneName() + " — " + step.getActionLabel());
			}
			return this;
		}
	}
}
