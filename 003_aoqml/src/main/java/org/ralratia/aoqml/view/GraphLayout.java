package org.ralratia.aoqml.view;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Dimension;
import java.awt.geom.Point2D;

import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;

public class GraphLayout extends FRLayout<Scene, Relation> {

    public GraphLayout(Graph<Scene, Relation> graph) {
        super(graph);
    }

    /**
     * Places all scenes on a circle.
     */
    public void explode() {
        int count = getGraph().getVertices().size();
        int step = 360 / count;
        int degree = 0;
        int radius = 20 * count;

        for (Scene scene : getGraph().getVertices()) {
            double x = radius * Math.cos(Math.toRadians(degree)) + radius + 64;
            double y = radius * Math.sin(Math.toRadians(degree)) + radius + 32;
            setLocation(scene, new Point2D.Double(x, y));

            degree += step;
        }
        adjust();
    }

    /**
     * Moves all scenes so that the topmost and leftmost ones lie at a border of 64 by 32 pixels.
     * And sets the size of the bounding rectangle to the used space plus the border.
     * 320x240 is assumed as used space for empty quests.
     */
    public void adjust() {
        Double minX = null, minY = null, maxX = null, maxY = null;
        for (Scene scene : getGraph().getVertices()) {
            Point2D pos = transform(scene);
            if (pos == null) {
                continue;
            }
            if (maxX == null || pos.getX() > maxX) maxX = pos.getX();
            if (minX == null || pos.getX() < minX) minX = pos.getX();
            if (maxY == null || pos.getY() > maxY) maxY = pos.getY();
            if (minY == null || pos.getY() < minY) minY = pos.getY();
        }

        if (minX == null) minX = 0.0;
        if (minY == null) minY = 0.0;

        if (maxX == null) maxX = 320d;
        if (maxY == null) maxY = 240d;

        for (Scene scene : getGraph().getVertices()) {
            Point2D oldPos = transform(scene);
            if (oldPos == null) {
                System.out.println("not expected");
            }
            Point2D newPos = new Point2D.Double(oldPos.getX() - minX + 64, oldPos.getY() - minY + 32);
            setLocation(scene, newPos);
        }

        Dimension size = new Dimension((int)(maxX - minX + 128), (int)(maxY - minY + 64));
        setSize(size);
    }

    @Override
    public Dimension getSize() {
        if (super.getSize() == null) {
            adjust();
        }
        return super.getSize();
    }

    @Override
    public void setSize(Dimension size) {
        super.setSize(size);
    }

    @Override
    public void setLocation(Scene scene, Point2D location) {
        scene.setPosition(location);
        super.setLocation(scene, location);
    }

    @Override
    public boolean isLocked(Scene scene) {
        return scene.getPosition() != null;
    }

    @Override
    public Point2D transform(Scene scene) {
        Point2D pos = scene.getPosition();
        if (pos == null) {
            pos = super.transform(scene);
            // only the scene is updated here, not the layout's location
            scene.setPosition(pos);
        }
        return pos;
    }
}
