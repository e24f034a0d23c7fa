/*
 * Checks the trust managers and X509Util. Two self-signed certificates are made once with keytool
 * for the whole class: cert has CN=localhost among its names, and other has no CN.
 */
package com.milezo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static X509Certificate cert;
	private static X509Certificate other;

	@BeforeClass
	public static void makeCerts() throws Exception {
		// There are two CN entries here, and the host-name test expects "localhost", the second.
		cert = TestCerts.cert(TestCerts.keyStore(tmp.getRoot(), "CN=first,O=Test,CN=localhost"));
		other = TestCerts.cert(TestCerts.keyStore(tmp.getRoot(), "O=Test"));
	}

	@Test
	public void pinnedCertificateIsTrustedAfterTheDefaultManagerRejectsIt() throws Exception {
		X509TrustManager def = TestCerts.defaultTrustManager();
		// The chain tries the default manager first, then the one that pins cert.
		X509TrustManager chained = ChainX509TrustManager.chain(def, new SimpleX509TrustManager(cert));
		try {
			def.checkServerTrusted(new X509Certificate[] { cert }, "RSA");
			fail("the default manager trusts a self-signed certificate");
		} catch (CertificateException expected) {
		}
		chained.checkServerTrusted(new X509Certificate[] { cert }, "RSA");
		try {
			chained.checkServerTrusted(new X509Certificate[] { other }, "RSA");
			fail("a different certificate was trusted");
		} catch (CertificateException e) {
			// The message names the subject of the rejected certificate.
			assertEquals("SSL certificate mismatch for O=Test", e.getMessage());
		}
	}

	@Test
	public void chainSplicesNestedChainsAndGoesPastBadArguments() throws Exception {
		X509TrustManager def = TestCerts.defaultTrustManager();
		X509TrustManager simple = new SimpleX509TrustManager(cert);
		// The nested chain's delegates appear one by one in toString rather than as one entry.
		// SimpleX509TrustManager prints the subject of its certificate.
		ChainX509TrustManager outer = ChainX509TrustManager.chain(ChainX509TrustManager.chain(def, simple),
				new SimpleX509TrustManager(other));
		assertEquals("ChainX509TrustManager:[" + def + ", " + simple + ", O=Test]", outer.toString());
		// a null chain is refused by every delegate; the last one's exception comes out
		try {
			// Every delegate refuses a null chain; the exception that comes out is the last one's.
			outer.checkServerTrusted(null, "RSA");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Null or empty chain.", e.getMessage());
		}
		try {
			// Even the pinned certificate is refused as a client.
			simple.checkClientTrusted(new X509Certificate[] { cert }, "RSA");
			fail("a client was trusted");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void capturingManagerKeepsTheRejectedChainPerThread() throws Exception {
		X509Certificate[] chain = { cert };
		CapturingX509TrustManager.clear();
		try {
			// Without the second argument, the rejection throws but leaves getLast null.
			new CapturingX509TrustManager(TestCerts.defaultTrustManager()).checkServerTrusted(chain, "RSA");
			fail();
		} catch (CapturedCertificateException e) {
			assertNull(CapturingX509TrustManager.getLast());
		}
		try {
			// With true, the rejected chain is recorded as the same array, both in the exception
			// and in getLast.
			new CapturingX509TrustManager(TestCerts.defaultTrustManager(), true).checkServerTrusted(chain, "RSA");
			fail();
		} catch (CapturedCertificateException e) {
			assertSame(chain, e.getChain());
			assertSame(chain, CapturingX509TrustManager.getLast());
		}
		// Another thread sees no capture, so the record is kept per thread.
		Thread t = new Thread(() -> assertNull(CapturingX509TrustManager.getLast()));
		t.start();
		t.join();
		// a trusted chain passes and leaves the capture alone
		new CapturingX509TrustManager(new SimpleX509TrustManager(cert), true).checkServerTrusted(chain, "RSA");
		assertSame(chain, CapturingX509TrustManager.getLast());
		CapturingX509TrustManager.clear();
		assertNull(CapturingX509TrustManager.getLast());
	}

	@Test
	public void readsPemDerAndBase64AndFindsTheHostName() throws Exception {
		byte[] der = cert.getEncoded();
		String base64 = Base64.getEncoder().encodeToString(der);
		File derFile = tmp.newFile("cert.der");
		Files.write(derFile.toPath(), der);
		// The MIME encoder breaks the base64 into lines, as a PEM file does.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
		assertEquals(cert, X509Util.readCertificate(derFile));
		assertEquals(cert, X509Util.readCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII"))));
		assertEquals(cert, X509Util.parseBase64Certificate(base64));
		// An empty string gives null instead of an exception.
		assertNull(X509Util.parseBase64Certificate(""));
		assertEquals("localhost", X509Util.getHostname(cert));
		assertNull(X509Util.getHostname(other));
		try {
			// Valid base64 that is not a certificate fails with a RuntimeException.
			X509Util.parseBase64Certificate("bm90IGEgY2VydGlmaWNhdGU=");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
