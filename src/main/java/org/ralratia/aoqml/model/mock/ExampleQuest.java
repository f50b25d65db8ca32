/*
 * Builds a fixed in-memory quest of six scenes, places each on a 2D layout and links them by
 * choices: start branches to left or right, each of those leads to central or end, and central can
 * return through back. The source, names, config and path accessors return only empty or null
 * values.
 */
package org.ralratia.aoqml.model.mock;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;

/**
 * An ExampleQuest consists of some scenes.
 *
 * The functions to access the real XML-file of this quest are not implemented.
 */
public class ExampleQuest extends Quest {


    /**
     * Constructs an new quest
     */
    public ExampleQuest() {
        super("example-quest");
        // References are kept so later choices can point to scenes created afterwards.
        Scene start = addScene("start");
        Scene left = addScene("left");
        Scene right = addScene("right");
        Scene back = addScene("back");
        Scene center = addScene("central");
        Scene end = addScene("end");

        //Connection between the different Scenes
        start.setPosition(new Point2D.Double(50, 200));
        start.addChoice(left);
        start.addChoice(right);

        left.setPosition(new Point2D.Double(200, 100));
        left.addChoice(center);
        left.addChoice(end);

        right.setPosition(new Point2D.Double(200, 300));
        right.addChoice(center);
        right.addChoice(end);

        // Only central leads here, closing the loop central, back, left or right, central.
        back.setPosition(new Point2D.Double(150, 200));
        back.addChoice(left);
        back.addChoice(right);

        center.setPosition(new Point2D.Double(300, 200));
        center.addChoice(end);
        center.addChoice(back);

        // End adds no choices, so it is the only scene without outgoing links.
        end.setPosition(new Point2D.Double(500, 200));

    }



    @Override
    public String getSceneSource(String sceneName) throws IOException {
        return "";
    }

    @Override
    public void setSceneSource(String sceneName, String source) {
    }

    @Override
    public File getSceneSourceFile(String sceneName) {
        return null;
    }

    @Override
    public String[] getSceneNames() {
        return null;
    }

    @Override
    public byte[] getConfigAsBytes()  {
        return null;
    }

    @Override
    public File getPath() {
        return null;
    }


}
