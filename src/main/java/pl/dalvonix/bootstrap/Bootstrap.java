/*
 * Starts an updater jar after checking it against the server. It fetches a JSON descriptor, exits
 * if the server reports a bootstrap newer than this one, and checks the local Updater.jar against
 * the SHA-1 the server gives. On a mismatch it downloads the jar again, then starts it in a
 * separate `java -jar` process and exits. The constructor sets the static work directory and jar
 * file, which every later step reads, so it must run before `run`. `getRemoteJSON` fills the `URL`
 * and `REMOTE_HASH` fields that `run` uses next. Messages go to stdout and, with `--console`, to a
 * Swing window.
 */
package pl.dalvonix.bootstrap;

import java.awt.Desktop;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Bootstrap extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Font for the console text, also used as the slack in the auto-scroll test in `printer`.
	 */
	private static final Font MONOSPACED = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    /**
     * These start as components that are never shown, so `printer` works without a window;
     * `openConsole` replaces both.
     */
    private static JTextArea textArea = new JTextArea();
    private static JScrollPane scrollPane = new JScrollPane();
    private static final StringBuilder outputBuffer = new StringBuilder();
    private static File UPDATER_FILE;
    private static File WORK_DIR;
    /**
     * `REMOTE_HASH` holds either the server's SHA-1 or the sentinel "SKIP" that the fallbacks set;
     * `LOCAL_HASH` holds the hash computed most recently.
     */
    private String URL, REMOTE_HASH, LOCAL_HASH;
    private static boolean console;

    public Bootstrap() {
        WORK_DIR = Utils.getWorkingDirectory("Dalvonix.pl", false);
        UPDATER_FILE = new File(WORK_DIR, "Updater.jar");
    }

    public static void main(String[] args) {
    	OptionParser parser = new OptionParser();
    	OptionSpec<Void> consoleFlag = parser.accepts("console");
    	OptionSet options = parser.parse(args);
    	// With joptsimple defaults, an option other than `--console` makes `parse` throw before
    	// anything else runs.
    	setConsole(options.has(consoleFlag));

        Bootstrap frame = new Bootstrap();
        
        // The console must open before the first `println` so the header appears in the window.
        if(getConsole())
        	openConsole(frame);
        // `getImplementationVersion` reads the jar manifest and yields null when run outside a jar
        // with that attribute, so "null" is printed.
        println("Dalvonix Bootstrap " + Bootstrap.class.getPackage().getImplementationVersion());
        println(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMAN).format(new Date()));
        // This goes straight to stdout, bypassing `printer`, so it never appears in the console
        // window.
        System.out.println("studio.example & network.example\n\n");
        frame.run(args);
    }

    /**
     * "SKIP" accepts whatever file is present without hashing it. Otherwise the result is true
     * only if the file exists and its hash matches ignoring case. A null hash from `getLocalHash`
     * compares as a mismatch.
     */
    private boolean checkInstaller(String HASH) {
        if (HASH.equals("SKIP")) {
            return true;
        } else if (UPDATER_FILE.isFile()) {
            try {
                LOCAL_HASH = getLocalHash(UPDATER_FILE);
            } catch (IOException e) {
                printtagln("[ERROR2] " + e.getMessage());
                return false;
            }
            return HASH.equalsIgnoreCase(LOCAL_HASH);
        }
        return false;
    }

    private void installInstaller(String URL, String REMOTEHASH) {
        printtagln("Detected old version of Installer, downloading..");
        try {
            // A failed download ends the process with status 1 after the dialog.
            downloadFile(new URL(URL), UPDATER_FILE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Nie udało się pobrać Updatera.", "Error 1", JOptionPane.ERROR_MESSAGE, null);
            printtagln("[ERROR1] " + e.getMessage());
            System.exit(1);
        }
        
        try {
            LOCAL_HASH = getLocalHash(UPDATER_FILE);
        } catch (IOException e) {
        }
        
        if (!LOCAL_HASH.equalsIgnoreCase(REMOTEHASH)) {
        	System.out.println(LOCAL_HASH + " != " + REMOTEHASH);
        	// Deleting the bad jar makes the existence and size check in `run` fail, so that copy
        	// is never launched.
        	UPDATER_FILE.delete();
            JOptionPane.showMessageDialog(null, "Nie udało się pobrać plików Updatera. Spróbuj ponownie później.", "Error", JOptionPane.ERROR_MESSAGE, null);
            printtagln("Can't download the latest version of Installer.");
        }
    }

    private static void openLink(String link) {
        try {
            Desktop d = Desktop.getDesktop();
            d.browse(new URI(link));
        } catch (Throwable e) {
            printtagln("[ERROR3] " + e.getMessage());
        }
    } 

    private static void println(String s) {
        printer(s + "\n");
    }

    private static void printtagln(String s) {
        printer("[Dalvonix Bootstrap] " + s + "\n");
    }

    private static void printer(String string) {
        System.out.print(string);
        outputBuffer.append(string);

        final Document document = textArea.getDocument();
        final JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
        // This is measured before the insert. It is true when the view is within two font sizes of
        // the bottom: with value 500, height 300 and 24 slack, 824 > maximum 800, so it scrolls. A
        // reader who has scrolled further up is left in place.
        final boolean shouldScroll = scrollBar.getValue() + scrollBar.getSize().getHeight() + (MONOSPACED.getSize() * 2) > scrollBar.getMaximum();

        try {
            document.insertString(document.getLength(), string, null);
        } catch (BadLocationException e) {
        }

        if (shouldScroll) {
            // The scroll is deferred so the maximum includes the text just inserted.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollBar.setValue(scrollBar.getMaximum());
                }
            });
        }
    }

    private static void openConsole(Bootstrap f) {
        f.setTitle("Dalvonix Bootstrap " + Bootstrap.class.getPackage().getImplementationVersion());
        f.setSize(750, 400);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        try {
            // The icon path is relative to the process working directory; a missing file leaves
            // the default icon.
            f.setIconImage(ImageIO.read(new File("console.png")));
        } catch (IOException e) {
        }
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setEditable(false);
        textArea.setFont(MONOSPACED);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret with text appended from outside the event thread, keeping
        // the view at the end.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        f.add(scrollPane);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
    
    public static boolean getConsole() {
    	return console;
    }
    
	private static void setConsole(boolean b) {
		console = b;
	}

    private void run(String[] args) {
        try {
            // `getRemoteJSON` handles its own failures; this catch applies the same fallback to
            // anything that still escapes.
            this.getRemoteJSON();
        } catch (Exception e) {
            this.printtagln("failed");
            JOptionPane.showMessageDialog(null, "Nie udało się połączyć z serwerem.", "Error", JOptionPane.ERROR_MESSAGE, null);
            // Fall back to the existing Updater without verifying its hash
            if(UPDATER_FILE.exists() && UPDATER_FILE.length() > 150L)
            	REMOTE_HASH = "SKIP";
            else
            	System.exit(1);
        }

        try {
            // A failed cleanup is ignored so it never blocks the launch.
            this.cleanup();
        } catch (Exception e) {
        }

        // The property is "1.8" on Java 8 and "9", "11" or "17" later, giving 1.8, 9.0 and so on;
        // "1.7" parses to 1.7 and the process exits.
        double version = Double.parseDouble(System.getProperty("java.specification.version"));
        if(version < 1.8) {
        	JOptionPane.showMessageDialog(null, "Nie można uruchomić Updatera ponieważ korzystasz z wersji Javy niższej niż Java 8.", "Error", JOptionPane.ERROR_MESSAGE, null);
        	System.exit(0);
        }
        
        // Verify, reinstall only on mismatch, then check size again, since `installInstaller` may
        // delete the file or return without one.
        if (!this.checkInstaller(REMOTE_HASH)) {
            this.installInstaller(URL, REMOTE_HASH);
        }
        if(UPDATER_FILE.isFile() && UPDATER_FILE.length() > 150L) {
	        this.printtagln("Starting..");
	        // This uses whichever `java` the PATH resolves, not necessarily the current JVM, and
	        // the child is not awaited.
	        ProcessBuilder pb = new ProcessBuilder("java", "-jar", UPDATER_FILE.getPath());
	        this.printtagln("Running: 'java -jar \"" + UPDATER_FILE.getPath() + "\"'");
	
	        try {
	            pb.start();
	        } catch (Exception e) {
	            JOptionPane.showMessageDialog(null, "Nie udało się uruchomić Updatera..", "Error 4", JOptionPane.ERROR_MESSAGE, null);
	            printtagln("[ERROR4] " + e.getMessage());
	            System.exit(0);
	        }
        } else {
        	this.printtagln("The Updater file is invalid. Try again later..");
        	JOptionPane.showMessageDialog(null, "Główny plik updatera jest uszkodzony. Spróbuj ponownie później.", "Error", JOptionPane.ERROR_MESSAGE, null);
        }
        // Every path that gets here ends the process, which also closes the console window.
        System.exit(0);
    }

    private void cleanup() throws Exception {
        if (new File(WORK_DIR, "installer").exists()) {
            FileUtils.deleteDirectory(new File(WORK_DIR, "installer"));
        }
    }

    private void getRemoteJSON() throws Exception {
        this.printtagln("Connecting to the server.. ");
        try {
        	 // The server address can be overridden by the `dalvonix.server` system property. The
        	 // reply must carry `id` as a Double, plus `url` and `hash_sha1` as strings; any
        	 // missing key or other type falls into the catch.
        	 JSONObject jsonObject = new JSONObject(IOUtils.toString(new URL(System.getProperty("dalvonix.server", "https://s1.launcher.example/updater/v/2.0")), StandardCharsets.UTF_8));
             versionCheck((Double) jsonObject.get("id"));       
             this.URL = (String) jsonObject.get("url");
             this.REMOTE_HASH = (String) jsonObject.get("hash_sha1");
        } catch (Exception e) {
      	  	printtagln("data failed");
      	  	JOptionPane.showMessageDialog(null, "Nie udało się odczytać danych z serwera.", "Error", JOptionPane.ERROR_MESSAGE, null);
		    // This is the same fallback as in `run`: keep a plausible existing jar unverified, or
		    // exit with status 1.
		    if(UPDATER_FILE.exists() && UPDATER_FILE.length() > 150L) {
		    	REMOTE_HASH = "SKIP";
		    } else
		    	System.exit(1);
        }
    }

    /**
     * A remote id above the built-in 2.01 forces a manual update and exits with status 0. With 2.0
     * the run continues; with 2.1 it opens the download page and stops.
     */
    private void versionCheck(Double REMOTE_VERSION) {
    	if (2.01 < REMOTE_VERSION) {
    		printtagln("\n [Dalvonix Bootstrap] A new version of Dalvonix is available! (" + REMOTE_VERSION + ")");
            printtagln("Download it from launcher.example");
            JOptionPane.showMessageDialog(null, "Wymagana aktualizacja\n Wejdź na launcher.example by ją pobrać!", "Wymagana aktualizacja", JOptionPane.WARNING_MESSAGE, null);
            openLink("http://launcher.example");
            System.exit(0);
        } else {
            // The "latest version" suffix is shown only for a positive id.
            this.printtagln("Update not found." + (REMOTE_VERSION > 0.0 ? " You have the latest version." : ""));
        }
    }

    /**
     * The method streams the file through SHA-1 in 64 KiB reads. Any exception while opening or
     * reading returns null, but a failing `close` still throws IOException.
     */
    private String getLocalHash(File FILE) throws IOException {
        DigestInputStream digestInputStream = null;
        try {
            digestInputStream = new DigestInputStream(new FileInputStream(FILE), MessageDigest.getInstance("SHA-1"));
            byte[] buffer = new byte[65536];

            // Reading the stream feeds the digest
            for (int readed = digestInputStream.read(buffer); readed >= 1; readed = digestInputStream.read(buffer)) {
            	
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (digestInputStream != null) {
                digestInputStream.close();
            }
        }
        // The signum 1 keeps the number positive, and `%040x` zero-pads to 40 hex digits, so a
        // digest starting with bytes 00 1f prints as "001f…".
        return String.format("%1$040x", new BigInteger(1, digestInputStream.getMessageDigest().digest()));
    }


    /**
     * Creates missing parent folders, then replaces any existing file with an empty one before
     * copying. Each failing step throws with its own message.
     */
    private void downloadFile(URL url, File destination) throws Exception {
        File parentFile = new File(destination.getParent());
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new Exception("Unable to create launcher folder");
        } else {
            if (destination.exists()) {
                if (!destination.delete()) {
                    throw new Exception("Couldn't delete previous launcher");
                }
            }
            if (!destination.createNewFile()) {
                throw new Exception("Couldn't create the new launcher JAR");
            } else {

                URLConnection connection = url.openConnection();

                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destination));

                // The content length is -1 when the server sends none. In that case the loop runs
                // until end of stream; a length of 0 leaves the file empty.
                int len = connection.getContentLength();
                int seek = 0;
                if (len != 0) {
                    // With a length of 20000, the reads of 8192, 8192 and 3616 bytes bring `seek`
                    // to 20000 and the loop stops.
                    while (len < 0 || seek < len) {
                        byte[] buffer = new byte[8192];

                        int readed = inputStream.read(buffer);
                        if (readed < 0) {
                            break;
                        }
                        if (readed > 0) {
                            outputStream.write(buffer, 0, readed);
                        }

                        seek += readed;

                    }
                }

                // Flush before close so the last buffered bytes reach the file.
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            }
        }
    }
}
