/*
 * Edits the server base URL kept in the jnlp-url= lines of properties files in the working
 * directory, and manages a Windows service by running external commands. loadConfig() takes the
 * URL from the first existing properties file, strips its /connector/ suffix and records the field
 * text in loadedConfig. saveConfig() rebuilds the suffixed URLs and rewrites each file, and
 * isConfigSaved() compares the field with that snapshot so that starting, configuring and quitting
 * can warn about unsaved edits. Service actions run register.exe, unregister.exe, net or sc, read
 * their output and then refresh the status label. test() fetches the connector JNLP and, on a
 * certificate failure, lets the user accept the server certificate, which the lock button then
 * reflects.
 */
package com.milezo.connector.client.launcherconfig;

import com.milezo.connector.client.configurator.SslCertDialog;
import com.milezo.jwsl.launcher.Launcher;
import com.milezo.security.CapturingX509TrustManager;
import com.milezo.security.X509Util;
import com.milezo.util.io.FileUtil;
import com.milezo.util.swing.X509CertPrompt;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Window for editing the MileZo base URL kept in the jnlp-url= lines of the properties files. It
 * also registers, starts, stops and queries the Windows service named in the servicename file.
 */
public class LauncherConfig extends JFrame {
   private static final Logger log = LogManager.getLogger(LauncherConfig.class);

   /**
    * Every line rewritten by saveConfig(File, String) ends with this platform separator, whatever
    * line endings the file had before.
    */
   private static final String NEWLINE = System.getProperty("line.separator");
   /**
    * Used only when no servicename file has been read yet, so a first load without that file shows
    * and acts on this name.
    */
   private static final String DEFAULT_SERVICE_NAME = "MileZoConnector";

   /**
    * Relative paths, so all four files resolve against the process working directory.
    * connectorPropertiesFile and configPropertiesFile are candidates for loading, and all three
    * properties files are rewritten on save.
    */
   private File connectorPropertiesFile = new File("connector.properties");
   private File servicePropertiesFile = new File("service.properties");
   private File configPropertiesFile = new File("config.properties");
   private File serviceNameFile = new File("servicename");
   /**
    * Passed as a single argument to register.exe, unregister.exe, net start/stop and sc query, so
    * it must match the registered service name exactly.
    */
   private String serviceName;
   
   /**
    * Field text as of the last load or successful save; isConfigSaved() compares the live field
    * against it to detect unsaved edits.
    */
   private String loadedConfig = null;

   private javax.swing.JButton certButton;
   private javax.swing.JButton configureButton;
   private javax.swing.JPanel urlPanel;
   private javax.swing.JTextField milezoUrlField;
   private javax.swing.JLabel milezoUrlLabel;
   private javax.swing.JMenuBar menuBar;
   private javax.swing.JMenu menuFile;
   private javax.swing.JMenuItem menuFileLoad;
   private javax.swing.JMenuItem menuFileQuit;
   private javax.swing.JMenuItem menuFileSave;
   private javax.swing.JMenu menuHelp;
   private javax.swing.JMenuItem menuHelpAbout;
   private javax.swing.JButton serviceInstallButton;
   private javax.swing.JLabel serviceNameLabel;
   private javax.swing.JLabel serviceNameTextLabel;
   private javax.swing.JPanel servicePanel;
   private javax.swing.JButton serviceStartButton;
   private javax.swing.JLabel serviceStatus;
   private javax.swing.JButton serviceStatusButton;
   private javax.swing.JLabel serviceStatusLabel;
   private javax.swing.JButton serviceStopButton;
   private javax.swing.JButton serviceUninstallButton;
   private javax.swing.JButton testButton;
   private javax.swing.JButton urlHelpButton;
    
   /**
    * Only sets the title and icon; the controls do not exist until init() calls initComponents(),
    * so nothing may touch them before then.
    */
   public LauncherConfig() {
      super("MileZo Connector - Service Configuration");
      
      // set icon
      URL iconUrl = this.getClass().getResource("/milezo.gif");
      // getResource returns null when the image is not on the classpath, in which case the window
      // keeps the default icon.
      if( iconUrl != null ) {
         setIconImage(new ImageIcon(iconUrl).getImage());
      }
   }
   
