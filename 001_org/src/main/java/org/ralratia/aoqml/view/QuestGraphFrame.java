package org.ralratia.aoqml.view;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.picking.MultiPickedState;
import edu.uci.ics.jung.visualization.picking.PickedState;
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
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.SwingHelper;
import org.apache.commons.collections15.Transformer;

@SuppressWarnings("serial")
public class QuestGraphFrame extends QuestFrame {
    private final Color BACKGROUND_COLOR = SwingHelper.LIGHT_RALRATIA_BROWN;
    private Quest quest;
    private GraphLayout graphLayout;
    private VisualizationViewer<Scene, Relation> vv;
    private GraphZoomScrollPane scrollPane;
    private DefaultModalGraphMouse<Scene, Relation> gm;
    private SceneController sceneController;

    public void setVertexController(SceneController vertexController) {
        this.sceneController = vertexController;
    }
    
    Transformer<Scene, Paint> vertexToPaintTransformer = (s) -> {
        if (s.isDocument()) return (s.isValid()) ? Color.GREEN : Color.YELLOW;
        return Color.RED;
    };
    Transformer<Relation, Stroke> edgeToStrokeTransformer = Relation::getEdgeStroke; 
    Transformer<Relation, Paint> edgeColorTransformer = Relation::getColor;
    Transformer<Scene, String> vertexLabelTransformer = Scene::getShortHTML;
    Transformer<Scene, Stroke> vertexBorderTransformer = new Transformer<Scene, Stroke>() {
        private final Stroke NORMAL_STROKE = new BasicStroke(3.0f);
        private final Stroke QUESTEND_SCENE_STROKE = new BasicStroke(6.0f);
        private final Stroke QUESTSTART_SCENE_STROKE = new BasicStroke(6.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
        @Override
        public Stroke transform(Scene s) {
            if (s.isQuestStart()) return QUESTSTART_SCENE_STROKE;
            if (s.isQuestEnd()) return QUESTEND_SCENE_STROKE; 
            return NORMAL_STROKE;
        }
    };
    Transformer<Scene, Paint> vertexBorderColorTransformer = new Transformer<Scene, Paint>() {
        private final Paint BORDER_PAINT = SwingHelper.DARK_RALRATIA_BROWN;
        private final Paint DEADEND_PAINT = Color.RED;
        private final Paint START_PAINT = Color.BLUE;
        @Override
        public Paint transform(Scene s) {
            if (s.isDeadEnd()) return DEADEND_PAINT;
            if (s.isQuestStart()) return START_PAINT;
            return BORDER_PAINT;
        }
    };
    Transformer<Scene, String> sceneToTooltipTransformer = (scene) -> {
        String tip = "Szene '" + scene.getName() + "' hat " + 
                (scene.isDocument() ? (scene.isValidXML() ? "ein korrektes" : "ein defektes") : "noch kein") + " AOQML Dokument";
        if (scene.isDocument()) { 
            if (!scene.isValidXML()) {
                tip += " (" + scene.getXmlErrors() + ")";
            } else if (scene.hasUninitializedVariables()) {
                tip += " (enth\u00e4lt uninitialisierte Variablen)";
            }
        }
        return tip;
    };

    private MouseListener doubleClickHandler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Test drivers deliver clicks without a button
            boolean jemmyCall = e.getButton() == MouseEvent.NOBUTTON; 
            if (!jemmyCall && e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2) {
                if ((jemmyCall || e.getButton() == MouseEvent.BUTTON3) && e.getClickCount() == 1) {
                    Scene s = (Scene)vv.getPickSupport().getVertex(vv.getGraphLayout(), e.getPoint().x, e.getPoint().y);
                    if (s != null && sceneController != null) sceneController.popupMenu(QuestGraphFrame.this, s, e);
                }
                return;
            }
            Scene s = (Scene)vv.getPickSupport().getVertex(vv.getGraphLayout(), e.getPoint().x, e.getPoint().y);
            if (s != null && sceneController != null) sceneController.open(QuestGraphFrame.this, s);
        }
    };

	public QuestGraphFrame() {
        super("");
    }
    
    public void init(Quest quest) {
        setTitle("Quest: " + quest.getTitle());
        this.quest = quest;
        Container content = getContentPane();
        GraphZoomScrollPane gzsp = new GraphZoomScrollPane(getVisualizationViewer());
        content.add(gzsp);
        JPanel controls = new JPanel();
        controls.add(createZoomControls());
        controls.add(createModeControls());
        controls.add(new JButton("Explodieren") {{addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Scene[] selection = getSelectedVertices();
                    graphLayout.explode(selection);
                    vv.fireStateChanged();
                    graphLayout.adjust();
                    vv.repaint();
                }
        });}});
        controls.add(new JButton("Justieren") {{addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getSelectedVertices();
                graphLayout.adjust();
                vv.fireStateChanged();
                vv.repaint();
                doLayout();                
            }
    });}});
        
        content.add(controls, BorderLayout.SOUTH);

        scrollPane = new GraphZoomScrollPane(vv);
        getContentPane().add(scrollPane);
        pack();
        setVisible(true);
    }
    
    private Scene[] getSelectedVertices() {
        Object[] pickedMultiState;
        PickedState<Scene> pickedState = getVisualizationViewer().getPickedVertexState();
        if (pickedState instanceof MultiPickedState) {
            pickedMultiState = ((MultiPickedState<?>)pickedState).getSelectedObjects();
            if (pickedMultiState.length > 1) return Arrays.copyOf(pickedMultiState, pickedMultiState.length, Scene[].class);
        }
        return graphLayout.getGraph().getVertices().toArray(new Scene[0]);
    }

    VisualizationViewer<Scene, Relation> getVisualizationViewer() {
    	if (vv != null) return vv;
        vv = new VisualizationViewer<Scene, Relation>(getGraphLayout());
        vv.setPreferredSize(new Dimension(920, 640));
        vv.addMouseListener(doubleClickHandler);
        gm = new DefaultModalGraphMouse<Scene, Relation>();
        gm.setMode(ModalGraphMouse.Mode.PICKING);
        vv.setGraphMouse(gm);
		RenderContext<Scene, Relation> rc = vv.getRenderContext(); 
        rc.setVertexFillPaintTransformer(vertexToPaintTransformer);
        rc.setEdgeStrokeTransformer(edgeToStrokeTransformer);
        rc.setEdgeDrawPaintTransformer(edgeColorTransformer);
        rc.setVertexStrokeTransformer(vertexBorderTransformer);
        rc.setVertexDrawPaintTransformer(vertexBorderColorTransformer);
        rc.setVertexLabelTransformer(new ToStringLabeller<Scene>());
        vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.AUTO);
        vv.addKeyListener(gm.getModeKeyListener());
        VertexLabelAsShapeRenderer<Scene, Relation> renderer = new VertexLabelAsShapeRenderer<Scene, Relation>(vv.getRenderContext());
        vv.getRenderContext().setVertexLabelTransformer(vertexLabelTransformer);
        vv.getRenderContext().setVertexShapeTransformer(renderer);
        vv.getRenderer().setVertexLabelRenderer(renderer);
        vv.setBackground(BACKGROUND_COLOR);
        vv.setVertexToolTipTransformer(sceneToTooltipTransformer);
    	return vv;
    }

    Layout<Scene, Relation> getGraphLayout() {
    	if (graphLayout == null) {
            graphLayout = new GraphLayout(quest.getGraph());
            graphLayout.setSize(new Dimension(800,600));
    	}
    	return graphLayout;
    }

    JPanel createModeControls() {
        ButtonGroup buttonGroup = new ButtonGroup();
        JPanel modeControls = new JPanel(new GridLayout(1, 2));
        modeControls.setBorder(BorderFactory.createTitledBorder("Modus"));
        JRadioButton pick = new JRadioButton("bearbeiten");
        buttonGroup.add(pick);
        pick.setName("pick");
        pick.addActionListener( e -> gm.setMode(ModalGraphMouse.Mode.PICKING));
        pick.setSelected(true);
        JRadioButton transform = new JRadioButton("transformieren");
        buttonGroup.add(transform);
        transform.setName("transform");
        transform.addActionListener( e -> gm.setMode(ModalGraphMouse.Mode.TRANSFORMING));
        modeControls.add(pick);
        modeControls.add(transform);
        return modeControls;
    }

    JPanel createZoomControls() {
    	ScalingControl scaler = new CrossoverScalingControl();
    	JButton plus = new JButton("+");
    	plus.setName("plus");
        plus.addActionListener( e -> scaler.scale(vv, 1.1f, vv.getCenter()));
        JButton minus = new JButton("-");
        minus.setName("minus");
        minus.addActionListener( e -> scaler.scale(vv, 1/1.1f, vv.getCenter()));
        JPanel zoomControls = new JPanel(new GridLayout(1,2));
        zoomControls.setBorder(BorderFactory.createTitledBorder("Zoom"));
        zoomControls.add(plus);
        zoomControls.add(minus);
    	return zoomControls;
    }

    @Override
    public boolean close() {
        Editor.frameClosed(this);
        return true;
    }
        
    public Quest getQuest() {
        return quest;
    }
    
}
