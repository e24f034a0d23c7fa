/*
 * Stand-in for the application a MileZo server delivers (not part of this project; served by
 * MileZoServer.java). It writes what it received into stub-app.txt in its working directory: its
 * JVM arguments, its class path and the .dll files in java.library.path. Then it stays up for the
 * seconds in the system property stub.app.seconds (default 0) and ends through System.exit with the
 * status in stub.app.status (default 0); the agent's thread would keep the JVM alive otherwise.
 * Before that it prints as many lines to standard output as stub.app.lines says (default 0).
 */
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

public class StubApp {
    public static void main(String[] args) throws Exception {
        try (PrintWriter out = new PrintWriter("stub-app.txt", "UTF-8")) {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
                out.println("arg: " + arg);
            out.println("classpath: " + System.getProperty("java.class.path"));
            String[] dlls = new File(System.getProperty("java.library.path")).list((dir, name) -> name.endsWith(".dll"));
            for (String dll : dlls == null ? new String[0] : dlls)
                out.println("dll: " + dll);
        }
        for (int i = 0; i < Integer.getInteger("stub.app.lines", 0); i++)
            System.out.println("stub application output line " + i);
        Thread.sleep(1000L * Integer.getInteger("stub.app.seconds", 0));
        System.exit(Integer.getInteger("stub.app.status", 0));
    }
}
