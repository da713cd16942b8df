// Stand-in for the game's PersistentStateManager (Minecraft 1.20.1, intermediary name class_26).
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A world's saved data by id; with a directory, each state is read from and saved to <id>.dat there. */
public class class_26 {
    private final Map<String, class_18> loadedStates = new HashMap<>();
    private final File directory;

    public class_26(File directory) { this.directory = directory; }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        class_18 state = loadedStates.get(id);
        if (state == null) {
            class_2487 saved = read(id);
            state = saved != null ? readFunction.apply(saved.method_10562("data")) : supplier.get();
            loadedStates.put(id, state);
        }
        return (T) state;
    }

    /** Writes every dirty state (when there is a directory). */
    public void method_125() {
        if (directory == null) return;
        loadedStates.forEach((id, state) -> {
            if (!state.method_79()) return;
            class_2487 root = new class_2487();
            root.method_10566("data", state.method_75(new class_2487()));
            write(new File(directory, id + ".dat"), root);
            state.method_78(false);
        });
    }

    private class_2487 read(String id) {
        return directory == null ? null : read(new File(directory, id + ".dat"));
    }

    /** A gzipped NBT file as the game's saves hold them (also the players' data); null when there is none. */
    static class_2487 read(File file) {
        if (!file.isFile()) return null;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file.toPath())))) {
            in.readByte();
            in.readUTF();
            return (class_2487) class_2487.read(in, (byte) 10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(File file, class_2487 root) {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file.toPath())))) {
                out.writeByte(10);
                out.writeUTF("");
                class_2487.write(out, root);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
