/*
 * Shows a splash window with a progress bar, then on a worker thread fetches a remote properties
 * file, checks that JavaFX classes load and that the remote preloader.version matches this build.
 * It then re-downloads the launcher JAR when it is missing or its MD5 differs, and starts it by
 * reflection. The worker moves the bar through progress, which sets progressWidth for the panel's
 * paint. Any failure in these steps, except the version check throwing, shows a dialog and exits.
 */
package com.jalveto.preloader;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Preloader extends JFrame {

    private static final String DATA_URL = "https://www.duskvale.example/launcher.properties";
    /**
     * Compared as a string with the remote preloader.version; any other value, or a missing one,
     * stops the launch.
     */
    private static final int PRELOADER_VERSION = 4;
    /**
     * Set in main before the frame is built, so runLauncher can hand the same arguments to the
     * loaded entry method.
     */
    private static String[] args;
    /**
     * Current bar width in pixels, read by the panel's paint and rewritten by progress.
     */
    private int progressWidth = 5;
    /**
     * Full bar width in pixels; the frame is MAX_W + 36 = 490 wide, leaving an 18-pixel margin on
     * each side of the bar.
     */
    private final static double MAX_W = 454;
    private Properties properties = new Properties();
    /**
     * Default install folder, replaced in loadConfiguration when the remote file gives
     * preloader.directory.
     */
    private File directory = new File(System.getProperty("user.home") + File.separatorChar + ".duskvale");

    /**
     * Assigned in runLauncher; it loads classes from the downloaded JAR.
     */
    public static URLClassLoader urlClassLoader;

    private Preloader() throws Exception {
        super("Duskvale Launcher");

        // Use the system look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        JFrame.setDefaultLookAndFeelDecorated(false);
        final BufferedImage bg = ImageIO.read(Preloader.class.getResourceAsStream("/updating.png"));

        //Configure the window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setUndecorated(true);

        JPanel progress = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);

                g.drawImage(bg, 0, 0, bg.getWidth(), bg.getHeight(), null);

                g.setColor(new Color(105, 180, 202));
                // The bar starts at x = 18 to match the 18-pixel margin, and its width is whatever
                // progress last computed.
                g.fillRect(18, 89, progressWidth, 24);
            }
        };

        progress.setBounds(0, 0, (int)MAX_W + 36, 130);

        // 1% of 454 is 4.54, truncated to a 4-pixel bar before the worker starts.
        progress(1);



        setLayout(null);
        setContentPane(progress);
        setBounds(0, 0, (int)MAX_W + 36, 130);
        setLocationRelativeTo(null);
        setVisible(true);

        //Most of the code runs in a thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadConfiguration();
                    progress(5);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(Preloader.this,
                            "Could not load launcher configuration. Please try again soon.",
                            "Error launching",
                            JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                    return;
                }

                if (!javaFXPresent()) {
                    JOptionPane.showMessageDialog(Preloader.this,
                            "Your Java version is too old. Please update at java.com!",
                            "Error launching",
                            JOptionPane.ERROR_MESSAGE);
                    try {
                        Desktop.getDesktop().browse(new URI("https://java.com/download"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.exit(0);
                    return;
                }

                try {
                    if (!String.valueOf(PRELOADER_VERSION).equals(properties.getProperty("preloader.version"))) {
                        JOptionPane.showMessageDialog(Preloader.this,
                                "The game launcher is outdated. Please visit duskvale.example and re-download!",
                                "Error launching",
                                JOptionPane.WARNING_MESSAGE);
                        System.exit(0);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (needsRedownload())
                        downloadLauncher();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(Preloader.this,
                            "Could not download the game. Please try again later.",
                            "Error launching",
                            JOptionPane.WARNING_MESSAGE);
                    System.exit(0);
                    return;
                }
                try {
                    runLauncher();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(Preloader.this,
                            "Could not launch the game. Please contact support.",
                            "Error launching",
                            JOptionPane.WARNING_MESSAGE);
                    System.exit(0);
                    return;
                }
            }
        }).start();
    }

    /**
     * Class.forName throws ClassNotFoundException when a class is absent, which yields false;
     * listing declared methods forces the class to be fully resolved.
     */
    private boolean javaFXPresent() {
        try {
            Class<?> scene = Class.forName("javafx.scene.Scene");
            scene.getDeclaredMethods();
            Class<?> application = Class.forName("javafx.application.Application");
            application.getDeclaredMethods();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the JAR is absent or its MD5 differs from preloader.digest; a missing
     * digest property also gives true, since equalsIgnoreCase(null) is false.
     */
    private boolean needsRedownload() throws Exception {
        File outfile = new File(directory, properties.getProperty("preloader.filename"));
        String digest = properties.getProperty("preloader.digest");

        if (!outfile.exists())
            return true;

        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(outfile);
        byte[] dataBytes = new byte[10000];

        int nread = 0;
        while((nread = fis.read(dataBytes)) != -1) {
            md.update(dataBytes, 0, nread);
        }
        fis.close();

        byte[] mdbytes = md.digest();
        BigInteger bigInt = new BigInteger(1,mdbytes);
        String hashtext = bigInt.toString(16);

        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints as 31
        // hex characters; padding restores the 32-character form.
        while(hashtext.length() < 32){
            hashtext = "0" + hashtext;
        }

        System.out.println("Local computed MD5:  " + hashtext.toLowerCase());
        System.out.println("Online stored MD5:  " + digest);
        return ! hashtext.equalsIgnoreCase(digest);
    }


    private void downloadLauncher() throws Exception {
        byte[] buffer = new byte[10000];

        HttpURLConnection conn = (HttpURLConnection) new 
            URL(properties.getProperty("preloader.url")).openConnection();
        // Fallback size of one million bytes, used when Content-Length is absent or not an
        // integer.
        double len = 1000000;

        try {
            len = Integer.parseInt(conn.getHeaderField("Content-Length"));
        } catch (Exception e) {}
        InputStream inputStream = conn.getInputStream();

        File outfile = new File(directory, properties.getProperty("preloader.filename"));
        FileOutputStream fos = new FileOutputStream(outfile);

        int nread;
        double done = 0.0;

        while ((nread = inputStream.read(buffer)) != -1) {
        	fos.write(buffer, 0, nread);
        	done += nread;
        	// Maps downloaded bytes onto 5–100% after the 5% used by configuration; with len
        	// 2,000,000 and 1,000,000 bytes read, 5 + 0.5 × 95 = 52.5%, which is 238 pixels.
        	double perc = 5.0 + done / len * 95.0;
        	progress(perc);
        }
        fos.close();
        inputStream.close();
    }

    /**
     * Loads preloader.mainclass from the downloaded JAR, with this class's loader as parent, and
     * invokes the first declared method named preloader.mainmethod. If no method has that name, it
     * returns without launching anything.
     */
    private void runLauncher() throws Exception {
        String classname = properties.getProperty("preloader.mainclass");
        String methodName = properties.getProperty("preloader.mainmethod");
        urlClassLoader = new URLClassLoader(new URL[] {new File(directory, properties.getProperty("preloader.filename")).toURI().toURL() },
                Preloader.class.getClassLoader());

        Class<?> launcherClass = urlClassLoader.loadClass(classname);
        // Code in the launched JAR that resolves classes or resources through the thread's context
        // loader then finds them in the JAR.
        Thread.currentThread().setContextClassLoader(urlClassLoader);
        setVisible(false);

        for (Method method: launcherClass.getDeclaredMethods())
            if (method.getName().equals(methodName)) {
                try {
                    // Wrapping args in an Object array passes the String array as one argument
                    // instead of spreading it as varargs. Both calls are tried, so whichever
                    // signature matches runs, and the other's exception is only printed.
                    method.invoke(null, new Object[]{args});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
    }

    /**
     * Turns a percentage into a bar width; 5% gives 22.7, truncated to 22 pixels.
     */
    private void progress(double d) {
        double relative = (d / 100.0) * MAX_W;

        progressWidth = (int)relative;
        repaint();
    }

    private void loadConfiguration() throws Exception {
        // Reads the remote key/value file straight into the shared properties that every later
        // step consults.
        properties.load(new URL(DATA_URL).openStream());
        try {
            String path = properties.getProperty("preloader.directory");
            // Expands the %userhome% and %separator% placeholders; if the property is missing,
            // path is null, the exception is printed, and the default directory stays.
            path = path.replace("%userhome%", System.getProperty("user.home"));
            path = path.replace("%separator%", File.separator);
            directory = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Creates the folder and any missing parents so the download has somewhere to be
            // written.
            directory.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void boot() throws Exception {
        // All work starts in the constructor; the worker thread keeps the process alive after this
        // returns.
        new Preloader();
    }

    public static void main(String[] args) throws Exception {
        // Must be stored before boot, because the worker thread reads args only after the download
        // finishes.
        Preloader.args = args;
        Preloader.boot();
    }
}
