/*
 * Draws include edges dotted and takes their colour from the target scene: the include colour for
 * a library scene, otherwise the default.
 */
package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

import org.ralratia.aoqml.util.UiColors;

/**
 * Relation fuer 'include'-Verweise; Verweise auf Bibliotheksszenen werden
 * farblich hervorgehoben.
 */
public class IncludeRelation extends Relation {
    /**
     * One unit drawn, five units gap.
     */
    float[] dash = {1.0f, 5.0f};

    final Stroke edgeStroke = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            1.0f, // miterlimit
            dash, // gepunktet
            1.0f); // dash_phase

    private Scene target;

    public IncludeRelation(Scene targetScene) {
        this.target = targetScene;
    }

    @Override
    public Stroke getEdgeStroke() {
        return edgeStroke;
    }

    @Override
    public Paint getColor() {
        // The target is queried on each call, not cached, and must be non-null here.
        return target.isLibraryScene() ? UiColors.edgeInclude() : UiColors.edgeDefault();
    }
}
