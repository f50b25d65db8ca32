/*
 * Checks that a QuestGraph built from a QuestDummy returns that same quest from getQuest.
 */
package org.ralratia.aoqml.view;

import org.ralratia.aoqml.model.Quest;
import org.junit.Assert;
import org.junit.Test;

public class QuestGraphTest {

	@Test
	public void testCtor() {
		Quest quest = new QuestDummy("test");
		QuestGraph graph = new QuestGraph(quest);
		Assert.assertEquals(quest,graph.getQuest());
	}
}
