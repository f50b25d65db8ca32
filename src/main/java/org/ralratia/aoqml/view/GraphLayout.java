package org.ralratia.aoqml.view;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Dimension;
import java.awt.geom.Point2D;

import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;

/**
 * Positions are kept in the scenes themselves. A scene that has a position overrides the
 * force-directed layout.
 */
public class GraphLayout extends FRLayout<Scene, Relation> {

    public GraphLayout(Graph<Scene, Relation> g) {
        super(g);
    }

    /**
     * Places all scenes on a circle.
     */
    public void explode() {
        explode(getGraph().getVertices().toArray(new Scene[0]));
    }

    /**
     * Places the given scenes on a circle.
     */
    public void explode(Scene[] scenes) {
        int count = scenes.length;
        // Math.max avoids a division by zero for an empty array. With integer division, 7 scenes
        // give a step of 51 degrees, so the last gap is 54 degrees; more than 360 scenes give a
        // step of 0.
        int step = 360 / Math.max(count, 1);
        int degree = 0;
        // The radius grows by 20 pixels per scene, so 10 scenes give radius 200. Adding the radius
        // keeps all coordinates non-negative before the border offset.
        int radius = 20 * count;

        for (Scene scene : scenes) {
            double x = radius * Math.cos(Math.toRadians(degree)) + radius + 64;
            double y = radius * Math.sin(Math.toRadians(degree)) + radius + 32;
            setLocation(scene, new Point2D.Double(x, y));

            degree += step;
        }
        // adjust shifts every scene of the graph, not only the exploded ones.
        adjust();
    }

    /**
     * Moves all scenes so that the topmost and leftmost ones lie at a border of 64 by 32 pixels.
     * And sets the size of the bounding rectangle to the used space plus the border.
     * 320x240 is assumed as used space for empty quests.
     */
    public void adjust() {
        LayoutArea area = determineCurrentlyUsedArea();
        // The area is measured before the move. Afterwards the leftmost scene lies at x 64 and the
        // topmost at y 32, so x from -50 to 150 becomes 64 to 264 with a width of 200 + 128 = 328.
        moveAllSceneNodesToPositiveCoordinates(area);
        setSize(area.getDecentLayoutSize());
    }

    private void moveAllSceneNodesToPositiveCoordinates(LayoutArea area) {
        for (Scene scene : getGraph().getVertices()) {
            // For a scene without a position, transform stores the position from the layout in the
            // scene as a side effect.
            Point2D oldPos = this.transform(scene);
            if (oldPos == null) {
                System.out.println("not expected");
            }
            Point2D newPos = new Point2D.Double(
                    oldPos.getX() - area.minX + 64,
                    oldPos.getY() - area.minY + 32);
            setLocation(scene, newPos);
        }
    }

    private LayoutArea determineCurrentlyUsedArea() {
        // 320 by 240 is used only when no scene has a position.
        LayoutArea area = new LayoutArea(320, 240);
        for (Scene scene : getGraph().getVertices()) {
            Point2D pos = this.transform(scene);
            if (pos != null) {
                area.add(pos);
            }
        }
        return area.pack();
    }

    @Override
    public Dimension getSize() {
        // The size is computed lazily on the first request.
        if (super.getSize() == null) {
            this.adjust();
        }
        return super.getSize();
    }

    @Override
    public void setSize(Dimension size) {
        super.setSize(size);
    }

    // The scenes keep their positions: AbstractLayout.setSize would shift them all
    // by half the size change (and so undo adjust()).
    @Override
    protected void offsetVertex(Scene scene, double xOffset, double yOffset) {
    }

    // The location is also stored in the scene, so it is kept with it.
    @Override
    public void setLocation(Scene scene, Point2D location) {
        scene.setPosition(location);
        super.setLocation(scene, location);
    }

    @Override
    public boolean isLocked(Scene scene) {
        // Scenes with a position are not moved by the layout iterations. transform stores a
        // position on the first query, so every scene queried once is locked from then on.
        return scene.getPosition() != null;
    }

    @Override
    public Point2D transform(Scene scene) {
        // The position in the scene takes precedence over the layout's own location.
        Point2D pos = scene.getPosition();
        if (pos == null) {
            pos = super.transform(scene);
            // only the scene is updated here, not the layout's location
            scene.setPosition(pos);
        }
        return pos;
    }

}
