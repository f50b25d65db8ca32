package org.ralratia.aoqml.view;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.renderers.VertexLabelAsShapeRenderer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.SceneDocument;
import org.ralratia.aoqml.util.SwingHelper;
import org.apache.commons.collections15.Transformer;

public class QuestGraphFrame extends QuestFrame {

	private final Color BACKGROUND_COLOR = SwingHelper.LIGHT_RALRATIA_BROWN;
	
	private Quest quest;
	
	private GraphLayout graphLayout;
	private VisualizationViewer<Scene,Relation> vv;
	private GraphZoomScrollPane scrollPane;

	private DefaultModalGraphMouse<Scene,Relation> gm;
	
	private SceneController sceneController;

	public SceneController getVertexController() {
		return sceneController;
	}

	public void setVertexController(SceneController vertexController) {
		this.sceneController = vertexController;
	}

	Transformer<Scene,Paint> vertexToPaintTransformer = new Transformer<Scene,Paint>() {
		public Paint transform(Scene scene) {
			if (scene.isDocument())
				return scene.isValidXML() ? Color.GREEN : Color.YELLOW;
			else
				return Color.RED;
		}
	};

	Transformer<Relation,Stroke> edgeToStrokeTransformer =  new Transformer<Relation,Stroke>() {
		public Stroke transform(Relation t) {
			return t.getEdgeStroke();
		}
	};

	Transformer<Relation,Paint> edgeColorTransformer = new Transformer<Relation,Paint>() {
			public Paint transform(Relation t) {
				return t.getColor();
			}
	};
	
	Transformer<Scene,String> vertexLabelTransformer = new Transformer<Scene,String>() {
		public String transform(Scene scene) {
			return scene.getShortHTML();
		}
	};

	Transformer<Scene,Stroke> vertexBorderTransformer = new Transformer<Scene,Stroke>() {
		private final Stroke NORMAL_STROKE = new BasicStroke(3.0f);
		private final Stroke QUESTEND_SCENE_STROKE = new BasicStroke(6.0f);
		public Stroke transform(Scene scene) {
			return scene.isQuestEnd() ? QUESTEND_SCENE_STROKE : NORMAL_STROKE;
		}
	};

	Transformer<Scene,Paint> vertexBorderColorTransformer = new Transformer<Scene,Paint>() {
		private final Paint BORDER_PAINT = SwingHelper.DARK_RALRATIA_BROWN;
		private final Paint DEADEND_PAINT = Color.RED;
		@Override
		public Paint transform(Scene scene) {
			return scene.isDeadEnd() ? DEADEND_PAINT : BORDER_PAINT;
		}
	};
	
	Transformer<Scene,String> sceneToTooltipTransformer = new Transformer<Scene,String>() {
		@Override
		public String transform(Scene scene) {
			String tip = "Szene '"+scene.getName()+"' hat "+ 
					(scene.isDocument() ? 
						(scene.isValidXML() ? "ein korrektes" : "ein defektes")
					  : "noch kein")+
					" AOQML Dokument";
			if (scene.isDocument() && !scene.isValidXML()) {
				SceneDocument doc = scene.getDocument();
				tip += " (["+doc.getErrorInLine()+":"+doc.getErrorInColumn()+"]"+
						" "+doc.getErrorMessage()+")";					
			}
			return tip;
		}
	};
		
	private MouseListener doubleClickHandler = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			
			boolean jemmyCall = (e.getButton() == MouseEvent.NOBUTTON);
			
