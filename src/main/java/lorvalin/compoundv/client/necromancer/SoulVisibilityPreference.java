/*
 * Holds a single client-side flag for whether killed-mob souls are shown, loaded once from a JSON
 * file in the config directory. The client command togglesouls flips the flag, saves it and
 * reports the new state. The flag stays true when the file is missing, unreadable or parses to
 * null.
 */
package lorvalin.compoundv.client.necromancer;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class SoulVisibilityPreference {
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   /**
    * Resolves to compoundv/client_visuals.json inside the Fabric config directory.
    */
   private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("client_visuals.json");
   private static boolean visible = true;

   private SoulVisibilityPreference() {
   }

   public static void register() {
      // Loading before the command is registered means the first toggle flips the saved value
      // rather than the default.
      load();
      ClientCommandRegistrationCallback.EVENT
         .register(
            (dispatcher, registryAccess) -> dispatcher.register(ClientCommandManager.literal("togglesouls").executes(context -> {
               // The flag flips in memory even if save fails, since save only logs its errors.
               visible = !visible;
               save();
               context.getSource()
                  .sendFeedback(class_2561.method_43469("message.compoundv.soul_visibility", class_2561.method_43471(visible ? "options.on" : "options.off")));
               return 1;
            }))
         );
   }

   public static boolean visible() {
      return visible;
   }

   private static void load() {
      if (Files.exists(PATH)) {
         try {
            // Gson returns null for empty input, which the check below handles by keeping the
            // current value.
            SoulVisibilityPreference.Settings settings = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), SoulVisibilityPreference.Settings.class);
            if (settings != null) {
               visible = settings.showKilledMobSouls;
            }
         } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not read client visual preferences from {}. Using defaults.", PATH, exception);
         }
      }
   }

   private static void save() {
      try {
         Files.createDirectories(PATH.getParent());
         // Write to a temporary file first so a failed write never leaves a truncated config.
         Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
         Files.writeString(temporary, GSON.toJson(new SoulVisibilityPreference.Settings(visible)), StandardCharsets.UTF_8);

         try {
            // An atomic replace is tried first, and a plain replace is used only where the file
            // system refuses atomic moves.
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
         }
      } catch (IOException exception) {
         TheBoysMod.LOGGER.warn("Could not save client visual preferences to {}.", PATH, exception);
      }
   }

   @Environment(EnvType.CLIENT)
   private record Settings(boolean showKilledMobSouls) {
   }
}
