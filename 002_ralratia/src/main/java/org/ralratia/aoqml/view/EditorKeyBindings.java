package org.ralratia.aoqml.view;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The editor shortcuts. Each keystroke runs a {@link CommandProcessor}
 * method.
 */
public final class EditorKeyBindings {

	private EditorKeyBindings() {
	}

	/** Installs the shortcuts on the given component while it has the focus. */
	public static void install(JComponent component, CommandProcessor commandProcessor) {
		bind(component, "control S", "aoqml-save", commandProcessor::save);
		bind(component, "control T", "aoqml-test", commandProcessor::test);
		bind(component, "control R", "aoqml-reload", commandProcessor::reload);
		bind(component, "control N", "aoqml-find-next", commandProcessor::findNext);
		bind(component, "control I", "aoqml-indent", commandProcessor::indent);
		bind(component, "control U", "aoqml-unindent", commandProcessor::unindent);
	}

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
}
