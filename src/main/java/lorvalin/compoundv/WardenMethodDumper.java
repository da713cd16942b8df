/*
 * Writes to a text file each method declared on class_7260, and each method of its getAngerManager
 * return type.
 */
package lorvalin.compoundv;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.class_7260;

public class WardenMethodDumper {
    public static void dump() {
        // Relative path against the working directory; FileWriter truncates it each run.
        try (PrintWriter out = new PrintWriter(new FileWriter("warden_methods.txt"))) {
            out.println("WardenEntity Methods:");
            for (Method m : class_7260.class.getDeclaredMethods()) {
                out.println(m.getName() + " " + Arrays.toString(m.getParameterTypes()));
            }
            out.println("AngerManager Methods:");
            // If getAngerManager is not declared on class_7260, the catch is reached with only the
            // first section written.
            for (Method m : class_7260.class.getDeclaredMethod("getAngerManager").getReturnType().getDeclaredMethods()) {
                out.println(m.getName() + " " + Arrays.toString(m.getParameterTypes()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
