package org.ralratia.aoqml.model.mock;

import java.awt.geom.Point2D;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;

public class ExampleQuest extends Quest {

    public ExampleQuest() {
        super("example-quest");

        Scene start = addScene("start");
        Scene left = addScene("left");
        Scene right = addScene("right");
        Scene back = addScene("back");
        Scene central = addScene("central");
        Scene end = addScene("end");

        start.setPosition(new Point2D.Double(50, 200));
        start.addChoice(left);
        start.addChoice(right);

        left.setPosition(new Point2D.Double(200, 100));
        left.addChoice(central);
        left.addChoice(end);

        right.setPosition(new Point2D.Double(200, 300));
        right.addChoice(central);
        right.addChoice(end);

        back.setPosition(new Point2D.Double(150, 200));
        back.addChoice(left);
        back.addChoice(right);

        central.setPosition(new Point2D.Double(300, 200));
        central.addChoice(end);
        central.addChoice(back);

        end.setPosition(new Point2D.Double(500, 200));
    }
}
