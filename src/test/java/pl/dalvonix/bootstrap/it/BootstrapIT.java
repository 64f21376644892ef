/*
 * Checks the bootstrap's printed output, exit code and leftover files from a separate java process
 * whose home is a temporary folder. Most tests first start a local HTTP server with UpdateServer
 * and pass its URL through the dalvonix.server property. run then blocks until the child exits and
 * stores its exit code in the exit field. A started updater shows up as the file updater-started
 * in the home folder, which is also the child's working folder. The @After hook stops whichever
 * server the last serve call left in the field.
 */
package pl.dalvonix.bootstrap.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

/** Each job through Bootstrap.main in the built jar, in a child JVM with user.home and the working folder in a temporary folder. */
public class BootstrapIT {
    /**
     * Port 1 on loopback is expected to have no listener, so the bootstrap's server request fails
     * and it takes its offline path.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1/updater/v/2.0";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Exit code of the child from the latest run call; it is only meaningful after run returns.
     */
    private int exit;

    @After
    public void stopServer() {
        // Null when the test never called serve.
        if (server != null)
            server.stop(0);
    }

    private File home() {
        return tmp.getRoot();
    }

    private File updater() {
        // Where the tests expect the bootstrap to keep the downloaded updater, under the user.home
        // passed to the child.
        return new File(home(), ".Dalvonix.pl/Updater.jar");
    }

    private File started() {
        return new File(home(), "updater-started");
    }

    /** Serves file with id; returns the JSON's URL. */
    private String serve(File file, String id) throws Exception {
        return serve(file, id, false);
    }

    /**
     * Port 0 lets the server pick a free port, read back to build the URL. Each call overwrites
     * the server field, so a test serving twice must stop the first server itself.
     */
    private String serve(File file, String id, boolean chunked) throws Exception {
        server = UpdateServer.start(0, file, id, chunked);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updater/v/2.0";
    }

    private File updaterJar() throws Exception {
        File jar = tmp.newFile();
        UpdateServer.writeUpdaterJar(jar);
        return jar;
    }

    private String run(String url, String... args) throws Exception {
        File log = tmp.newFile();
        // The child runs DialogCloser on this test's own classpath. user.home and dalvonix.server
        // point it at the temporary folder and the chosen server.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home(), "-Ddalvonix.server=" + url,
                DialogCloser.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout and both go to a fresh log file, so the returned text keeps
        // all output in order.
        Process p = new ProcessBuilder(cmd).directory(home()).redirectErrorStream(true).redirectOutput(log).start();
        // Fails the test rather than hanging when the child hasn't exited within 60 seconds.
        assertTrue("bootstrap still running", p.waitFor(60, TimeUnit.SECONDS));
        exit = p.exitValue();
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private boolean updaterStarts() throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, because the updater may write its
        // marker after the bootstrap has exited.
        for (int i = 0; i < 100 && !started().exists(); i++)
            Thread.sleep(100);
        return started().exists();
    }

    @Test
    public void firstStartDownloadsAndStartsUpdaterThenKeepsIt() throws Exception {
        File served = updaterJar();
        String url = serve(served, "2.01");
        // A nested installer folder made beforehand lets the check below show that the whole
        // installer tree is removed.
        assertTrue(new File(home(), ".Dalvonix.pl/installer/old").mkdirs());
        String out = run(url);
        assertTrue(out, out.startsWith("Dalvonix Bootstrap 2.01\n"));
        assertEquals(out, 0, exit);
        assertEquals(UpdateServer.sha1(served), UpdateServer.sha1(updater()));
        assertFalse(new File(home(), ".Dalvonix.pl/installer").exists());
        assertTrue(updaterStarts());

        // Deleting the marker and setting a fixed old timestamp make the second run prove the
        // updater is started again without being rewritten, since a rewrite would change
        // lastModified.
        assertTrue(started().delete());
        assertTrue(updater().setLastModified(1000000000000L));
        out = run(url);
        assertTrue(out, out.contains("You have the latest version."));
        assertEquals(1000000000000L, updater().lastModified());
        assertTrue(updaterStarts());
    }

    @Test
    public void newerBootstrapRequiredStopsBeforeTheUpdater() throws Exception {
        // Id 2.5 is above the 2.01 the bootstrap prints, so it asks for a newer bootstrap.
        // DialogCloser prints and closes the dialog, and no updater file shows that nothing was
        // downloaded.
        String out = run(serve(updaterJar(), "2.5"));
        assertTrue(out, out.contains("A new version of Dalvonix is available! (2.5)"));
        assertTrue(out, out.contains("dialog: Wymagana aktualizacja"));
        assertEquals(0, exit);
        assertFalse(updater().exists());
        assertFalse(started().exists());
    }

    @Test
    public void unreachableServerFallsBackToTheUpdaterItHas() throws Exception {
        // With no server and no local updater, the child exits with 1.
        String out = run(UNREACHABLE);
        assertEquals(out, 1, exit);
        assertFalse(started().exists());

        updater().getParentFile().mkdirs();
        UpdateServer.writeUpdaterJar(updater());
        out = run(UNREACHABLE);
        assertEquals(out, 0, exit);
        assertTrue(out, updaterStarts());
    }

    @Test
    public void downloadIsKeptOnlyWhenItsHashMatches() throws Exception {
        File served = tmp.newFile();
        // Rewrites the file with numbered variants until its SHA-1 hex begins with "0", about one
        // try in sixteen. The hash comparison then has to keep that leading zero.
        for (int i = 0; !UpdateServer.sha1(served).startsWith("0"); i++)
            Files.write(served.toPath(), ("Updater variant " + i + String.format("%200s", "")).getBytes(StandardCharsets.UTF_8));
        String url = serve(served, "2.01");
        String out = run(url);
        assertEquals(UpdateServer.sha1(served), UpdateServer.sha1(updater()));
        assertTrue(out, out.contains("Starting.."));

        // sent chunked, with no Content-Length
        server.stop(0);
        assertTrue(updater().delete());
        // Chunked sending leaves out Content-Length, so the download must read until the stream
        // ends.
        url = serve(served, "2.01", true);
        out = run(url);
        assertEquals(out, UpdateServer.sha1(served), UpdateServer.sha1(updater()));

        assertTrue(updater().delete());
        // The server took its hash at start, so changing the file now makes the served bytes
        // disagree with the advertised hash.
        Files.write(served.toPath(), "changed after the server took its hash".getBytes(StandardCharsets.UTF_8));
        out = run(url);
        assertFalse(updater().exists());
        assertTrue(out, out.contains("Can't download the latest version of Installer."));
        assertTrue(out, out.contains("The Updater file is invalid"));
        assertFalse(started().exists());
    }

    @Test
    public void consoleWindowShowsTheLog() throws Exception {
        // --console opens the log window. DialogCloser prints its title and text with each newline
        // shown as "|".
        String out = run(UNREACHABLE, "--console");
        assertTrue(out, out.contains("window: Dalvonix Bootstrap 2.01 holds: Dalvonix Bootstrap 2.01|"));
        assertTrue(out, out.contains("[Dalvonix Bootstrap] Connecting to the server.. |[Dalvonix Bootstrap] data failed|"));
    }
}
