/*
 * Implements the DOM Document interface with no behaviour, for code that needs some Document
 * instance but never its content. Object results are null, boolean results false, short results 0,
 * and void methods do nothing, so nothing set on it can be read back.
 */
package org.ralratia.aoqml.model;

import org.w3c.dom.*;

/**
 * An empty {@link Document} for tests: every method does nothing.
 */
public class XMLDocumentMock implements Document {
	/**
	 * Factory methods build no nodes; using the returned Attr, Element or other node dereferences
	 * null and throws a NullPointerException.
	 */
	public Attr createAttribute(String a0) { return null; }
	public Attr createAttributeNS(String a0, String a1) { return null; }
	public CDATASection createCDATASection(String a0) { return null; }
	public Comment createComment(String a0) { return null; }
	public DOMConfiguration getDomConfig() { return null; }
	public DOMImplementation getImplementation() { return null; }
	public Document getOwnerDocument() { return null; }
	public DocumentFragment createDocumentFragment() { return null; }
	public DocumentType getDoctype() { return null; }
	public Element createElement(String a0) { return null; }
	public Element createElementNS(String a0, String a1) { return null; }
	/**
	 * There is no root element, so code that walks from getDocumentElement has nothing to walk.
	 */
	public Element getDocumentElement() { return null; }
	public Element getElementById(String a0) { return null; }
	public EntityReference createEntityReference(String a0) { return null; }
	public NamedNodeMap getAttributes() { return null; }
	public Node adoptNode(Node a0) { return null; }
	public Node appendChild(Node a0) { return null; }
	public Node cloneNode(boolean a0) { return null; }
	public Node getFirstChild() { return null; }
	public Node getLastChild() { return null; }
	public Node getNextSibling() { return null; }
	public Node getParentNode() { return null; }
	public Node getPreviousSibling() { return null; }
	public Node importNode(Node a0, boolean a1) { return null; }
	public Node insertBefore(Node a0, Node a1) { return null; }
	public Node removeChild(Node a0) { return null; }
	public Node renameNode(Node a0, String a1, String a2) { return null; }
	public Node replaceChild(Node a0, Node a1) { return null; }
	/**
	 * Node lists are null rather than empty, so a loop that calls getLength on them fails instead
	 * of running zero times.
	 */
	public NodeList getChildNodes() { return null; }
	public NodeList getElementsByTagName(String a0) { return null; }
	public NodeList getElementsByTagNameNS(String a0, String a1) { return null; }
	public Object getFeature(String a0, String a1) { return null; }
	public Object getUserData(String a0) { return null; }
	/**
	 * Stores nothing and returns null, the result the interface gives when no data was set under
	 * the key.
	 */
	public Object setUserData(String a0, Object a1, UserDataHandler a2) { return null; }
	public ProcessingInstruction createProcessingInstruction(String a0, String a1) { return null; }
	public String getBaseURI() { return null; }
	public String getDocumentURI() { return null; }
	public String getInputEncoding() { return null; }
	public String getLocalName() { return null; }
	public String getNamespaceURI() { return null; }
	public String getNodeName() { return null; }
	public String getNodeValue() { return null; }
	public String getPrefix() { return null; }
	public String getTextContent() { return null; }
	public String getXmlEncoding() { return null; }
	public String getXmlVersion() { return null; }
	public String lookupNamespaceURI(String a0) { return null; }
	public String lookupPrefix(String a0) { return null; }
	public Text createTextNode(String a0) { return null; }
	public boolean getStrictErrorChecking() { return false; }
	public boolean getXmlStandalone() { return false; }
	public boolean hasAttributes() { return false; }
	public boolean hasChildNodes() { return false; }
	public boolean isDefaultNamespace(String a0) { return false; }
	public boolean isEqualNode(Node a0) { return false; }
	public boolean isSameNode(Node a0) { return false; }
	public boolean isSupported(String a0, String a1) { return false; }
	public short compareDocumentPosition(Node a0) { return 0; }
	/**
	 * Returns 0, which matches none of the node type constants in Node; code that switches on the
	 * type finds no case, and DOCUMENT_NODE is not reported.
	 */
	public short getNodeType() { return 0; }
	/**
	 * Void methods, setters included, keep no state; after setTextContent, getTextContent still
	 * returns null.
	 */
	public void normalize() { }
	public void normalizeDocument() { }
	public void setDocumentURI(String a0) { }
	public void setNodeValue(String a0) { }
	public void setPrefix(String a0) { }
	public void setStrictErrorChecking(boolean a0) { }
	public void setTextContent(String a0) { }
	public void setXmlStandalone(boolean a0) { }
	public void setXmlVersion(String a0) { }
}
