/*
 * Stand-in for a MileZo server (not part of this project): java stubs/MileZoServer.java [--https] [port]
 * On localhost only (default port 8080; 0 picks a free one), it serves /milezo/connector/connector.jnlp and config.jnlp
 * and what they list: the stand-in application's jar (StubApp.java beside this file, compiled when
 * it starts), a native archive holding a .dll for every os, and one for another os. With --https it
 * speaks TLS with a self-signed certificate for CN=localhost that it makes when it starts.
 */
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public class MileZoServer {
    private static final String JNLP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jnlp spec=\"1.0+\" href=\"%s\">\n"
            + "  <information><title>%s</title></information>\n"
            + "  <resources>\n"
            + "    <jar href=\"lib/stub-app.jar\"/>\n"
            + "    <nativelib href=\"lib/native.zip\"/>\n"
            + "    <nativelib os=\"OtherOS\" href=\"lib/native-other.zip\"/>\n"
            + "  </resources>\n"
            + "  <application-desc main-class=\"StubApp\"/>\n"
            + "</jnlp>\n";

    public static void main(String[] args) throws Exception {
        boolean https = args.length > 0 && args[0].equals("--https");
        int port = args.length > (https ? 1 : 0) ? Integer.parseInt(args[args.length - 1]) : 8080;
        Path work = Files.createTempDirectory("milezo-stub");
        Map<String, byte[]> files = new HashMap<>();
        files.put("connector.jnlp", String.format(JNLP, "connector.jnlp", "Connector").getBytes(StandardCharsets.UTF_8));
        files.put("config.jnlp", String.format(JNLP, "config.jnlp", "Configurator").getBytes(StandardCharsets.UTF_8));
        files.put("lib/stub-app.jar", appJar(work));
        files.put("lib/native.zip", zip("stubnative.dll"));
        files.put("lib/native-other.zip", zip("othernative.dll"));

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(work)));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        String prefix = "/milezo/connector/";
        server.createContext(prefix, exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(prefix.length()));
            System.out.println(exchange.getRequestURI() + " " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        System.out.println("MileZo stand-in: " + (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/milezo");
    }

    /** Compiles StubApp.java, found beside this file, into a jar. */
    private static byte[] appJar(Path work) throws Exception {
        File source = new File(new File(System.getProperty("jdk.launcher.sourcefile")).getParentFile(), "StubApp.java");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.toString(), source.getPath()) != 0)
            throw new IllegalStateException("cannot compile " + source);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream jar = new java.util.jar.JarOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry("StubApp.class"));
            jar.write(Files.readAllBytes(work.resolve("StubApp.class")));
        }
        return bytes.toByteArray();
    }

    private static byte[] zip(String dllName) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(dllName));
            zip.write(("stand-in native library " + dllName).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("not extracted".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A self-signed certificate for CN=localhost, made with the JDK's keytool. */
    private static SSLContext sslContext(Path work) throws Exception {
        File file = work.resolve("server.p12").toFile();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "server", "-dname", "CN=localhost", "-keyalg", "RSA",
                "-validity", "30").inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
