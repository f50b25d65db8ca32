package org.ralratia.aoqml.model.highlightColoringFactories;

import java.awt.Color;

/**
 * {@code HighlightColoringFactory} is a abstract factory for syntax coloring schemes.
 * <p>
 *      Currently we have two concrete coloring schemes: - {@link DefaultHighlightColoringFactory}. -
 *      {@link TangoHighlightColoringFactory} using colors of the Tango palette.
 * </p>
 *
 * We have color selection concerning the following parts:
 *
 *     entity, attributes (name, prefix, value), comment, element (name, prefix, value), special,
 *      namespace (name, prefix, value), declaration, string
 */
public abstract class HighlightColoringFactory {


    /**
     * These are assigned only in the constructor and have no setters, so a scheme's colors stay
     * fixed once it is built.
     */
    private Color entity, attributeName, attributePrefix, attributeValue, comment,
            elementName, elementPrefix, elementValue, special, namespaceName, namespacePrefix,
            namespaceValue, declaration, string;


    /**
     * Sets the colors for the the different aspects of the syntax highlighting.
     */
    public HighlightColoringFactory(Color blue, Color darkBlue, Color mediumGreen,
                                    Color red, Color yellow, Color black) {



        // Each color argument is shared by several roles, so one argument recolors them all; for
        // example, red sets both comments and strings, and blue sets element and namespace names.
        entity = darkBlue;
        attributeName = mediumGreen;
        attributePrefix = mediumGreen;
        attributeValue = mediumGreen;
        comment = red;
        // Element values get their own argument, black, so the text stays distinct from the markup
        // around it.
        elementName = blue;
        elementPrefix = blue;
        elementValue = black;
        special = darkBlue;
        namespaceName = blue;
        namespacePrefix = blue;
        namespaceValue = blue;
        declaration = yellow;
        string = red;


    }

    public Color getEntity(){
        return entity;
    }
    public Color getAttributeName(){
        return attributeName;
    }
    public Color getAttributePrefix(){
        return attributePrefix;
    }
    public Color getAttributeValue(){
        return attributeValue;
    }
    public Color getComment(){
        return comment;
    }
    public Color getElementName(){
        return elementName;
    }
    public Color getElementPrefix(){
        return elementPrefix;
    }
    public Color getElementValue(){
        return elementValue;
    }
    public Color getSpecial(){
        return special;
    }
    public Color getNamespaceName(){
        return namespaceName;
    }
    public Color getNamespacePrefix(){
        return namespacePrefix;
    }
    public Color getNamespaceValue(){
        return namespaceValue;
    }
    public Color getDeclaration(){
        return declaration;
    }
    public Color getString(){
        return string;
    }

}
