/*
 * Works as a SAX handler: startElement opens a text buffer at a matching element, characters fills
 * it, and endElement stores the trimmed text, after which later matches are skipped.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the model name a firmware package is meant for from its Manifest.xml: the text of the
 * first modelName element, in any case and any namespace. The handler is reused, so each parse
 * starts afresh.
 */
public class ManifestModelNameHandler extends DefaultHandler {
    private static final String MODEL_NAME = "modelName";

    private StringBuilder text;
    private String modelName;

    @Override
    public void startDocument() {
        text = null;
        modelName = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (modelName == null && isModelName(localName, qName)) {
            text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split an element's text over several calls, so the pieces are appended; text
        // inside nested child elements is appended too.
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (text != null && isModelName(localName, qName)) {
            modelName = text.toString().trim();
            text = null;
        }
    }

    /**
     * @return the model name of the last parsed manifest, null if it named none
     */
    public String getModelName() {
        return modelName;
    }

    private static boolean isModelName(String localName, String qName) {
        // Parsers that are not namespace aware leave localName empty, so the prefix is cut from
        // qName: "fw:ModelName" gives "ModelName", and with no colon, indexOf's -1 plus 1 keeps
        // the whole name.
        String name = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
        return MODEL_NAME.equalsIgnoreCase(name);
    }
}
