/*
 * Runs the preloader's main in this process, then polls every 100 ms, up to 300 times, until a
 * dialog or a frame titled "Duskvale" shows. It prints each showing dialog's message and a
 * description of each other showing window, then exits with 0; after about 30 seconds with
 * neither, it exits with 1.
 */
package com.jalveto.preloader;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** Starts the preloader as a player does; once it shows a dialog or the game's window, prints what shows and ends. */
public class Player {

    public static void main(String[] args) throws Exception {
        Preloader.main(args);
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            boolean done = false;
            for (Window window : Window.getWindows())
                done |= window.isShowing() && (window instanceof JDialog || ((Frame) window).getTitle().equals("Duskvale"));
            if (!done)
                continue;
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    System.out.println("Dialog: " + ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
                else if (window.isShowing())
                    System.out.println("Window: " + describe((JFrame) window));
            System.exit(0);
        }
        System.exit(1);
    }

    /**
     * Counts pixels in one fixed colour on row 100 of the painted content pane, so the frame must
     * be more than 100 pixels tall; centred means the frame's middle x is within 1 pixel of the
     * screen centre, e.g. x 715 plus 490/2 is 960.
     */
    private static String describe(JFrame frame) {
        BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        frame.getContentPane().paint(image.getGraphics());
        int bar = 0;
        for (int x = 0; x < image.getWidth(); x++)
            if (image.getRGB(x, 100) == new Color(105, 180, 202).getRGB())
                bar++;
        Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        return frame.getTitle() + " " + frame.getWidth() + "x" + frame.getHeight()
                + (frame.isUndecorated() ? " undecorated" : "")
                + (Math.abs(frame.getX() + frame.getWidth() / 2 - centre.x) <= 1 ? " centred" : "")
                + " bar " + bar;
    }
}
