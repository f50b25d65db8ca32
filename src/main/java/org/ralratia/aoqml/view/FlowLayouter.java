package org.ralratia.aoqml.view;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Pair;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.ralratia.aoqml.model.Relation;
import org.ralratia.aoqml.model.Scene;

/**
 * Computes a deterministic "flow" layout for the scene graph: scenes are
 * assigned to layers by the longest path leading to them, ordered within
 * each layer to reduce edge crossings (barycenter heuristic), and moved
 * towards the average position of their neighbours. Unlike a force-directed
 * layout this places scenes from quest starts to quest ends, so edges leaving
 * quest endings point back upward to earlier scenes.
 *
 * <p>The layout is pure (it only reads the graph) and seed-free, so the same
 * graph always yields the same positions.
 */
public final class FlowLayouter {

	/** The direction in which the flow runs. */
	public enum Direction {
		/** Layers flow from top to bottom. */
		TOP_DOWN,
		/** Layers flow from left to right. */
		LEFT_RIGHT
	}

	/** Minimum gap between two side-by-side nodes in a layer. */
	static final double INTRA_GAP = 50d;
	/** Gap between two layers of nodes. */
	static final double LAYER_GAP = 90d;
	/** Extent of the invisible nodes of edges spanning several layers. */
	static final double DUMMY_EXTENT = 10d;

	/**
	 * One sweep is a top-down pass followed by a bottom-up pass.
	 */
	private static final int SWEEPS = 4;
	/**
	 * Even passes align against predecessors, odd passes against successors; three passes end on
	 * predecessors.
	 */
	private static final int ALIGN_PASSES = 3;

	/**
	 * Every map and set here is keyed by name, so two scenes with equal names count as one scene.
	 * Edge, by contrast, compares scenes through Scene's equals and hashCode.
	 */
	private static final Comparator<Scene> BY_NAME = Comparator.comparing(Scene::getName);

	private FlowLayouter() {
	}

	/**
	 * Computes the flow positions of all scenes of the graph.
	 *
	 * @param graph     the scene graph; only read, never modified
	 * @param nodeSize  the size of each scene node
	 * @param direction the flow direction
	 * @return the position of each scene; empty for an empty graph
	 */
	public static Map<Scene, Point2D> layout(
			Graph<Scene, Relation> graph,
			Function<Scene, Dimension> nodeSize,
			Direction direction) {
		List<Scene> vertices = sortedVertices(graph);
		if (vertices.isEmpty()) {
			// A fresh mutable map, of the same type as the non-empty result.
			return new LinkedHashMap<>();
		}
		SortedMap<Scene, SortedSet<Scene>> succ = collapsedEdges(graph, vertices);
		Set<Edge> backEdges = findBackEdges(vertices, succ);
		Map<Scene, Integer> layerOf = assignLayers(vertices, succ, backEdges);

		List<List<Cell>> layers = buildLayers(vertices, succ, backEdges, layerOf);
		orderCells(layers);
		return placeCells(layers, nodeSize, direction);
	}

	/**
	 * Finds a deterministic set of edges whose removal makes the graph acyclic
	 * along the layering computed by {@link #assignLayers(Graph)}: among others
	 * every edge pointing up to an earlier level within the same strongly
	 * connected component.
	 */
	static Set<Edge> findBackEdges(Graph<Scene, Relation> graph) {
		List<Scene> vertices = sortedVertices(graph);
		return findBackEdges(vertices, collapsedEdges(graph, vertices));
	}

	/**
	 * Assigns each scene the length of the longest path leading to it.
	 * Edges participating in cycles (see {@link #findBackEdges(Graph)}) are
	 * ignored, hence the remaining ones always point downwards.
	 */
	static Map<Scene, Integer> assignLayers(Graph<Scene, Relation> graph) {
		List<Scene> vertices = sortedVertices(graph);
		SortedMap<Scene, SortedSet<Scene>> succ = collapsedEdges(graph, vertices);
		return assignLayers(vertices, succ, findBackEdges(vertices, succ));
	}

