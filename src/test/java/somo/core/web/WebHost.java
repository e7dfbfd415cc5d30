package somo.core.web;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import ac.core.AppHost;
import ac.core.HostRunner;
import standin.TripServer;

/**
 * The stand-in web server of the tests, on port 80 of this machine, as the app's addresses name no
 * port; the web tests extend this class, which runs the server for each of them.
 */
@RunWith(HostRunner.class)
public abstract class WebHost {

	static TripServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void tls() {
		useJdkTls();
	}

	@After
	public void close() {
		AppHost.close();
	}

	static final String PASSWORD = "standin";

	/**
	 * The JDK's TLS is the host's here: Conscrypt, which the sandbox puts first, lacks the binary
	 * curves the JDK's TLS sets up.
	 */
	static void useJdkTls() {
		for (java.security.Provider p : java.security.Security.getProviders()) {
			if (p.getName().toLowerCase().contains("conscrypt")) {
				java.security.Security.removeProvider(p.getName());
			}
		}
	}

	/**
	 * A key for the servers' names made by the JDK's keytool, trusted by this JVM: the app reaches
	 * them by https.
	 */
	static File keyStore(File dir) throws IOException {
		File ks = new File(dir, "tls.p12");
		try {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "tp",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=www.trainingpeaks.com",
					"-ext", "SAN=dns:www.trainingpeaks.com,dns:uploads.example,dns:updates.example,dns:tripserver.example", "-storetype", "PKCS12", "-keystore", ks.getPath(),
					"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return ks;
	}

	public static TripServer start() throws IOException {
		File firmware = Files.createTempDirectory("firmware").toFile();
		File hub = new File(firmware, "HUB"), crank = new File(firmware, "CRANK");
		hub.mkdirs();
		crank.mkdirs();
		Files.write(new File(hub, "4.6.170315.hex").toPath(), new byte[4096]);
		Files.write(new File(hub, "4.5.170101.hex").toPath(), new byte[2048]);
		Files.write(new File(crank, "4.6.170401.hex").toPath(), new byte[3072]);
		TripServer server = new TripServer(80, firmware);
		server.addTrainingPeaksAccount("rider", "secret");
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		server.serveTls(443, trusted != null ? new File(trusted) : keyStore(firmware), PASSWORD.toCharArray());
		return server;
	}
}
