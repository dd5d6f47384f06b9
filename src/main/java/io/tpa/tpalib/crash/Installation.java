/*
 * Gives each installation a stable id. On the first request a random UUID is written to an
 * INSTALLATION file under the library's files path, then read back and cached in a static field
 * for later calls. The getter is synchronized, so callers on different threads do not race to
 * create the file.
 */
package io.tpa.tpalib.crash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static String installationId = null;

    /**
     * @return An id unique to this installation, stored in the INSTALLATION file
     */
    public synchronized static String getInstallationId() {
        if (installationId == null) {
            File installationFile = new File(Constants.FILES_PATH, "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    writeFile(installationFile, UUID.randomUUID().toString());
                }

                // The id is read from the file even right after writing it, so the cached value
                // always matches what the file holds.
                installationId = readFile(installationFile);
            } catch (Exception e) {
                // A read or write failure is rethrown unchecked, and the cache stays null, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    /**
     * Throws an exception if it cannot read it
     */
    static String readFile(File installationFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        try {
            // The buffer is sized to the file's length, so the id is the file's whole content,
            // decoded with the platform default charset.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } finally {
            f.close();
        }
    }


    static void writeFile(File installationFile, String installationId)
            throws IOException {

        FileOutputStream out = new FileOutputStream(installationFile);
        try {
            // getBytes uses the platform default charset, the same one readFile decodes with.
            out.write(installationId.getBytes());
        } catch (IOException e) {
            // A partly written file would be read as a wrong id later.
            installationFile.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