	/**
	 * The scenes in a stable alphabetical order, so that equal-quality
	 * solutions are always chosen in the same way.
	 */
	private static List<Scene> sortedVertices(Graph<Scene, Relation> graph) {
		List<Scene> vertices = new ArrayList<>(graph.getVertices());
		vertices.sort(BY_NAME);
		return vertices;
	}

	/**
	 * Builds a deterministic set of the edges between distinct scenes;
	 * parallel relations are collapsed (they would merely draw a second,
	 * identically placed line) and self-loops are ignored.
	 */
	private static SortedMap<Scene, SortedSet<Scene>> collapsedEdges(
			Graph<Scene, Relation> graph,
			List<Scene> vertices) {
		SortedMap<Scene, SortedSet<Scene>> succ = new TreeMap<>(BY_NAME);
		for (Scene vertex : vertices) {
			succ.put(vertex, new TreeSet<>(BY_NAME));
		}
		for (Relation relation : graph.getEdges()) {
			Pair<Scene> endpoints = graph.getEndpoints(relation);
			// Identity comparison: only a relation whose two ends are the same object is a
			// self-loop.
			if (endpoints.getFirst() != endpoints.getSecond()) {
				// Both endpoints must be among the vertices, or this lookup yields null.
				succ.get(endpoints.getFirst()).add(endpoints.getSecond());
			}
		}
		return succ;
	}

	/**
	 * The BFS roots: quest starts first, then all other scenes nothing points
	 * at, each group in alphabetical order. Scenes not reachable from these
	 * roots are seeded later in the same order.
	 */
	private static List<Scene> initialRoots(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ) {
		Set<Scene> hasIncoming = new TreeSet<>(BY_NAME);
		// When called from findBackEdges, this graph already lacks the quest-end edges, so their
		// targets may become roots.
		for (SortedSet<Scene> targets : succ.values()) {
			hasIncoming.addAll(targets);
		}
		List<Scene> roots = new ArrayList<>();
		for (Scene vertex : vertices) {
			if (vertex.isQuestStart()) {
				roots.add(vertex);
			}
		}
		for (Scene vertex : vertices) {
			// Quest starts were added above even when something points at them.
			if (!vertex.isQuestStart() && !hasIncoming.contains(vertex)) {
				roots.add(vertex);
			}
		}
		return roots;
	}

	/**
	 * Breaks the cycles of the graph by removing edges that point "up".
	 *
	 * <p>An edge is first removed when a quest-ending scene points back to a
	 * scene that is no quest ending within its own strongly connected
	 * component. Afterwards a BFS from the roots assigns a level to every
	 * scene; edges within one strongly connected component that lead to an
	 * earlier level are removed as well. Finally a DFS removes one edge of
	 * every cycle that still remains.
	 */
	private static Set<Edge> findBackEdges(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ) {
		Set<Edge> backEdges = new HashSet<>();

		// An edge from a quest ending back into its own cycle leads backwards
		// in the flow, so it is removed.
		Map<Scene, Integer> fullComponent = stronglyConnectedComponents(vertices, succ);
		for (Scene from : vertices) {
			for (Scene to : succ.get(from)) {
				// This test uses the components of the graph before any removal.
				if (fullComponent.get(from).equals(fullComponent.get(to)) && from.isQuestEnd()
						&& !to.isQuestEnd()) {
					backEdges.add(new Edge(from, to));
				}
			}
		}

		SortedMap<Scene, SortedSet<Scene>> kept = without(succ, backEdges);
		List<Scene> roots = initialRoots(vertices, kept);
		// Levels come from the graph without the quest-end edges removed above.
		Map<Scene, Integer> level = bfsLevels(vertices, kept, roots);
		// Components are recomputed after the quest-end removals, since those removals may have
		// split a component apart.
		Map<Scene, Integer> component = stronglyConnectedComponents(vertices, kept);
		for (Scene from : vertices) {
			for (Scene to : kept.get(from)) {
				// Edges between different components already run one way along the condensation
				// and never close a cycle, so only edges inside one component are candidates.
				if (component.get(from).equals(component.get(to))
						&& level.get(to) < level.get(from)) {
					backEdges.add(new Edge(from, to));
				}
			}
		}

		Set<Scene> gray = new TreeSet<>(BY_NAME);
		Set<Scene> done = new TreeSet<>(BY_NAME);
		for (Scene root : roots) {
			if (!done.contains(root)) {
				// Roots now include the scenes that bfsLevels seeded.
				breakResidualCycles(root, succ, backEdges, gray, done);
			}
		}
		// Scenes unreachable from every root are covered here, in alphabetical order.
		for (Scene vertex : vertices) {
			if (!done.contains(vertex)) {
				breakResidualCycles(vertex, succ, backEdges, gray, done);
			}
		}
		return backEdges;
	}

