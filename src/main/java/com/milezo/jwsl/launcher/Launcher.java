/*
 * Downloads a Java application described by a JNLP document and runs it in a child JVM, retrying
 * after failures. main reads a properties file, builds one Launcher with one shared HTTP client,
 * and makes up to 40 attempts, each with a fresh TempDir. An attempt fetches the JNLP and saves
 * its jars and matching native libraries into that directory. It then starts a Listener on a free
 * local port and spawns java with the Agent jar and that port. The child exits when the launcher's
 * socket closes, and the launcher exits with the child's exit code once the child ends.
 */
package com.milezo.jwsl.launcher;

import com.milezo.jwsl.TempDir;
import com.milezo.jwsl.agent.Agent;
import com.milezo.security.CapturingX509TrustManager;
import com.milezo.security.ChainX509TrustManager;
import com.milezo.security.SimpleX509TrustManager;
import com.milezo.security.X509Util;
import com.milezo.util.XMLUtil;
import com.milezo.util.io.FileUtil;
import com.milezo.util.io.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The JWSL Module that is launched from the command line to download and run a
 * Java application.
 */
public class Launcher {

    /** The log. */
    private static final Logger log = LogManager.getLogger(Launcher.class);

    /**
     * ":" or ";" depending on the platform, used to join the two classpath entries of the child
     * JVM.
     */
    private static final String PATH_SEPARATOR = System.getProperty("path.separator");

    /** The Constant CONNECTOR_CRT_FILE_PATH. */
    public static final String CONNECTOR_CRT_FILE_PATH = "connector.crt";
    /**
     * Passed to the child as a system property holding the absolute path of connector.crt, when
     * that file exists.
     */
    public static final String CONNECTOR_CRT_PATH_PROPERTY = "milezo.connector.crt.path";

    /**
     * Prefix and suffix of the temporary directory name given to File.createTempFile through
     * TempDir.
     */
    private static final String TEMP_FILE_PREFIX = "jwsl";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    /** The port property. */
    public static final String PORT_PROPERTY = Launcher.class.getPackage().getName() + ".port";

    /** The temp dir property. */
    public static final String TEMP_DIR_PROPERTY = Launcher.class.getPackage().getName() + ".tempdir";

    // Property names in the properties file
    public static final String JNLP_URL_KEY = "jnlp-url";
    /**
     * "true" in any letter case turns on headless AWT in the child. Any other value or absence
     * means false.
     */
    public static final String HEADLESS_KEY = "headless";
    /**
     * Port or address for the JDWP debug agent in the child. Absent or empty means no debugging.
     */
    public static final String JDPA_PORT_KEY = "jdpa-port";
    /**
     * Space-separated JVM options for the child. A leading -J on each is stripped.
     */
    public static final String RUN_OPTIONS_KEY = "run-options";

    /** The os. */
    private static final String os = System.getProperty("os.name").startsWith("Windows") ? // pick the generic Windows OS name
            "Windows" : System.getProperty("os.name");

    /** The arch. */
    private static final String arch = System.getProperty("os.arch");

    /**
     * Built once and shared by every download. Its BasicClientConnectionManager holds a single
     * connection, so each response body must be consumed before the next request.
     */
    private final HttpClient httpClient;
    private final String jnlpUrl;
    private final boolean headless;
    private final String jdpaPort;
    private final String runOptions;
    /**
     * Everything before the last "/" of the JNLP URL. Each jar and native library href is appended
     * to it.
     */
    private String urlBase;

    public Launcher(String jnlpUrl, boolean headless, String jdpaPort, String runOptions) {
        this.jnlpUrl = jnlpUrl;
        this.headless = headless;
        this.jdpaPort = jdpaPort;
        this.runOptions = runOptions;

        httpClient = getHttpClient(false);
        urlBase = jnlpUrl.substring(0, jnlpUrl.lastIndexOf("/"));
    }

