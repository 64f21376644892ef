// Stand-in for the update server, on 127.0.0.1: GET /updater/v/2.0 answers the JSON that the bootstrap
// reads (id, url, hash_sha1) and GET /Updater.jar the file it serves, packed from stubs.Updater by main.
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
    /** Usage: UpdateServer port [id] */
    public static void main(String[] args) throws Exception {
        File jar = File.createTempFile("Updater", ".jar");
        jar.deleteOnExit();
        writeUpdaterJar(jar);
        start(Integer.parseInt(args[0]), jar, args.length > 1 ? args[1] : "2.01", false);
        System.out.println("Update server on http://127.0.0.1:" + args[0] + "/updater/v/2.0");
    }

    /** Serves file (its SHA-1 taken now) with the given id, chunked with no Content-Length if asked; port 0 takes a free one. */
    public static HttpServer start(int port, File file, String id, boolean chunked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String json = "{\"id\": " + id + ", \"url\": \"http://127.0.0.1:" + server.getAddress().getPort()
                + "/Updater.jar\", \"hash_sha1\": \"" + sha1(file) + "\"}";
        server.createContext("/updater/v/2.0", ex -> send(ex, json.getBytes(StandardCharsets.UTF_8), false));
        server.createContext("/Updater.jar", ex -> send(ex, Files.readAllBytes(file.toPath()), chunked));
        server.start();
        return server;
    }

    public static String sha1(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        return String.format("%040x", new BigInteger(1, digest));
    }

    /** Packs stubs.Updater into a runnable jar. */
    public static void writeUpdaterJar(File out) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), manifest);
                InputStream in = Updater.class.getResourceAsStream("Updater.class")) {
            jar.putNextEntry(new JarEntry("stubs/Updater.class"));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                jar.write(buffer, 0, n);
        }
    }

    private static void send(HttpExchange ex, byte[] body, boolean chunked) throws IOException {
        ex.sendResponseHeaders(200, chunked ? 0 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
