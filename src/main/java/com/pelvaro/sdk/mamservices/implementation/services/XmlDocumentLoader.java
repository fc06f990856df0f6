/*
 * Parses an XML stream into a DOM Document and keeps it for the caller. Parser failures come out
 * as MAMServicesException, so callers get an unchecked exception instead of the parser's checked
 * ones.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Loads a MAM server XML document into a DOM (namespace aware when asked).
 */
public class XmlDocumentLoader {

    private final Document document;

    private XmlDocumentLoader(Document document) {
        this.document = document;
    }

    public static XmlDocumentLoader load(InputStream stream) {
        return load(stream, false);
    }

    /**
     * A new factory is made on each call, so one call's namespace setting never carries over to
     * another; the one-argument load parses without namespaces.
     */
    public static XmlDocumentLoader load(InputStream stream, boolean namespaceAware) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            return new XmlDocumentLoader(factory.newDocumentBuilder().parse(stream));
        } catch (ParserConfigurationException e) {
            // A configuration failure carries only a status and drops the cause; syntax and read
            // failures keep their cause.
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusParserConfigurationException);
        } catch (SAXException | IOException e) {
            throw new MAMServicesException("Unreadable XML document", e);
        }
    }

    public Document getDocument() {
        return document;
    }
}
