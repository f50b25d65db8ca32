package org.ralratia.aoqml.model.mock;

import java.awt.geom.Point2D;
import java.io.IOException;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;

public class ExampleQuest extends Quest {

    public ExampleQuest() {
        super("example-quest");
        Scene startScene = addScene("start");
        Scene leftScene = addScene("left");
        Scene rightScene = addScene("right");
        Scene backScene = addScene("back");
        Scene centralScene = addScene("central");
        Scene endScene = addScene("end");
        startScene.setPosition(new Point2D.Double(50, 200));
        startScene.addChoice(leftScene);
        startScene.addChoice(rightScene);
        leftScene.setPosition(new Point2D.Double(200, 100));
        leftScene.addChoice(centralScene);
        leftScene.addChoice(endScene);
        rightScene.setPosition(new Point2D.Double(200, 300));
        rightScene.addChoice(centralScene);
        rightScene.addChoice(endScene);
        backScene.setPosition(new Point2D.Double(150, 200));
        backScene.addChoice(leftScene);
        backScene.addChoice(rightScene);
        centralScene.setPosition(new Point2D.Double(300, 200));
        centralScene.addChoice(endScene);
        centralScene.addChoice(backScene);
        endScene.setPosition(new Point2D.Double(500, 200));
    }

    @Override
    public byte[] getConfigAsBytes() {
        return null;
    }

    @Override
    public String getSceneSource(String sceneName) throws IOException {
        return null;
    }

    @Override
    public void setSceneSource(String sceneName, String source) throws IOException {
    }

    @Override
    public String[] getSceneNames() {
        return null;
    }
}
