/*
 * Console entry point that first checks that the HSQLDB JDBC driver loads and an in-memory
 * database opens, then builds a CoreDataXMLReaderTest from a fixed XML file and reports whether it
 * was created. Each failure prints a message, and only an exception from the reader exits with
 * status 1.
 */
package com.obvenex.core.ui.console;

import com.obvenex.config.CoreDataXMLReaderTest;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;

public class OPCoreEngineMain {

	public static void main(String[] args) throws IOException {

		System.out.println("Hello world!");

		try {

			// Loading the class by name registers the driver before getConnection runs; a failure
			// in either step reaches the catch below.
			Class.forName("org.hsqldb.jdbcDriver");

			DriverManager.getConnection("jdbc:hsqldb:mem:aname", "sa", "");

		} catch (Exception e) {
			System.out.println("ERROR: failed to load HSQLDB JDBC driver.");
			e.printStackTrace();
			return;
		}
		
		try {
			
			File lvTestXMLFile = new File("/Users/jdoe/Desktop/XMLTest.xml");

			if( (lvTestXMLFile == null)  || (lvTestXMLFile.exists() == false) ) {
				System.out.println("Couldn't read file");
				return;
			}
				
			
			CoreDataXMLReaderTest lvXMLContents = new CoreDataXMLReaderTest(lvTestXMLFile);

			if(lvXMLContents != null) {
				System.out.println("Getting here means lvXMLContents was NOT null and hopefully we read the file correctly");
			}
			else {
				System.out.println("lvXMLContents was null");
			}

		}
		catch(Exception ex) {
			System.out.println("CoreDataXMLReaderTest exception: " + ex.getMessage());
			System.exit(1);
		}



	}

}
