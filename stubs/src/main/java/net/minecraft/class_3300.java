// Stand-in for the game's ResourceManager (Minecraft 1.20.1, intermediary name class_3300).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public interface class_3300 extends class_5912 {
    /** The resources under <type dir>/<namespace>/<startingPath>/ whose ids the predicate accepts. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** A resource manager over the class path's assets/ or data/ folders (directories and jars). */
    static class_3300 ofClassPath(class_3264 type, ClassLoader loader) {
        // Every resource made here reports the fixed pack name classpath, whereas in the game a
        // resource reports the name of the pack that holds it.
        class_3262 pack = () -> "classpath";
        return new class_3300() {
            @Override public Optional<class_3298> method_14486(class_2960 id) {
                URL url = loader.getResource(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
                return url == null ? Optional.empty() : Optional.of(new class_3298(pack, url::openStream));
            }
            @Override public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
                Map<class_2960, class_3298> found = new TreeMap<>();
                listClassPath(loader, type.method_14413()).forEach((path, url) -> {
                    int slash = path.indexOf('/');
                    if (slash < 0) return;
                    class_2960 id = class_2960.method_43902(path.substring(0, slash), path.substring(slash + 1));
                    // Files ending in .mcmeta are returned like any other file when the predicate
                    // accepts them, whereas the game's manager reads them as metadata of the file
                    // beside them and does not list them.
                    if (id != null && id.method_12832().startsWith(startingPath + "/") && allowedPathPredicate.test(id)) found.put(id, new class_3298(pack, url::openStream));
                });
                return found;
            }
        };
    }

    /** Every file under root/ on the class path, by its path relative to root/, in path order. */
    static Map<String, URL> listClassPath(ClassLoader loader, String root) {
        Map<String, URL> files = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path file : walk.filter(Files::isRegularFile).toList()) {
                            files.putIfAbsent(dir.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    JarFile jar = connection.getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.isDirectory() || !entry.getName().startsWith(root + "/")) continue;
                        files.putIfAbsent(entry.getName().substring(root.length() + 1), new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }
}
