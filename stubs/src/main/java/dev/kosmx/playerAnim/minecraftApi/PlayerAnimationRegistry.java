// Stand-in for playerAnimator's PlayerAnimationRegistry: clips read from assets/<namespace>/player_animation/<path>.json on the classpath.
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.class_2960;

public final class PlayerAnimationRegistry {
    private static final Map<class_2960, Optional<KeyframeAnimation>> ANIMATIONS = new ConcurrentHashMap<>();

    private PlayerAnimationRegistry() {
    }

    /** The clip, or null when there is no such file. Only the "emote" timing fields are read. */
    public static KeyframeAnimation getAnimation(class_2960 id) {
        // Reads the file on first request and caches the outcome, a missing file included, for
        // good. playerAnimator instead loads every clip from the resource manager on each resource
        // reload.
        return ANIMATIONS.computeIfAbsent(id, PlayerAnimationRegistry::load).orElse(null);
    }

    private static Optional<KeyframeAnimation> load(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/player_animation/" + id.method_12832() + ".json";
        try (InputStream stream = PlayerAnimationRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                return Optional.empty();
            }
            JsonObject emote = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("emote");
            int endTick = emote.get("endTick").getAsInt();
            return Optional.of(new KeyframeAnimation(
                    endTick,
                    emote.has("stopTick") ? emote.get("stopTick").getAsInt() : endTick,
                    emote.has("isLoop") && emote.get("isLoop").getAsBoolean(),
                    emote.has("returnTick") ? emote.get("returnTick").getAsInt() : 0));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + path, exception);
        }
    }
}
