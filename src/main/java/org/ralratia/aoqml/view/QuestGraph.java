/*
 * Directed multigraph of scenes linked by relations, allowing parallel edges, that keeps the quest
 * passed to its constructor.
 */
package org.ralratia.aoqml.view;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;

public class QuestGraph extends DirectedSparseMultigraph<Scene, Relation> {

    private Quest quest;

    public QuestGraph(Quest quest) {
        this.quest = quest;
    }

    public Quest getQuest() {
        return quest;
    }
}