	/**
	 * Copies the graph without the given edges; every scene keeps a key, possibly with an empty
	 * target set.
	 */
	private static SortedMap<Scene, SortedSet<Scene>> without(
			SortedMap<Scene, SortedSet<Scene>> succ,
			Set<Edge> removed) {
		SortedMap<Scene, SortedSet<Scene>> kept = new TreeMap<>(BY_NAME);
		for (Map.Entry<Scene, SortedSet<Scene>> entry : succ.entrySet()) {
			SortedSet<Scene> targets = new TreeSet<>(BY_NAME);
			for (Scene to : entry.getValue()) {
				if (!removed.contains(new Edge(entry.getKey(), to))) {
					targets.add(to);
				}
			}
			kept.put(entry.getKey(), targets);
		}
		return kept;
	}

	/** A BFS level for every reachable scene; unreachable scenes are added to roots. */
	private static Map<Scene, Integer> bfsLevels(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ,
			List<Scene> roots) {
		Map<Scene, Integer> level = new TreeMap<>(BY_NAME);
		Deque<Scene> queue = new ArrayDeque<>();
		for (Scene root : roots) {
			level.put(root, 0);
			queue.add(root);
		}
		for (;;) {
			while (!queue.isEmpty()) {
				Scene from = queue.remove();
				for (Scene to : succ.get(from)) {
					if (!level.containsKey(to)) {
						level.put(to, level.get(from) + 1);
						queue.add(to);
					}
				}
			}
			// Scenes not reachable from any root: seed them like additional roots.
			Scene extra = vertices.stream().filter(v -> !level.containsKey(v)).findFirst().orElse(null);
			if (extra == null) {
				return level;
			}
			// This appends to the caller's list, so the roots of findBackEdges also get these
			// seeds and the residual DFS starts from them in the same order.
			roots.add(extra);
			level.put(extra, 0);
			queue.add(extra);
		}
	}

	/** Tarjan's algorithm; components are numbered in reverse topological order. */
	private static Map<Scene, Integer> stronglyConnectedComponents(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ) {
		SccState state = new SccState();
		for (Scene vertex : vertices) {
			if (!state.index.containsKey(vertex)) {
				tarjan(vertex, succ, state);
			}
		}
		return state.component;
	}

	/** Mutable state of Tarjan's strongly connected components algorithm. */
	private static final class SccState {
		final Map<Scene, Integer> index = new TreeMap<>(BY_NAME);
		final Map<Scene, Integer> lowlink = new TreeMap<>(BY_NAME);
		final Map<Scene, Integer> component = new TreeMap<>(BY_NAME);
		final Deque<Scene> stack = new ArrayDeque<>();
		final Set<Scene> onStack = new TreeSet<>(BY_NAME);
		int nextIndex = 0;
		int nextComponent = 0;
	}

	/** One recursive step of Tarjan's algorithm, starting at the given scene. */
	private static void tarjan(
			Scene vertex,
			SortedMap<Scene, SortedSet<Scene>> succ,
			SccState state) {
		state.index.put(vertex, state.nextIndex);
		state.lowlink.put(vertex, state.nextIndex);
		state.nextIndex++;
		state.stack.push(vertex);
		state.onStack.add(vertex);
		for (Scene next : succ.get(vertex)) {
			if (!state.index.containsKey(next)) {
				tarjan(next, succ, state);
				// A finished child's lowlink can lower this scene's own lowlink.
				state.lowlink.merge(vertex, state.lowlink.get(next), Math::min);
			} else if (state.onStack.contains(next)) {
				// A target still on the stack belongs to the current component; its index bounds
				// the lowlink.
				state.lowlink.merge(vertex, state.index.get(next), Math::min);
			}
		}
		// This scene is the root of a component; everything above it on the stack forms that
		// component.
		if (state.lowlink.get(vertex).equals(state.index.get(vertex))) {
			Scene member;
			do {
				member = state.stack.pop();
				state.onStack.remove(member);
				state.component.put(member, state.nextComponent);
			} while (member != vertex);
			state.nextComponent++;
		}
	}

