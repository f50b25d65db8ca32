/*
 * Wraps a mock DOM in a SceneDocument and checks that the same DOM comes back and that the error
 * flag is set only once a message is added.
 */
package org.ralratia.aoqml.model;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class SceneDocumentTest {

	@Test 
	public void testSceneDocumentCtor1() { 
		Document doc = new XMLDocumentMock();
		SceneDocument sd = new SceneDocument(doc);
		Assert.assertEquals(doc, sd.getDom());
		Assert.assertEquals(null, sd.getErrorMessage());
		Assert.assertFalse(sd.hasErrorMessage());
		sd.addErrorMessage("Fehler");
		Assert.assertTrue(sd.hasErrorMessage());
	}
	
}
