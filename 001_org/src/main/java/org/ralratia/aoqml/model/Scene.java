package org.ralratia.aoqml.model;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Pair;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Scene {
    private Quest quest;
    private String name;
    private Point2D position;
	private SceneDocument doc;
	private boolean endOfQuest;
	private Boolean isLibraryScene;
	private String shortHTML;
	private boolean hasVariableIncludes;
	private final Set<String> initializedVars = new HashSet<>();
	private final Set<String> referencedVars = new HashSet<>();
	
	public Scene(Quest quest, String sceneName) {
		this.quest = quest;
		setName(sceneName);
		hasVariableIncludes = false;
	}

	private void setName(String sceneName) {
		name = sceneName;
	}

	public String getName() {
		return name;
	}

	public Quest getQuest() {
		return quest;
	}

	public void setPosition(Point2D location) {
		this.position = location;
		if(location != null) {
			Quest quest = getQuest();
			if(quest != null) {
				quest.saveConfig();
			}
		}
	}

	public Point2D getPosition() {
		return position;
	}

	public void addItemSelect(Scene nextScene) {
		getQuest().getGraph().addEdge(new ItemSelectRelation(), this, nextScene);
	}
	public void addTake(Scene nextScene) {
		getQuest().getGraph().addEdge(new TakeRelation(), this, nextScene);
	}
	public void addChoice(Scene nextScene) {
		getQuest().getGraph().addEdge(new ChoiceRelation(), this, nextScene);
	}
	public void addGo(Scene nextScene) {
		getQuest().getGraph().addEdge(new GoRelation(), this, nextScene);
	}
	public void addPending(Scene nextScene) {
		getQuest().getGraph().addEdge(new PendingRelation(), this, nextScene);
	}
	public void addInclude(Scene includeScene) {
		getQuest().getGraph().addEdge(new IncludeRelation(includeScene), this, includeScene);
	}

	public String getSource() throws IOException {
		return quest.getSceneSource(getName());
	}

	public void setSource(String source) throws IOException {
		releaseOutRelations();
	    doc = null;
	    shortHTML = null;
	    isLibraryScene = null;
	    quest.setSceneSource(getName(), source);
	    getDocument(); // refresh doc and isLibraryScene
	}

	private void releaseOutRelations() {
		quest.flushConfig();
		Graph<Scene, Relation> graph = quest.getGraph();
		Collection<Relation> outRelations;
		while((outRelations = graph.getOutEdges(this)) != null && outRelations.size() > 0) {
			Relation rel = outRelations.iterator().next();
			Pair<Scene> endPoints = graph.getEndpoints(rel);
			if(endPoints.getFirst() != this) {
				throw new RuntimeException("I did not expect reverse relations, sorry");
			}
			Scene other = endPoints.getSecond();
			graph.removeEdge(rel);
			
			// remove orphaned scene (as long as no document is behind other)
		    if(other.isOrphaned() && !other.isDocument()) {
		    	graph.removeVertex(other);
		    }
		}
	}

	public SceneDocument getDocument() {
		if(doc == null) {
			File sceneSourceFile = this.quest.getSceneSourceFile(name);
			if(sceneSourceFile == null)
				return null;
			try {
				Quest quest = getQuest();
				quest.setDefaultPositionAnchor(getPosition());
				doc = quest.getSceneDoc(getName());
	
				if(doc != null && doc.getDom() != null) {
					if(!hasSameLetterCaseInFileSystem(sceneSourceFile)) {
						String errorMessage = "Namenskonflikt bezüglich Groß-/Kleinschreibung im "
								+ "Dateisystem - bitte target='...' Referenzen prüfen!";
						doc.addErrorMessage("Namenskonflikt bezüglich Groß-/Kleinschreibung im Dateisystem - bitte target='...' Referenzen prüfen!");
					}
					isLibraryScene = isLibraryScene(doc.getDom());
					scanItemSelectTags(quest, doc);
					scanTakeTags(quest, doc);
					scanChoiceTags(quest, doc);
					scanGoTags(quest, doc);
					scanPathTags(quest, doc);
					scanIncludeTags(quest, doc);
					scanQuestTags(quest, doc);
					scanVariables(doc);
				}
			} catch (Exception exc) {
				System.err.println("Exception: " + exc);
				System.err.println("scene '" + getName() + "': invalid XML");
			}
		}
	    
		return doc;
	}

	private boolean hasSameLetterCaseInFileSystem(File file) {
		File[] sceneFilesInFileSystem = file.getParentFile().listFiles((dir, name) -> file.getName().equals(name));
		return sceneFilesInFileSystem != null && sceneFilesInFileSystem.length > 0;
	}

	private void scanQuestTags(Quest quest, SceneDocument doc) {
		NodeList nodes = doc.getDom().getElementsByTagName("quest");
	    endOfQuest = false;
	    for (int n = 0; n < nodes.getLength(); n++) {
	    	Node node = nodes.item(n);
	    	String status = node.getAttributes().getNamedItem("status").getNodeValue();
	    	endOfQuest = 
					status.equals("rejected") ||
					status.equals("aborted") ||
					status.equals("finished") ||
					status.equals("failed") ||
					status.equals("ended");
	    	if(!endOfQuest && !status.equals("running") && !status.equals("pending")
	    			&& !status.equals("continue") && !status.equals("")) {
	    		throw new RuntimeException("unknown quest state '" + status + "'");
	    	}
	    	Node targetNode = node.getAttributes().getNamedItem("target");
	    	if(null != targetNode) {
	    		String target = targetNode.getNodeValue();
				if(target != null && target.length() != 0) {
					Scene targetScene = quest.getScene(this, target, true);
					addPending(targetScene);
				}
	    	}
	    }
	}

	private void scanVariables(SceneDocument doc) {
		initializedVars.clear();
		referencedVars.clear();
		scanVariables(null, doc.getDom().getChildNodes());
	}
	
	private void scanVariables(String parentTag, NodeList nodes) {
		for (int n = 0; n < nodes.getLength(); n++) {
	    	Node node = nodes.item(n);
	    	short type = node.getNodeType();
	    	if(type == Node.TEXT_NODE) {
				referencedVars.addAll(findStringInterpolations(node.getNodeValue()));
			} else if(type == Node.ATTRIBUTE_NODE) {
				referencedVars.addAll(findStringInterpolations(node.getNodeValue()));
			} else if(type == Node.ELEMENT_NODE) {
		    	String tag = node.getNodeName();
		    	class Element {
		    		private final String tag;
		    		private String parentTag = null;
		    		private String attributeName = "name";
					private String prefix = "";
		    		
		    		public Element(String tag) {
		    			this.tag = tag;
		    		}
					public Element attribute(String attributeName) {
						this.attributeName = attributeName;
						return this;
					}
					public Element child(String tagName) {
						return new Element(tagName).forParent(tag);
					}
					public Element prefix(String prefix) {
						this.prefix = prefix;
						return this;
					}
					public boolean isTag(String tag) {
						return this.tag.equals(tag);
					}
					public boolean inParent(String parentTag) {
						return this.parentTag == null || this.parentTag.equals(parentTag);
					}
					public Optional<String> varName(Node node) {
						return Optional.ofNullable(node.getAttributes().getNamedItem(attributeName))
								.map(Node::getNodeValue)
								.filter(attribValue -> !attribValue.isEmpty())
								.map(attribValue -> prefix + attribValue)
								.filter(attribValue -> !attribValue.contains("$")); // may be ${name}, ignore that
					}
					private Element forParent(String parentTag) {
						this.parentTag = parentTag;
						return this;
					}
		    	}
				Stream.of(
					new Element("countdown"),
					new Element("get"),
					new Element("fetch"),
					new Element("has"),
					new Element("take").attribute("from").prefix("sys:inventory."),
					new Element("drop").attribute("to").prefix("sys:inventory."),
					new Element("switch"),
					new Element("switch").child("case"),
					new Element("hero").attribute("by-challenge").prefix("sys:dice."),
					new Element("inventar").child("items"),
					new Element("inventory").child("items"),
					new Element("item"),
					new Element("if"),
					new Element("replay").prefix("sys:retain:")
				   )
					.filter(element -> 
						element.isTag(tag)
						&& element.inParent(parentTag))
					.forEach(element -> 
					element.varName(node)
						.ifPresent(referencedVars::add))
				;
				Stream.of(
					new Element("set"),
					new Element("for").attribute("name"),
					new Element("store"),
					new Element("input"),
					new Element("challenge").prefix("sys:dice."),
					new Element("inventar").prefix("sys:inventory."),
					new Element("inventory").prefix("sys:inventory."),
					new Element("retain").prefix("sys:retain:")
				   )
					.filter(element -> 
						element.isTag(tag)
						&& element.inParent(parentTag))
					.forEach(element -> 
					element.varName(node)
						.ifPresent(initializedVars::add))
				;
				scanVariables(tag, node.getChildNodes());
				scanVariables(tag, valueNodesOf(node.getAttributes()));
	    	} else {
	    		scanVariables(parentTag, node.getChildNodes());
	    	}
		}
	}
	
	private NodeList valueNodesOf(NamedNodeMap attributes) {
		List<Node> nodes = new ArrayList<>();
		for (int n = 0; n < attributes.getLength(); n++) {
			nodes.add(attributes.item(n));
		}
		return new NodeList() {

			@Override
			public Node item(int index) {
				return nodes.get(index);
			}

			@Override
			public int getLength() {
				return nodes.size();
			}
			
		};
	}

	private List<String> findStringInterpolations(String text) {
		List<String> varNames = new ArrayList<>();
		if(text != null) {
			int pos = text.indexOf("${");
			while(pos >= 0) {
				String varName = text.substring(pos+2, text.indexOf('}', pos+2));
				varNames.add(varName);
				pos = text.indexOf("${", pos+1);
			}
		}
		return varNames;
	}

	private boolean isLibraryScene(Document dom) {
		NodeList nodes = dom != null ? dom.getElementsByTagName("scene") : null;
		if(nodes != null && nodes.getLength() > 0) {
	    	Node node = nodes.item(0);
			Node libAttrib = node.getAttributes().getNamedItem("lib");
			return libAttrib != null && libAttrib.getNodeValue().equals("true");
		} else {
			return false;
		}
	}

	private void scanTagsForTargetAttribute(Quest quest, SceneDocument doc, String tag, TargetCallback targetCallback) {
		boolean includeSubQuests = !quest.separateSubQuests();
		getName();
		NodeList nodes = doc.getDom().getElementsByTagName(tag);
	    for (int n = 0; n < nodes.getLength(); n++) {
	    	Node node = nodes.item(n);
	    	Node targetNode = node.getAttributes().getNamedItem("target");
	    	if(targetNode != null) {
	    		String target = targetNode.getNodeValue();
				if(target != null && target.length() != 0) {
					if(target.charAt(0) == '$') {
						hasVariableIncludes = true;
					} else {
						if(includeSubQuests || !this.getName().contains("/")) {
							Scene targetScene = quest.getScene(this, target, true);
							targetCallback.addTarget(targetScene);
						}
					}
				}
	    	}
	    }
	}

	private void scanIncludeTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "include", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addInclude(targetScene);
			}
			
		});
	}

	private void scanItemSelectTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "item-select", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addItemSelect(targetScene);
			}
			
		});
	}

	private void scanTakeTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "take", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addTake(targetScene);
			}
			
		});
	}

	private void scanGoTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "go", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addGo(targetScene);
			}
			
		});
	}

	private void scanChoiceTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "choice", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addChoice(targetScene);
			}
			
		});
	}

	private void scanPathTags(Quest quest, SceneDocument doc) {
		scanTagsForTargetAttribute(quest, doc, "path", new TargetCallback() {

			@Override
			protected void addTarget(Scene targetScene) {
				Scene.this.addChoice(targetScene);
			}
			
		});
	}


	public Document getDOM() {
		SceneDocument doc = getDocument();
		if(doc == null) {
			return null;
		} else {
			return doc.getDom();
		}
	}

	public boolean isDocument() {
		return quest.getSceneSourceFile(name) != null;
	}

	public boolean isValid() {
		return isValidXML() && !hasUninitializedVariables();
	}

	public boolean isValidXML() {
		return getDocument().isValid();
	}

	@Override
	public String toString() {
		return name;
	}

	public Collection<? extends String> getInitializedVars() {
		return initializedVars;
	}
	
	public boolean hasUninitializedVariables() {
		Set<String> allVars = quest.getAllVars();
		return referencedVars.stream()
				.anyMatch(referencedVar -> !allVars.contains(referencedVar));
	}

	public Collection<? extends String> getUninitializedVariables() {
		Set<String> allVars = quest.getAllVars();
		return referencedVars.stream()
				.filter(referencedVar -> !allVars.contains(referencedVar))
				.collect(Collectors.toSet());
	}
	
	public boolean isVarInitialized(String referencedVar) {
		return initializedVars.contains(referencedVar);
	}
	public boolean isOrphaned() {
	    if(name.equals("start"))
	    	return false;
		Graph<Scene, Relation> graph = quest.getGraph();
		Collection<Relation> relations = graph.getInEdges(this);
		return relations == null || relations.size() == 0;
	}
	public boolean isDeadEnd() {
		
		if(isQuestEnd())
			return false;
		if(hasVariableIncludes)
			return false;
		
		Graph<Scene, Relation> graph = quest.getGraph();
		
		// a scene that is reached only by includes is no dead end
		Collection<Relation> inRelations = graph.getInEdges(this);
	    boolean onlyInclude = true;
	    int includeCount = 0;
	    for(Relation inRel : inRelations) {
		    if ((inRel instanceof IncludeRelation)) {
		    	includeCount++;
		    } else {
		    	onlyInclude = false;
		    }
	    }
	    if(includeCount > 0 && onlyInclude) {
	    	return false;
	    }
	    
		Collection<Relation> outRelations = graph.getOutEdges(this);
		if(outRelations == null || outRelations.size() == 0) {
			return true;
		}
		for(Relation rel : outRelations) {
			Pair<Scene> endPoints = graph.getEndpoints(rel);
			if(endPoints.getFirst() != this) {
				throw new RuntimeException("I did not expect reverse relations, sorry");
			}
			Scene other = endPoints.getSecond();
		    if(this == other) {
		    	// self loop, ignored
		    } else if ((rel instanceof IncludeRelation)) {
		    	// include is dead end exactly if the target is a dead end
		    	if(!other.isDeadEnd()) {
		    		return false;
		    	}
		    } else if ((rel instanceof ChoiceRelation)
		    		|| (rel instanceof GoRelation)
		    		|| (rel instanceof PendingRelation)
		    		|| (rel instanceof TakeRelation)
		    		|| (rel instanceof ItemSelectRelation)) {
		    	return false;
		    } else {
		    	throw new RuntimeException("unknown relation type");
		    }
		}
		return true;
	}
	public boolean isQuestEnd() {
		return endOfQuest;
	}
	public boolean isQuestStart() {
		return name.equals("start");
	}
	public boolean isDeadStart() {
		if(!name.equals("start")) {
			return false;
		}
		Document dom = getDOM();
		if(dom == null) {
			return true; // invalid document
		}
	    NodeList nodes = dom.getElementsByTagName("quest");
	    for (int n = 0; n < nodes.getLength(); n++) {
	    	Node statusAttr = nodes.item(n).getAttributes().getNamedItem("status");
	    	if(statusAttr != null&& statusAttr.getNodeValue().equals("running"))
	    		return false;
	    }
		return true; // no quests marked as running.
	}

	public String getShortHTML() {
		if(shortHTML == null) {
			String name = this.name;
			shortHTML = "<html><body>"
					+ "<div style='padding:2px 2px 4px 2px; border: 2px solid #b37700;'>&nbsp;"
					+ name
					+ "&nbsp;</div></body></html>";
		}
		return shortHTML;
	}

	public boolean isLibraryScene() {
		if(isLibraryScene == null) {
			getDocument(); // calculates as well
		}
		return isLibraryScene != null && isLibraryScene;
	}
	
	public String getPath() {
		String[] pathAndName = this.name.split("/", 2);
		if(pathAndName.length == 2) {
			return pathAndName[0];
		}
		return null;
	}

	public String getXmlErrors() {
		return getDocument().getErrorMessage();
	}

	private static abstract class TargetCallback {
		protected abstract void addTarget(Scene targetScene);
	}
	
}