	/** Removes one edge per residual cycle via a recursive depth-first search in white/gray/black coloring. */
	private static void breakResidualCycles(
			Scene vertex,
			SortedMap<Scene, SortedSet<Scene>> succ,
			Set<Edge> backEdges,
			Set<Scene> gray,
			Set<Scene> done) {
		gray.add(vertex);
		// The full successor set is walked, but edges already marked as back edges are skipped, so
		// they never count again.
		for (Scene next : succ.get(vertex)) {
			if (backEdges.contains(new Edge(vertex, next))) {
				continue;
			}
			// A gray target lies on the current DFS path, so this edge closes a cycle; removing it
			// is enough for that cycle.
			if (gray.contains(next)) {
				backEdges.add(new Edge(vertex, next));
			} else if (!done.contains(next)) {
				breakResidualCycles(next, succ, backEdges, gray, done);
			}
		}
		gray.remove(vertex);
		done.add(vertex);
	}

	/**
	 * Assigns each scene the length of the longest incoming path (Kahn's
	 * algorithm, ignoring the back edges).
	 */
	private static Map<Scene, Integer> assignLayers(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ,
			Set<Edge> backEdges) {
		// Every scene reaches the ready queue only if the non-back edges are acyclic; a scene left
		// on a cycle would get no layer, and buildLayers would fail unboxing its missing entry.
		Map<Scene, Integer> pendingPreds = new TreeMap<>(BY_NAME);
		for (Scene vertex : vertices) {
			pendingPreds.put(vertex, 0);
		}
		for (Scene from : vertices) {
			for (Scene to : succ.get(from)) {
				if (!backEdges.contains(new Edge(from, to))) {
					pendingPreds.merge(to, 1, Integer::sum);
				}
			}
		}

		Map<Scene, Integer> layer = new TreeMap<>(BY_NAME);
		Deque<Scene> ready = new ArrayDeque<>();
		for (Scene vertex : vertices) {
			if (pendingPreds.get(vertex) == 0) {
				layer.put(vertex, 0);
				ready.add(vertex);
			}
		}
		while (!ready.isEmpty()) {
			Scene from = ready.remove();
			for (Scene to : succ.get(from)) {
				if (backEdges.contains(new Edge(from, to))) {
					continue;
				}
				// The maximum over all predecessors is final once the last one is processed,
				// giving the longest path: with edges a>b, a>c and c>b, b ends in layer 2.
				layer.merge(to, layer.get(from) + 1, Math::max);
				if (pendingPreds.merge(to, -1, Integer::sum) == 0) {
					ready.add(to);
				}
			}
		}
		return layer;
	}

	/**
	 * A node inside a layer: a real scene, or a dummy node which carries an
	 * edge spanning several layers through its layer (Sugiyama).
	 */
	private static final class Cell {
		final Scene scene; // null for dummy nodes
		final String sortKey;
		final List<Cell> preds = new ArrayList<>();
		final List<Cell> succs = new ArrayList<>();
		/**
		 * Size across the flow: node width or height, or DUMMY_EXTENT.
		 */
		double extent;
		/**
		 * Center coordinate across the flow.
		 */
		double pos;
		double barycenter;
		/**
		 * Index within the layer; valid only after refreshOrder.
		 */
		int order;

		Cell(Scene scene, String sortKey) {
			this.scene = scene;
			this.sortKey = sortKey;
		}
	}

