/*
 * Checks that the engine's console entry point finds its driver and reads an XML database file
 * from a fixed absolute path. It asserts on what main prints to standard output.
 */
package com.obvenex.core.ui.console;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/** C1: the engine check, which reads the XML file at the path the program names. */
public class OPCoreEngineMainTest {
	@Test public void checksDriverThenReadsTheXmlFile() throws Exception {
		File xml = new File("/Users/jdoe/Desktop/XMLTest.xml");
		// Skips the test rather than failing it when that folder is missing and cannot be created.
		assumeTrue(xml.exists() || xml.getParentFile().isDirectory() || xml.getParentFile().mkdirs());
		// A minimal one-object database document is written only when no file exists, so an
		// existing file is read as it is.
		if (!xml.exists()) {
			try (FileWriter w = new FileWriter(xml)) {
				w.write("<?xml version=\"1.0\"?>\n<!DOCTYPE database SYSTEM \"file:///System/Library/DTDs/CoreData.dtd\">\n"
					+ "<database><object type=\"SET\" id=\"z1\"><attribute name=\"name\">Docs</attribute></object></database>\n");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream was = System.out;
		// main's printing is captured here; the finally block restores the real stream even if
		// main throws.
		System.setOut(new PrintStream(out, true));
		try {
			OPCoreEngineMain.main(new String[0]);
		} finally {
			System.setOut(was);
		}
		String o = out.toString();
		assertTrue(o, o.contains("Read " + xml + ": <database> with ") && o.contains("lvXMLContents was NOT null"));
	}
}
