// Stand-in for the maker's library com.dalvadex.common: the version of the jar a class was loaded
// from, as its manifest's Implementation-Version gives it.
package com.dalvadex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public class SystemVersionUtil {

    /**
     * The version when the class was not loaded from a jar with one (e.g. from classes folders).
     */
    private static final String UNKNOWN = "unknown";

    public static String getJarVersion(Class<?> type) {
        Package pkg = type.getPackage();
        if (pkg != null && pkg.getImplementationVersion() != null) {
            return pkg.getImplementationVersion();
        }
        // a class whose class loader defines no package versions: read the manifest of the
        // (outermost) jar holding the class
        URL classFile = type.getResource(type.getSimpleName() + ".class");
        if (classFile != null && classFile.toString().startsWith("jar:")) {
            String jar = classFile.toString();
            String manifestPath = jar.substring(0, jar.indexOf('!') + 1) + "/META-INF/MANIFEST.MF";
            try (InputStream in = new URL(manifestPath).openStream()) {
                String version = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
                if (version != null) {
                    return version;
                }
            } catch (IOException e) {
                return UNKNOWN;
            }
        }
        return UNKNOWN;
    }
}
