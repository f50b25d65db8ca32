package org.ralratia.aoqml.model;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Holds a parsed DOM along with optional error details. Errors are located either by a list of
 * line numbers or by one file, line and column, depending on the constructor used.
 */
public class SceneDocument {
	private Document dom;
	private String errorMessage;
	private List<Integer> errorlines;
	private String errorInFile;
	private Integer errorInLine;
	private Integer errorInColumn;

	/**
	 * Error message, file, line and column all stay null, so the document counts as valid.
	 */
	public SceneDocument(Document dom) {
		this.dom = dom;
		this.errorMessage = null;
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

	public SceneDocument(Document dom, String errorMessage, String errorInFile, Integer errorInLine, Integer errorInColumn) {
		this.dom = dom;
		this.errorMessage = errorMessage;
		this.errorInFile = errorInFile;
		this.errorInLine = errorInLine;
		this.errorInColumn = errorInColumn;
	}
	
	public void addErrorMessage(String newMessage) {
		// The first message is stored as is. Later messages are appended after a newline. An
		// existing empty message still gets a leading newline.
		errorMessage = errorMessage == null ? newMessage : errorMessage + "\n" + newMessage;
	}

	/**
	 * Unlike isValid, this treats a message of only whitespace as no error.
	 */
	public boolean hasErrorMessage() {
		return getErrorMessage() != null && !getErrorMessage().trim().equals("");
	}

	/**
	 * Get the error message, if any.
	 * @return <b>null</b> or empty if no errors occurred during DOM
	 *  creation.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorInFile() {
		return errorInFile;
	}

	public Integer getErrorInLine() {
		return errorInLine;
	}

	public Integer getErrorInColumn() {
		return errorInColumn;
	}

	/**
	 * Get the DOM document. If unable to build the DOM, this may be <b>null</b>;
	 * in such cases see error message and errorlines.
	 * @return (may be <b>null</b>)
	 */
	public Document getDom() {
		return dom;
	}

	/**
	 * Get list of error lines: possibly the line numbers where the DOM builder
	 * encountered errors.
	 * @return List of line numbers, or <b>null</b> if not available.
	 */
	public List<Integer> getErrorlines() {
		return errorlines;
	}

	/**
	 * Convenience method to check for error messages: if a non-<b>null</b> and
	 * non-empty string is contained in {@link #getErrorMessage()}, this convenience
	 * flag returns <b>false</b>.
	 * @return <b>true</b> if no errors, <b>false</b> on errors
	 */
	public boolean isValid() {
		// Only null or exactly "" count as valid. A message of only spaces makes this false.
		return errorMessage == null || errorMessage.equals("");
	}

}
