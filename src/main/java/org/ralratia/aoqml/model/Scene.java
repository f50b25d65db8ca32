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

/**
 * Eine Szene einer Quest: ein Knoten im Quest-Graphen, der auf einer XML-Datei
 * beruht. Beim Laden werden die ausgehenden Relationen und die verwendeten
 * Variablen ermittelt.
 */
public class Scene {
    /** Die Quest, zu der die Szene gehoert */
    private Quest quest;
    /** Name der Szene (ggf. mit Pfadpraefix) */
    private String name;
    /** Position der Szene im Editor */
    private Point2D position;
    /** Die geladene Szene samt DOM und Fehlermeldungen */
    private SceneDocument doc;
    /** Ob die Szene die Quest beendet (z. B. "aborted", "finished") */
    private boolean endOfQuest;
    /** Ob die Szene als Bibliotheksszene (lib="true") markiert ist */
    private Boolean isLibraryScene;
    /** HTML-Darstellung des Namens (fuer Anzeige) */
    private String shortHTML;
    /** Ob die Szene ein Ziel mit variablem Namen (${...}) enthaelt */
    private boolean hasVariableIncludes;
    /**
     * Filled by scanVariables on each load and cleared first, so a reload drops names no longer
     * used.
     */
    private final Set<String> initializedVars = new HashSet<String>();
    private final Set<String> referencedVars = new HashSet<String>();

