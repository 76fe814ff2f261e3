package com.welvelor.login.utils;

import java.io.File;

public class FolderUtils {

    public static final String BASE_DIRECTORY_PROPERTY = "candata.base.directory";

    /**
     * The base folder, created if missing: the candata.base.directory property, else a folder in
     * the user's home.
     */
    public static File getCandataDirectory() {
        final var base = System.getProperty(BASE_DIRECTORY_PROPERTY);
        final var directory = (base != null) ? new File(base)
                : new File(System.getProperty("user.home"), Platform.isWindows() ? "Candata" : ".candata");
        // The result of mkdirs is not checked, so the File is returned even if the folder could
        // not be created.
        directory.mkdirs();
        return directory;
    }
}
