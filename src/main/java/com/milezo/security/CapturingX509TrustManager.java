/*
 * Wraps another X509TrustManager and passes every client or server check on to it. When the
 * delegate throws a CertificateException, the failure is logged and, if this instance was built to
 * save, the rejected chain is stored in a per-thread slot. The exception is then rethrown as a
 * CapturedCertificateException that carries the chain. The static getLast and clear methods read
 * and reset that slot, so code on the same thread can inspect the chain after a failed handshake
 * and then clear it.
 */
package com.milezo.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CapturingX509TrustManager implements X509TrustManager {
	private static final Logger log = LogManager.getLogger(CapturingX509TrustManager.class);
	private final X509TrustManager delegate;
	private final boolean saveToThreadLocal;
	/**
	 * Shared by every instance but separate per thread; a later successful check leaves an older
	 * chain in place until clear is called.
	 */
	private static final ThreadLocal<X509Certificate[]> lastChain = new ThreadLocal<X509Certificate[]>();

	public CapturingX509TrustManager(X509TrustManager delegate) {
		// Defaults to not recording failed chains.
		this(delegate, false);
	}

	public CapturingX509TrustManager(X509TrustManager delegate, boolean saveToThreadLocal) {
		if (delegate == null)
			throw new IllegalArgumentException("null delegate");
		this.delegate = delegate;
		this.saveToThreadLocal = saveToThreadLocal;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			delegate.checkClientTrusted(chain, authType);
		}
		catch (CertificateException e) {
			log.error(e.getMessage(), e);
			// Recorded before the throw, so code that catches the failure on this thread can
			// already read it through getLast.
			save(chain);
			throw new CapturedCertificateException(e.getMessage(), e, chain);
		}
		log.debug("checkClientTrusted: trust is verified");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			delegate.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e) {
			log.error(e.getMessage(), e);
			save(chain);
			throw new CapturedCertificateException(e.getMessage(), e, chain);
		}
		log.debug("checkServerTrusted: trust is verified");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	private void save(X509Certificate[] chain) {
		if (!saveToThreadLocal) return;
		lastChain.set(chain);
		log.debug("save: chain: " + (chain==null ? "is null" : "length="+chain.length));
	}
	
	public static void clear() {
		lastChain.remove();
	}
	
	public static X509Certificate[] getLast() {
		return lastChain.get();
	}
	
	@Override
	public String toString() {
		return "CapturingX509TrustManager:" + delegate;
	}
}