    /**
     * Get an HttpClient.
     *
     * @param capture
     *            True to capture and save the certificate(s) received from the
     *            server.
     * @return An HttpClient
     */
    public static HttpClient getHttpClient(boolean capture) {
        // Manages one connection at a time, so requests made through this client run one after
        // another.
        BasicClientConnectionManager manager = new BasicClientConnectionManager();

        SSLContext sslContext;
        TrustManagerFactory defaultTrustManagerFactory;
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store.
            defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // null key store -> use the default trust store
            defaultTrustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // The cast presumes the first trust manager is an X509TrustManager, as it is for the
        // default algorithm's factory.
        X509TrustManager trustManager = (X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0];

        int n = 0;
        // log the default trust managers and their trusted CAs
        for (TrustManager tm : defaultTrustManagerFactory.getTrustManagers()) {
            log.debug("TrustManager #" + n++ + " from defaultTrustManagerFactory: " + tm);
            if (tm instanceof X509TrustManager) {
                for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    log.debug("trusted CA: " + cert.getSubjectDN());
                }
            }
        }

        // Add a custom cert, if it exists
        final File crtFile = new File(CONNECTOR_CRT_FILE_PATH);
        // The file is looked up relative to the working directory. When present, its certificate's
        // trust manager is combined with the default one through ChainX509TrustManager.chain.
        if (crtFile.isFile()) {
            final X509Certificate cert = X509Util.readCertificate(crtFile);
            final X509TrustManager crtTrustManager = new SimpleX509TrustManager(cert);
            trustManager = ChainX509TrustManager.chain(trustManager, crtTrustManager);
            log.info("added custom cert to trust manager (" + CONNECTOR_CRT_FILE_PATH + ")");
        }

        // Wraps the final manager, including any custom certificate, so capture sees the same
        // checks used for the connection.
        if (capture)
            trustManager = new CapturingX509TrustManager(trustManager, true);

        try {
            // Null key managers send no client certificate, and a null SecureRandom uses the
            // default source.
            sslContext.init(null, new X509TrustManager[] { trustManager }, null);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        SchemeSocketFactory schemeSocketFactory = new SSLSocketFactory(sslContext);
        Scheme scheme = new Scheme("https", 443, schemeSocketFactory);
        // Replaces the registry's https entry on port 443, so every https request uses this
        // TLSv1.2 context and trust manager.
        manager.getSchemeRegistry().register(scheme);

        HttpClient httpClient = new DefaultHttpClient(manager);
        // Socket read timeout in milliseconds: a read that waits longer than 10 seconds fails.
        httpClient.getParams().setParameter("http.socket.timeout", 10000);
        return httpClient;
    }

    /**
     * Launch the given Jnlp, and wait for the launched process to complete
     * Download jars and libraries.
     *
     * @throws Exception
     */
    public void launch(TempDir tempDir) throws Exception {
        // Steps run in this order: fetch and parse the JNLP, fill the temp dir, read the main
        // class, then start the Listener just before spawning the child.
        Document jnlp = getJnlp();

        downloadFiles(jnlp, tempDir.getDir());

        String mainClass = getMainClass(jnlp);

        // Start a listener here. When it quits, the process is over.
        // Then tell the launcher to die. That should be the last thing it
        // can do.
        Listener listener = new Listener(true);
        // The Listener bound to port 0, so the OS picks a free port. It reaches the child through
        // the PORT_PROPERTY option.
        int port = listener.getPort();
        log.info("Listener port:" + port);
        // With exit true, this thread calls System.exit(1) if the Agent does not connect within 10
        // seconds, or once its write loop ends.
        new Thread(listener, "JWSLListener").start();

        // Blocks until the child ends and then exits the JVM, so the loop below is reached only if
        // that wait is interrupted.
        launch(port, tempDir.getDir(), mainClass);

        try {
            while (true)
                Thread.sleep(500);
        } catch (InterruptedException ie) {
            log.info("Launcher Interrupted.");
        }
    }

