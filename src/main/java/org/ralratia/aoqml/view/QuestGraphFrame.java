/*
 * Shows a quest's scene graph in an internal frame using JUNG. init stores the quest and then
 * requests the viewer. getVisualizationViewer creates the viewer once, and it in turn creates the
 * GraphLayout through getGraphLayout, which reads the quest. Transformer fields derive each
 * scene's fill, border stroke, border colour, label and tooltip, and each relation's stroke and
 * colour. Toolbar buttons switch mouse modes, zoom, fit the view, arrange scenes with
 * FlowLayouter, place them on a circle or shift them into the used area. Scene clicks go to an
 * optional SceneController, and saveQuest zips the quest's config and scene sources.
 */
package org.ralratia.aoqml.view;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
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
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.ralratia.aoqml.Editor;
import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.util.Icons;
import org.ralratia.aoqml.util.UiColors;
import org.ralratia.aoqml.util.SwingHelper;
import org.apache.commons.collections15.Transformer;

/**
 * Visual representation of a quest.
 *
 */
public class QuestGraphFrame extends QuestFrame {

    private final Color BACKGROUND_COLOR = SwingHelper.LIGHT_RALRATIA_BROWN;
    /**
     * Set by init before the viewer is built. getGraphLayout reads its graph, so neither the
     * layout nor the viewer can be created until it is set.
     */
    private Quest quest;
    /**
     * Created lazily by getGraphLayout. The toolbar actions, fitToView and getSelectedVertices use
     * this field directly, so they rely on the viewer having been built first.
     */
    private GraphLayout graphLayout;
    /**
     * Null until getVisualizationViewer first runs, after which that instance is reused. updateUI
     * checks it for null.
     */
    private VisualizationViewer<Scene, Relation> vv;
    private GraphZoomScrollPane scrollPane;
    /**
     * Created with vv. The mode toggle buttons and the key listener switch it between picking and
     * transforming.
     */
    private DefaultModalGraphMouse<Scene, Relation> gm;
    /**
     * Optional. While it is null, double clicks and right clicks on scenes have no effect.
     */
    private SceneController sceneController;

    public SceneController getVertexController() {
        return sceneController;
    }

    /**
     * a Graph can handle doubleclicks by delivering an vertex controller, that is called
     * when a vertex is doubleclicked or right-clicked
     */
    public void setVertexController(SceneController vertexController) {
        this.sceneController = vertexController;
    }

    /**
     * get the Fill Paint Color of a Vertex, depending on validity of its document
     */
    Transformer<Scene, Paint> vertexToPaintTransformer = (Scene s) -> (s.isDocument()
            ? (s.isValid() ? UiColors.sceneValid() : UiColors.sceneInvalid())
            : UiColors.sceneNoDoc());

    /**
     * The stroke and colour come from the relation itself, so edge appearance is decided in the
     * model.
     */
    Transformer<Relation, Stroke> edgeToStrokeTransformer = (Relation e) -> (e.getEdgeStroke());
    Transformer<Relation, Paint> edgeColorTransformer = (Relation e) -> e.getColor();
    Transformer<Scene, String> vertexLabelTransformer = (Scene v) -> v.getShortHTML();
    @SuppressWarnings("serial")
    Transformer<Scene, Stroke> vertexBorderTransformer = new Transformer<Scene, Stroke>() {
        private final Stroke NORMAL_STROKE = new BasicStroke(3.0f);
        private final Stroke QUESTEND_SCENE_STROKE = new BasicStroke(6.0f);
        // Ordinary scenes get width 3, and start and end scenes get width 6. The start stroke
        // differs from the end stroke only in square caps and round joins.
        private final Stroke QUESTSTART_SCENE_STROKE
                = new BasicStroke(6.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);

        @Override
        public Stroke transform(Scene s) {
            // Start is checked first, so a scene that is both quest start and quest end gets the
            // start stroke.
            if (s.isQuestStart()) {
                return QUESTSTART_SCENE_STROKE;
            }
            if (s.isQuestEnd()) {
                return QUESTEND_SCENE_STROKE;
            }
            return NORMAL_STROKE;
        }
    };

