package org.ralratia.aoqml.model;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

public class TakeRelation extends Relation {

	float[] dash = {1.0f, 5.0f};
	final Stroke edgeStroke = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1f, dash, 1f);
	
	@Override
	public Stroke getEdgeStroke() {
		return edgeStroke;
	}

	@Override
	public Paint getColor() {
		return Color.BLACK;
	}
}