    /**
     * Get the Jnlp from the server
     *
     * @return The Document
     * @throws HttpResponseException
     * @throws IOException
     * @throws TransformerException
     * @throws UnknownHostException
     * @throws SSLPeerUnverifiedException
     */
    private Document getJnlp() throws HttpResponseException, IOException, TransformerException,
            UnknownHostException, SSLPeerUnverifiedException {
        HttpGet httpMethod = new HttpGet(jnlpUrl);

        // BasicResponseHandler returns the body as a string and throws HttpResponseException for
        // any status of 300 or above.
        String jnlpString = httpClient.execute(httpMethod, new BasicResponseHandler());
        log.debug("jnlp:" + jnlpString);
        try {
            return XMLUtil.toDocument(jnlpString);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser failures become unchecked, so the attempt in main fails and is retried after
            // 30 seconds.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // Get a temporary directory for JWSL
    private static TempDir getTempDir() throws IOException {
        return new TempDir(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
    }

    private void downloadFiles(Document jnlp, File tempDir) throws IOException {
        // Get DOM Elements
        Element jnlpElement = jnlp.getDocumentElement();
        // Only the first resources element is used. Without one, item returns null and the next
        // line throws NullPointerException.
        Element resourcesElement = (Element) jnlpElement.getElementsByTagName("resources").item(0);

        // getElementsByTagName searches all descendants, so every jar under that resources element
        // is downloaded in document order.
        NodeList jarElements = resourcesElement.getElementsByTagName("jar");
        for (int i = 0; i < jarElements.getLength(); i++) {
            Element jarElement = (Element) jarElements.item(i);
            String href = jarElement.getAttribute("href");
            downloadJar(tempDir, href);
        }
        NodeList nativelibElements = resourcesElement.getElementsByTagName("nativelib");
        for (int i = 0; i < nativelibElements.getLength(); i++) {
            Element nativelibElement = (Element) nativelibElements.item(i);

            // Operating system
            String os = nativelibElement.getAttribute("os");
            // getAttribute returns "" for an absent attribute, so a nativelib without os matches
            // every system. Launcher.os is "Windows" for any Windows version, so os="Windows"
            // matches all of them.
            if ((os != null) && (os.length() > 0) && (!os.equals(Launcher.os)))
                continue;

            // Architecture
            String arch = nativelibElement.getAttribute("arch");
            // The arch attribute must equal os.arch exactly, for example "amd64". An empty or
            // absent arch matches any architecture.
            if ((arch != null) && (arch.length() > 0) && (!arch.equals(Launcher.arch)))
                continue;

            String href = nativelibElement.getAttribute("href");
            downloadExtractDll(tempDir, href);
        }
    }

    private void downloadJar(File tempDir, String href) throws IOException {
        // Only the last path segment is kept, for example "lib/a.jar" becomes "a.jar". Two hrefs
        // ending in the same name write to the same file, and the later one is kept.
        String name = href.substring(href.lastIndexOf('/') + 1);
        String url = urlBase + "/" + href;
        log.debug("download " + url + "->" + name);
        File file = new File(tempDir, name);
        HttpGet httpMethod = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpMethod);
        StatusLine statusLine = response.getStatusLine();
        int responseCode = statusLine.getStatusCode();
        // Any status other than 200, including redirects, fails the whole attempt.
        if (responseCode != HttpStatus.SC_OK) {
            // Releases the single connection, so the next attempt can use it.
            EntityUtils.consume(response.getEntity());
            throw new IOException("Failed to download " + url + " - " + statusLine.getReasonPhrase() + " ("
                    + responseCode + ")");
        }
        FileUtil.write(file, response.getEntity().getContent());
    }

    private void downloadExtractDll(File tempDir, String href) throws IOException {
        String name = href.substring(href.lastIndexOf('/') + 1);
        String url = urlBase + "/" + href;
        log.debug("download " + url + "->" + name);

        HttpGet httpMethod = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpMethod);
        StatusLine statusLine = response.getStatusLine();
        int responseCode = statusLine.getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
            // Releases the single connection, so the next attempt can use it.
            EntityUtils.consume(response.getEntity());
            throw new IOException("Failed to download " + url + " - " + statusLine.getReasonPhrase() + " ("
                    + responseCode + ")");
        }

        InputStream zipIs = response.getEntity().getContent();

        // The whole native library archive is read into memory before its entries are scanned.
        ByteArrayOutputStream zipOs = new ByteArrayOutputStream();
        IOUtil.write(zipIs, zipOs, true);
        byte[] zip = zipOs.toByteArray();
        ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = jar.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Only entries whose names end in ".dll" are written. All other entries are
                // skipped, on every OS.
                if (entryName.endsWith(".dll")) {
                    log.debug("extract DLL:" + entryName);

                    // The entry name may contain directories, so "x/a.dll" is placed at
                    // tempDir/x/a.dll.
                    File file = new File(tempDir, entryName);
                    // Refuse entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                        log.warn("skip entry outside target directory:" + entryName);
                        continue;
                    }
                    // Reading from the ZipInputStream yields only the current entry's bytes, up to
                    // the next entry.
                    FileUtil.write(file, jar, false);
                    log.debug("written to " + file);
                }
            }
        } finally {
            try {
                // Closed in finally, so an error while extracting still releases the stream. A
                // failure to close is only logged.
                jar.close();
            } catch (IOException e) {
                log.warn("Error closing jar:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Get the main class
     * 
     * @param jnlp
     *            The Document
     * @return The main class of the program being launched
     */
    private String getMainClass(Document jnlp) {
        // Get the mainClass
        Element jnlpElement = jnlp.getDocumentElement();
        // The first application-desc element is used. Without one, the next line throws
        // NullPointerException.
        Element applicationDescElement = (Element) jnlpElement.getElementsByTagName("application-desc").item(0);
        // An absent main-class attribute gives "", which would leave the child JVM with no main
        // class to run.
        String mainClass = applicationDescElement.getAttribute("main-class");
        log.debug("main class: " + mainClass);
        return mainClass;
    }

    /**
     * Launch the given mainClass using a jar folder as the classpath with an
     * agent
     * 
     * @param port
     *            The port to connect the agent to.
     * @param libDir
     *            The directory containing the class files and jars to launch
     * @param mainClass
     *            The main class.
     * @throws IOException
     * @throws URISyntaxException
     */
    private void launch(int port, File libDir, String mainClass) throws IOException, URISyntaxException {
        List<String> args = new LinkedList<String>();

        args.add("java");
        args.add("-cp");
        args.add(libDir.getAbsolutePath() + File.separator + "*" + PATH_SEPARATOR + libDir.getAbsolutePath());

        if (headless)
            args.add("-Djava.awt.headless=true");

        if ((jdpaPort != null) && (jdpaPort.length() > 0)) {
            args.add("-Xdebug");
            // suspend=n lets the application start without waiting for a debugger to attach.
            args.add(String.format("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=%s", jdpaPort));
        }

        // Points native library loading at the temp dir, where downloadExtractDll wrote the DLLs.
        args.add("-Djava.library.path=" + libDir.getAbsolutePath());
        // The path may be relative to the working directory. It still resolves in the child, which
        // gets the same working directory below.
        String agentJarPath = Agent.getAgentJarPath();
        args.add("-javaagent:" + agentJarPath);
        // Agent.startAgent reads this property to find the Listener's port.
        args.add("-D" + PORT_PROPERTY + "=" + port);

        File connectorCrtFile = new File(CONNECTOR_CRT_FILE_PATH);
        if (connectorCrtFile.exists())
            args.add(String.format("-D%s=%s", CONNECTOR_CRT_PATH_PROPERTY, connectorCrtFile.getAbsolutePath()));

        if ((runOptions != null) && (runOptions.length() > 0)) {
            // Add the JVM options
            // Remove -J if present.

            for (String runOption : runOptions.split(" ")) {
                if (runOption.startsWith("-J"))
                    runOption = runOption.substring(2);
                args.add(runOption);
            }
        }

        // The main class is the final argument, so the application receives no program arguments.
        args.add(mainClass);

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String arg : args) {
                sb.append(" ");
                sb.append(arg);
            }
            log.debug("args:" + sb.toString());
        }

        ProcessBuilder pb = new ProcessBuilder(args);
        // The child runs in the launcher's working directory, keeping the relative agent jar path
        // valid.
        pb.directory(new File(System.getProperty("user.dir")));
        // The application's output does not show here. It goes nowhere, so a full pipe never
        // blocks the application.
        pb.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);

        // start throws IOException if no "java" executable can be found. The attempt then fails
        // and main retries it.
        Process process = pb.start();

        try {
            int ret = process.waitFor();
            log.info("process returned: " + ret + ". Exiting.");
            // Exiting here with the child's code also ends main's retry loop, so a successful run
            // is never restarted.
            System.exit(ret);
        } catch (InterruptedException e) {
            log.info("Launcher Process Interrupted.");
        }
    }

    public static void main(String[] args) throws Throwable {
        // Exactly one argument, the properties file path, is required. Status 1 marks a usage
        // error, and status 2 marks a problem with the properties file.
        if (args.length != 1) {
            log.fatal("Arguments: properties_file");
            System.exit(1);
        }

        // Print out some stuff
        log.error("Java Web Service Launcher");
        if (isWindows()) {
            log.error("Closing this window will close the application.");
        } else {
            log.error("Ending this process will close the application.");
        }
        log.error("Application output is application specific; it does not show here.");

        String propertiesFilePath = args[0];
        File propertiesFile = new File(propertiesFilePath);
        if (!propertiesFile.exists()) {
            log.fatal("Properties file " + propertiesFilePath + " does not exist.");
            System.exit(2);
        }

        ResourceBundle properties = null;
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            // getString on this bundle throws MissingResourceException for any absent key, which
            // the optional reads below rely on.
            properties = new PropertyResourceBundle(in);

        } catch (IOException e) {
            log.fatal("Error loading properties file " + propertiesFilePath + " - " + e.getMessage());
            System.exit(2);
        }

        // required
        String jnlpUrl = null;
        try {
            jnlpUrl = properties.getString(JNLP_URL_KEY);
        } catch (MissingResourceException e) {
            // Null checked in next block
        }
        if (jnlpUrl == null) {
            log.fatal("Missing property in " + propertiesFilePath + ": " + JNLP_URL_KEY);
            System.exit(2);
        }

        // optional
        boolean headless = false;
        try {
            // Boolean.parseBoolean is true only for "true" in any letter case. Any other text
            // gives false.
            headless = Boolean.parseBoolean(properties.getString(HEADLESS_KEY));
        } catch (MissingResourceException e) {
            // Ignore. Already false.
        }

        // optional
        String jdpaPort = null;
        try {
            jdpaPort = properties.getString(JDPA_PORT_KEY);
        } catch (MissingResourceException e) {
            // Ignore. Already null.
        }

        // optional
        String runOptions = null;
        try {
            runOptions = properties.getString(RUN_OPTIONS_KEY);
        } catch (MissingResourceException e) {
            // Ignore. Already null.
        }

        Launcher launcher = new Launcher(jnlpUrl, headless, jdpaPort, runOptions);

        log.debug("start");

        try {

            // Each attempt that throws waits 30 seconds before the next, so 40 failing attempts
            // spend about 40 × 30 = 1200 seconds asleep before main returns.
            for (int i = 0; i < 40; i++) {
                log.debug("start #" + i);
                // Restart after failure, too.
                try (TempDir tempDir = getTempDir()) { // creates temp dir
                    launcher.launch(tempDir);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // An interrupt during this sleep escapes the inner catch and is logged and
                    // rethrown by the outer one, ending the program.
                    Thread.sleep(30000); // sleep for 30 seconds and restart
                }
            }
        } catch (Throwable t) {
            log.fatal(t.getMessage(), t);
            throw t;
        }

    }

    /** Utility method. True if the OS is Windows, false otherwise */
    public static boolean isWindows() {
        // Any os.name containing "Windows", such as "Windows 10", counts as Windows.
        return System.getProperty("os.name").contains("Windows");
    }
}
