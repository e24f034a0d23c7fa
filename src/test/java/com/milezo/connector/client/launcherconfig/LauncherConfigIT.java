/*
 * Drives the configurator window end to end through the UI. Before each test, open writes the
 * three settings files, a servicename file and a config.exe link into the working directory, and
 * deletes connector.crt; it then calls LauncherConfig.main and polls the open frames until the
 * window shows. The tests reach private components by reflection through field. They press buttons
 * on the event thread. A modal JOptionPane is answered by finding the visible JDialog with the
 * expected title and setting the pane's value. After each test, close disposes the window.
 */
package com.milezo.connector.client.launcherconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milezo.jwsl.launcher.StandInServer;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Drives the window that LauncherConfig.main opens, in the working directory that Failsafe gives
 * this test, with the Windows tools' stand-ins on PATH. Dialogs are answered as a user would.
 */
public class LauncherConfigIT {
   /**
    * Starts one plain-HTTP server before the first test and destroys it after the last one. Its
    * base URL is what open writes into the settings.
    */
   @ClassRule
   public static StandInServer server = new StandInServer(false);
   /**
    * This path is relative to the working directory, so it is the file the window creates on
    * Accept and deletes on Clear Certificate.
    */
   private static final File CRT = new File("connector.crt");
   /**
    * Set by open once a visible LauncherConfig frame appears. JUnit makes a new instance for each
    * test, so this starts out null.
    */
   private LauncherConfig window;

   /** Settings pointing at base, a fresh service name, then the window as main opens it. */
   @Before
   public void open() throws Exception {
      open(server.base);
   }

   /**
    * The files must exist before main runs, because the window loads them when it opens. Each file
    * holds base plus "/connector/connector.jnlp", and the first test expects the URL field to show
    * only base.
    */
   private void open(String base) throws Exception {
      for (String name : new String[] { "connector", "service" })
         Files.write(Paths.get(name + ".properties"), List.of("headless=false", "jnlp-url=" + base + "/connector/connector.jnlp"));
      Files.write(Paths.get("config.properties"), List.of("jnlp-url=" + base + "/connector/config.jnlp"));
      // The spaces around the name and the nanoTime suffix give each run a new service name. The
      // first test expects the label to show the name trimmed.
      Files.write(Paths.get("servicename"), List.of(" Test" + System.nanoTime() + " "));
      // createSymbolicLink fails if a link from an earlier test is still there, so the old one is
      // removed first.
      Files.deleteIfExists(Paths.get("config.exe"));
      Files.createSymbolicLink(Paths.get("config.exe"), Paths.get(System.getProperty("basedir"), "stubs", "config.exe"));
      // Every test starts with no stored certificate, so certButton starts with no icon.
      CRT.delete();
      LauncherConfig.main(new String[0]);
      // The poll allows up to 100 × 100 ms, about 10 s. The window == null check stops it at the
      // first visible match.
      for (int i = 0; i < 100 && window == null; i++) {
         Thread.sleep(100);
         for (Frame f : Frame.getFrames())
            if (f instanceof LauncherConfig && f.isVisible())
               window = (LauncherConfig) f;
      }
      assertNotNull(window);
   }

   @After
   public void close() throws Exception {
      // invokeAndWait makes disposal finish on the event thread before the next test's open looks
      // for a visible frame.
      SwingUtilities.invokeAndWait(() -> window.dispose());
   }

   /**
    * The cast to T is unchecked. A wrong type at the call site fails there with
    * ClassCastException.
    */
   @SuppressWarnings("unchecked")
   private <T> T field(String name) throws Exception {
      Field f = LauncherConfig.class.getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(window);
   }

   /**
    * invokeAndWait returns only after the whole action has run. Use click only for buttons that
    * open no modal dialog: a modal dialog would block the event thread, and this call would never
    * return.
    */
   private void click(String button) throws Exception {
      AbstractButton b = field(button);
      SwingUtilities.invokeAndWait(b::doClick);
   }

   private void setUrl(String url) throws Exception {
      JTextField field = field("milezoUrlField");
      SwingUtilities.invokeAndWait(() -> field.setText(url));
   }

