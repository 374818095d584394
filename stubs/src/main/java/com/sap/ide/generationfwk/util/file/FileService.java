// Stand-in for the generation framework's file helper, which can't be had: the two calls this
// project makes.
package com.sap.ide.generationfwk.util.file;

import java.io.File;

public class FileService {

    /** The last name of the path. */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** The folder that holds the path's last name. */
    public static String getFilePath(String path) {
        return new File(path).getParent();
    }
}
