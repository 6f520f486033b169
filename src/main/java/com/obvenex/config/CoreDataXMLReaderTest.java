package com.obvenex.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test reader for an XML file (such as a Core Data XML store): parses the whole file and
 * reports its root element and how many elements it holds.
 */
public class CoreDataXMLReaderTest {

  private Document ivDocument;

  /**
   * Reads pXMLFile; a file that can't be read or isn't well-formed XML throws.
   */
  public CoreDataXMLReaderTest(File pXMLFile) throws Exception {
    DocumentBuilderFactory lvFactory = DocumentBuilderFactory.newInstance();
    // The DTD a Core Data store names (file:///System/Library/DTDs/CoreData.dtd) is not fetched.
    lvFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    ivDocument = lvFactory.newDocumentBuilder().parse(pXMLFile);
    System.out.println("Read " + pXMLFile + ": <" + ivDocument.getDocumentElement().getTagName()
        + "> with " + ivDocument.getElementsByTagName("*").getLength() + " elements");
  }
}