    public Scene(Quest quest, String sceneName) {
        this.quest = quest;
        setName(sceneName);
        hasVariableIncludes = false;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Quest getQuest() {
        return quest;
    }

    /** Setzt die Position und speichert die Konfiguration der Quest. */
    public void setPosition(Point2D position) {
        this.position = position;
        // Setting null clears the position without saving the config.
        if (position != null) {
            Quest quest = getQuest();
            if (quest != null) {
                quest.saveConfig();
            }
        }

    }

    public Point2D getPosition() {
        return position;
    }

    /**
     * Fuegt eine 'item-select'-Relation von dieser Szene zur Ziel-Szene ein.
     */
    public void addItemSelect(Scene target) {
        quest.getGraph().addEdge(new ItemSelectRelation(), this, target);
    }

    /**
     * Fuegt eine 'take'-Relation von dieser Szene zur Ziel-Szene ein.
     */
    public void addTake(Scene target) {
        quest.getGraph().addEdge(new TakeRelation(), this, target);
    }

    /**
     * Fuegt eine 'choice'-Relation von dieser Szene zur Ziel-Szene ein.
     */
    public void addChoice(Scene target) {
        quest.getGraph().addEdge(new ChoiceRelation(), this, target);
    }

    /**
     * Fuegt eine 'go'-Relation von dieser Szene zur Ziel-Szene ein.
     */
    public void addGo(Scene target) {
        quest.getGraph().addEdge(new GoRelation(), this, target);
    }

    /**
     * Fuegt eine 'pending'-Relation von dieser Szene zur Ziel-Szene ein.
     */
    public void addPending(Scene target) {
        quest.getGraph().addEdge(new PendingRelation(), this, target);
    }

    /**
     * Fuegt eine Inkludierung von dieser Szene zur Ziel-Szene ein.
     */
    public void addInclude(Scene target) {
        // The include relation also holds its target.
        getQuest().getGraph().addEdge(new IncludeRelation(target), this, target);
    }


    public String getSource() throws IOException {
        return quest.getSceneSource(getName());
    }

    public void setSource(String source) throws IOException {
        // Old out-edges go before the reload; otherwise the rescan would add every relation a
        // second time. The caches are reset so getDocument parses the new source.
        releaseOutRelations();
        doc = null;
        shortHTML = null;
        isLibraryScene = null;
        quest.setSceneSource(getName(), source);
        getDocument(); // Szene neu laden und Relationen neu aufbauen
    }

    /**
     * Entfernt alle ausgehenden Relationen dieser Szene aus dem Graphen. Ziel-Szenen,
     * die danach verwaist sind und keine Datei haben, werden ebenfalls entfernt.
     */
    private void releaseOutRelations() {
        // Flushing first stores the current positions, so target scenes removed below and
        // recreated by the rescan get them back.
        quest.flushConfig();
        Graph<Scene, Relation> graph = quest.getGraph();
        Collection<Relation> outRelations;
        // The out-edges are fetched again each round because removing an edge changes them; the
        // loop ends on null or empty.
        while ((outRelations = graph.getOutEdges(this)) != null && outRelations.size() > 0) {
            Relation rel = outRelations.iterator().next();
            Pair<Scene> endPoints = graph.getEndpoints(rel);
            if (endPoints.getFirst() != this) {
                throw new RuntimeException("I did not expect reverse relations, sorry");
            }
            Scene target = endPoints.getSecond();
            graph.removeEdge(rel);
            // remove orphaned scene (as long as no document is behind other)
            if (target.isOrphaned() && !target.isDocument())
                graph.removeVertex(target);
        }
    }

    public SceneDocument getDocument() {
        // Parsed once and cached until setSource resets doc. A scene without a file caches nothing
        // and is looked up again on the next call.
        if (doc == null) {
            File file = this.quest.getSceneSourceFile(name);
            if (file == null) {
                return null;
            }

            try {
                Quest quest = getQuest();
                // Target scenes created while scanning are placed beside this scene by the quest.
                quest.setDefaultPositionAnchor(getPosition());
                this.doc = quest.getSceneDoc(getName());
                if (doc != null) {
                    Document dom = doc.getDom();
                    if (dom != null) {
                        // Szene korrekt geladen - ergaenzende Analysen
                        if (!hasSameLetterCaseInFileSystem(file)) {
                            // The file was found but no directory entry has exactly its name, so
                            // the name differs only in case and target references may not match.
                            doc.addErrorMessage("Namenskonflikt bezüglich Groß-/Kleinschreibung im Dateisystem - bitte target='...' Referenzen prüfen!");
                        }
                        isLibraryScene = isLibraryScene(dom);
                        // The scans run only on a parsed DOM; a scene that fails to parse gets no
                        // out-relations.
                        scanItemSelectTags(quest, doc);
                        scanTakeTags(quest, doc);
                        scanChoiceTags(quest, doc);
                        scanGoTags(quest, doc);
                        scanPathTags(quest, doc);
                        scanIncludeTags(quest, doc);
                        scanQuestTags(quest, doc);
                        scanVariables(doc);
                    }
                }
            } catch (Exception exc) {
                // Any failure, e.g. an unknown quest state, is only logged; doc stays set, so
                // relations added so far remain and the scene is not parsed again.
                System.err.println("Exception: " + exc);
                System.err.println("scene '" + getName() + "': invalid XML");
            }
        }
        return doc;
    }

    private boolean hasSameLetterCaseInFileSystem(File file) {
        // Matches only an entry with exactly the same name, so a case-only match yields none.
        File[] sceneFilesInFileSystem = file.getParentFile().listFiles((dir, name) -> file.getName().equals(name));
        return sceneFilesInFileSystem != null && sceneFilesInFileSystem.length > 0;
    }

    /**
     * Durchsucht den DOM nach '<quest>'-Tags. Der Status bestimmt, ob die Szene die
     * Quest beendet; ein 'target' erzeugt eine 'pending'-Relation.
     */
    private void scanQuestTags(Quest quest, SceneDocument doc) {
        NodeList nodeList = doc.getDom().getElementsByTagName("quest");
        // Each quest tag overwrites the flag, so only the last one counts: "finished" then
        // "running" gives false.
        endOfQuest = false;
        for (int n = 0; n < nodeList.getLength(); n++) {
            Node node = nodeList.item(n);
            Node status = node.getAttributes().getNamedItem("status");
            String state = status == null ? "" : status.getNodeValue();
            endOfQuest = (state.equals("rejected")
                    || state.equals("aborted")
                    || state.equals("finished")
                    || state.equals("failed")
                    || state.equals("ended"));

            // An unknown status throws; getDocument catches and logs it.
            if (!(endOfQuest
                    || state.equals("running")
                    || state.equals("pending")
                    || state.equals("continue")
                    || state.equals("")))
                throw new RuntimeException("unknown quest state '" + state + "'");

            Node targetItem = node.getAttributes().getNamedItem("target");
            if (null != targetItem) {
                String target = targetItem.getNodeValue();
                if (target == null || target.length() == 0)
                    continue;
                // Pending relations are added even with separate sub-quests, unlike the targets in
                // scanTagsForTargetAttribute.
                Scene targetScene = quest.getScene(this, target, true);
                addPending(targetScene);
            }
        }
    }

    /**
     * Ermittelt die in der Szene referenzierten und initialisierten Variablen.
     */
    private void scanVariables(SceneDocument doc) {
        initializedVars.clear();
        referencedVars.clear();
        scanVariables(null, doc.getDom().getChildNodes());
    }

    private void scanVariables(String parentTag, NodeList nodes) {
        for (int n = 0; n < nodes.getLength(); n++) {
            Node node = nodes.item(n);
            short nodeType = node.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                // Text and attribute values count only their ${...} placeholders as referenced.
                referencedVars.addAll(findStringInterpolations(node.getNodeValue()));
            } else if (nodeType == Node.ATTRIBUTE_NODE) {
                referencedVars.addAll(findStringInterpolations(node.getNodeValue()));
            } else if (nodeType == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();

                // Describes a tag whose attribute names a variable; by default the attribute is
                // "name", with no prefix and any parent.
                class Element {
                    private final String tag;
                    private String parentTag = null;
                    private String attributeName = "name";
                    private String prefix = "";

                    public Element(final String tag) {
                        this.tag = tag;
                    }

                    public Element attribute(final String attributeName) {
                        this.attributeName = attributeName;
                        return this;
                    }

                    public Element child(final String tag) {
                        // Matches the new tag only directly inside this tag: new
                        // Element("switch").child("case") matches case within switch.
                        return new Element(tag).forParent(this.tag);
                    }

                    public Element prefix(final String prefix) {
                        this.prefix = prefix;
                        return this;
                    }

                    public boolean isTag(final String nodeName) {
                        return tag.equals(nodeName);
                    }

                    public boolean inParent(final String parentTag) {
                        return this.parentTag == null || this.parentTag.equals(parentTag);
                    }

                    public Optional<String> varName(final Node node) {
                        // An empty value or one with a placeholder yields nothing; take from="bag"
                        // yields "sys:inventory.bag".
                        return Optional.ofNullable(node.getAttributes().getNamedItem(attributeName))
                                .map(Node::getNodeValue)
                                .filter(attribValue -> !attribValue.isEmpty())
                                .map(attribValue -> prefix + attribValue)
                                .filter(name -> !name.contains("$")); // Namen mit Platzhaltern sind nicht statisch bestimmbar
                    }

                    private Element forParent(final String parentTag) {
                        this.parentTag = parentTag;
                        return this;
                    }
                }

                // Tags, die Variablen referenzieren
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
                                new Element("replay").prefix("sys:retain:"))
                        .filter(element -> element.isTag(nodeName) && element.inParent(parentTag))
                        .forEach(element -> element.varName(node).ifPresent(referencedVars::add));

                // Tags, die Variablen initialisieren
                Stream.of(
                                new Element("set"),
                                new Element("for").attribute("name"),
                                new Element("store"),
                                new Element("input"),
                                new Element("challenge").prefix("sys:dice."),
                                new Element("inventar").prefix("sys:inventory."),
                                new Element("inventory").prefix("sys:inventory."),
                                new Element("retain").prefix("sys:retain:"))
                        .filter(element -> element.isTag(nodeName) && element.inParent(parentTag))
                        .forEach(element -> element.varName(node).ifPresent(initializedVars::add));

                // Subtags und Attributwerte prüfen
                scanVariables(nodeName, node.getChildNodes());
                // Attribute nodes are recursed into with the element's name as parent, so
                // placeholders in attribute values count as referenced.
                scanVariables(nodeName, valueNodesOf(node.getAttributes()));
            } else {
                // Other node types pass the parent tag on unchanged.
                scanVariables(parentTag, node.getChildNodes());
            }
        }
    }

    private NodeList valueNodesOf(NamedNodeMap attributes) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        for (int n = 0; n < attributes.getLength(); n++) {
            nodes.add(attributes.item(n));
        }
        // Wraps the attributes in a NodeList so the same recursion can walk them.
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

    private List<String> findStringInterpolations(String nodeValue) {
        List<String> varNames = new ArrayList<String>();
        if (nodeValue != null) {
            // alle Platzhalter der Form ${...} sammeln
            int pos = nodeValue.indexOf("${");
            while (pos >= 0) {
                // Collects the text between "${" and the next '}': "a ${x} b ${y}" gives x and y.
                String varName = nodeValue.substring(pos + 2, nodeValue.indexOf('}', pos + 2));
                varNames.add(varName);
                pos = nodeValue.indexOf("${", pos + 1);
            }
        }
        return varNames;
    }

    /**
     * Prueft, ob das erste '<scene>'-Tag das Attribut lib="true" traegt.
     */
    private boolean isLibraryScene(Document dom) {
        // Only the first scene tag is checked, and lib must be exactly "true".
        NodeList nodeList = dom != null ? dom.getElementsByTagName("scene") : null;
        if (nodeList != null && nodeList.getLength() > 0)
        {
            Node node = nodeList.item(0);
            Node libAttrib = node.getAttributes().getNamedItem("lib");
            return libAttrib != null && libAttrib.getNodeValue().equals("true");
        }
        return false;
    }

    /**
     * Durchsucht den DOM nach Tags mit 'target'-Attribut und meldet die Ziel-Szenen
     * an den Callback. Variable Ziele (beginnend mit '$') werden nur vermerkt.
     */
    private void scanTagsForTargetAttribute(Quest quest, SceneDocument doc, String tag, TargetCallback callback) {
        // With separate sub-quests, a scene inside a subdirectory gets no relations from these
        // tags.
        boolean includeSubQuests = !quest.separateSubQuests();
        String sceneName = getName();
        NodeList nodeList = doc.getDom().getElementsByTagName(tag);
        for (int n = 0; n < nodeList.getLength(); n++) {
            Node node = nodeList.item(n);
            Node targetItem = node.getAttributes().getNamedItem("target");
            if (targetItem != null) {
                String target = targetItem.getNodeValue();
                if (target == null || target.length() == 0)
                    continue;

                // A target starting with '$' is known only at runtime; it only sets the flag,
                // which keeps isDeadEnd false.
                if (target.charAt(0) == '$') {
                    hasVariableIncludes = true;
                } else {
                    if (includeSubQuests || !sceneName.contains("/")) {
                        // Resolves relative to this scene's directory and creates the target scene
                        // if it does not exist.
                        Scene targetScene = quest.getScene(this, target, true);
                        callback.addTarget(targetScene);
                    }
                }
            }
        }
    }

    /**
     * Lets one scan routine add a different relation type per tag.
     */
    private abstract static class TargetCallback {
        protected abstract void addTarget(Scene scene);
    }

    /**
     * Durchsucht den DOM nach `<include>`-Tags.
     */
    private void scanIncludeTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "include", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                Scene.this.addInclude(scene);
            }
        });
    }

    /**
     * Durchsucht den DOM nach `<item-select>`-Tags.
     */
    private void scanItemSelectTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "item-select", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                Scene.this.addItemSelect(scene);
            }
        });
    }

    /**
     * Durchsucht den DOM nach `<take>`-Tags.
     */
    private void scanTakeTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "take", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                Scene.this.addTake(scene);
            }
        });
    }

    /**
     * Durchsucht den DOM nach `<go>`-Tags.
     */
    private void scanGoTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "go", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                Scene.this.addGo(scene);
            }
        });
    }

    /**
     * Durchsucht den DOM nach `<choice>`-Tags.
     */
    private void scanChoiceTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "choice", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                Scene.this.addChoice(scene);
            }
        });
    }

    /**
     * Durchsucht den DOM nach `<path>`-Tags; diese werden wie 'choice' behandelt.
     */
    private void scanPathTags(Quest quest, SceneDocument doc) {
        scanTagsForTargetAttribute(quest, doc, "path", new TargetCallback() {
            @Override
            protected void addTarget(Scene scene) {
                // Path tags produce choice relations, the same as choice tags.
                Scene.this.addChoice(scene);
            }
        });
    }

    /**
     * Liefert den DOM der Szene oder null, wenn sie nicht geladen werden kann.
     */
    public Document getDOM() {
        SceneDocument doc = getDocument();
        return doc == null ? null : doc.getDom();
    }

    /**
     * Liefert `true`, wenn zu der Szene eine Quelldatei existiert.
     */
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
        // A variable counts as initialized if it is global or set in any scene of the quest, not
        // only in this one.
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

    public boolean isVarInitialized(String name) {
        return initializedVars.contains(name);
    }

    /**
     * Eine Szene ist verwaist, wenn keine Relation auf sie zeigt. Die Startszene
     * ist nie verwaist.
     */
    public boolean isOrphaned() {
        // "start" is never orphaned, so deleteScene never removes it.
        if (name.equals("start"))
            return false;
        Graph<Scene, Relation> graph = quest.getGraph();
        Collection<Relation> inRelations = graph.getInEdges(this);
        return inRelations == null || inRelations.size() == 0;
    }

    /**
     * Eine Szene ist eine Sackgasse, wenn sie die Quest nicht beendet und von ihr
     * kein Weg weiterfuehrt. Nur inkludierte Szenen gelten nicht als Sackgasse.
     */
    public boolean isDeadEnd() {
        if (isQuestEnd())
            return false;
        // Variable targets are unknown, so such a scene is never called a dead end.
        if (hasVariableIncludes)
            return false;
        Graph<Scene, Relation> graph = quest.getGraph();
        Collection<Relation> inRelations = graph.getInEdges(this);
        // a scene that is reached only by includes is no dead end
        boolean onlyInclude = true;
        int includeCount = 0;
        for (Relation inRel : inRelations) {
            if (inRel instanceof IncludeRelation) {
                includeCount++;
            } else {
                onlyInclude = false;
            }
        }
        // Reached only by includes means not a dead end; a single other in-edge makes the
        // out-edges decide.
        if (includeCount > 0 && onlyInclude)
            return false;

        Collection<Relation> outRelations = graph.getOutEdges(this);
        if (outRelations == null || outRelations.size() == 0) {
            return true;
        }
        for (Relation rel : outRelations) {
            Pair<Scene> endPoints = graph.getEndpoints(rel);
            if (endPoints.getFirst() != this) {
                throw new RuntimeException("I did not expect reverse relations, sorry");
            }
            Scene target = endPoints.getSecond();
            // self loop, ignored
            if (this == target)
                continue;

            // An include leads on only if its target does.
            if (rel instanceof IncludeRelation) {
                // include is dead end exactly if the target is a dead end
                if (!target.isDeadEnd())
                    return false;
            } else if (rel instanceof ChoiceRelation
                    || rel instanceof GoRelation
                    || rel instanceof PendingRelation
                    || rel instanceof TakeRelation
                    || rel instanceof ItemSelectRelation) {
                return false;
            } else {
                // Every relation type must be listed here, or this check throws.
                throw new RuntimeException("unknown relation type");
            }
        }
        return true;
    }



    /**
     * Liefert `true`, wenn die Szene die Quest beendet.
     */
    public boolean isQuestEnd() {
        return endOfQuest;
    }

    public boolean isQuestStart() {
        return name.equals("start");
    }

    /**
     * Die Startszene ist ein toter Start, wenn sie keine Quest mit Status
     * "running" setzt oder nicht geladen werden kann.
     */
    public boolean isDeadStart() {
        if (!name.equals("start"))
            return false;

        // Loads the scene if it was not loaded yet.
        Document dom = getDOM();
        if (dom == null)
            return true; // invalid document

        NodeList nodeList = dom.getElementsByTagName("quest");
        for (int n = 0; n < nodeList.getLength(); n++) {
            Node node = nodeList.item(n);
            Node status = node.getAttributes().getNamedItem("status");
            // One quest tag with status "running" is enough.
            if (status != null) {
                if (status.getNodeValue().equals("running")) {
                    return false;
                }
            }
        }
        return true; // no quests marked as running.
    }

    public String getShortHTML() {
        // Built once; setSource resets it.
        if (shortHTML == null) {
            shortHTML = "<html><body>"
                    + "<div style='padding:2px 2px 4px 2px; border: 2px solid #b37700;'>&nbsp;"
                    + name + "&nbsp;"
                    + "</div>"
                    + "</body></html>";
        }
        return shortHTML;
    }

    /**
     * Liefert `true`, wenn die Szene als Bibliotheksszene markiert ist; laedt die
     * Szene bei Bedarf.
     */
    public boolean isLibraryScene() {
        if (isLibraryScene == null) {
            getDocument(); // calculates as well
        }
        // Stays false when the scene has no file or failed before the flag was computed.
        return isLibraryScene != null && isLibraryScene;
    }

    public String getPath() {
        // Only the first segment counts: "sub/deeper/x" gives "sub", "x" gives null.
        String[] split = name.split("/", 2);
        return split.length == 2 ? split[0] : null;
    }

    public String getXmlErrors() {
        return getDocument().getErrorMessage();
    }
}
