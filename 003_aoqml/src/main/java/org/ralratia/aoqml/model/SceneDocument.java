package org.ralratia.aoqml.model;

import org.w3c.dom.Document;

public class SceneDocument {
    private Document dom;
    private String errorMessage;
    private String errorInFile;
    private Integer errorInLine;
    private Integer errorInColumn;

    public SceneDocument(Document dom) {
        this.dom = dom;
    }

    public SceneDocument(Document dom, String errorMessage, String errorInFile, Integer errorInLine, Integer errorInColumn) {
        this.dom = dom;
        this.errorMessage = errorMessage;
        this.errorInFile = errorInFile;
        this.errorInLine = errorInLine;
        this.errorInColumn = errorInColumn;
    }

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

    public Document getDom() {
        return dom;
    }

    public boolean isValid() {
        return errorMessage == null;
    }
}
