/*
 * Draws take edges dotted, one unit wide, in the default edge colour.
 */
package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

import org.ralratia.aoqml.util.UiColors;

/** Relation fuer 'take'-Verweise */
public class TakeRelation extends Relation {
    float[] dash = {1.0f, 5.0f};

    /**
     * CAP_SQUARE extends each one-unit dash by half the width at both ends, so dots look about two
     * units long and gaps about four.
     */
    final Stroke edgeStroke = new BasicStroke(1.0f,
                    BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_ROUND,
                    1.0f, // miterlimit
                    dash, // dash segments
                    1.0f); // dash_phase

    @Override
    public Stroke getEdgeStroke() {
        return edgeStroke;
    }

    @Override
    public Paint getColor() {
        return UiColors.edgeDefault();
    }
}
