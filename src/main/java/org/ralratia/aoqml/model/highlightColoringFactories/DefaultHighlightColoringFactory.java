package org.ralratia.aoqml.model.highlightColoringFactories;

import java.awt.Color;

import org.ralratia.aoqml.util.SwingHelper;

/**
 * {@code DefaultHighlightColoringFactory} is a quasi-implementation of {@link HighlightColoringFactory}.
 * <p>
 *     Is mainly used as a default coloring scheme.
 * </p>
 */
public class DefaultHighlightColoringFactory extends HighlightColoringFactory{
    /**
     * Sole constructor. Responsible for the color selection for all tags.
     */
    public DefaultHighlightColoringFactory(){
        // The arguments are positional: blue, dark blue, medium green, red, yellow, black.
        super(Color.BLUE, SwingHelper.DARK_BLUE, SwingHelper.MEDIUM_GREEN,
                Color.RED, Color.YELLOW,
                Color.BLACK);
    }
}