   /**
    * Order matters: the controls must exist before loadConfig() writes the URL and service name
    * into them, and the status query runs last because it needs serviceName. Errors are not shown
    * at startup, so an sc failure only leaves "Unknown" in the label.
    */
   public void init() {
      initComponents();

      loadConfig();
      try {
         setServiceStatus(false);
      } catch( Exception e ) {
         log.warn(e.getMessage());
      }
   }
   
   public void loadConfig() {        
      try {
         // check connector.properties, then config.properties
         File file = connectorPropertiesFile.exists() ? connectorPropertiesFile :
                     configPropertiesFile.exists() ? configPropertiesFile : null;
         String url = null;
         if( file != null ) {
            try (BufferedReader reader = new BufferedReader(
                                              new FileReader(file))) {
               String line;
               while( (line = reader.readLine()) != null ) {
                  if( line.startsWith("jnlp-url=") ) {
                     // Trimming drops trailing spaces, so "jnlp-url= " counts as empty and yields
                     // null below.
                     url = line.substring("jnlp-url=".length()).trim();
                     log.debug("url:" + url);
                     
                     if( url.length() > 0 ) {
                        int i = url.indexOf("/connector/");
                        if( i > 0 )
                           url = url.substring(0, i);
                     } else {
                        url = null;
                     }
                     // Stops at the first jnlp-url= line, so any later ones in the same file are
                     // ignored on load even though save rewrites them all.
                     break;
                  }
               }
            }
         }
         log.debug("url:" + url);
         
         // A null url clears the field, because JTextComponent.setText treats null as empty text.
         milezoUrlField.setText(url);
         
         // load service name
         if( serviceNameFile.exists() )
            serviceName = FileUtil.getFileAsString(serviceNameFile);
         
         // validate service name
         if( serviceName != null )
            serviceName = serviceName.trim();
         else
            serviceName = DEFAULT_SERVICE_NAME;

         // display
         serviceNameLabel.setText(serviceName);
      } catch( Exception e ) {
         log.error(e.getMessage(), e);
         JOptionPane.showMessageDialog(this,"Error loading configuration - " + e.getMessage(),
               "Load error", JOptionPane.ERROR_MESSAGE);
      }      
      
      // save URL so we can detect changes and not save unnecessarily or quit w/o saving
      loadedConfig = getConfig();
      
      setupCertButton();
   }
      
   /**
    * Returns the field text exactly as typed, with no trimming, so a trailing slash or space is
    * carried into the saved URLs.
    */
   private String getConfig() {
      return milezoUrlField.getText();
   }
   
   private String getJnlpUrl(String jnlpName) {
      String milezoUrl = getConfig();

      return milezoUrl != null ? milezoUrl + "/connector/" + jnlpName : "";
   }
   
   /**
    * Writes the files in a fixed order. If one throws, the later files are left untouched and
    * loadedConfig is not updated, so the window still reports unsaved changes. The connector and
    * service files both point at connector.jnlp, while the config file points at config.jnlp.
    */
   public void saveConfig() {
      try {
         saveConfig(connectorPropertiesFile, "connector.jnlp");
         saveConfig(servicePropertiesFile, "connector.jnlp");
         saveConfig(configPropertiesFile, "config.jnlp");
         
         // save URL so we can detect changes and not save unnecessarily or quit w/o saving
         loadedConfig = getConfig();
      } catch( Exception e ) {
         log.error(e.getMessage(), e);
         JOptionPane.showMessageDialog(this,"Error saving configuration - " + e.getMessage(),
               "Save error", JOptionPane.ERROR_MESSAGE);
      }
   }
   
   /**
    * Replaces the value of every jnlp-url= line and copies all other lines unchanged, ending each
    * with NEWLINE. A file without any jnlp-url= line is rewritten without one; the URL is not
    * appended.
    */
   private void saveConfig(File file, String jnlpName) throws IOException {
      String jnlpUrl = getJnlpUrl(jnlpName);
      // The whole file is read into memory before the writer is opened, because opening a
      // FileWriter truncates the file; reversing these two steps would lose the contents.
      String data = FileUtil.getFileAsString(file);
      FileWriter writer = null;
      BufferedReader reader = null;
      try {
         writer = new FileWriter(file);
         reader = new BufferedReader(new StringReader(data));
         String line;
         while( (line = reader.readLine()) != null ) {
            // Only lines that begin exactly with jnlp-url= match, so one with leading spaces or a
            // commented-out key is copied as it is.
            if( line.startsWith("jnlp-url=") ) {
               line = "jnlp-url=" + jnlpUrl;
            }
            writer.write(line);
            writer.write(NEWLINE);
         }
      } finally {
         // Closing errors are logged and not rethrown, so a failure while flushing or closing the
         // writer does not reach saveConfig() and the save still counts as done.
         if( reader != null ) {
            try {
               reader.close();
            } catch( IOException e ) {
               log.warn(e.getMessage(), e);
            }
         }
         if( writer != null ) {
            try {            
               writer.flush();
               writer.close();
            } catch( IOException e ) {
               log.warn(e.getMessage(), e);
            }
         }
      }            
   }   

