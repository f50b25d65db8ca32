/*
 * Gives these edges the plain look: the inherited defaultEdgeStroke and the colour from
 * UiColors.edgeDefault(), returned on every call.
 */
package org.ralratia.aoqml.model;

import java.awt.Paint;
import java.awt.Stroke;

import org.ralratia.aoqml.util.UiColors;

/** Relation fuer 'item-select'-Verweise, mit Standard-Darstellung */
public class ItemSelectRelation extends Relation {
    @Override
    public Stroke getEdgeStroke() {
        return defaultEdgeStroke;
    }
    @Override
    public Paint getColor() {
        return UiColors.edgeDefault();
    }
}
