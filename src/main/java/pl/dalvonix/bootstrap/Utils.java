/*
 * Resolves the hidden folder "." + name. On Windows it goes under APPDATA when that variable is
 * set, and under user.home otherwise. With create, mkdirs also makes any missing parent folders.
 */
package pl.dalvonix.bootstrap;

import java.io.File;
import java.util.Locale;

public class Utils {
    public static File getWorkingDirectory(String name, boolean create) {
        String home = System.getProperty("user.home", ".");
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null)
                home = appData;
        }
        File dir = new File(home, "." + name);
        if (create)
            dir.mkdirs();
        return dir;
    }
}
