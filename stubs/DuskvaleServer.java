/*
 * Stand-in for the Duskvale game's server (www.duskvale.example), which can't be had here.
 * It serves /launcher.properties and the game launcher jar, which it builds at start from the
 * stand-in launcher below; the digest is the MD5 of the very bytes it serves.
 * Run: java stubs/DuskvaleServer.java PORT [key=value ...]  (each key=value overrides a property)
 * and point the game's host at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JFrame;
import javax.swing.JList;

public class DuskvaleServer {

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
        properties.setProperty("preloader.url", "http://www.duskvale.example/duskvale-launcher.jar");
        properties.setProperty("preloader.mainclass", "DuskvaleLauncher");
        properties.setProperty("preloader.mainmethod", "main");
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            properties.setProperty(pair[0], pair[1]);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        properties.store(text, "Duskvale launcher configuration");

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/launcher.properties", exchange -> answer(exchange, text.toByteArray()));
        server.createContext("/duskvale-launcher.jar", exchange -> answer(exchange, jarBytes));
        server.start();
        System.out.println("Duskvale server stand-in listening on 127.0.0.1:" + args[0]);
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
