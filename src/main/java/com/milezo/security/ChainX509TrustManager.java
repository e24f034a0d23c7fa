/*
 * Combines several trust managers so that a certificate chain counts as trusted when any one of
 * them accepts it. Checks try the delegates in list order and stop at the first success. When all
 * of them fail, the exception of the last one is rethrown and the earlier ones are dropped.
 * Accepted issuers are the union of the delegates' issuers, gathered once in the constructor, and
 * the static chain factory flattens nested chains into one delegate list.
 */
package com.milezo.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It will call its children one by one until one succeeds.
 */
public class ChainX509TrustManager implements X509TrustManager {
	private static final Logger log = LogManager.getLogger(ChainX509TrustManager.class);
	/**
	 * Holds the caller's list itself; it is not copied.
	 */
	private final List<X509TrustManager> delegates;
	private final X509Certificate[] acceptedIssuers;

	public ChainX509TrustManager(List<X509TrustManager> delegates) {
		if (delegates == null)
			throw new IllegalArgumentException("null delegate");
		if (delegates.isEmpty())
			throw new IllegalArgumentException("no delegates");
		this.delegates = delegates;
		// Snapshot taken now: delegates whose getAcceptedIssuers returns null add nothing,
		// duplicates are kept, and later changes to the delegates are not reflected.
		List<X509Certificate> acceptedIssuersList = new LinkedList<X509Certificate>();
		for (X509TrustManager delegate : delegates) {
			X509Certificate[] ai = delegate.getAcceptedIssuers();
			if (ai != null)
				acceptedIssuersList.addAll(Arrays.asList(ai));
		}
		this.acceptedIssuers = acceptedIssuersList.toArray(new X509Certificate[acceptedIssuersList.size()]);
	}

	public static ChainX509TrustManager chain(X509TrustManager... trustManagers) {
		List<X509TrustManager> delegates = new LinkedList<X509TrustManager>();
		for (X509TrustManager trustManager : trustManagers) {
			// A chain passed in contributes its own delegates rather than itself, so
			// chain(chain(a, b), c) tries a, b, c as one flat list.
			if (trustManager instanceof ChainX509TrustManager)
				delegates.addAll(((ChainX509TrustManager) trustManager).delegates);
			else
				delegates.add(trustManager);
		}
		// With no arguments the list is empty and the constructor throws IllegalArgumentException.
		return new ChainX509TrustManager(delegates);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		for (Iterator<X509TrustManager> i = delegates.iterator();i.hasNext();) {
			X509TrustManager delegate = i.next();
			try {
				delegate.checkClientTrusted(chain, authType);
				return; // trusted. exit out of for-loop
			}
			catch (CertificateException|RuntimeException e) {
				// Runtime failures count as rejections too. With delegates a and b: if a throws
				// and b returns, the chain is trusted; if b also throws, b's exception reaches the
				// caller and a's is lost.
				if (i.hasNext()) {
					continue;
				}
				throw e;
			}
		}
		log.debug("checkClientTrusted: trust is verified");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		for (Iterator<X509TrustManager> i = delegates.iterator();i.hasNext();) {
			X509TrustManager delegate = i.next();
			try {
				delegate.checkServerTrusted(chain, authType);
				return; // trusted. exit out of for-loop
			}
			catch (CertificateException|RuntimeException e) {
				if (i.hasNext()) {
					continue;
				}
				throw e;
			}
		}
		log.debug("checkServerTrusted: trust is verified");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return acceptedIssuers;
	}
	

	@Override
	public String toString() {
		return "ChainX509TrustManager:" + delegates;
	}
}
