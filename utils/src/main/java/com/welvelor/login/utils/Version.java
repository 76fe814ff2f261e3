/*
 * Reads the version text once, when the class is first initialized, from a classpath resource, and
 * uses "<unknown>" if it cannot be read.
 */
package com.welvelor.login.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Version {

    public static String VERSION;

    static {
        try (InputStream in = Version.class.getClassLoader().getResourceAsStream("cg_version.txt")) {
            System.out.println("reading version");
            // A missing resource gives a null stream, so this throws NullPointerException, caught
            // below; any trailing newline is kept.
            VERSION = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("   version " + VERSION);
        } catch (NullPointerException | IOException ex) {
            VERSION = "<unknown>";
        }
    }

}
