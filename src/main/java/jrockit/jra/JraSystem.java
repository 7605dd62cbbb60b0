package jrockit.jra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides a helper method for packing files into a zip file.
 */
public class JraSystem {

    /**
     * Packs a number of files into one zip file.
     * 
     * @param pathsNames
     *            a String array, where even elements are file paths and the
     *            odd elements represents the path names to be used in the zip
     *            file. If the odd element is null or the length is 0, then
     *            only the name of the file will be used as a path name.
     * @param zipFileName
     *            ZIP file name.
     * @return true when the zip file has been written; failures are thrown.
     */
    private static boolean createZipOfFile(String[] pathsNames, final String zipFileName)
            throws Exception {
        // Entries are written in array order; the streams are closed on every path, so a failure
        // leaves no file open.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName));
        try {
            zos.setMethod(ZipOutputStream.DEFLATED);
            zos.setLevel(Deflater.BEST_COMPRESSION);
            // Steps by two, so an odd array length makes pathsNames[i + 1] throw
            // ArrayIndexOutOfBoundsException on the last file.
            for (int i = 0; i < pathsNames.length; i += 2) {

                File file = new File(pathsNames[i]);
                String pathName = pathsNames[i + 1];
                if (pathName == null || pathName.length() == 0)
                    pathName = file.getName();
                // The existence check comes before putNextEntry, so a missing file adds no empty
                // entry.
                if (!file.exists())
                    throw new FileNotFoundException("Could not find the file to zip at: "
                            + file.getAbsolutePath());
                
                ZipEntry ze = new ZipEntry(pathName);
                zos.putNextEntry(ze);

                InputStream is = new FileInputStream(file);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    // Copies in 4096-byte chunks until read returns -1, so empty files give empty
                    // entries.
                    while ((len = is.read(buf, 0, buf.length)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    zos.closeEntry();
                } finally {
                    is.close();
                }
            }
        } finally {
            zos.close();
        }
        return true;
    }

    /** Constructor is private so that objects can never be created. */
    private JraSystem() {
        super();
    }
}
