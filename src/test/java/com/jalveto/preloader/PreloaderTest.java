/*
 * Runs each scenario in separate JVMs: server() starts the server script from stubs/ on a free
 * port with optional property overrides, and play() starts Player with a temporary user.home,
 * HTTPS proxied through that port and the generated keystore trusted. Tests assert on the Window
 * and Dialog lines Player prints and on the jar under the temporary home. Every started process is
 * kept in processes and killed after each test.
 */
package com.jalveto.preloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the preloader, run as a player runs it, against the stand-in server from stubs/. */
class PreloaderTest {

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String CLASS_PATH = System.getProperty("java.class.path");
    /**
     * Written by the server's keytool run; play() and served() both trust it.
     */
    private static final String KEYSTORE = "target/duskvale-server.p12";
    private static final String STARTED = "Duskvale launcher started with [alpha, beta]";

    @TempDir
    File home;
    private final List<Process> processes = new ArrayList<>();
    /**
     * The probing socket is closed before the number is returned, so the port stays free only
     * until something else takes it.
     */
    private final int port = freePort();

    @AfterEach
    void endProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void splashWindowShowsTheBarAtOnePercentThenTheConfigurationDialogWhenTheServerIsDown() throws Exception {
        String output = play(CLASS_PATH);
        assertTrue(output.contains("Window: Duskvale Launcher 490x130 undecorated centred bar 4\n"), output);
        assertTrue(output.contains("Dialog: Could not load launcher configuration. Please try again soon."), output);
    }

    @Test
    void launchDownloadsTheLauncherIntoTheConfiguredDirectoryAndStartsItWithTheArguments() throws Exception {
        server();
        String output = play(CLASS_PATH);
        assertTrue(output.contains(STARTED), output);
        assertFalse(output.contains("Window: Duskvale Launcher"), output);
        // The downloaded file must match byte for byte what served() fetches from the same server.
        assertArrayEquals(served(), Files.readAllBytes(jar().toPath()));
    }

    @Test
    void launcherIsDownloadedAgainOnlyWhenItsMd5Differs() throws Exception {
        server();
        jar().getParentFile().mkdirs();
        Files.write(jar().toPath(), served());
        // An unchanged modification time after the run shows the matching file was not rewritten;
        // the second run must then replace the differing bytes.
        jar().setLastModified(1000000000000L);
        assertTrue(play(CLASS_PATH).contains(STARTED));
        assertEquals(1000000000000L, jar().lastModified());

        Files.write(jar().toPath(), "other bytes".getBytes());
        assertTrue(play(CLASS_PATH).contains(STARTED));
        assertArrayEquals(served(), Files.readAllBytes(jar().toPath()));
    }

    @Test
    void eachErrorShowsItsOwnDialogAndStartsNothing() throws Exception {
        // Drops every class path entry containing "javafx" so the Player JVM runs without JavaFX.
        String withoutJavaFX = Arrays.stream(CLASS_PATH.split(File.pathSeparator))
                .filter(entry -> !entry.contains("javafx")).collect(Collectors.joining(File.pathSeparator));
        assertDialog("Your Java version is too old. Please update at java.com!", withoutJavaFX);
        assertDialog("The game launcher is outdated. Please visit duskvale.example and re-download!", CLASS_PATH,
                "preloader.version=3");
        assertFalse(jar().exists());
        assertDialog("Could not download the game. Please try again later.", CLASS_PATH,
                "preloader.url=https://www.duskvale.example/missing.jar");
        assertDialog("Could not launch the game. Please contact support.", CLASS_PATH, "preloader.mainclass=Missing");
    }

    private void assertDialog(String message, String classPath, String... overrides) throws Exception {
        // Kills the previous server and player and waits for them to exit, so the shared port is
        // free before the next server binds it.
        processes.forEach(process -> process.destroyForcibly().onExit().join());
        server(overrides);
        String output = play(classPath);
        assertTrue(output.contains("Dialog: " + message), output);
        assertFalse(output.contains("Duskvale launcher started"), output);
    }

    private void server(String... overrides) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/DuskvaleServer.java", String.valueOf(port)));
        command.addAll(List.of(overrides));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(server);
        // Blocks until the server prints its listening line, so play() starts only once the tunnel
        // accepts connections.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    private String play(String classPath) throws Exception {
        File output = new File(home, "output.txt");
        Process player = new ProcessBuilder(JAVA, "-cp", classPath, "-Duser.home=" + home,
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port, "-Djavax.net.ssl.trustStore=" + KEYSTORE,
                "-Djavax.net.ssl.trustStorePassword=duskvale", Player.class.getName(), "alpha", "beta")
                .redirectErrorStream(true).redirectOutput(output).start();
        processes.add(player);
        // Waits at most 60 seconds and does not fail on timeout; the result is whatever Player
        // wrote, and a still-running process is killed after the test.
        player.waitFor(60, TimeUnit.SECONDS);
        return Files.readString(output.toPath());
    }

    private byte[] served() throws Exception {
        // Sets the trust store in this JVM too, then fetches the jar through the same CONNECT
        // tunnel the preloader uses, giving the exact bytes this server process serves.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "duskvale");
        return new URL("https://www.duskvale.example/duskvale-launcher.jar")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)))
                .getInputStream().readAllBytes();
    }

    private File jar() {
        // Matches the server's directory and filename properties, with user.home set to home.
        return new File(home, ".duskvale/duskvale-launcher.jar");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
