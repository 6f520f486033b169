package com.bj5.standin.account;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * For tests: the account server's stand-in on port 443 of bj.test.host (default 127.0.0.1) with README's sample
 * settings (the sample's 127.0.0.1 made that host), started in this JVM once, or found already listening there.
 * Its key store, made with keytool as README does when missing, is the trust store the app is given. The sample's
 * account A1001 is marked paid here, so that the tests run what lies behind the app's purchase check.
 */
public final class AccountStandIn {
	public static final String HOST = System.getProperty("bj.test.host", "127.0.0.1");
	private static final File BASE = new File(System.getProperty("basedir", ".."));
	public static final File KEY_STORE = new File(BASE, "target/standin-" + HOST + ".p12");
	private static final String PASSWORD = "changeit";
	private static Properties cvSettings;

	/** Starts the stand-in unless it runs; returns the settings it was started with. */
	public static synchronized Properties start() throws Exception {
		if (cvSettings != null) {
			return cvSettings;
		}
		String lvText = new String(Files.readAllBytes(new File(BASE, "stubs/com/bj5/standin/account/standin.properties").toPath()));
		File lvSettings = File.createTempFile("standin", ".properties");
		lvSettings.deleteOnExit();
		Files.write(lvSettings.toPath(), lvText.replace("127.0.0.1", HOST).getBytes());
		if (!KEY_STORE.isFile()) {
			Process lvKeytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:" + HOST,
					"-keystore", KEY_STORE.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD).inheritIO().start();
			if (lvKeytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		for (String lvOption : options()) {
			String[] lvPair = lvOption.substring(2).split("=", 2);
			System.setProperty(lvPair[0], lvPair[1]);
		}
		System.setProperty("javax.net.ssl.keyStore", KEY_STORE.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);
		try (Socket lvProbe = new Socket()) {
			lvProbe.connect(new InetSocketAddress(HOST, 443), 1000);
		} catch (Exception e) {
			BJAccountServer.cvPaidAccounts.add("A1001");
			BJAccountServer.main(new String[] {lvSettings.getPath()});
		}
		cvSettings = new Properties();
		try (Reader lvIn = new FileReader(lvSettings)) {
			cvSettings.load(lvIn);
		}
		return cvSettings;
	}

	/** The JVM options that point the app at the stand-in as a new user (set in this JVM by start()). */
	public static List<String> options() {
		return Arrays.asList("-DcgiHost=" + HOST, "-Djavax.net.ssl.trustStore=" + KEY_STORE.getPath(),
				"-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
	}
}