   /**
    * Null-safe equality: two null values count as saved, and a null current value against a
    * non-null snapshot counts as unsaved.
    */
   public boolean isConfigSaved() {
      String currentConfig = getConfig();
      
      return currentConfig != null ? currentConfig.equals(loadedConfig) : loadedConfig == null;
   }
   
   /**
    * Runs register.exe with the service name as its argument, by bare name as the operating system
    * finds it rather than through user.dir as configure() does. A non-zero exit shows the
    * command's standard output, and the status label is refreshed whatever the outcome.
    */
   private void registerService() {
      try {
         Process process = Runtime.getRuntime().exec(new String[] { "register.exe", serviceName });
         
         Object[] result = getResult(process);
         // getResult() returns {Integer exit code, String output}; a cast to any other type here
         // would fail at run time.
         if( ((Integer)result[0]).intValue() != 0 ) {
            JOptionPane.showMessageDialog(this,
                  "Error registering service - " + result[1],
                  "Register service", JOptionPane.ERROR_MESSAGE);
         }
      } catch( Throwable t ) {
         log.error(t.getMessage(), t);
         JOptionPane.showMessageDialog(this,
               "Error registering service - \n" + t.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);
      }      
      // Runs after success and failure alike, with errors shown, so the label reflects what sc
      // reports after the attempt.
      setServiceStatus(true);
   }
   
   /**
    * Same flow as registerService(), but with unregister.exe; afterwards sc normally reports the
    * service as missing, which queryService() shows as "Not registered".
    */
   private void unregisterService() {
      try {
         Process process = Runtime.getRuntime().exec(new String[] { "unregister.exe", serviceName });
         Object[] result = getResult(process);
         if( ((Integer)result[0]).intValue() != 0 ) {
            JOptionPane.showMessageDialog(this,
                  "Error unregistering service - " + result[1],
                  "Unegister service", JOptionPane.ERROR_MESSAGE);       
         }
      } catch( Throwable t ) {
         log.error(t.getMessage(), t);
         JOptionPane.showMessageDialog(this,
               "Error unregistering service - \n" + t.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);         
      }
      setServiceStatus(true);
   }
   
   /**
    * Before starting, unsaved URL edits can be saved, ignored or cause a cancel. Then "net start
    * <name>" runs, a non-zero exit shows its output, and the status is refreshed.
    */
   private void startService() {
      try {
         // check config changes
         if( !isConfigSaved() ) {
            int result = JOptionPane.showOptionDialog(this,
               "Changes have not been saved.",
               "Changes not saved", JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.WARNING_MESSAGE, null, new String[] {"Save and Start Service", "Start Service Without Saving","Do Not Start Service"}, "Save and Start Service");
            // Index 0 saves, 1 continues without saving, and anything else (2, or -1 when the
            // dialog is closed) cancels. saveConfig() handles its own errors, so the service still
            // starts after a failed save.
            if( result == 0 ) {
               saveConfig();
            } else if( result != 1 ) {
               return;
            }
         }
         
         // Each argument is passed separately, so a service name with spaces reaches net as a
         // single argument.
         Process process = Runtime.getRuntime().exec(new String[] { "net", "start", serviceName });
         Object[] result = getResult(process);
         if( ((Integer)result[0]).intValue() != 0 ) {
            JOptionPane.showMessageDialog(this,
                  "Error starting service - " + result[1],
                  "Start service", JOptionPane.ERROR_MESSAGE);       
         }
      } catch( Throwable t ) {
         log.error(t.getMessage(), t);
         JOptionPane.showMessageDialog(this,
               "Error starting service - \n" + t.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);         
      }
      // Also reached after a cancel is not possible, because the early return skips it; only
      // attempted starts refresh the status.
      setServiceStatus(true);      
   }
   
