package com.milezo.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate check failure that keeps the chain that was rejected.
 */
public class CapturedCertificateException extends CertificateException {
	private static final long serialVersionUID = 1L;
	private final X509Certificate[] chain;

	public CapturedCertificateException(String message, Throwable cause, X509Certificate[] chain) {
		super(message, cause);
		this.chain = chain;
	}

	public X509Certificate[] getChain() {
		return chain;
	}
}
