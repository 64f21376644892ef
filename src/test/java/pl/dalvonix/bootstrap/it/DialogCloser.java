package pl.dalvonix.bootstrap.it;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import pl.dalvonix.bootstrap.Bootstrap;

/** The tests' child JVM, outside Bootstrap's package so that the package comes from the jar's manifest: prints the title of each dialog that shows (and of the console window with its text) and closes it, then runs Bootstrap.main. */
public class DialogCloser {
    public static void main(String[] args) {
        // Runs every 200 ms on the event thread, printing any showing frame before it disposes the
        // dialogs.
        new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing()) {
                    // This assumes the frame's first component is a JScrollPane around a
                    // JTextArea. Any other frame throws ClassCastException here.
                    JTextArea text = (JTextArea) ((JScrollPane) ((JFrame) w).getContentPane().getComponent(0)).getViewport().getView();
                    // Line breaks become '|' so that the tests can match the whole text on one
                    // output line.
                    System.out.println("window: " + ((JFrame) w).getTitle() + " holds: " + text.getText().replace('\n', '|'));
                }
            }
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    System.out.println("dialog: " + ((JDialog) w).getTitle());
                    w.dispose();
                }
            }
        }).start();
        Bootstrap.main(args);
    }
}
