/*
 * Runs inside the launched application's JVM, entered through premain, and ties that JVM's life to
 * the launcher. startAgent reads the port from the system property the launcher passes and
 * connects to the launcher's Listener on the loopback address. It then starts a thread that reads
 * until end of stream and exits the JVM. The static agent field, guarded by synchronized methods,
 * lets only the first start take effect. getAgentJarPath is called by the launcher to find the jar
 * holding this class, so it can be named in -javaagent.
 */
package com.milezo.jwsl.agent;

import com.milezo.jwsl.launcher.Launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Agent implements Runnable {
    private static final Logger log = LogManager.getLogger(Agent.class);

    private static Agent agent = null;

    private final Socket socket;

    public Agent(int port) throws IOException {
        log.info("New agent on port: " + port);
        // A null host name resolves to the loopback address, the same one the Listener binds to.
        InetAddress localhost = InetAddress.getByName(null);
        this.socket = new Socket(localhost, port);
        log.info("Connected:" + socket.isConnected());
    }

    /**
     * If a port has been specified, then start the agent. Otherwise ignore the
     * request.
     */
    public static synchronized void startAgent() {
        if (agent == null) {
            final String portS = System.getProperty(Launcher.PORT_PROPERTY);
            // A missing or empty port property starts no agent and logs nothing. A non-numeric
            // value is turned into IllegalArgumentException.
            if ((portS != null) && (portS.length() > 0)) {
                try {
                    int port = Integer.parseInt(portS);
                    startAgent(port);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port number: " + portS);
                }
            }
        } else {
            log.warn("Agent already started.");
        }
    }

    public static synchronized void startAgent(int port) {
        if (agent == null) {
            try {
                log.info("Start agent on port " + port);
                agent = new Agent(port);
                new Thread(agent, "JWSLAgent").start();
                log.info("started");

                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.info("Agent Shutdown");
                    }
                }));
            } catch (Exception e) {
                log.fatal("Error starting agent:" + e.getMessage());
                // Any failure to connect ends the application JVM with status 1, because it could
                // not be tied to a launcher.
                System.exit(1);
            }
        } else {
            log.warn("Agent already started.");
        }
    }

    @Override
    public void run() {
        try {
            log.info("Run agent port:" + socket.getPort());

            InputStream in = socket.getInputStream();
            socket.getOutputStream();

            // Each read blocks until the Listener's one-byte heartbeat arrives, once a second. It
            // returns -1 only when the launcher's side closes.
            while (in.read() > -1) {
                // do nothing
            }

            log.info("Agent reached EOF. Exit.");
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            // The JVM exits whether the loop saw end of stream or an error, so the application
            // never outlives its connection.
            System.exit(0);
        }
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        log.info("Agent:Premain");
        startAgent();
    }

    public static void main(String[] args) {
        log.info("Main. Should not be called.");
    }

    /**
     * Get the path to this jar file relative to the current directory.
     *
     * @return The jar path
     * @throws IOException
     * @throws URISyntaxException
     */
    public static String getAgentJarPath() throws IOException, URISyntaxException {
        ClassLoader cl = Agent.class.getClassLoader();
        // For a class inside a jar, the jar URL's path looks like
        // "file:/dir/agent.jar!/com/milezo/jwsl/agent/Agent.class". The text between "file:" and
        // "!" is the jar path.
        String agentPath = cl.getResource(Agent.class.getName().replace(".", "/") + ".class").getPath();
        System.err.println("agentPath:" + agentPath);

        // The URL encodes characters such as a space ("%20"); its decoded path names the file.
        String jarPath = new URI(agentPath.substring("file:".length(), agentPath.indexOf("!"))).getPath();
        System.err.println(File.separator);
        System.err.println(System.getProperty("os.name"));
        if (Launcher.isWindows()) {
            System.err.println("Apply windows fixes.");
            // A Windows path arrives like "/C:/My Dir/agent.jar" and becomes "C:/My Dir/agent.jar".
            if (jarPath.startsWith("/")) {
                jarPath = jarPath.substring(1);
            }
        }
        // Make the path relative if it lies under the working directory
        String pwd = System.getProperty("user.dir");
        // For example, with pwd "/home/u" and jarPath "/home/u/lib/agent.jar", the result is
        // "lib/agent.jar". A path outside pwd is returned absolute.
        if (jarPath.startsWith(pwd + File.separator)) {
            jarPath = jarPath.substring(pwd.length() + File.separator.length());
        }

        System.err.println("jarPath:" + jarPath);
        return jarPath;
    }

}
