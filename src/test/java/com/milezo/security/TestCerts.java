/*
 * Makes throwaway PKCS12 key stores by running the JDK keytool and loads them. It also gives the
 * JVM's default trust manager, against which the self-signed certificates fail.
 */
package com.milezo.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes self-signed certificates with keytool for the tests.
 */
public class TestCerts {
	public static final char[] PASSWORD = "changeit".toCharArray();

	/** A new PKCS12 key store in dir holding one self-signed key pair for dname. */
	public static KeyStore keyStore(File dir, String dname) throws Exception {
		// The nanoTime suffix keeps stores made in one directory from overwriting each other.
		File file = new File(dir, "ks" + System.nanoTime() + ".p12");
		// The store password here must match PASSWORD, which load uses. The alias "key" is what
		// cert reads. The certificate is valid for 2 days. inheritIO shows keytool's output in the
		// test log.
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
				"-storepass", "changeit", "-alias", "key", "-dname", dname, "-keyalg", "RSA", "-validity", "2")
				.inheritIO().start();
		// Any non-zero keytool exit stops the test before a missing file is read.
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	public static X509Certificate cert(KeyStore ks) throws Exception {
		return (X509Certificate) ks.getCertificate("key");
	}


	/**
	 * init with a null KeyStore loads the JVM's default trust store, and the first manager it
	 * returns is an X509TrustManager.
	 */
	public static X509TrustManager defaultTrustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		return (X509TrustManager) tmf.getTrustManagers()[0];
	}
}
