/*
 * Holds a quest as a graph whose vertices are scenes and whose edges are relations, and leaves
 * scene sources, scene names, config bytes and the quest path to subclasses. Scenes are found by
 * exact name. Names given relative to a referring scene are first resolved against that scene's
 * path, and missing scenes can be created on demand through addScene. Variable names are a fixed
 * global list joined with the names each scene in the graph reports as initialized.
 */
package org.ralratia.aoqml.model;

import edu.uci.ics.jung.graph.Graph;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.ralratia.aoqml.util.UISettingsManager;
import org.ralratia.aoqml.view.QuestGraph;

public abstract class Quest {

	private final boolean separateSubQuests;

	private final String name;
	/**
	 * Built with a reference to this quest during field initialization, before the constructor
	 * body has set name or separateSubQuests.
	 */
	private final Graph <Scene, Relation> graph = new QuestGraph(this);
	private String notes;

	/** Ob die Szenen-Fenster der Quest die Schnipsel bzw. die Notizen zeigen */
	public boolean snippetsInGUI;
	public boolean notesInGUI;

	public Quest(String name) {
		this.name = name;
		// Read once here; separateSubQuests() returns this stored value instead of asking the
		// settings again.
		this.separateSubQuests = new UISettingsManager().separateSubQuests();
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public abstract String getSceneSource(String sceneName) throws IOException;
	public abstract void setSceneSource(String sceneName, String source) throws IOException;
	public abstract File getSceneSourceFile(String sceneName);

	public SceneDocument getSceneDoc(String sceneName) {
		return null;
	}

	public Scene addScene(String sceneName) {
		return addScene(new Scene(this, sceneName));
	}

	/**
	 * Returns null when the graph does not add the vertex, as when an equal scene is already
	 * present, so callers must check for null.
	 */
	public Scene addScene(Scene scene) {
		if(graph.addVertex(scene))
			return scene;
		else
			return null;
	}

	/**
	 * Only scenes for which isOrphaned() holds are removed; otherwise the graph is unchanged and
	 * false is returned.
	 */
	public boolean deleteScene(Scene scene) {
		if(!scene.isOrphaned()) {
			return false;
		}
		getGraph().removeVertex(scene);
		return true;
	}

	/**
	 * With a referer, path "a/b" and name "../c" become "a/b/../c" and then "a/c". The lookup is a
	 * linear scan, and with create false a missing scene yields null.
	 */
	public Scene getScene(Scene referer, String name, boolean create) {
		if(referer != null) {
			name = completeName(referer.getPath(), name);
		}
	    for (Scene scene : graph.getVertices()) {
	        if(scene.getName().equals(name))
	        	return scene;
	    }
	    if(create) {
	    	return addScene(name);
	    } else {
	    	return null;
	    }

	}

	/**
	 * A new set is built from the fixed names on each call.
	 */
	public Set<String> getGlobalVars() {
	    return Stream.of(
		    "param",
		    "ort_ziel",
		    "sys:heroes",
		    "Lichtquelle",
		    "Vielblatt_einnahme_held",
		    "gossenfunktion_brandzeichen",
		    "jagdhund_pirsch_bonus",
		    "jagdhund_name",
		    "jagdhund_hunger",
		    "jagdlizenz_kaiserreich",
		    "jagdlizenz_allgemein",
		    "satt",
		    "hauskatze_name",
		    "alkohol_angeheitert",
		    "alkohol_betrunken",
		    "alkohol_volltrunken",
		    "wasser_getrunken",
		    "wasserschlauch_fuellung",
		    "papagei_beschreibung",
		    "papagei_beziehung",
		    "papagei_geschlecht",
		    "papagei_lieblingsfutter",
		    "papagei_name",
		    "papagei_schlaf",
		    "papagei_sprechen-1",
		    "papagei_sprechen-2",
		    "papagei_sprechen-3",
		    "papagei_sprechen-4",
		    "papagei_sprechen-5",
		    "papagei_sprechen-6",
		    "papagei_sprechen-7",
		    "papagei_sprechen-8",
		    "papagei_sprechen-9",
		    "papagei_sprechen-10",
		    "Trokhanor_Barilasch",
		    "Zwergenbart_geraubt",
		    "Zwergenfreund",
		    "LdDZ_Dunkelzwergenmantel_Dieb",
		    "LdDZ_Malinor_Reihe",
		    "LdDZ_Zwergenkopfgeld",
		    "askaian-der-wandelnde-weg-begleiter",
		    "askaian-der-wandelnde-weg-begleiter-name",
		    "hagenvh_charukin_tattoo",
		    "cvkkocheneinf_var"
			)
	    	.collect(Collectors.toSet());
	}

	/**
	 * Union over every scene in the graph; a name set up in several scenes appears once.
	 */
	public Set<String> getInitializedVars() {
		Set<String> vars = new HashSet<>();
	    for(Scene scene : getGraph().getVertices()) {
	    	vars.addAll(scene.getInitializedVars());
	    }
	    return vars;
	}

	public Set<String> getAllVars() {
		return Stream.concat(
				getGlobalVars().stream(), 
				getInitializedVars().stream())
				.collect(Collectors.toSet());
	}
	
	/**
	 * Joins path and name with a slash, then repeatedly removes a segment followed by "/../" until
	 * nothing changes. For example, "x/y/../../z" becomes "x/../z" and then "z". A null path
	 * leaves the name as given.
	 */
	protected static String completeName(String path, String name) {
		if(path != null) {
			name = path + "/" +name;
			String before;
			boolean repeat = true;
			while(repeat) {
				before = name;
				name = before.replaceAll("[^/]+/\\.\\./", "");
				repeat = !name.equals(before);
			}
		}
		return name;
	}

	public Graph<Scene, Relation> getGraph() {
		return graph;
	}

	public void setDefaultPositionAnchor(Point2D position) {
	}

	void saveConfig() {
		// do nothing
	}

	void loadConfig() {
		// do nothing
	}

	/**
	 * Saves first, then loads; both steps do nothing unless overridden.
	 */
	public void flushConfig() {
		saveConfig();
		loadConfig();
	}

	public abstract String[] getSceneNames();
	
	public abstract byte[] getConfigAsBytes();

	/**
	 * A quest named "Foo" gives Foo.zip in the directory named by java.io.tmpdir.
	 */
	public File defaultZipFile() {
		return new File(new File(System.getProperty("java.io.tmpdir")), getName() + ".zip");
	}

	public abstract File getPath();

	public String getTitle() {
		UISettingsManager settings = new UISettingsManager();
		if(settings.uploadedQuestPath() != null) {
			String uploadedQuestPath = settings.uploadedQuestPath().getAbsolutePath();
			String thisQuestPath = getPath().getAbsolutePath();
			// The length check leaves a quest whose path equals the upload folder itself to the
			// plain name.
			if(thisQuestPath.length() > uploadedQuestPath.length()
					&& thisQuestPath.startsWith(uploadedQuestPath)) {
				return settings.uploadedQuestPath().getName()
						+ thisQuestPath.substring(uploadedQuestPath.length()).replace('\\', '/');
			}
		}
		return getName();
	}

	public boolean separateSubQuests() {
		return separateSubQuests;
	}	

}
