// Stand-in for the game's Resource (Minecraft 1.20.1, intermediary name class_3298).
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class class_3298 {
    private final class_3262 pack;
    private final class_7367<InputStream> inputSupplier;

    public class_3298(class_3262 pack, class_7367<InputStream> inputSupplier) { this.pack = pack; this.inputSupplier = inputSupplier; }

    public InputStream method_14482() throws IOException { return inputSupplier.get(); }
    public BufferedReader method_43039() throws IOException { return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8)); }
}
