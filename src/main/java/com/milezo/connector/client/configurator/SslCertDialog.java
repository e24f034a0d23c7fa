package com.milezo.connector.client.configurator;

import com.milezo.util.swing.X509CertPrompt;

import java.security.cert.X509Certificate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Shows the certificate stored in connector.crt and offers to clear it.
 */
public class SslCertDialog {

   /**
    * @return true only when the user chose to clear the certificate
    */
   public static boolean show(JFrame parent, X509Certificate cert) {
      int result = JOptionPane.showOptionDialog(parent,
            "This certificate is trusted for the MileZo server.\n\n" + X509CertPrompt.describe(cert),
            "SSL Certificate", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
            new String[] { "Clear Certificate", "Close" }, "Close");
      return result == 0;
   }
}