	private static List<List<Cell>> buildLayers(
			List<Scene> vertices,
			SortedMap<Scene, SortedSet<Scene>> succ,
			Set<Edge> backEdges,
			Map<Scene, Integer> layerOf) {
		// Layers are numbered from 0, so the count is the highest layer plus one.
		int layerCount = 0;
		for (Scene vertex : vertices) {
			layerCount = Math.max(layerCount, layerOf.get(vertex) + 1);
		}
		List<List<Cell>> layers = new ArrayList<>();
		for (int i = 0; i < layerCount; i++) {
			layers.add(new ArrayList<>());
		}
		Map<Scene, Cell> cellOf = new TreeMap<>(BY_NAME);
		for (Scene vertex : vertices) {
			Cell cell = new Cell(vertex, vertex.getName());
			cellOf.put(vertex, cell);
			layers.get(layerOf.get(vertex)).add(cell);
		}
		for (Scene from : vertices) {
			for (Scene to : succ.get(from)) {
				if (backEdges.contains(new Edge(from, to))) {
					continue;
				}
				Cell tail = cellOf.get(from);
				// Edges always point downwards here, so a from-layer of 1 and a to-layer of 4
				// yields dummies in layers 2 and 3, chained from tail to target.
				for (int i = layerOf.get(from) + 1; i < layerOf.get(to); i++) {
					// The leading \0 sorts dummies before real scenes on ties.
					Cell dummy = new Cell(null, "\0" + from.getName() + ">" + to.getName() + ":" + i);
					layers.get(i).add(dummy);
					link(tail, dummy);
					tail = dummy;
				}
				link(tail, cellOf.get(to));
			}
		}
		return layers;
	}

	private static void link(Cell from, Cell to) {
		from.succs.add(to);
		to.preds.add(from);
	}

	/**
	 * Sorts each layer with the barycenter heuristic: top-down sweeps by
	 * predecessors, bottom-up sweeps by successors. Ties are broken by the
	 * sort key, which makes the final order deterministic.
	 */
	private static void orderCells(List<List<Cell>> layers) {
		if (layers.isEmpty()) {
			return;
		}
		// Quest-start scenes come first in the top layer, then all other
		// cells, each group in alphabetical order.
		layers.get(0).sort(Comparator.comparing(
				(Cell cell) -> cell.scene == null || !cell.scene.isQuestStart()).thenComparing(cell -> cell.sortKey));
		// Barycenters read neighbour.order, so the top layer's indices must be set before the
		// first sort below.
		refreshOrder(layers.get(0));
		for (int i = 1; i < layers.size(); i++) {
			sortByBarycenter(layers.get(i), true);
		}
		for (int sweep = 0; sweep < SWEEPS; sweep++) {
			for (int i = 1; i < layers.size(); i++) {
				sortByBarycenter(layers.get(i), true);
			}
			for (int i = layers.size() - 2; i >= 0; i--) {
				sortByBarycenter(layers.get(i), false);
			}
		}
	}

	private static void sortByBarycenter(List<Cell> layer, boolean byPreds) {
		for (int i = 0; i < layer.size(); i++) {
			Cell cell = layer.get(i);
			List<Cell> neighbors = byPreds ? cell.preds : cell.succs;
			// A cell without neighbours uses its own index, which mixes positions in this layer
			// with neighbour indices in the adjacent one.
			cell.barycenter = neighbors.isEmpty()
					? i // keeps its current position
					: neighbors.stream().mapToInt(neighbor -> neighbor.order).average().getAsDouble();
		}
		// The sort key breaks ties between equal barycenters; dummy keys include the layer index,
		// so no two cells in a layer share one.
		layer.sort(Comparator
				.comparingDouble((Cell cell) -> cell.barycenter)
				.thenComparing(cell -> cell.sortKey));
		refreshOrder(layer);
	}

	private static void refreshOrder(List<Cell> layer) {
		for (int i = 0; i < layer.size(); i++) {
			layer.get(i).order = i;
		}
	}