    /**
     * get the Border Color of a Vertex, based on quest structure
     */
    Transformer<Scene, Paint> vertexBorderColorTransformer = (Scene s) -> {
        // A dead end wins over quest start, so a start scene that is also a dead end gets the
        // dead-end colour.
        if (s.isDeadEnd()) {
            return UiColors.deadEnd();
        } else if (s.isQuestStart()) {
            return UiColors.sceneStart();
        } else {
            return UiColors.sceneBorder();
        }
    };

    public QuestGraphFrame() {
        // The title stays empty until init sets it from the quest.
        super("");
    }

    /**
     * initialize GUI, quest as param
     */
    public void init(Quest quest) {
        setTitle("Quest: " + quest.getTitle());
        this.quest = quest;

        Container content = getContentPane();
        // This builds vv and, through it, the GraphLayout, so it has to come after the quest
        // assignment above.
        scrollPane = new GraphZoomScrollPane(getVisualizationViewer());

        content.add(scrollPane, BorderLayout.CENTER);
        JToolBar controls = new JToolBar();
        controls.setFloatable(false);
        controls.add(createModeControls());
        controls.addSeparator();
        controls.add(createZoomControls());
        controls.addSeparator();

        JButton arrange = new JButton("Anordnen", Icons.toolbar("flow"));
        arrange.setToolTipText("Szenen automatisch entlang des Quest-Verlaufs anordnen (Start oben)");
        arrange.addActionListener((ActionEvent ae) -> {
            // Each scene's size is taken from the shape that VertexLabelAsShapeRenderer builds
            // around its label. FlowLayouter therefore spaces the nodes by their drawn boxes.
            Function<Scene, Dimension> nodeSize = s -> {
                @SuppressWarnings("unchecked")
                Transformer<Scene, Shape> t = vv.getRenderContext().getVertexShapeTransformer();
                return t.transform(s).getBounds().getSize();
            };
            Map<Scene, Point2D> positions = FlowLayouter.layout(
                    quest.getGraph(), nodeSize,
                    FlowLayouter.Direction.TOP_DOWN);
            // GraphLayout.setLocation also stores the position in the scene itself, so the
            // arrangement stays with the scenes.
            positions.forEach(graphLayout::setLocation);

            vv.fireStateChanged();
            // adjust runs after the new positions are set. It shifts all scenes to the 64 by 32
            // border and resizes the layout, and then the view is repainted and fitted to the new
            // bounds.
            graphLayout.adjust();
            vv.repaint();
            fitToView();
        });
        controls.add(arrange);

        controls.add(new JButton("Explodieren") {{addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // With two or more scenes picked, only those are placed on a circle. Otherwise
                    // every scene of the graph is.
                    Scene[] selection = getSelectedVertices();
                    graphLayout.explode(selection);
                    vv.fireStateChanged();
                    graphLayout.adjust();
                    vv.repaint();
                }
        });}});

        JButton adjust = new JButton("Justieren", Icons.toolbar("adjust"));
        adjust.setToolTipText(
                "Szenen-Positionen in den sichtbaren Bereich verschieben");
        adjust.addActionListener((ActionEvent e) -> {
            // Moves the topmost and leftmost scenes to the layout border and resizes the layout to
            // the used space. doLayout then lays out the frame's components again.
            graphLayout.adjust();
            vv.fireStateChanged();
            vv.repaint();
            doLayout();
        });
        controls.add(adjust);

        content.add(controls, BorderLayout.SOUTH);
        // The frame takes the viewer's preferred size plus the toolbar.
        pack();
        setVisible(true);
    }

    /**
     * Returns the picked scenes only when more than one is picked. Zero or one picked scene, or a
     * picked state that is not a MultiPickedState, yields all scenes of the graph. For example,
     * picking a single scene and pressing Explodieren arranges the whole graph.
     */
    private Scene[] getSelectedVertices() {
        Object[] pickedMultiState;
        PickedState<Scene> pickedState = getVisualizationViewer().getPickedVertexState();
        if (pickedState instanceof MultiPickedState) {
            pickedMultiState = ((MultiPickedState<?>)pickedState).getSelectedObjects();
            // copyOf with Scene[].class turns the Object[] from getSelectedObjects into the typed
            // array that explode takes.
            if (pickedMultiState.length > 1) return Arrays.copyOf(pickedMultiState, pickedMultiState.length, Scene[].class);
        }
        return graphLayout.getGraph().getVertices().toArray(new Scene[0]);
    }

    /**
     * updateUI is called, when LaF changes
     */
    @Override
    public void updateUI() {
        super.updateUI();
        // updateUI can run before the viewer exists, which the null check covers. Once the viewer
        // exists, a look-and-feel change reapplies the theme-dependent background.
        if (vv != null) {
            vv.setBackground(UiColors.graphBackground());
        }
    }

    /**
     * marks the given scene as the current test position by picking it;
     * null clears the selection
     */
    public void showTestPosition(Scene scene) {
        PickedState<Scene> pickedState = getVisualizationViewer().getPickedVertexState();
        // Clearing first makes the test scene the only picked one and drops any earlier
        // multi-selection.
        pickedState.clear();
        if (scene != null) {
            pickedState.pick(scene, true);
        }
        getVisualizationViewer().repaint();
    }

    @SuppressWarnings("serial")
    VisualizationViewer<Scene, Relation> getVisualizationViewer() {
        // The viewer is built only once. Later calls, including those from init, showTestPosition
        // and getSelectedVertices, return the same instance.
        if (vv != null) {
            return vv;
        }

        // Creating the viewer calls getGraphLayout, which needs quest to be set.
        vv = new VisualizationViewer<>(getGraphLayout());
        vv.setPreferredSize(preferredViewerSize());

        // This listener is added alongside the graph mouse, so the same click that picks a scene
        // can also open it or bring up its popup.
        vv.addMouseListener(doubleClickHandler);
        gm = new DefaultModalGraphMouse<>();
        // Starts in picking mode, matching the pick toggle that createModeControls preselects.
        gm.setMode(ModalGraphMouse.Mode.PICKING);
        vv.setGraphMouse(gm);
        vv.getRenderContext().setVertexFillPaintTransformer(vertexToPaintTransformer);
        vv.getRenderContext().setEdgeStrokeTransformer(edgeToStrokeTransformer);
        vv.getRenderContext().setEdgeDrawPaintTransformer(edgeColorTransformer);
        vv.getRenderContext().setVertexStrokeTransformer(vertexBorderTransformer);
        vv.getRenderContext().setVertexDrawPaintTransformer(vertexBorderColorTransformer);
        vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller<>());
        vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.AUTO);

        // Lets the keyboard switch the mouse mode, using the keys named in the mode tooltips.
        vv.addKeyListener(gm.getModeKeyListener());
        VertexLabelAsShapeRenderer<Scene, Relation> renderer
                = new VertexLabelAsShapeRenderer<>(vv.getRenderContext());

        // This later setter replaces the ToStringLabeller set above, so labels come from
        // getShortHTML.
        vv.getRenderContext().setVertexLabelTransformer(vertexLabelTransformer);
        // The same renderer serves as shape transformer and label renderer, so each scene is drawn
        // as a box fitted to its label. The Anordnen action measures these shapes.
        vv.getRenderContext().setVertexShapeTransformer(renderer);
        vv.getRenderer().setVertexLabelRenderer(renderer);
        vv.setBackground(UiColors.graphBackground());
        vv.setVertexToolTipTransformer(sceneToTooltipTransformer);
        return vv;
    }

    /**
     * Fits the viewer into the editor's desktop, leaving 40 by 120 pixels for the frame and
     * toolbar. For example, a 1400x900 desktop gives 1360x780. Without an editor instance, or when
     * either desktop dimension is 100 or less (such as an unlaid-out 0x0 desktop), it falls back
     * to 920x640.
     */
    private Dimension preferredViewerSize() {
        if (Editor.getInstance() != null) {
            Dimension desktopSize = Editor.getInstance().getDesktop().getSize();
            if (desktopSize.width > 100 && desktopSize.height > 100) {
                return new Dimension(desktopSize.width - 40, desktopSize.height - 120);
            }
        }
        return new Dimension(920, 640);
    }

    Layout<Scene, Relation> getGraphLayout() {
        if (graphLayout == null) {
            graphLayout = new GraphLayout(quest.getGraph());
            // GraphLayout.getSize calls adjust only when no size is set, so this fixed 800x600
            // stays until an explicit adjust.
            graphLayout.setSize(new Dimension(800, 600));
        }
        return graphLayout;
    }

    /**
     * Caps the maximum size at the preferred size so the toolbar does not stretch a button group.
     * It is not opaque so the toolbar background shows through.
     */
    private static class ToolBarSegment extends JPanel {

        ToolBarSegment(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    JPanel createModeControls() {

        // The group keeps at most one mode toggle selected. Since pick is preselected, exactly one
        // is.
        final ButtonGroup buttonGroup = new ButtonGroup();
        JPanel modeControls = new ToolBarSegment(new GridLayout(1, 2, 2, 0));

        JToggleButton pick = new JToggleButton(Icons.toolbar("mode-pick"));
        pick.setToolTipText("Bearbeiten: Szenen auswählen und verschieben (Taste k)");
        buttonGroup.add(pick);
        pick.setName("pick");
        pick.addActionListener((ActionEvent e) -> {
            gm.setMode(ModalGraphMouse.Mode.PICKING);
        });
        pick.setSelected(true);

        JToggleButton transform = new JToggleButton(Icons.toolbar("mode-transform"));
        transform.setToolTipText(
                "Transformieren: gesamte Ansicht verschieben und drehen (Taste t)");
        buttonGroup.add(transform);
        transform.setName("transform");
        transform.addActionListener((ActionEvent e) -> {
            gm.setMode(ModalGraphMouse.Mode.TRANSFORMING);
        });

        modeControls.add(pick);
        modeControls.add(transform);
        return modeControls;

    }

    JPanel createZoomControls() {
        // One scaler is shared by both zoom buttons, and each press scales about the viewer
        // centre. For example, plus by 1.1 followed by minus by 1/1.1 brings the scale back to
        // about where it was.
        ScalingControl scaler = new CrossoverScalingControl();

        JButton plus = new JButton(Icons.toolbar("zoom-in"));
        plus.setToolTipText("Vergrößern");
        plus.setName("plus");
        plus.addActionListener((ActionEvent ae) -> {
            scaler.scale(vv, 1.1f, vv.getCenter());
        }
        );

        JButton minus = new JButton(Icons.toolbar("zoom-out"));
        minus.setToolTipText("Verkleinern");
        minus.setName("minus");
        minus.addActionListener((ActionEvent ae) -> {
            scaler.scale(vv, 1 / 1.1f, vv.getCenter());
        }
        );

        JButton fit = new JButton(Icons.toolbar("fit"));
        fit.setToolTipText("Einpassen: den gesamten Graphen im Fenster anzeigen");
        fit.setName("fit");
        fit.addActionListener((ActionEvent ae) -> {
            fitToView();
        }
        );

        JPanel zoomControls = new ToolBarSegment(new GridLayout(1, 3, 2, 0));
        zoomControls.add(plus);
        zoomControls.add(minus);
        zoomControls.add(fit);
        return zoomControls;
    }

    private void fitToView() {
        MutableTransformer vt = vv.getRenderContext().getMultiLayerTransformer()
                .getTransformer(Layer.VIEW);
        @SuppressWarnings("unchecked")
        MutableTransformer lt = vv.getRenderContext().getMultiLayerTransformer()
                .getTransformer(Layer.LAYOUT);
        // Both transforms are reset first, so the scale below replaces earlier zooms and pans
        // instead of compounding them.
        vt.setToIdentity();
        lt.setToIdentity();

        Rectangle2D bounds = null;
        // The bounds span the scene positions, starting as a 1x1 rectangle at the first one. With
        // no scenes the bounds stay null and only the reset is applied.
        for (Scene v : graphLayout.getGraph().getVertices()) {
            Point2D p = graphLayout.transform(v);
            if (bounds == null) {
                bounds = new Rectangle2D.Double(p.getX(), p.getY(), 1, 1);
            } else {
                bounds.add(p);
            }
        }
        // A viewer that has not been laid out yet has zero width or height. In that case only the
        // reset and the repaint happen.
        if (bounds != null && vv.getWidth() > 0 && vv.getHeight() > 0) {
            // Pads the bounds by 100 pixels on the left and right and 50 pixels on the top and
            // bottom around the scene positions.
            bounds.setRect(bounds.getX() - 100, bounds.getY() - 50,
                    bounds.getWidth() + 200, bounds.getHeight() + 100);
            // The scale is capped at 1, so small graphs are never enlarged. For example, padded
            // bounds of 1200x500 in a 600x500 viewer give min(1, min(600/1200, 500/500)) = 0.5.
            double scale = Math.min(1,
                    Math.min(vv.getWidth() / bounds.getWidth(), vv.getHeight() / bounds.getHeight()));
            vt.scale(scale, scale, new Point2D.Double(0, 0));
            vt.translate(vv.getWidth() / (2 * scale) - bounds.getCenterX(),
                    vv.getHeight() / (2 * scale) - bounds.getCenterY());
        }
        vv.repaint();
    }

    /** normal editor navigation: double click open normally... */
    private MouseListener doubleClickHandler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // JemmyCall means Jemmy use MouseButton 0...
            //workaround to 'simulate' jemmy doubleclicks:
            // Test drivers deliver clicks without a button
            boolean jemmyCall = (e.getButton() == MouseEvent.NOBUTTON);
            // A click without a button counts as both left and right: a double one opens the
            // scene, and a single one asks for the popup. A left double click opens and a right
            // single click asks for the popup, while other buttons or counts do nothing.
            if ((jemmyCall || e.getButton() == MouseEvent.BUTTON1) && e.getClickCount() == 2) {
                // getVertex returns null when the click misses every scene, and the null check
                // then skips the controller.
                Scene scene = vv.getPickSupport().getVertex(vv.getGraphLayout(),
                        e.getPoint().x, e.getPoint().y);
                if (scene != null && sceneController != null) {
                    sceneController.open(QuestGraphFrame.this, scene);
                }
            } else if ((jemmyCall || e.getButton() == MouseEvent.BUTTON3) && e.getClickCount() == 1) {
                Scene scene = vv.getPickSupport().getVertex(vv.getGraphLayout(),
                        e.getPoint().x, e.getPoint().y);
                if (scene != null && sceneController != null) {
                    // The JPopupMenu that popupMenu returns is not used here.
                    sceneController.popupMenu(QuestGraphFrame.this, scene, e);
                }
            }
        }

    };

    /**
     * is called when window is closed
     */
    @Override
    public boolean close() {
        // The Editor is told first, and close then always returns true, so closing is never
        // refused.
        org.ralratia.aoqml.Editor.frameClosed(this);
        return true;
    }

    public Quest getQuest() {
        return quest;
    }

    public void saveQuest(File selectedFile) {
        try {
            // The zip holds an entry named .aoqml-editor with the quest config, followed by one
            // entry per scene name, named after the scene with .xml appended and holding that
            // scene's source.
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(selectedFile));

            out.putNextEntry(new ZipEntry(".aoqml-editor"));
            out.write(quest.getConfigAsBytes());

            for ( String scene : quest.getSceneNames() ) {
                out.putNextEntry(new ZipEntry(scene + ".xml"));
                out.write(quest.getSceneSource(scene).getBytes());
            }

            out.close();
        } catch (IOException e) {
            // Any I/O failure is rethrown unchecked, with the target's absolute path in the
            // message and the cause attached.
            throw new RuntimeException("Die Quest konnte nicht in die Datei '" + selectedFile.getAbsolutePath()
                    + "' gezippt werden: " + e.getMessage(), e);
        }

    }

    /**
     * For example, a scene with valid XML and uninitialised variables gets "ein korrektes AOQML
     * Dokument (enthält uninitialisierte Variablen)". Invalid XML appends the XML errors instead,
     * and a scene without a document gets no suffix.
     */
    Transformer<Scene, String> sceneToTooltipTransformer = (Scene s) -> {
        String tip = "Szene '" + s.getName() + "' hat "
                + (s.isDocument() ? (s.isValidXML() ? "ein korrektes" : "ein defektes") : "noch kein")
                + " AOQML Dokument";
        if (s.isDocument()) {
            if (!s.isValidXML()) {
                tip += " (" + s.getXmlErrors() + ")";
            } else if (s.hasUninitializedVariables()) {
                tip += " (enthält uninitialisierte Variablen)";
            }
        }
        return tip;
    };
}
