/*
 * Tests GraphLayout's adjust and explode on a QuestDummy graph, along with the size it reports and
 * its transform. The scene helper creates each scene at a fixed position.
 */
package org.ralratia.aoqml.view;

import java.awt.Dimension;
import java.awt.geom.Point2D;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.model.Scene;

/** The graph window's Justieren and Explodieren (GraphLayout). */
public class GraphLayoutTest {

    private QuestDummy quest;
    private GraphLayout layout;

    @Before
    public void init() {
        quest = new QuestDummy("layout");
        layout = new GraphLayout(quest.getGraph());
    }

    private Scene scene(String name, double x, double y) {
        Scene scene = quest.addScene(name);
        scene.setPosition(new Point2D.Double(x, y));
        return scene;
    }

    @Test
    public void adjustMovesScenesToTheBorderAndSizesToTheUsedSpace() {
        Scene a = scene("a", -100, 50);
        Scene b = scene("b", 200, 300);
        layout.setSize(new Dimension(800, 600));
        layout.adjust();
        // Adjust shifts every scene by the same amount so the top-left corner lands at (64, 32). a
        // moves from (-100, 50) by (+164, -18), and b from (200, 300) to (364, 282). The size is
        // the used span of 300 by 250 plus 128 by 64, giving 428 by 314, and the 800 by 600 set
        // before is not kept.
        Assert.assertEquals(new Point2D.Double(64, 32), layout.transform(a));
        Assert.assertEquals(new Point2D.Double(364, 282), b.getPosition());
        Assert.assertEquals(new Dimension(428, 314), layout.getSize());
    }

    @Test
    public void emptyQuestIsAssumedToUse320x240() {
        // With no scenes an area of 320 by 240 is assumed. Adding the same 128 by 64 gives 448 by
        // 304, both before and after explode and adjust.
        Assert.assertEquals(new Dimension(448, 304), layout.getSize());
        layout.explode();
        Assert.assertEquals(new Dimension(448, 304), layout.getSize());
        layout.setSize(new Dimension(800, 600));
        layout.adjust();
        Assert.assertEquals(new Dimension(448, 304), layout.getSize());
    }

    @Test
    public void explodePlacesTheGivenScenesOnACircle() {
        Scene[] circle = {scene("a", 0, 0), scene("b", 0, 0), scene("c", 0, 0), scene("d", 0, 0)};
        Scene other = scene("other", 500, 400);
        // Only the four given scenes move, and other keeps its place.
        layout.explode(circle);
        assertOnCircle(circle);
        Assert.assertEquals(new Point2D.Double(500, 400), other.getPosition());

        layout.explode();
        assertOnCircle(quest.getGraph().getVertices().toArray(new Scene[0]));
    }

    private void assertOnCircle(Scene[] scenes) {
        // The center is the mean of all positions. Each scene must lie at the same positive
        // distance from it, and transform must return the position itself.
        Point2D.Double center = new Point2D.Double();
        for (Scene scene : scenes) {
            center.setLocation(center.x + scene.getPosition().getX() / scenes.length,
                    center.y + scene.getPosition().getY() / scenes.length);
        }
        double radius = scenes[0].getPosition().distance(center);
        Assert.assertTrue(radius > 0);
        for (Scene scene : scenes) {
            Assert.assertEquals(radius, scene.getPosition().distance(center), 1e-6);
            Assert.assertEquals(scene.getPosition(), layout.transform(scene));
        }
    }
}
