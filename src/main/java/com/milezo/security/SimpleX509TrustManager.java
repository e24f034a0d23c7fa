/*
 * Pins server trust to one known certificate. A server chain passes only when the signature bytes
 * of its first certificate equal those of the certificate given at construction; nothing else in
 * the chain is examined. Client checks always fail once their arguments are validated.
 * getAcceptedIssuers returns null, which ChainX509TrustManager's constructor skips when it builds
 * its issuer list.
 */
package com.milezo.security;

import com.milezo.util.HexUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trusts only servers whose certificate signature matches the given certificate.
 */
public class SimpleX509TrustManager implements X509TrustManager {
	private static final Logger log = LogManager.getLogger(SimpleX509TrustManager.class);
	private final X509Certificate certificate;

	/**
	 * A null certificate fails here with a NullPointerException, at the first logging line.
	 */
	public SimpleX509TrustManager(X509Certificate certificate) {
		this.certificate = certificate;
		log.debug("cert:" + certificate.getSubjectX500Principal().toString());
		log.debug("raw:" + HexUtil.binToHex(certificate.getSignature()));
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Bad arguments raise an unchecked IllegalArgumentException rather than a
		// CertificateException; ChainX509TrustManager still treats it as a rejection and moves on
		// to its next delegate.
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("Null or empty chain.");
		if (authType == null || authType.length() == 0)
			throw new IllegalArgumentException("Null or empty authType.");
		throw new CertificateException("Should not be used to check clients.");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("Null or empty chain.");
		if (authType == null || authType.length() == 0)
			throw new IllegalArgumentException("Null or empty authType.");
		// Only the leaf at index 0 is compared.
		check(chain[0]);
	}

	private void check(X509Certificate cert) throws CertificateException {
		if (! Arrays.equals(certificate.getSignature(), cert.getSignature()))
			throw new CertificateException("SSL certificate mismatch for " + cert.getSubjectX500Principal());
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
	
	@Override
	public String toString() {
		return this.certificate.getSubjectX500Principal().toString();
	}
}
