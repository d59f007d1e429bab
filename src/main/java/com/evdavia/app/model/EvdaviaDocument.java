/*
 * Holds a document's id and title as public fields, plus a URI fixed at construction and only read
 * through its getter.
 */
package com.evdavia.app.model;

public class EvdaviaDocument {

    public String id;
    public String title;
    private String documentURI;

    public EvdaviaDocument(String id, String title, String documentURI) {
        this.id = id;
        this.title = title;
        this.documentURI = documentURI;
    }

    public String getDocumentURI() {
        return documentURI;
    }
}
