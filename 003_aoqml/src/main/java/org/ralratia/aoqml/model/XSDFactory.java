package org.ralratia.aoqml.model;

import java.io.InputStream;

/**
 * Used to return streams for the XSD file.
 */
public interface XSDFactory {
    public InputStream createInputStream();
}
