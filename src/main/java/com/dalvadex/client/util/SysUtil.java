/*
 * Answers platform questions from system properties and locates the directory the running code
 * came from. The code source location is URL-decoded; a directory there is used as is, while a jar
 * gives its parent directory. prepareLoadResourceFile returns the path of a named file in that
 * directory, and when running from a jar it first copies the classpath resource of that name out
 * to that path.
 */
package com.dalvadex.client.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLDecoder;

public class SysUtil {
    public static boolean isArch64() {
        // Any architecture name containing "64", such as "amd64" or "aarch64", counts.
        return System.getProperty("os.arch").contains("64");
    }

    public static boolean isWin() {
        // Lower-cased first, so "Windows 10" matches.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    }


    public static final String getProcessID() {
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Takes the text before the first "@" in the runtime name, which on HotSpot JVMs is the
        // process id.
        return runtimeMXBean.getName().split("@")[0];
    }

    public static String getPath() {

        String path = "";

        try {

            URL location = SysUtil.class.getProtectionDomain().getCodeSource().getLocation();
            // This path is URL-decoded here, as in prepareLoadResourceFile.
            File file = new File(URLDecoder.decode(location.getPath(), "utf-8"));

            if (file.isDirectory()) {
                // 如果是从IDE中执行，则从target/classes中读取
                path = file.getAbsolutePath();
            } else {
                // 已经打成jar包，取jar所在目录
                path = file.getParent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string comes back if the lookup fails.
        return path;
    }





    public static String prepareLoadResourceFile(String filename) throws IOException {


        URL location = SysUtil.class.getProtectionDomain().getCodeSource().getLocation();


        File file = new File(URLDecoder.decode(location.getPath(), "utf-8"));

        if (file.isDirectory()) {
            // 如果是从IDE中执行，则从target/classes中读取

            String path = file.getAbsolutePath();

            String filePath = path + File.separator + filename;

            // No copy is made here; the file is expected to sit in the classes directory already.
            return filePath;
        } else {
            // 已经打成jar包，取jar所在目录
            String path = file.getParent();

            String filePath = path + File.separator + filename;
            File src = new File(filePath);

            // 从jar中复制信息
            try (InputStream ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)) {
                // The resource is read fully into memory, then written in one go, replacing any
                // file already at that path on each call.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    try (OutputStream outputStream = new FileOutputStream(src)) {
                        int len = -1;
                        byte[] bytes = new byte[1024];
                        while ((len = ins.read(bytes)) != -1) {
                            out.write(bytes, 0, len);
                        }
                        outputStream.write(out.toByteArray());
                        return filePath;
                    }
                }
            }
        }
    }
}
