/*
 * Unit tests for Scene. Some tests use in-memory quests (QuestDummy, ExampleQuest), with no files,
 * to check names, positions and the choice graph. Others load the example quest directory from
 * disk and check the DOM, documentation, dead-end and quest-end results against its scene files.
 * The test class implements XSDFactory and passes itself to FileSystemQuest, which gets its schema
 * through the two overrides at the bottom. Each file-based test builds and loads its own
 * FileSystemQuest, so no test depends on another test's state.
 */
package org.ralratia.aoqml.model;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ralratia.aoqml.model.mock.ExampleQuest;
import org.ralratia.aoqml.view.QuestDummy;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementing XSDFactory lets each file-based test pass this instance as the second
 * FileSystemQuest constructor argument.
 */
public class SceneTest implements XSDFactory{

    @Before
    public void init() {
    }
    
    @Test 
    public void testCtor() { 
        // A null quest is enough here, because getName only needs the name given to the
        // constructor.
        Scene scene = new Scene(null, "test-scene"); 
        Assert.assertEquals("test-scene", scene.getName());
    }

    @Test 
    public void testName() {
        Scene sceneA = new Scene(null, "test-scene-A"); 
        Scene sceneB = new Scene(null, "test-scene-B"); 
        Assert.assertEquals("test-scene-A", sceneA.getName());
        Assert.assertEquals("test-scene-B", sceneB.getName());
    }

    @Test 
    public void toStringTest() {
        Quest quest = new ExampleQuest();
        // The last argument false asks for a lookup only; compare the create-true call in
        // getDomNullTest, which yields a new scene.
        Scene scene = quest.getScene(null, "start", false);
        Assert.assertEquals("start", scene.toString());
    }

    @Test 
    public void testPosition() {
        Scene sceneA = new Scene(null, "test-scene-A"); 
        Scene sceneB = new Scene(null, "test-scene-B"); 
        sceneA.setPosition(new Point2D.Double(40, 50));
        sceneB.setPosition(new Point2D.Double(80, 55));
        // Point2D.Double.equals compares coordinates, so a fresh instance with the same values
        // passes.
        Assert.assertEquals(new Point2D.Double(40, 50), sceneA.getPosition());
        Assert.assertEquals(new Point2D.Double(80, 55), sceneB.getPosition());
    }

