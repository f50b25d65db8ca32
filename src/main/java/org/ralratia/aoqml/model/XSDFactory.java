package org.ralratia.aoqml.model;

import java.io.InputStream;

/**
 *
 * Only one function
 * 
 * possible to access the xsdScheme as input stream
 */
public interface XSDFactory {




    /**
     *
     * Accessing the xsdScheme as input stream
     * @return xsdScheme as a input stream
     */
    public InputStream getXsdScheme();

    /**
     * Used to return streams for the XSD file.
     */
    public InputStream createInputStream();

}
