/*
 * Draws these edges with their own solid stroke, two units wide and built once per instance, in
 * the default edge colour.
 */
package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

import org.ralratia.aoqml.util.UiColors;

/** Relation fuer 'go'-Verweise */
public class GoRelation extends Relation {
    /** Hervorheben von 'go'-Relationen */
    final Stroke edgeStroke = new BasicStroke(2);
    @Override
    public Stroke getEdgeStroke() {
        // Returns the same Stroke object on every call.
        return edgeStroke;
    }
    @Override
    public Paint getColor() {
        return UiColors.edgeDefault();
    }
}