    /**
     * Test that scene A has a choice to B when A.addChoice(B) is called.
     * <p><code>A -&gt; B</code>
     */
    @Test 
    public void test1wayChoice() {
        Quest quest = new QuestDummy("test");
        Scene sceneA = quest.addScene (new Scene(quest, "start"));
        Scene sceneB = quest.addScene (new Scene(quest, "end"));
        sceneA.addChoice(sceneB);
        // The choice was added only from A to B, yet each scene counts one neighbor, so the graph
        // reports neighbors in both directions.
        Assert.assertEquals(1, quest.getGraph().getNeighborCount(sceneA));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneA).contains(sceneB));
        Assert.assertEquals(1, quest.getGraph().getNeighborCount(sceneB));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneB).contains(sceneA));
    }
    
    /**
     * Test that multiple initial connections work.<pre>
     *    /-&gt; A
     *   V    V
     *   B &lt;- C</pre>
     * 
     */
    @Test 
    public void test2wayChoice() {
        Quest quest = new QuestDummy("test");
        Scene sceneA = quest.addScene (new Scene(quest, "start"));
        Scene sceneB = quest.addScene (new Scene(quest, "back"));
        Scene sceneC = quest.addScene (new Scene(quest, "end"));
        sceneA.addChoice(sceneC);
        sceneC.addChoice(sceneB);
        sceneB.addChoice(sceneA);
        // In the cycle A->C->B->A each scene has one outgoing and one incoming choice, so each
        // reports two neighbors; for example, A has C (outgoing) and B (incoming).
        Assert.assertEquals(2, quest.getGraph().getNeighborCount(sceneA));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneA).contains(sceneB));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneA).contains(sceneC));
        Assert.assertEquals(2, quest.getGraph().getNeighborCount(sceneB));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneB).contains(sceneA));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneB).contains(sceneC));
        Assert.assertEquals(2, quest.getGraph().getNeighborCount(sceneC));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneC).contains(sceneA));
        Assert.assertTrue(quest.getGraph().getNeighbors(sceneC).contains(sceneB));
    }
    
    /**
     * Test that multiple connections to the same target can be added.
     *   A -&gt;B
     *    \-&gt;B
     */
    @Test 
    public void testMultipleChoiceToSameTarget() {
        Quest quest = new QuestDummy("test");
        Scene sceneA = quest.addScene (new Scene(quest, "start"));
        Scene sceneB = quest.addScene (new Scene(quest, "end"));
        // There are no assertions, so the test passes as long as adding the same choice twice does
        // not throw.
        sceneA.addChoice(sceneB);
        sceneA.addChoice(sceneB);
    }

    /**
     * Test that two scenes may have choices to each other. 
     * <p><code>A &lt;-&gt; B</code>
     */
    @Test 
    public void testBackAndForth() {
        Quest quest = new QuestDummy("test");
        Scene sceneA = quest.addScene(new Scene(quest, "start"));
        Scene sceneB = quest.addScene(new Scene(quest, "end"));
        // As above, the test only requires that choices in both directions can be added without an
        // exception.
        sceneA.addChoice(sceneB);
        sceneB.addChoice(sceneA);
    }
    
    /**
     * Test that a null dom is returned if create scene is requested.
     */
    @Test 
    public void getDomNullTest() {
        Quest quest = new ExampleQuest();
        Scene scene = quest.getScene(null, "gibt's-nicht", true); // create TRUE!!!
        // A scene created on demand for an unknown name has no source, so it has no DOM.
        Assert.assertNull(scene.getDOM());
    }
    
    @Test
    public void testGetDOM() {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        // load must run before getScene, or the quest has no scenes to return.
        quest.load(null);
        // load scene from "start", documented in scene
        Scene scene = quest.getScene("start", false);
        Assert.assertNotNull(scene);
        Document dom = scene.getDOM();
        Assert.assertNotNull(dom);
        // exactly one "scene" element, whose parent is the document itself
        NodeList sceneTag = dom.getElementsByTagName("scene");
        Assert.assertEquals(1, sceneTag.getLength());
        Node n = sceneTag.item(0).getParentNode();
        // The parent of the scene element is the Document node, whose DOM node name is
        // "#document".
        System.out.println(n.getNodeName());
        // A null grandparent means the scene element hangs directly under the Document, so it is
        // the root element.
        Assert.assertNull(sceneTag.item(0).getParentNode().getParentNode());
    }
    
    /**
     * Test that getDocument() returns the scene's documentation, if any.
     */
    @Test
    public void testGetDoc() {
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        quest.load(null);
        // load scene from "start", documented in scene
        Scene sceneWithDoc = quest.getScene("start", false);
        Assert.assertNotNull(sceneWithDoc.getDocument());
        // load scene from "_start-C", with no documentation in scene
        Scene sceneWithoutDoc = quest.getScene("_start-C", false);
        Assert.assertNull(sceneWithoutDoc.getDocument());
    }
    
    @Test
    public void testTargetConnector() {
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        quest.load(null);
        // _start-C is a scene of the virtual target connector type
        Scene virtualScene = quest.getScene("_start-C", false);
        Assert.assertNotNull(virtualScene);
        // With create set to false, a name that matches no scene gives null rather than a new
        // scene.
        Scene nullScene = quest.getScene("", false);
        Assert.assertNull(nullScene);
    }

    @Test
    public void testIsValidXML() {
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        quest.load(null);

        Scene validScene = quest.getScene("ende", false);
        // The "ende" scene is expected to validate against the schema returned by getXsdScheme.
        Assert.assertTrue(validScene.isValidXML());
    }

    /**
     * Test which scenes of the example quest are considered dead ends.
     */
    @Test
    public void isDeadEndTest() {
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        quest.load(null);
        // Of the example quest's scenes, only "kaputt" and "weiter-B" are expected to be dead
        // ends; the quest-end scene "ende" and the virtual connector "_start-C" are not.
        Assert.assertFalse(quest.getScene("start", false).isDeadEnd());
        Assert.assertFalse(quest.getScene("_start-A", false).isDeadEnd());
        Assert.assertFalse(quest.getScene("_start-B", false).isDeadEnd());
        Assert.assertFalse(quest.getScene("weiter-A", false).isDeadEnd());
        Assert.assertFalse(quest.getScene("fragen-A", false).isDeadEnd());       
        Assert.assertFalse(quest.getScene("ende", false).isDeadEnd());
        Assert.assertTrue(quest.getScene("kaputt", false).isDeadEnd());
        Assert.assertFalse(quest.getScene("_start-C", false).isDeadEnd());
        Assert.assertTrue(quest.getScene("weiter-B", false).isDeadEnd());
    }
    
    @Test
    public void testIsQuestEnd() throws IOException {
        File questDir = new File("src/test/aoqml/example-quest");
        FileSystemQuest quest = new FileSystemQuest(null, this, questDir);
        quest.load(null);
        // Only "ende" is expected to be a quest end; every other checked scene, "kaputt" among
        // them, is not.
        Assert.assertFalse(quest.getScene("start", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("_start-A", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("_start-B", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("weiter-A", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("fragen-A", false).isQuestEnd());       
        Assert.assertTrue(quest.getScene("ende", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("kaputt", false).isQuestEnd());
        Assert.assertFalse(quest.getScene("_start-C", false).isQuestEnd());
        
        // removing the quest tag makes the end scene no longer a quest end
        Scene endScene = quest.getScene("ende", false);
        String source = endScene.getSource();
        // The regex removes text from "<quest" up to the last '>' on that line that follows a
        // non-'>' character; for example, `<quest status="x"/>` matches because '/' precedes the
        // closing '>'.
        endScene.setSource(source.replaceFirst("<quest.*[^>]>", ""));
        // The scene is looked up again by name, so the result reflects the changed source held by
        // the same quest.
        boolean isQuestEnd = quest.getScene("ende", false).isQuestEnd();
        // The original source is restored before the assertion, so the scene is back to normal
        // even if the assertion fails.
        endScene.setSource(source);
        Assert.assertFalse(isQuestEnd);
    }
    
    @Test @Ignore("feature not yet active")
    public void isDeadStartFalseTest() {
        // The anonymous quest answers every scene name with the same inline source containing a
        // running quest element, and it gives no SceneDocument.
        Quest goodQuest = new QuestDummy("dummy") {
            public String getSceneSource(String sceneName) {
                return "<scene><quest status=\"running\"/></scene>";
            }
            public boolean hasSceneSource(String sceneName) {
                return true;
            }
            public SceneDocument getSceneDoc(String sceneName) {
                return null;
            }
        };
        
        // With a quest element present in the source, neither the start scene nor any other scene
        // is expected to be a dead start.
        Scene startScene = goodQuest.addScene("start");
        Assert.assertFalse(startScene.isDeadStart());
        Scene otherScene = goodQuest.addScene("other");
        Assert.assertFalse(otherScene.isDeadStart());
    }
    
    @Test @Ignore("feature not yet active")
    public void isDeadStartTrueTest() {
        // This quest gives every scene an empty scene element with no quest element.
        Quest badQuest = new QuestDummy("dummy") {
            public String getSceneSource(String sceneName) {
                return "<scene></scene>";
            }
            public boolean hasSceneSource(String sceneName) {
                return true;
            }
        };
        
        Scene startScene = badQuest.addScene("start");
        // Without a quest element, the scene named "start" is expected to be a dead start, while
        // the scene named "other" with the same source is not.
        Assert.assertTrue(startScene.isDeadStart());
        Scene otherScene = badQuest.addScene("other");
        Assert.assertFalse(otherScene.isDeadStart());
    }

	@Override
	public InputStream getXsdScheme() {
		// The schema is loaded from the classpath root through the class loader;
		// getResourceAsStream returns null when the resource is missing.
		return getClass().getClassLoader().getResourceAsStream("ralratia-aoqml.xsd");
	}

	@Override
	public InputStream createInputStream() {
		// Delegating to getXsdScheme opens a new stream on each call, so every caller gets its own
		// stream to read and close.
		return getXsdScheme();
	}
}
