/*
 * Single shared SAX parser that reads a model name from a manifest file. It is set up once with
 * external entities and external DTD loading turned off.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public enum XMLFileParser {
    MANIFESTFILEPARSER(new ManifestModelNameHandler());

    ManifestModelNameHandler xmlFileHandler;
    private SAXParser saxParser;

    XMLFileParser(ManifestModelNameHandler xmlFileHandler) {
        this.xmlFileHandler = xmlFileHandler;
        // If any setup step throws, saxParser stays null, and every getModelName call then throws
        // SAXException.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        try {
            // manifests come from uploaded firmware files, so external entities are not resolved
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxParser = saxParserFactory.newSAXParser();
        } catch (Exception e) {
            // ignore
        }
    }

    public String getModelName(File manifestFile) throws ParserConfigurationException, SAXException, IOException {
        if (saxParser != null) {
            // All callers share one parser and one handler, so parsing and reading the handler's
            // result happen under one lock. reset clears state left by the previous parse.
            synchronized (this) {
                saxParser.reset();
                saxParser.parse(manifestFile, xmlFileHandler);
                return xmlFileHandler.getModelName();
            }
        } else {
            throw new SAXException("Unable to initialize sax parser");
        }
    }

}