	private static Map<Scene, Point2D> placeCells(
			List<List<Cell>> layers,
			Function<Scene, Dimension> nodeSize,
			Direction direction) {
		// The flow coordinate: the cumulative biggest node extent of the layers
		// above, so the next layer starts LAYER_GAP below the biggest node of
		// its predecessor layer.
		double[] flowPos = new double[layers.size()];
		double previousHalf = 0;
		for (int i = 0; i < layers.size(); i++) {
			double maxAlongFlow = 0;
			for (Cell cell : layers.get(i)) {
				if (cell.scene == null) {
					cell.extent = DUMMY_EXTENT;
					continue;
				}
				Dimension size = nodeSize.apply(cell.scene);
				// Extent is the size across the flow: the width for TOP_DOWN, the height for
				// LEFT_RIGHT.
				cell.extent = direction == Direction.TOP_DOWN ? size.getWidth() : size.getHeight();
				maxAlongFlow = Math.max(
						maxAlongFlow,
						direction == Direction.TOP_DOWN ? size.getHeight() : size.getWidth());
			}
			// Example, TOP_DOWN with tallest heights 40 and 60: layer 0 sits at 20, layer 1 at 20
			// + 20 + 90 + 30 = 160. A layer of only dummies counts as height 0.
			flowPos[i] = i == 0
					? maxAlongFlow / 2
					: flowPos[i - 1] + previousHalf + LAYER_GAP + maxAlongFlow / 2;
			previousHalf = maxAlongFlow / 2;
		}

		for (List<Cell> layer : layers) {
			packLayer(layer);
		}
		// Balancing: each cell moves to the average of its neighbours while the
		// order of the cells of a layer stays fixed. Sweeps alternate to pull
		// cells against their predecessors and successors.
		for (int pass = 0; pass < ALIGN_PASSES; pass++) {
			if (pass % 2 == 0) {
				for (int i = 1; i < layers.size(); i++) {
					alignLayer(layers.get(i), true);
				}
			} else {
				for (int i = layers.size() - 2; i >= 0; i--) {
					alignLayer(layers.get(i), false);
				}
			}
		}

		// Collected by name, so the returned LinkedHashMap iterates in alphabetical order.
		Map<Scene, Point2D> positions = new TreeMap<>(BY_NAME);
		for (int i = 0; i < layers.size(); i++) {
			for (Cell cell : layers.get(i)) {
				if (cell.scene != null) {
					positions.put(
							cell.scene,
							direction == Direction.TOP_DOWN
									? new Point2D.Double(cell.pos, flowPos[i])
									: new Point2D.Double(flowPos[i], cell.pos));
				}
			}
		}
		return new LinkedHashMap<>(positions);
	}

	/** Packs a layer greedily so no two cells overlap. */
	private static void packLayer(List<Cell> layer) {
		for (int i = 0; i < layer.size(); i++) {
			// Example with extents 100 and 60: the first center is 50, the second 50 + 50 + 50 +
			// 30 = 180.
			layer.get(i).pos = i == 0 ? layer.get(i).extent / 2 : minPos(layer, i);
		}
	}

	/** The smallest non-overlapping position for the cell at index i, given its predecessor. */
	private static double minPos(List<Cell> layer, int i) {
		Cell previous = layer.get(i - 1);
		return previous.pos + previous.extent / 2 + INTRA_GAP + layer.get(i).extent / 2;
	}

	/** Moves every cell to the average of its neighbours, then pushes overlapping cells apart. */
	private static void alignLayer(List<Cell> layer, boolean byPreds) {
		for (Cell cell : layer) {
			List<Cell> neighbors = byPreds ? cell.preds : cell.succs;
			if (!neighbors.isEmpty()) {
				// Cells without neighbours in this direction keep their current position.
				cell.pos = neighbors.stream().mapToDouble(neighbor -> neighbor.pos).average().getAsDouble();
			}
		}
		// The mean is taken before packing, so the shift below restores the center the averaging
		// produced.
		double desiredMean = mean(layer);
		for (int i = 1; i < layer.size(); i++) {
			// Packing only pushes cells rightwards, so their order within the layer never changes.
			layer.get(i).pos = Math.max(layer.get(i).pos, minPos(layer, i));
		}
		// The packing shifts the whole block to the right; shift it back to the
		// desired center so that no layer drifts within the diagram.
		double drift = mean(layer) - desiredMean;
		for (Cell cell : layer) {
			cell.pos -= drift;
		}
	}

	private static double mean(List<Cell> layer) {
		return layer.stream().mapToDouble(cell -> cell.pos).average().orElse(0);
	}

	/** A directed edge between two scenes, used to mark removed edges. */
	record Edge(Scene from, Scene to) {
	}
}
