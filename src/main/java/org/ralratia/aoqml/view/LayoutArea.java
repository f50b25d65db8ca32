package org.ralratia.aoqml.view;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * The space used by the scenes of a quest: the bounding rectangle of the added positions.
 */
class LayoutArea {

    private final double emptyWidth;
    private final double emptyHeight;

    /**
     * Null means no position has been added yet. The fields are boxed so that state can be told
     * apart from 0.
     */
    Double minX = null, minY = null, maxX = null, maxY = null;

    /**
     * @param emptyWidth  the used width assumed for an empty quest
     * @param emptyHeight the used height assumed for an empty quest
     */
    LayoutArea(double emptyWidth, double emptyHeight) {
        this.emptyWidth = emptyWidth;
        this.emptyHeight = emptyHeight;
    }

    void add(Point2D pos) {
        // The first added point sets all four bounds, so they are either all null or all set.
        if (maxX == null || pos.getX() > maxX) maxX = pos.getX();
        if (minX == null || pos.getX() < minX) minX = pos.getX();
        if (maxY == null || pos.getY() > maxY) maxY = pos.getY();
        if (minY == null || pos.getY() < minY) minY = pos.getY();
    }

    /**
     * Completes the area: without added positions it is the assumed space for an empty quest.
     */
    LayoutArea pack() {
        // Without points the area becomes 0 to 320 by 0 to 240 (for the sizes GraphLayout passes),
        // giving a layout size of 448 by 304.
        if (minX == null) minX = 0.0;
        if (minY == null) minY = 0.0;

        if (maxX == null) maxX = emptyWidth;
        if (maxY == null) maxY = emptyHeight;
        return this;
    }

    /**
     * @return the used space plus a border of 64 by 32 pixels on each side
     */
    Dimension getDecentLayoutSize() {
        // Must be called after pack, or unboxing a null bound throws. The cast truncates: a used
        // width of 200.7 gives 328.
        return new Dimension((int)(maxX - minX + 128), (int)(maxY - minY + 64));
    }
}