			if ((jemmyCall || e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
				Scene scene = (Scene) vv.getPickSupport().getVertex(vv.getGraphLayout(), e.getPoint().x, e.getPoint().y);
				if (scene != null && sceneController!=null)
					sceneController.open(QuestGraphFrame.this, scene);					
			} else if ((jemmyCall || e.getButton() == MouseEvent.BUTTON3) && e.getClickCount() == 1) {
				Scene scene = (Scene) vv.getPickSupport().getVertex(vv.getGraphLayout(), e.getPoint().x, e.getPoint().y);
				if (scene != null && sceneController!=null)
					sceneController.popupMenu(QuestGraphFrame.this, scene, e);
			}
		}
	};

	
	public QuestGraphFrame() {
		super("");
	
	}


	public void init(Quest quest) {

		setTitle("Quest: "+quest.getName());
		this.quest = quest;
		Container content = getContentPane();
		
        final GraphZoomScrollPane gzsp = new GraphZoomScrollPane(getVisualizationViewer());

        content.add(gzsp);
        
        JPanel controls = new JPanel();
        controls.add(createZoomControls());
        controls.add(createModeControls());
        
        controls.add(new JButton("Explodieren") {
        	{
        		addActionListener(new ActionListener() {
        			@Override
        			public void actionPerformed(ActionEvent e) {
        				graphLayout.explode();
        				vv.fireStateChanged();
        				graphLayout.explode();
        				vv.fireStateChanged();
        				vv.repaint();
        			}
        		});
        	}
        });
        
        controls.add(new JButton("Justieren") {
        	{
        		addActionListener(new ActionListener() {
        			@Override
        			public void actionPerformed(ActionEvent e) {
        				graphLayout.adjust();
        				vv.fireStateChanged();
        				graphLayout.adjust();
        				vv.fireStateChanged();
        				vv.repaint();
        				doLayout();
        			}
        		});
        	}
        });
        
        
        content.add(controls, BorderLayout.SOUTH);

        scrollPane = new GraphZoomScrollPane(vv);
    	getContentPane().add(scrollPane);
    	
        pack();
        setVisible(true);
	} 
	
	@SuppressWarnings("serial")
	VisualizationViewer<Scene,Relation> getVisualizationViewer() {
		
		if (vv!=null) 
			return vv;
		
		vv = new VisualizationViewer<Scene,Relation>(getGraphLayout());
			
		vv.setPreferredSize(new Dimension(920,640));
        vv.addMouseListener(doubleClickHandler);
		
		gm = new DefaultModalGraphMouse<Scene, Relation>();
        gm.setMode(ModalGraphMouse.Mode.PICKING);
		vv.setGraphMouse(gm);
		
        vv.getRenderContext().setVertexFillPaintTransformer(vertexToPaintTransformer);
        vv.getRenderContext().setEdgeStrokeTransformer(edgeToStrokeTransformer);
        vv.getRenderContext().setEdgeDrawPaintTransformer(edgeColorTransformer);
        vv.getRenderContext().setVertexStrokeTransformer(vertexBorderTransformer);
        vv.getRenderContext().setVertexDrawPaintTransformer(vertexBorderColorTransformer);
        vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
        vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.AUTO);

        
        vv.addKeyListener(gm.getModeKeyListener());

		VertexLabelAsShapeRenderer<Scene,Relation> renderer = new VertexLabelAsShapeRenderer<Scene,Relation>(vv.getRenderContext());

        vv.getRenderContext().setVertexLabelTransformer(vertexLabelTransformer);
        vv.getRenderContext().setVertexShapeTransformer(renderer);
        vv.getRenderer().setVertexLabelRenderer(renderer);
        
        vv.setBackground(BACKGROUND_COLOR);
        
        vv.setVertexToolTipTransformer(sceneToTooltipTransformer);
            
        return vv;
	}


	Layout<Scene,Relation> getGraphLayout() {
		
		if (graphLayout != null)
            return graphLayout; 
            
       	graphLayout = new GraphLayout(quest.getGraph());
               
       	graphLayout.setSize(new Dimension(800, 600));
		
       	return graphLayout;
	}

	JPanel createModeControls() {
        final ButtonGroup buttonGroup = new ButtonGroup();
        final JPanel modeControls = new JPanel(new GridLayout(1,2));
        modeControls.setBorder(BorderFactory.createTitledBorder("Modus"));
        
        JRadioButton pick = new JRadioButton("bearbeiten");
        buttonGroup.add(pick);
        pick.setName("pick");
        pick.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				gm.setMode(ModalGraphMouse.Mode.PICKING);
			}
        });
        pick.setSelected(true);
        
        JRadioButton transform = new JRadioButton("transformieren");
        buttonGroup.add(transform);
        transform.setName("transform");
        transform.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				gm.setMode(ModalGraphMouse.Mode.TRANSFORMING);
			}
        });

        modeControls.add(pick);
        modeControls.add(transform);
        
        return modeControls;
    }

	JPanel createZoomControls() {
		
		final ScalingControl scaler = new CrossoverScalingControl();

		JButton plus = new JButton("+");
        plus.setName("plus");
		plus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaler.scale(vv, 1.1f, vv.getCenter());
			}
		});        
        
		JButton minus = new JButton("-");
		minus.setName("minus");
		minus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaler.scale(vv, 1/1.1f, vv.getCenter());
			}
		});        
        
		final JPanel zoomControls = new JPanel(new GridLayout(1,2));
		zoomControls.setBorder(BorderFactory.createTitledBorder("Zoom"));
		zoomControls.add(plus);
		zoomControls.add(minus);
        
        return zoomControls;
    }


	@Override
	public boolean close() {
		return true;
	}


	public Quest getQuest() {
		return quest;
	}

	

}
