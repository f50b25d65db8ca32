/*
 * Edge type of the quest graph; subclasses supply each edge's stroke and color.
 */
package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

public abstract class Relation {

	final Stroke defaultEdgeStroke = new BasicStroke(1f);
	
	public abstract Stroke getEdgeStroke();
	public abstract Paint getColor();
}