   /** Clicks button, waits for the dialog titled title, answers it with choice, and returns its message. */
   private String answer(String button, String title, Object choice) throws Exception {
      // invokeLater is used because this click opens a modal dialog, which holds the event thread
      // until it is answered.
      AbstractButton b = field(button);
      SwingUtilities.invokeLater(b::doClick);
      // The loop waits up to 200 × 100 ms, about 20 s, for the dialog.
      for (int i = 0; i < 200; i++) {
         for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) {
               // A dialog built from a JOptionPane has the pane as the first child of its content
               // pane.
               JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
               // Setting the value closes the dialog. With string options, choice must equal one
               // option's text, and showOptionDialog returns its index, so "Reject" gives 1.
               // Dialogs with default buttons take OK_OPTION.
               SwingUtilities.invokeAndWait(() -> pane.setValue(choice));
               // This empty task runs only after the rest of the clicked action has finished, so
               // the caller sees its effects.
               SwingUtilities.invokeAndWait(() -> { });
               return String.valueOf(pane.getMessage());
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no dialog " + title);
   }

   private String status() throws Exception {
      return this.<JLabel>field("serviceStatus").getText();
   }

   @Test
   public void loadsAndSavesTheJnlpUrlOfTheThreeFiles() throws Exception {
      assertEquals(server.base, this.<JTextField>field("milezoUrlField").getText());
      assertEquals(Files.readAllLines(Paths.get("servicename")).get(0).trim(), this.<JLabel>field("serviceNameLabel").getText());
      setUrl("http://milezo.test/m");
      assertFalse(window.isConfigSaved());
      click("menuFileSave");
      assertTrue(window.isConfigSaved());
      assertEquals(List.of("headless=false", "jnlp-url=http://milezo.test/m/connector/connector.jnlp"),
            Files.readAllLines(Paths.get("service.properties")));
      assertEquals(List.of("jnlp-url=http://milezo.test/m/connector/config.jnlp"), Files.readAllLines(Paths.get("config.properties")));
      Files.write(Paths.get("connector.properties"), List.of("jnlp-url=http://other.test/x/connector/connector.jnlp"));
      click("menuFileLoad");
      assertEquals("http://other.test/x", this.<JTextField>field("milezoUrlField").getText());
   }

   /**
    * Three cases: the shared server answers with Success, a path it lacks reports the 404 status,
    * and an empty URL shows the exception text.
    */
   @Test
   public void testReportsSuccessFailureAndErrors() throws Exception {
      assertEquals("Success", answer("testButton", "Success", JOptionPane.OK_OPTION));
      setUrl(server.base + "/missing");
      assertEquals("Failed - Not Found (404)", answer("testButton", "Test failed", JOptionPane.OK_OPTION));
      setUrl("");
      assertTrue(answer("testButton", "Test failed", JOptionPane.OK_OPTION).contains("Exception"));
   }

   /**
    * Reject stores nothing. Accept writes connector.crt and sets the certButton icon, and the next
    * test reaches Success with no prompt. The "matches localhost" text comes from the server
    * certificate's host name. Close keeps the file, while Clear Certificate deletes it and removes
    * the icon.
    */
   @Test
   public void acceptsAndClearsAnUntrustedServerCertificate() throws Exception {
      try (StandInServer https = new StandInServer(true).start()) {
         setUrl(https.base);
         assertTrue(answer("testButton", "Untrusted Certificate", "Reject").contains("matches localhost"));
         assertFalse(CRT.exists());
         String prompt = answer("testButton", "Untrusted Certificate", "Accept");
         assertTrue(prompt, prompt.contains("Subject: CN=localhost"));
         assertTrue(CRT.exists());
         assertNotNull(this.<AbstractButton>field("certButton").getIcon());
         assertEquals("Success", answer("testButton", "Success", JOptionPane.OK_OPTION));

         assertTrue(answer("certButton", "SSL Certificate", "Close").contains("CN=localhost"));
         assertTrue(CRT.exists());
         answer("certButton", "SSL Certificate", "Clear Certificate");
         assertFalse(CRT.exists());
         assertNull(this.<AbstractButton>field("certButton").getIcon());
      }
   }

   /**
    * Every step is answered by the stub Windows tools found on PATH. A second install reports
    * "already registered". After Start, the status button is pressed before Running is expected.
    */
   @Test
   public void managesTheServiceThroughTheWindowsTools() throws Exception {
      assertEquals("Not registered", status());
      click("serviceInstallButton");
      assertEquals("Stopped", status());
      assertTrue(answer("serviceInstallButton", "Register service", JOptionPane.OK_OPTION).contains("already registered"));
      click("serviceStartButton");
      click("serviceStatusButton");
      assertEquals("Running", status());
      click("serviceStopButton");
      assertEquals("Stopped", status());
      click("serviceUninstallButton");
      assertEquals("Not registered", status());
   }

   /**
    * Reopening with a different saved URL means that setting server.base leaves the configuration
    * unsaved. The first two dialogs are declined, so the window stays open and nothing is saved.
    */
   @Test
   public void asksBeforeLeavingUnsavedChangesAndConfiguresConnectors() throws Exception {
      close();
      window = null;
      open("http://localhost:1/milezo");
      assertTrue(answer("menuHelpAbout", "About Configurator", JOptionPane.OK_OPTION).contains("Configurator"));
      setUrl(server.base);
      answer("menuFileQuit", "Changes not saved", "Do Not Quit");
      assertTrue(window.isDisplayable());
      answer("serviceStartButton", "Changes not saved", "Do Not Start Service");
      assertFalse(window.isConfigSaved());

      // stub-app.txt is written by the application that config.exe starts, so an old copy is
      // removed first.
      File report = new File("stub-app.txt");
      report.delete();
      // Choosing Save and Configure both saves and runs config.exe. The loop then waits up to 30 s
      // for the report.
      answer("configureButton", "Changes not saved", "Save and Configure");
      assertTrue(window.isConfigSaved());
      for (int i = 0; i < 300 && !report.exists(); i++)
         Thread.sleep(100);
      assertTrue("config.exe did not start the launcher with config.properties", report.exists());
   }
}
