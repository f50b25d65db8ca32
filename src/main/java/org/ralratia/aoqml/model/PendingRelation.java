/*
 * Draws these edges three units wide and dashed, in the default edge colour.
 */
package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

import org.ralratia.aoqml.util.UiColors;

/** Relation, die auf ein '<quest ... target="..." />' hinweist */
public class PendingRelation extends Relation {

    /**
     * Three units drawn, six units gap; with phase 0.0 each edge starts with a drawn dash.
     */
    float[] dash = {3.0f, 6.0f};

    final Stroke edgeStroke = new BasicStroke(
            3.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            1.0f,
            dash,
            0.0f);

    @Override
    public Stroke getEdgeStroke() {
        return edgeStroke;
    }

    @Override
    public Paint getColor() {
        return UiColors.edgeDefault();
    }

}
