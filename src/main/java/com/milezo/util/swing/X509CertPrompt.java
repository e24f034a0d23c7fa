package com.milezo.util.swing;

import com.milezo.security.X509Util;
import com.milezo.util.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks the user whether to trust a server certificate that the default trust store rejected.
 */
public class X509CertPrompt {
    private static final String ACCEPT = "Accept";
    private static final String REJECT = "Reject";

    /**
     * Shows a modal dialog with the certificate and whether its host name matches domain.
     *
     * @return true only when the user chose Accept
     */
    public static boolean prompt(JFrame parent, X509Certificate cert, String domain) {
        String hostname = X509Util.getHostname(cert);
        String match = domain.equalsIgnoreCase(hostname) ? "The certificate's host name matches " + domain + "."
                : "WARNING: the certificate is for " + hostname + ", not " + domain + ".";
        int result = JOptionPane.showOptionDialog(parent,
                "The server's certificate is not trusted.\n\n" + describe(cert) + "\n" + match
                        + "\n\nAccept this certificate?",
                "Untrusted Certificate", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                new String[] { ACCEPT, REJECT }, REJECT);
        return result == 0;
    }

    /**
     * Subject, issuer, validity and SHA-256 fingerprint, one per line.
     */
    public static String describe(X509Certificate cert) {
        String fingerprint;
        try {
            fingerprint = HexUtil.binToHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            fingerprint = e.getMessage();
        }
        return "Subject: " + cert.getSubjectX500Principal() + "\nIssuer: " + cert.getIssuerX500Principal()
                + "\nValid from: " + cert.getNotBefore() + "\nValid until: " + cert.getNotAfter()
                + "\nSHA-256 fingerprint: " + fingerprint + "\n";
    }
}
