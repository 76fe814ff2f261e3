package com.welvelor.login.utils;

import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DefaultTrustManager {

    /**
     * On Windows and macOS the certificates the platform trusts become the default SSL context's
     * trust store; elsewhere the JDK's own trust store stays in place.
     */
    public static void configure() {
        // Only these two platform store types are requested; on any other system the JDK default
        // stays untouched.
        final String type = Platform.isWindows() ? "Windows-ROOT" : Platform.isOSX() ? "KeychainStore" : null;
        if (type == null)
            return;
        try {
            final var keyStore = KeyStore.getInstance(type);
            // A null stream makes these platform store types read from the operating system
            // instead of from a file.
            keyStore.load(null, null);
            final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            final var context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            // This replaces the JDK trust store rather than adding to it, and reaches only SSL
            // contexts and HTTP clients created after this call.
            SSLContext.setDefault(context);
        } catch (Exception e) {
            Logger.getLogger("Candata").log(Level.WARNING, "platform trust store not available", e);
        }
    }
}
