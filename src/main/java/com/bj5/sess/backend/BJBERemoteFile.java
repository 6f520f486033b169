/*
 * Holds the prefix, name, session directory, size and folder flag of one remote entry, all set
 * once by the protected constructors and read back through getters. pathname joins the session
 * directory and the name, and toString labels the entry as folder or file before that path and the
 * size.
 */
package com.bj5.sess.backend;

//This is really a data record
public class BJBERemoteFile {
	private String ivPrefix;
	private String ivName;
	private String ivSessDir;
	private long ivSize;

	private boolean ivIsFolder;

	protected BJBERemoteFile(String pName, long pSize,
			boolean pIsFolder) {
		// Empty prefix and session directory here make pathname return just the name.
		this("", pName, "", pSize, pIsFolder);
	}

	protected BJBERemoteFile(String prefix,
			String pName, String pSessDir, long pSize,
			boolean pIsFolder) {
		super();
		ivPrefix = prefix;
		ivName = pName;
		ivSessDir = pSessDir;
		ivSize = pSize;
		ivIsFolder = pIsFolder;
	}



	@Override
	public String toString() {
		String type = ivIsFolder ? "fold: " : "file: ";
		return type + pathname() + " - " + ivSize;
	}

	public String pathname() {
		String sep = "";
		String dir = ivSessDir;
		// A slash is added only when the directory lacks one: "a/b" or "a/b/" with name "c" both
		// give "a/b/c", while a null or empty directory gives "c".
		if (dir==null || dir.length() == 0) {
			dir = "";
		} else {
			if (!dir.endsWith("/"))
				sep = "/";
		}
		return dir + sep + ivName;
	}

	protected String getPrefix() { return ivPrefix; }
	public String getName() { return ivName; }
	public String getSessDir() { return ivSessDir; }
	public long getSize() {  return ivSize; }
	public boolean getIsFolder() { return ivIsFolder; }
}
