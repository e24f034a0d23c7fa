/*
 * Static helpers that load one X.509 certificate from a file, a stream or Base64 text, and that
 * read the common name from a certificate's subject. Checked failures from the certificate
 * factory, file access or name parsing come back wrapped in RuntimeException.
 */
package com.milezo.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;

public class X509Util {

	public static X509Certificate readCertificate(File file) {
		// The stream is closed when reading ends, whether or not parsing succeeded; only one
		// certificate is read from the file.
		try (FileInputStream fis = new FileInputStream(file)) {
			return readCertificate(fis);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static X509Certificate readCertificate(InputStream is) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		} catch (CertificateException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static X509Certificate parseBase64Certificate(String cert) {
		// Null or empty text yields null instead of an exception.
		if (cert == null || cert.length() <= 0)
			return null;
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(cert)));
		} catch (CertificateException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static String getHostname(X509Certificate cert) {
		X500Principal principal = cert.getSubjectX500Principal();
		String dn = principal.getName("RFC2253");
		LdapName ldapName;
		try {
			ldapName = new LdapName(dn);
		} catch (InvalidNameException e) {
			throw new RuntimeException("Error parsing subject DN:" + dn + " - " + e.getMessage(), e);
		}
		// This is the CommonName (CN) part aka hostname.
		for (Rdn rdn : ldapName.getRdns()) {
			if (rdn.getType().toUpperCase().equals("CN")) {
				Object obj = rdn.getValue();
				return obj == null ? null : obj.toString();
			}
		}
		return null;
	}
	
}