   /**
    * "net stop <name>" with the same exit-code handling as startService(), but with no
    * unsaved-changes check, since stopping does not depend on the saved URL.
    */
   private void stopService() {
      try {
         Process process = Runtime.getRuntime().exec(new String[] { "net", "stop", serviceName });
         Object[] result = getResult(process);
         if( ((Integer)result[0]).intValue() != 0 ) {
            JOptionPane.showMessageDialog(this,
                  "Error stopping service - " + result[1],
                  "Stop service", JOptionPane.ERROR_MESSAGE);       
         }
      } catch( Throwable t ) {
         log.error(t.getMessage(), t);
         JOptionPane.showMessageDialog(this,
               "Error stopping service - \n" + t.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);         
      }
      setServiceStatus(true);      
   }
   
   /**
    * showErrors controls whether queryService() may show dialogs; startup passes false and every
    * button path passes true.
    */
   private void setServiceStatus(boolean showErrors) {
      serviceStatus.setText(queryService(showErrors));
   }
   
   /**
    * Runs "sc query <name>" and returns the first line shaped like "STATE : 4 RUNNING" as
    * "Running". It returns "Not registered" for the missing-service message, and otherwise
    * "Unknown" after optionally showing the collected output.
    */
   private String queryService(boolean showErrors) {
      // Matches a whole line: optional spaces, STATE, a colon, a numeric code in group 1, then a
      // state name of letters only in group 2, with trailing spaces allowed.
      Pattern pattern = Pattern.compile("^\\p{Space}*STATE\\p{Space}*:\\p{Space}*(\\p{Digit}+)\\p{Space}+(\\p{Alpha}+)\\p{Space}*$");
      try {
         Process process = Runtime.getRuntime().exec(new String[] { "sc", "query", serviceName });
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String s;
         while( (s = reader.readLine()) != null ) {
            sb.append(s);
            sb.append("\n");
            
            Matcher matcher = pattern.matcher(s);
            if( matcher.matches() ) {
               String code = matcher.group(1);
               String desc = matcher.group(2);
               
               // return textual representation if available, otherwise return code
               if( desc != null && desc.length() > 0 ) {                  
                  // Keeps the first letter and lower-cases the rest, so "STOPPED" becomes
                  // "Stopped".
                  return desc.substring(0, 1) + desc.substring(1).toLowerCase();
               }            
               return code;
            }
            // The missing service is recognised only by this exact leading text on a line of the
            // command output.
            if( s.startsWith("The specified service does not exist")) {
               return "Not registered";
            }

         }
         
         // Reached only when no line matched, so the process is waited on just before reporting
         // that no status was found.
         try {
            process.waitFor();
         } catch( InterruptedException e ) {
            sb.append("Interrupted.");
         }
         // The dialog includes every output line read, which lets the user see why no state line
         // was recognised.
         if( showErrors )
            JOptionPane.showMessageDialog(this,
                  "Unable to find status.\n" + sb.toString(),
                  "Error", JOptionPane.ERROR_MESSAGE);      
      } catch( Throwable t ) {
         log.error(t.getMessage(), t);
         if( showErrors )
            JOptionPane.showMessageDialog(this,
                  "Error querying service - \n" + t.getMessage(),
                  "Error", JOptionPane.ERROR_MESSAGE);         
      }
      // Returned both when no state line was found and when running sc failed.
      return "Unknown";
   }
   
