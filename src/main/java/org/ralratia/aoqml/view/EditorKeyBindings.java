/*
 * Routes editor shortcuts to a CommandProcessor in two independent ways. The static install method
 * registers six Ctrl shortcuts as Swing key bindings on a component. An instance registered as a
 * KeyListener handles typed Ctrl characters in keyTyped, which covers eight commands, including
 * find, undo and redo that install does not bind. Both paths only call the matching processor
 * method.
 */
package org.ralratia.aoqml.view;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.ralratia.aoqml.util.SwingHelper;

/**
 * The editor shortcuts. Each keystroke runs a {@link CommandProcessor}
 * method.
 * Reacts on keystrokes and passes the shortcuts on to the command processor.
 */
public class EditorKeyBindings extends KeyAdapter {

	/**
	 * keyTyped is the only reader. The public constructor sets it.
	 */
	private CommandProcessor commandProcessor;

	private EditorKeyBindings() {
	}

	public EditorKeyBindings(CommandProcessor commandProcessor) {
		this.commandProcessor = commandProcessor;
	}

	/** Installs the shortcuts on the given component while it has the focus. */
	public static void install(JComponent component, CommandProcessor commandProcessor) {
		// Each shortcut has its own action key so that its input-map and action-map entries pair
		// up. Installing twice on the same component replaces the entries with the same keys
		// instead of adding more.
		bind(component, "control S", "aoqml-save", commandProcessor::save);
		bind(component, "control T", "aoqml-test", commandProcessor::test);
		bind(component, "control R", "aoqml-reload", commandProcessor::reload);
		bind(component, "control N", "aoqml-find-next", commandProcessor::findNext);
		bind(component, "control I", "aoqml-indent", commandProcessor::indent);
		bind(component, "control U", "aoqml-unindent", commandProcessor::unindent);
	}

	/**
	 * Binding is done in two steps. The keystroke maps to actionKey in the WHEN_FOCUSED input map,
	 * and actionKey maps to an action that runs the callback. The shortcut therefore fires only
	 * while this component itself has the focus.
	 */
	private static void bind(JComponent component, String keyStroke, String actionKey, Runnable action) {
		component.getInputMap(JComponent.WHEN_FOCUSED)
				.put(KeyStroke.getKeyStroke(keyStroke), actionKey);
		component.getActionMap().put(actionKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				action.run();
			}
		});
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// This is an equality test, not a bit test. Only events with exactly the Ctrl modifier
		// pass, so Ctrl+Shift or Ctrl+Alt combinations do nothing here.
		if (e.getModifiers() == InputEvent.CTRL_MASK) {
			// Characters that match none of the SwingHelper constants are ignored.
			switch (e.getKeyChar()) {
				case SwingHelper.CTRL_S:
					commandProcessor.save();
					break;
				case SwingHelper.CTRL_R:
					commandProcessor.reload();
					break;
				case SwingHelper.CTRL_F:
					commandProcessor.find();
					break;
				case SwingHelper.CTRL_N:
					commandProcessor.findNext();
					break;
				case SwingHelper.CTRL_Z:
					commandProcessor.undo();
					break;
				case SwingHelper.CTRL_Y:
					commandProcessor.redo();
					break;
				case SwingHelper.CTRL_I:
					commandProcessor.indent();
					break;
				case SwingHelper.CTRL_U:
					commandProcessor.unindent();
					break;
			}
		}
	}
}
