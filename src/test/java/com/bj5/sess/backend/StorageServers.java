package com.bj5.sess.backend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes sure the storage servers a test needs are up on the host System.getProperty("bj.test.host"),
 * with README's ports and accounts: FTP (pyftpdlib, 2121), S3 (s3rver, 4568) and the iDisk WebDAV
 * stand-in (8008). A server already listening there is used as it is; otherwise it is started on a
 * temporary folder and stopped when the JVM exits.
 */
public final class StorageServers {
	public static final String HOST = System.getProperty("bj.test.host", "127.0.0.1");
	public static final int FTP_PORT = 2121, S3_PORT = 4568, DAV_PORT = 8008;
	public static final String FTP_USER = "ftpuser", FTP_PASS = "ftppass";
	public static final String S3_KEY = "S3RVER", S3_SECRET = "S3RVER", S3_BUCKET = "backups";
	public static final String DAV_USER = "idiskuser", DAV_PASS = "idiskpass";
	/** The folders a new user's FTP storage already holds under the storage root. */
	public static final String[] FTP_FOLDERS = { "Sync", "crypto", "settings", "DBBackups", "DBLogs/setA", "DBLogs/setB", "FileStorage" };

	private static final List<Process> cvStarted = new ArrayList<Process>();

	private StorageServers() {
	}

	/** FTP on HOST:2121, user ftpuser/ftppass, root holding /BackJackOnlineBackup/ and FTP_FOLDERS. */
	public static synchronized void ftp() throws IOException {
		if (listening(FTP_PORT)) return;
		File root = new File(Files.createTempDirectory("bj-ftp").toFile(), "root");
		for (String folder : FTP_FOLDERS)
			new File(root, "BackJackOnlineBackup/" + folder).mkdirs();
		start(FTP_PORT, root.getParentFile(), "/usr/bin/python3", "-m", "pyftpdlib", "-i", HOST, "-p", "" + FTP_PORT,
				"-w", "-d", root.getPath(), "-u", FTP_USER, "-P", FTP_PASS);
	}

	/** S3 on HOST:4568 with the bucket backups; points the s3.endpoint setting at it. */
	public static synchronized void s3() throws IOException {
		System.setProperty("s3.endpoint", "http://" + HOST + ":" + S3_PORT);
		if (listening(S3_PORT)) return;
		File dir = Files.createTempDirectory("bj-s3").toFile();
		start(S3_PORT, dir, "s3rver", "-a", HOST, "-p", "" + S3_PORT, "-d", dir.getPath(), "--configure-bucket", S3_BUCKET);
	}

	/** The iDisk stand-in on HOST:8008 for idiskuser/idiskpass; makes it HTTPClient's proxy (call before HTTPClient loads). */
	public static synchronized void idisk() throws IOException {
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", "" + DAV_PORT);
		if (listening(DAV_PORT)) return;
		File dir = Files.createTempDirectory("bj-idisk").toFile();
		start(DAV_PORT, dir, System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.bj5.standin.idisk.BJIDiskServer", new File(dir, "root").getPath(), DAV_USER, DAV_PASS, HOST, "" + DAV_PORT);
	}

	private static boolean listening(int pPort) {
		try (Socket lvSocket = new Socket()) {
			lvSocket.connect(new InetSocketAddress(HOST, pPort), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the command with its output in pDir/server.log and waits up to 30 s for the port. */
	private static void start(int pPort, File pDir, String... pCommand) throws IOException {
		Process lvProcess = new ProcessBuilder(pCommand).redirectErrorStream(true)
				.redirectOutput(new File(pDir, "server.log")).start();
		if (cvStarted.isEmpty())
			Runtime.getRuntime().addShutdownHook(new Thread(() -> cvStarted.forEach(Process::destroy)));
		cvStarted.add(lvProcess);
		for (int i = 0; i < 300 && !listening(pPort); i++) {
			if (!lvProcess.isAlive())
				throw new IOException(Arrays.toString(pCommand) + " ended; see " + pDir + "/server.log");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (!listening(pPort))
			throw new IOException(Arrays.toString(pCommand) + " not listening on " + HOST + ":" + pPort);
	}
}
