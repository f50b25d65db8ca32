package org.ralratia.aoqml.model;

import java.util.List;

import org.w3c.dom.Document;

public class SceneDocument {

	private String errorMessage;
	private Document dom;
	private List<Integer> errorlines;
	
	public SceneDocument(Document dom) {
		this.dom = dom;
		this.errorMessage = "";
		this.errorlines = null;
	}
	/**
	 * 
	 * @param dom may be <b>null</b>
	 * @param errorMessage <b>null</b> or <b>""</b> mean 'valid document',
	 *  anything else indicates an XML parsing error.
	 * @param errorlines may be <b>null</b>
	 */
	public SceneDocument(Document dom, String errorMessage, List<Integer> errorlines) {
		this.dom = dom;
		this.errorMessage = errorMessage;
		this.errorlines = errorlines;
	}
	/**
	 * Get the error message, if any.
	 * @return <b>null</b> or empty if no errors occurred during DOM
	 *  creation.
	 */
	public String getErrorMessage() {return this.errorMessage;}
	/**
	 * Get the DOM document. If unable to build the DOM, this may be <b>null</b>;
	 * in such cases see error message and errorlines.
	 * @return (may be <b>null</b>)
	 */
	public Document getDom() {return this.dom;}
	/**
	 * Get list of error lines: possibly the line numbers where the DOM builder
	 * encountered errors.
	 * @return List of line numbers, or <b>null</b> if not available.
	 */
	public List<Integer> getErrorlines() {return this.errorlines;}

	/**
	 * Convenience method to check for error messages: if a non-<b>null</b> and
	 * non-empty string is contained in {@link #getErrorMessage()}, this convenience
	 * flag returns <b>false</b>.
	 * @return <b>true</b> if no errors, <b>false</b> on errors
	 */
	public boolean isValid() {
		if (this.errorMessage != null && !this.errorMessage.equals("")) {
			return false;
		}
		return true;
	}

}