   /**
    * Returns a two-element array: index 0 holds the exit code as an Integer, and index 1 holds
    * standard output with each line ending in "\n". Only standard output is read, and it is read
    * to the end before waiting, so a child that fills its output pipe does not block.
    */
   private Object[] getResult(Process process) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String s;
      while( (s = reader.readLine()) != null ) {
         sb.append(s);
         sb.append("\n");
      }
      reader.close();
      int exitValue;
      try {
         exitValue = process.waitFor();
      } catch( InterruptedException e ) {
         // An interrupt is reported as exit code 1, so callers treat it as a failure, and
         // "Interrupted." is appended to the output they show.
         exitValue = 1;
         sb.append("Interrupted.");
      }
      return new Object[] {exitValue, sb.toString()};
   }
      
   /**
    * Sends a GET for the connector JNLP built from the current field text, including unsaved
    * edits. Only HTTP 200 counts as success. A failure whose message mentions "peer not
    * authenticated" offers the server certificate for acceptance; any other exception is shown as
    * its class and message.
    */
   private void test() {
      try {
         String jnlpUrl = getJnlpUrl("connector.jnlp");
         log.debug("test url: " + jnlpUrl);
         
         // Cleared before the request, so the chain read back in the catch block comes from this
         // attempt and not an earlier one.
         CapturingX509TrustManager.clear();
         
         HttpClient httpClient = Launcher.getHttpClient(true);
         
         HttpGet get = new HttpGet(jnlpUrl);
         HttpResponse response = httpClient.execute(get);
         StatusLine statusLine = response.getStatusLine();
         int responseCode = statusLine.getStatusCode();
         
         // check response code
         if( responseCode != HttpStatus.SC_OK ) {            
            JOptionPane.showMessageDialog(this,
               "Failed - " + statusLine.getReasonPhrase() + " (" + responseCode + ")",
               "Test failed", JOptionPane.ERROR_MESSAGE);
            return;
         }
         
         JOptionPane.showMessageDialog(this,
            "Success",
            "Success", JOptionPane.INFORMATION_MESSAGE);
      } catch( Exception e ) {
         log.error(e.getMessage(), e);

         // check cert exception and prompt for cert
         if( e.getMessage() != null && e.getMessage().contains("peer not authenticated") ) {

            X509Certificate[] chain = CapturingX509TrustManager.getLast();
            if( chain != null ) {
               log.info("chain has " + chain.length + " items");
               for( X509Certificate cert : chain )
                  log.debug("cert: " + cert.getSubjectDN());
            } else {
               log.debug("chain is null...may be case of https://tracker.example/issues/5859, see workaround there");
            }
            
            // The prompt needs at least one certificate; a null or empty chain falls to the dialog
            // that mentions the JCE policy files.
            if( chain != null && chain.length > 0 ) {
               // host of the configured URL, checked against the certificate by the prompt
               URL url;
               try {
                  // The host comes from the raw field text. If it does not parse, the
                  // RuntimeException leaves test() altogether, since it is thrown from inside the
                  // catch block.
                  url = new URL(milezoUrlField.getText());
               } catch( MalformedURLException ue ) {
                  throw new RuntimeException("Error parsing URL:" + ue.getMessage(), ue);
               }
               String domain = url.getHost();
               
               // prompt user to accept or reject certificate
               boolean accept = X509CertPrompt.prompt((JFrame)SwingUtilities.getRoot(this), chain[0], domain);

               // if accepted, write it to disk
               if( accept ) {
                  // Writes the DER encoding of the accepted certificate to the launcher's
                  // certificate path, replacing any earlier file. The test is not retried
                  // automatically, so the user must press Test again.
                  try (OutputStream os = new FileOutputStream(Launcher.CONNECTOR_CRT_FILE_PATH)) {
                     os.write(chain[0].getEncoded());
                     log.info("wrote out " + new File(Launcher.CONNECTOR_CRT_FILE_PATH).getCanonicalPath());                     
                  } catch( Exception writeException ) {
                     log.error(writeException.getMessage(), writeException);
                     JOptionPane.showMessageDialog(this,
                        "Error saving certificate - " + writeException.getMessage(),
                        "Error saving certificate", JOptionPane.ERROR_MESSAGE);
                  }
               }
               
               // Runs whether or not the certificate was accepted, so the icon always matches
               // whether the certificate file exists.
               setupCertButton();
               
               return;
            } else {

               JOptionPane.showMessageDialog(this,
                  "Failed - " + e.getClass().getName() + ": " + e.getMessage()+"\npossibly need \"Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files\"",
                  "Test failed", JOptionPane.ERROR_MESSAGE);
               return;
            }

         } else {
            JOptionPane.showMessageDialog(this,
               e.getClass().getName() + ": " + e.getMessage(),
               "Test failed", JOptionPane.ERROR_MESSAGE);
         }
      }
   }
   
   /**
    * The lock icon appears only while the certificate file exists; otherwise the icon is cleared
    * and the borderless 16x16 button shows nothing. The image name has no leading slash, so it
    * resolves in this class's own package.
    */
   private void setupCertButton() {
      try {
         certButton.setIcon(new File(Launcher.CONNECTOR_CRT_FILE_PATH).exists() ?
                            new ImageIcon(ImageIO.read(LauncherConfig.class.getResourceAsStream("lock_exclamation.png"))) :
                            null);
      } catch( IOException e ) {
         log.error(e.getMessage(), e);
      }
   }

   /**
    * Loads the stored certificate and shows it. If the dialog returns true, the file is deleted
    * and the icon refreshed. A failed delete is only logged at debug level, and the icon stays
    * because the file still exists.
    */
   private void showCertInfo() {
      File crtFile = new File(Launcher.CONNECTOR_CRT_FILE_PATH);
      X509Certificate certificate = X509Util.readCertificate(crtFile);
      boolean clear = SslCertDialog.show((JFrame)SwingUtilities.getRoot(this), certificate);
      if( clear ) {
         log.debug("clear");
         if( !crtFile.delete() )
            log.debug("error deleting " + crtFile.getAbsolutePath());
         setupCertButton();
      }
   }
   
   /**
    * Uses the same save, continue or cancel prompt as startService(), then starts config.exe from
    * the working directory without waiting for it, so this window stays open alongside it.
    */
   private void configure() {
      // check config changes
      if( !isConfigSaved() ) {
         int result = JOptionPane.showOptionDialog(this,
            "Changes have not been saved.",
            "Changes not saved", JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE, null, new String[] {"Save and Configure", "Configure Without Saving","Do Not Configure"}, "Save and Configure");
         if( result == 0 ) {
            saveConfig();
         } else if( result != 1 ) {
            return;
         }
      }
      
      try {         
         String configExePath = System.getProperty("user.dir") + File.separator + "config.exe";
         // Null environment and directory mean the child inherits this process's environment and
         // working directory.
         Runtime.getRuntime().exec(configExePath, null, null);
      } catch( Exception e ) {
         log.error(e.getMessage(), e);
         JOptionPane.showMessageDialog(this, e.getMessage(), "Error launching configurator", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Exits at once when nothing is unsaved. Otherwise "Save and Quit" and "Quit Without Saving"
    * exit, while "Do Not Quit" or closing the dialog returns and leaves the window open.
    * saveConfig() reports its own errors, so the first choice exits even after a failed save.
    */
   private void quit() {
      log.debug("quit");
      try {
         if( isConfigSaved() ) {
            System.exit(0);
         } else {
            int result = JOptionPane.showOptionDialog(this,
               "Changes have not been saved.",
               "Changes not saved", JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.WARNING_MESSAGE, null, new String[] {"Save and Quit", "Quit Without Saving","Do Not Quit"}, "Save and Quit");
            if( result == 0 ) {
               saveConfig();
               System.exit(0);
            } else if( result == 1 ) {
               System.exit(0);
            }
         }
      } catch( Exception e ) {
          log.error(e.getMessage(), e);
          int result = JOptionPane.showOptionDialog(this,
             "Error determining if configuration is up to date. See logs.",
             "Error", JOptionPane.YES_NO_OPTION,
             JOptionPane.ERROR_MESSAGE, null, new String[] {"Quit","Do Not Quit"},
             "Do Not Quit");
          if( result == 0 ) {
             System.exit(0);
          }
      } catch( Throwable t ) {
         log.fatal(t.getMessage(), t);
         System.exit(0);
      }
   }

   private void showUrlHelp() {
      JOptionPane.showMessageDialog(this,
         "URL to MileZo.\n" +
         "\nExample: https://forms.mycompany.com/milezo/",
         "URL to MileZo",
         JOptionPane.INFORMATION_MESSAGE);
   }
   
   /**
    * Builds every control, routes each action to a private handler, and lays out three stacked
    * parts: the URL panel, the service panel and the configure button. pack() then sizes the frame
    * to the preferred sizes.
    */
   private void initComponents() {

        configureButton = new javax.swing.JButton();
        servicePanel = new javax.swing.JPanel();
        serviceInstallButton = new javax.swing.JButton();
        serviceUninstallButton = new javax.swing.JButton();
        serviceStartButton = new javax.swing.JButton();
        serviceStopButton = new javax.swing.JButton();
        serviceStatusLabel = new javax.swing.JLabel();
        serviceStatus = new javax.swing.JLabel();
        serviceStatusButton = new javax.swing.JButton();
        serviceNameTextLabel = new javax.swing.JLabel();
        serviceNameLabel = new javax.swing.JLabel();
        urlPanel = new javax.swing.JPanel();
        milezoUrlLabel = new javax.swing.JLabel();
        milezoUrlField = new javax.swing.JTextField();
        testButton = new javax.swing.JButton();
        certButton = new javax.swing.JButton();
        urlHelpButton = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        menuFile = new javax.swing.JMenu();
        menuFileLoad = new javax.swing.JMenuItem();
        menuFileSave = new javax.swing.JMenuItem();
        menuFileQuit = new javax.swing.JMenuItem();
        menuHelp = new javax.swing.JMenu();
        menuHelpAbout = new javax.swing.JMenuItem();

        // Closing the window does nothing by itself; the listener below sends it through quit(),
        // so unsaved edits are always checked before exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        configureButton.setText("Configure Connectors");
        configureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureButtonActionPerformed(evt);
            }
        });

        servicePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Windows Service"));

        serviceInstallButton.setText("Register");
        serviceInstallButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serviceInstallButtonActionPerformed(evt);
            }
        });

        serviceUninstallButton.setText("Unregister");
        serviceUninstallButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serviceUninstallButtonActionPerformed(evt);
            }
        });

        serviceStartButton.setText("Start");
        serviceStartButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serviceStartButtonActionPerformed(evt);
            }
        });

        serviceStopButton.setText("Stop");
        serviceStopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serviceStopButtonActionPerformed(evt);
            }
        });

        serviceStatusLabel.setText("Status:");

        // Placeholder that init() replaces with the first status query.
        serviceStatus.setText("click Refresh button");
        serviceStatus.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        serviceStatusButton.setText("Refresh");
        serviceStatusButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serviceStatusButtonActionPerformed(evt);
            }
        });

        serviceNameTextLabel.setText("Service Name:");

        // Placeholder shown until loadConfig() fills in the service name.
        serviceNameLabel.setText("?");

        javax.swing.GroupLayout servicePanelLayout = new javax.swing.GroupLayout(servicePanel);
        servicePanel.setLayout(servicePanelLayout);
        servicePanelLayout.setHorizontalGroup(
            servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(servicePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(servicePanelLayout.createSequentialGroup()
                        .addComponent(serviceNameTextLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(serviceNameLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(servicePanelLayout.createSequentialGroup()
                        .addComponent(serviceStatusLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(serviceStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(serviceStatusButton))
                    .addGroup(servicePanelLayout.createSequentialGroup()
                        .addComponent(serviceUninstallButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(serviceInstallButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(serviceStopButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(serviceStartButton)))
                .addContainerGap())
        );
        servicePanelLayout.setVerticalGroup(
            servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(servicePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serviceNameTextLabel)
                    .addComponent(serviceNameLabel))
                .addGap(18, 18, 18)
                .addGroup(servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serviceStatusLabel)
                    .addComponent(serviceStatus)
                    .addComponent(serviceStatusButton))
                .addGap(18, 18, 18)
                .addGroup(servicePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serviceUninstallButton)
                    .addComponent(serviceInstallButton)
                    .addComponent(serviceStartButton)
                    .addComponent(serviceStopButton))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        urlPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("MileZo VM"));

        milezoUrlLabel.setText("MileZo URL:");

        milezoUrlField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                milezoUrlFieldActionPerformed(evt);
            }
        });

        testButton.setText("Test");
        testButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        // Borderless, unfilled and fixed at 16x16, so only the icon set by setupCertButton() is
        // visible.
        certButton.setBorderPainted(false);
        certButton.setContentAreaFilled(false);
        certButton.setFocusable(false);
        certButton.setIconTextGap(0);
        certButton.setMaximumSize(new java.awt.Dimension(16, 16));
        certButton.setMinimumSize(new java.awt.Dimension(16, 16));
        certButton.setPreferredSize(new java.awt.Dimension(16, 16));
        certButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                certButtonActionPerformed(evt);
            }
        });

        // Absolute classpath path, unlike the relative name used for the lock icon in
        // setupCertButton().
        urlHelpButton.setIcon(new ImageIcon(
            this.getClass().getResource(
            "/com/milezo/connector/client/launcherconfig/help.png")));
        urlHelpButton.setToolTipText("<html>URL to MileZo.<br>\n<br>\nExample: https://forms.mycompany.com/milezo/");
        urlHelpButton.setBorderPainted(false);
        urlHelpButton.setContentAreaFilled(false);
        urlHelpButton.setFocusable(false);
        urlHelpButton.setIconTextGap(0);
        urlHelpButton.setMaximumSize(new java.awt.Dimension(16, 16));
        urlHelpButton.setMinimumSize(new java.awt.Dimension(16, 16));
        urlHelpButton.setPreferredSize(new java.awt.Dimension(16, 16));
        urlHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                urlHelpButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout urlPanelLayout = new javax.swing.GroupLayout(urlPanel);
        urlPanel.setLayout(urlPanelLayout);
        urlPanelLayout.setHorizontalGroup(
            urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(urlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(urlPanelLayout.createSequentialGroup()
                        .addComponent(milezoUrlLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(milezoUrlField, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                    .addGroup(urlPanelLayout.createSequentialGroup()
                        .addComponent(certButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(testButton)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(urlHelpButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        urlPanelLayout.setVerticalGroup(
            urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(urlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(milezoUrlLabel)
                        .addComponent(milezoUrlField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(urlHelpButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(testButton)
                    .addComponent(certButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        menuFile.setText("File");

        // Ctrl+R reloads from disk, replacing any unsaved field text and resetting the snapshot.
        menuFileLoad.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.event.InputEvent.CTRL_MASK));
        menuFileLoad.setText("Reload Configuration");
        menuFileLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuFileLoadActionPerformed(evt);
            }
        });
        menuFile.add(menuFileLoad);

        menuFileSave.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        menuFileSave.setText("Save Configuration");
        menuFileSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuFileSaveActionPerformed(evt);
            }
        });
        menuFile.add(menuFileSave);

        menuFileQuit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
        menuFileQuit.setText("Quit");
        menuFileQuit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuFileQuitActionPerformed(evt);
            }
        });
        menuFile.add(menuFileQuit);

        menuBar.add(menuFile);

        menuHelp.setText("Help");

        menuHelpAbout.setText("About");
        menuHelpAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuHelpAboutActionPerformed(evt);
            }
        });
        menuHelp.add(menuHelpAbout);

        menuBar.add(menuHelp);

        setJMenuBar(menuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(servicePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(configureButton, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(urlPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(urlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addComponent(servicePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(configureButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void menuFileLoadActionPerformed(java.awt.event.ActionEvent evt) {
       loadConfig();
    }

    private void menuFileSaveActionPerformed(java.awt.event.ActionEvent evt) {
       saveConfig();
    }

    private void menuFileQuitActionPerformed(java.awt.event.ActionEvent evt) {
       quit();
    }

    private void menuHelpAboutActionPerformed(java.awt.event.ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
               "MileZo Connector Launcher Configurator\n" +
               "Version 3.0\n" +
               "Copyright \u00a9 2013 Example Software",
               "About Configurator",
               JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Reached through the window listener set up in initComponents().
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        quit();
    }

    private void configureButtonActionPerformed(java.awt.event.ActionEvent evt) {
        configure();
    }

    private void serviceInstallButtonActionPerformed(java.awt.event.ActionEvent evt) {
        registerService();
    }

    private void serviceUninstallButtonActionPerformed(java.awt.event.ActionEvent evt) {
        unregisterService();
    }

    private void serviceStartButtonActionPerformed(java.awt.event.ActionEvent evt) {
        startService();
    }

    private void serviceStopButtonActionPerformed(java.awt.event.ActionEvent evt) {
        stopService();
    }

    private void serviceStatusButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setServiceStatus(true);
    }

    private void certButtonActionPerformed(java.awt.event.ActionEvent evt) {
        showCertInfo();
    }

    private void testButtonActionPerformed(java.awt.event.ActionEvent evt) {
        test();
    }

    private void urlHelpButtonActionPerformed(java.awt.event.ActionEvent evt) {
       showUrlHelp();
    }

    private void milezoUrlFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }
    
    /**
     * The look and feel is set before any component is created so every control uses it. A failure
     * only logs and keeps the default. The frame is then built on the event dispatch thread.
     */
    public static void main(String args[]) {
       try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());           
       } catch( Exception e ) {
          log.warn("Error setting L&F: " + e.getMessage(), e);
       }
   
       EventQueue.invokeLater(new Runnable() {
         @Override
         public void run() {
            LauncherConfig launcherConfig = new LauncherConfig();            
            launcherConfig.setLocationByPlatform(true);
            // init() must follow construction and precede setVisible, so the window first appears
            // with the loaded URL, service name and status.
            launcherConfig.init();
            launcherConfig.setVisible(true);
         }
      });
   }
}
