/*
 * Runs target/security.jar in a child JVM, the way users do. Each run gets a fresh work directory
 * holding test.properties, and java.io.tmpdir points at a fresh folder, so the test can check that
 * every temp directory the launcher makes is removed. The downloaded application writes
 * stub-app.txt in the work directory, listing its classpath, native libraries and arguments. The
 * tests parse that report. The launcher's output goes to launcher.log under the temporary root.
 */
package com.milezo.jwsl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milezo.security.CapturingX509TrustManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher from its jar, as its users do, against the stand-in MileZo server.
 */
public class LauncherIT {
    /**
     * The basedir property must be set and the jar already built before these tests run.
     */
    private static final String JAR = new File(System.getProperty("basedir"), "target/security.jar").getAbsolutePath();
    @ClassRule
    public static StandInServer server = new StandInServer(false);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File workDir;
    private File tempDirs;

    @Before
    public void dirs() throws Exception {
        workDir = tmp.newFolder("work");
        tempDirs = tmp.newFolder("tmp");
    }

    private Process start(String... properties) throws Exception {
        return start(new File(JAR), properties);
    }

    private Process start(File jar, String... properties) throws Exception {
        // Each argument becomes one line of the settings file.
        Files.write(new File(workDir, "test.properties").toPath(), List.of(properties));
        // -Djava.io.tmpdir comes before -jar, so it sets the launcher JVM's temp directory.
        return new ProcessBuilder("java", "-Djava.io.tmpdir=" + tempDirs, "-jar", jar.getPath(), "test.properties")
                .directory(workDir).redirectOutput(new File(tmp.getRoot(), "launcher.log")).redirectErrorStream(true)
                .start();
    }

