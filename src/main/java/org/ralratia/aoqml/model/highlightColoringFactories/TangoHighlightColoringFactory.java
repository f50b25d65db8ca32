package org.ralratia.aoqml.model.highlightColoringFactories;

import java.awt.Color;

/**
 * {@code TangoHighlightColoringFactory} is a quasi-implementation of {@link HighlightColoringFactory}.
 * <p>
 *     Is mainly used as a second default coloring scheme.
 * </p>
 *
 * Uses colors of the Tango palette.
 */
public class TangoHighlightColoringFactory extends HighlightColoringFactory {
    /**
     * Sole constructor. Responsible for the color selection using colors of the Tango palette.
     *
     */
    public TangoHighlightColoringFactory(){
        // The RGB values (0–255) follow the same positional order as the constructor's
        // blue-to-black parameters.
        super(new Color(52, 101, 164), new Color(32, 74, 135), new Color(78, 154, 6),
                new Color(204, 0, 0),new Color(237, 212, 0),
                new Color(46, 52, 54));
    }
}
