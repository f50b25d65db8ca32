package org.ralratia.aoqml.model;

import java.util.List;

import org.w3c.dom.Document;

public class SceneDocument {
	private Document dom;
	private String errorMessage;
	private List<Integer> errorlines;

	public SceneDocument(Document dom) {
		this.dom = dom;
		this.errorMessage = null;
		this.errorlines = null;
	}
	
	public SceneDocument(Document dom, String errorMessage, List<Integer> errorlines) {
		this.dom = dom;
		this.errorMessage = errorMessage;
		this.errorlines = errorlines;
	}
	
	public void addErrorMessage(String newMessage) {
		errorMessage = errorMessage == null ? newMessage : errorMessage + "\n" + newMessage;
	}

	public boolean hasErrorMessage() {
		return getErrorMessage() == null || getErrorMessage().trim().equals("");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Document getDom() {
		return dom;
	}

	public List<Integer> getErrorlines() {
		return errorlines;
	}

	public boolean isValid() {
		return errorMessage == null || errorMessage.equals("");
	}

}
