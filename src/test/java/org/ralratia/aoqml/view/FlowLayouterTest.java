/*
 * Tests FlowLayouter on a QuestDummy graph. It covers longest-path layers from start, the back
 * edges chosen to break cycles, alphabetical seeding of scenes not reached from start, and
 * positions for top-down and left-right directions. Helpers create scenes on demand and add
 * choices in from/to pairs.
 */
package org.ralratia.aoqml.view;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.view.FlowLayouter.Direction;
import org.ralratia.aoqml.view.FlowLayouter.Edge;

/** Anordnen, the layering rules of the FlowLayouter. */
public class FlowLayouterTest {

    private QuestDummy quest;

    @Before
    public void init() {
        quest = new QuestDummy("flow");
    }

    /**
     * Returns the existing scene or adds it, so a name can appear in several pairs.
     */
    private Scene scene(String name) {
        Scene scene = quest.getScene(null, name, false);
        return scene != null ? scene : quest.addScene(name);
    }

    private void choices(String... fromTo) {
        for (int i = 0; i < fromTo.length; i += 2) {
            scene(fromTo[i]).addChoice(scene(fromTo[i + 1]));
        }
    }

    private Map<Scene, Point2D> layout(Direction direction) {
        // Every scene is given the same 80 by 30 size.
        return FlowLayouter.layout(quest.getGraph(), s -> new Dimension(80, 30), direction);
    }

    private int layer(String name) {
        return FlowLayouter.assignLayers(quest.getGraph()).get(scene(name));
    }

    @Test
    public void startOnTopAndSuccessorsInLaterLayersByLongestPath() {
        // Adds edges start→a, a→b and start→b, plus the self loop a→a. b lands in layer 2 via the
        // longer path through a, and the isolated aaa shares layer 0, to the right of start.
        choices("start", "a", "a", "b", "start", "b", "a", "a");
        scene("aaa");
        Map<Scene, Point2D> pos = layout(Direction.TOP_DOWN);
        Assert.assertEquals(4, pos.size());
        Assert.assertEquals(0, layer("start"));
        Assert.assertEquals(1, layer("a"));
        Assert.assertEquals(2, layer("b"));
        Assert.assertTrue(pos.get(scene("start")).getY() < pos.get(scene("a")).getY());
        Assert.assertTrue(pos.get(scene("a")).getY() < pos.get(scene("b")).getY());
        Assert.assertEquals(pos.get(scene("start")).getY(), pos.get(scene("aaa")).getY(), 0);
        Assert.assertTrue(pos.get(scene("start")).getX() < pos.get(scene("aaa")).getX());

        Map<Scene, Point2D> leftRight = layout(Direction.LEFT_RIGHT);
        Assert.assertTrue(leftRight.get(scene("start")).getX() < leftRight.get(scene("a")).getX());
        // Layout is repeatable and leaves the graph's four edges untouched.
        Assert.assertEquals(pos, layout(Direction.TOP_DOWN));
        Assert.assertEquals(4, quest.getGraph().getEdgeCount());
    }

    @Test
    public void cyclesAreBrokenAgainstTheFlow() {
        choices("start", "a", "a", "b", "b", "a");
        // b→a closes the cycle against the flow from start, so it is the back edge and b ends in
        // layer 2.
        Assert.assertEquals(Set.of(new Edge(scene("b"), scene("a"))), FlowLayouter.findBackEdges(quest.getGraph()));
        Assert.assertEquals(2, layer("b"));

        quest = new QuestDummy("end-cycle");
        quest.addScene(new Scene(quest, "ende") {
            @Override
            public boolean isQuestEnd() {
                return true;
            }
        });
        choices("start", "ende", "ende", "x", "x", "ende");
        // Here the edge leaving the quest end ende is taken as the back edge. x then has no
        // remaining predecessor and sits in layer 0, with ende in layer 1.
        Assert.assertEquals(Set.of(new Edge(scene("ende"), scene("x"))), FlowLayouter.findBackEdges(quest.getGraph()));
        Assert.assertEquals(0, layer("x"));
        Assert.assertEquals(1, layer("ende"));
    }

    @Test
    public void unreachedScenesAreSeededAlphabetically() {
        choices("start", "a", "q", "p", "p", "q");
        // p and q form a cycle that start does not reach; seeding alphabetically puts p in layer 0
        // and q after it.
        Assert.assertEquals(0, layer("p"));
        Assert.assertEquals(1, layer("q"));
        Assert.assertEquals(4, layout(Direction.TOP_DOWN).size());
        // An empty graph gives an empty map, so a size function returning null does no harm.
        Assert.assertTrue(FlowLayouter.layout(new QuestDummy("leer").getGraph(), s -> null, Direction.TOP_DOWN).isEmpty());
    }
}
