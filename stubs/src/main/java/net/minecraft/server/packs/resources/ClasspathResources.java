// Stand-in helper (no game counterpart): lists and finds resource files on the classpath, directories and jars.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {
    }

    public static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClasspathResources.class.getClassLoader();
    }

    public static URL find(String name) {
        return loader().getResource(name);
    }

    public static List<URL> findAll(String name) {
        try {
            return Collections.list(loader().getResources(name));
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Every file name (slash separated, relative to a classpath root) that starts with {@code prefix + "/"}. */
    public static List<String> list(String prefix) {
        // Sorted set, so a file found through several roots appears once, in name order.
        TreeSet<String> out = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources(prefix);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    walk(Paths.get(url.toURI()), prefix, out);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection connection = url.openConnection();
                    if (connection instanceof JarURLConnection jar) {
                        // Uncached, so closing this jar cannot close a copy shared with other
                        // users of the URL.
                        jar.setUseCaches(false);
                        try (JarFile file = jar.getJarFile()) {
                            scanJar(file, prefix, out);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Runs even when the loader scan failed, so either route can supply a file.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File file = new File(entry);
            try {
                if (file.isDirectory()) {
                    walk(file.toPath().resolve(prefix), prefix, out);
                } else if (file.isFile() && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(file)) {
                        scanJar(jar, prefix, out);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return new ArrayList<>(out);
    }

    private static void walk(Path dir, String prefix, TreeSet<String> out) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(p -> {
                StringBuilder rel = new StringBuilder(prefix);
                // Joins parts with '/' whatever the platform separator, to match jar entry names.
                for (Path part : dir.relativize(p)) rel.append('/').append(part);
                out.add(rel.toString());
            });
        }
    }

    private static void scanJar(JarFile jar, String prefix, TreeSet<String> out) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (!e.isDirectory() && e.getName().startsWith(prefix + "/")) out.add(e.getName());
        }
    }
}