    private int run(String... properties) throws Exception {
        Process p = start(properties);
        // waitFor returns false if the launcher is still running after 120 s.
        assertTrue("launcher did not end", p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private String appReport() throws Exception {
        return new String(Files.readAllBytes(new File(workDir, "stub-app.txt").toPath()));
    }

    private void assertNoTempDirLeft() throws Exception {
        // Temp directories are deleted by the separate Cleanup JVM once its link ends, so the
        // check polls for up to 10 s before asserting the folder is empty.
        for (int i = 0; i < 100 && tempDirs.list().length > 0; i++)
            Thread.sleep(100);
        assertEquals(0, tempDirs.list().length);
    }

    @Test
    public void refusesWrongArgumentsAndSettings() throws Exception {
        // No argument gives exit code 1. A missing settings file gives 2, and so do settings
        // without jnlp-url.
        assertEquals(1, new ProcessBuilder("java", "-jar", JAR).start().waitFor());
        assertEquals(2, new ProcessBuilder("java", "-jar", JAR, "missing.properties").directory(workDir).start().waitFor());
        assertEquals(2, run("headless=true"));
    }

    @Test
    public void downloadsAndRunsTheApplicationWithItsSettings() throws Exception {
        String url = server.base + "/connector/connector.jnlp";
        // The application's status, 7, becomes the launcher's exit code. The -J prefix is removed,
        // so the report shows -Dstub.app.status=7. jdpa-port=0 turns into the jdwp address=0
        // argument, and headless=true into -Djava.awt.headless=true.
        assertEquals(7, run("jnlp-url=" + url, "headless=true", "jdpa-port=0",
                "run-options=-J-Dstub.app.status=7 -Dstub.app.seconds=0"));
        String report = appReport();
        // The regex takes the java.library.path value, which is the download directory. The
        // classpath is then expected to be dir/stub-app.jar, the path separator, then dir.
        String dir = report.replaceAll("(?s).*-Djava.library.path=(\\S+).*", "$1");
        assertTrue(report, report.contains("classpath: " + dir + "/stub-app.jar" + File.pathSeparator + dir + "\n"));
        assertTrue(report, report.contains("dll: stubnative.dll"));
        assertFalse(report, report.contains("othernative.dll"));
        // The application runs with the launcher jar as its agent and a numeric port to connect
        // back to.
        assertTrue(report, report.contains("arg: -javaagent:" + JAR + "\n"));
        assertTrue(report, report.matches("(?s).*arg: -D" + Launcher.PORT_PROPERTY + "=\\d+\n.*"));
        assertTrue(report, report.contains("arg: -Djava.awt.headless=true\n"));
        assertTrue(report, report.contains("arg: -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=0\n"));
        assertTrue(report, report.contains("arg: -Dstub.app.status=7\n"));
        // With no connector.crt in the work directory, no certificate path is passed on.
        assertFalse(report, report.contains(Launcher.CONNECTOR_CRT_PATH_PROPERTY));
        assertNoTempDirLeft();
    }

    @Test
    public void runsFromAJarInADirectoryWithASpaceAnApplicationWithMuchOutput() throws Exception {
        // The directory name has a space, which the -javaagent path must keep whole. The
        // application also prints 100000 lines, which the launcher must get through within 60 s.
        File jar = new File(tmp.newFolder("with space"), "security.jar");
        Files.copy(new File(JAR).toPath(), jar.toPath());
        Process p = start(jar, "jnlp-url=" + server.base + "/connector/connector.jnlp",
                "run-options=-Dstub.app.lines=100000");
        assertTrue("launcher did not end", p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(appReport().contains("arg: -javaagent:" + jar.getPath() + "\n"));
    }

    @Test
    public void killingTheLauncherEndsTheApplication() throws Exception {
        Process launcher = start("jnlp-url=" + server.base + "/connector/connector.jnlp",
                "run-options=-Dstub.app.seconds=60");
        File report = new File(workDir, "stub-app.txt");
        for (int i = 0; i < 300 && !report.exists(); i++)
            Thread.sleep(100);
        // The application is found among the launcher's descendants by "StubApp" in its command
        // line. get throws if there is no such process.
        ProcessHandle app = launcher.descendants().filter(h -> h.info().commandLine().orElse("").contains("StubApp"))
                .findFirst().get();
        // A forced kill runs no shutdown hooks. Even so, the application must exit within 10 s,
        // and its temp directory must go.
        launcher.destroyForcibly().waitFor();
        app.onExit().get(10, TimeUnit.SECONDS);
        assertNoTempDirLeft();
    }

    @Test
    public void retriesAFailedAttemptInANewTempDir() throws Exception {
        // The proxy answers the first .jar request with 404 and forwards every other request to
        // the shared server.
        AtomicInteger jarRequests = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".jar") && jarRequests.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            try (InputStream in = new URL(server.base.replace("/milezo", "") + path).openStream()) {
                body = in.readAllBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        try {
            long start = System.nanoTime();
            assertEquals(0, run("jnlp-url=http://localhost:" + proxy.getAddress().getPort()
                    + "/milezo/connector/connector.jnlp"));
            // The retry comes only after more than 30 s. Exactly two jar requests are made, one
            // failing and one succeeding, and the first attempt's directory must be gone too.
            assertTrue(System.nanoTime() - start > TimeUnit.SECONDS.toNanos(30));
            assertEquals(2, jarRequests.get());
            assertTrue(appReport().contains("dll: stubnative.dll"));
            assertNoTempDirLeft();
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void trustsTheServerCertificateStoredInConnectorCrt() throws Exception {
        try (StandInServer https = new StandInServer(true).start()) {
            String url = https.base + "/connector/connector.jnlp";
            // what the configurator does: a rejected server certificate is captured and stored
            CapturingX509TrustManager.clear();
            try {
                Launcher.getHttpClient(true).execute(new HttpGet(url));
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("peer not authenticated"));
            }
            // The leaf certificate's DER bytes go where the launcher looks for connector.crt. The
            // launcher then trusts the server and passes the file's absolute path to the
            // application.
            Files.write(new File(workDir, Launcher.CONNECTOR_CRT_FILE_PATH).toPath(),
                    CapturingX509TrustManager.getLast()[0].getEncoded());
            assertEquals(0, run("jnlp-url=" + url));
            assertTrue(appReport().contains("arg: -D" + Launcher.CONNECTOR_CRT_PATH_PROPERTY + "="
                    + new File(workDir, Launcher.CONNECTOR_CRT_FILE_PATH).getAbsolutePath() + "\n"));
        }
    }
}
