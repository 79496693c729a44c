/*
 * Stand-in for the Duskvale game's server (www.duskvale.example), which can't be had here.
 * It serves /launcher.properties and the game launcher jar, which it builds at start from the
 * stand-in launcher below; the digest is the MD5 of the very bytes it serves.
 * It speaks HTTPS behind a CONNECT tunnel on PORT, with a certificate that keytool makes once.
 * Run: java stubs/DuskvaleServer.java PORT [key=value ...]  (each key=value overrides a property)
 * and point the game's host at it as the README shows.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JList;

public class DuskvaleServer {

    private static final String KEYSTORE = "target/duskvale-server.p12";
    private static final String PASSWORD = "duskvale";

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry("DuskvaleLauncher.class"));
            out.write(DuskvaleLauncher.class.getResourceAsStream("DuskvaleLauncher.class").readAllBytes());
        }
        byte[] jarBytes = jar.toByteArray();

        Properties properties = new Properties();
        properties.setProperty("preloader.version", "4");
        properties.setProperty("preloader.directory", "%userhome%%separator%.duskvale");
        properties.setProperty("preloader.filename", "duskvale-launcher.jar");
        properties.setProperty("preloader.digest",
                String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jarBytes))));
        properties.setProperty("preloader.url", "https://www.duskvale.example/duskvale-launcher.jar");
        properties.setProperty("preloader.mainclass", "DuskvaleLauncher");
        properties.setProperty("preloader.mainmethod", "main");
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            properties.setProperty(pair[0], pair[1]);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        properties.store(text, "Duskvale launcher configuration");

        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "duskvale", "-dname", "CN=www.duskvale.example", "-ext", "san=dns:www.duskvale.example",
                "-validity", "3650", "-keystore", KEYSTORE, "-storepass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        System.setProperty("javax.net.ssl.keyStore", KEYSTORE);
        System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/launcher.properties", exchange -> answer(exchange, text.toByteArray()));
        server.createContext("/duskvale-launcher.jar", exchange -> answer(exchange, jarBytes));
        server.start();

        ServerSocket tunnel = new ServerSocket(Integer.parseInt(args[0]), 0, InetAddress.getLoopbackAddress());
        System.out.println("Duskvale server stand-in listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket client = tunnel.accept();
            new Thread(() -> connect(client, server.getAddress().getPort())).start();
        }
    }

    /* Answers a proxy's CONNECT and joins the client to the HTTPS server. */
    private static void connect(Socket client, int port) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
            String request = "";
            for (int c = 0; !request.endsWith("\r\n\r\n") && (c = client.getInputStream().read()) != -1; )
                request += (char) c;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> pipe(target, client)).start();
            pipe(client, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/* Stand-in for the game launcher, the maker's own program: shows the arguments it was started with. */
public class DuskvaleLauncher {

    public static void main(String[] args) {
        System.out.println("Duskvale launcher started with " + Arrays.toString(args));
        JFrame frame = new JFrame("Duskvale");
        frame.add(new JList<>(args));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(320, 200);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
