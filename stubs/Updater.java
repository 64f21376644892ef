// Stand-in for the Updater program that the bootstrap downloads and starts with `java -jar`:
// all it does is create the file `updater-started` in its working folder.
package stubs;

import java.io.File;

public class Updater {
    public static void main(String[] args) throws Exception {
        new File("updater-started").createNewFile();
    }
}
