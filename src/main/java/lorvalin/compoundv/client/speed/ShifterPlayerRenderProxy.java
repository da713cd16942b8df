package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.shifter.ShifterDisguise;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_638;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class ShifterPlayerRenderProxy {
    /**
     * Keyed by ShifterDisguise.entryId(), so sources that share an entry id share one proxy;
     * entries are dropped only by clear().
     */
    private static final Map<UUID, AfterimagePlayerEntity> PROXIES = new HashMap<>();

    private ShifterPlayerRenderProxy() {
    }

    public static Prepared prepare(class_742 source, ShifterDisguise disguise, float tickDelta) {
        class_243 position = source.method_30950(tickDelta);
        // Captured at the interpolated position with tint 0xFFFFFF, opacity 1.0 and age field_6012
        // + tickDelta, so the proxy mirrors the source at this partial tick.
        AfterimageSnapshot snapshot = AfterimageSnapshot.capture(
                source,
                position,
                0xFFFFFF,
                1.0F,
                source.field_6012 + tickDelta,
                tickDelta
        );
        AfterimagePlayerEntity proxy = PROXIES.get(disguise.entryId());
        // A proxy built against a different world object is replaced rather than reused.
        if (proxy == null || proxy.field_17892 != source.field_17892) {
            GameProfile profile = new GameProfile(disguise.playerUuid(), disguise.displayName());
            if (disguise.textureValue() != null) {
                // The signed Property constructor is used only when a signature is present;
                // without a texture value the profile gets no textures property at all.
                Property texture = disguise.textureSignature() == null
                        ? new Property("textures", disguise.textureValue())
                        : new Property("textures", disguise.textureValue(), disguise.textureSignature());
                profile.getProperties().put("textures", texture);
            }
            proxy = new AfterimagePlayerEntity(source, profile);
            PROXIES.put(disguise.entryId(), proxy);
        }
        proxy.apply(snapshot);
        proxy.setShifterModelParts(disguise.modelParts());
        // The tick delta comes from proxy.renderTickDelta(snapshot), not from the caller's
        // argument.
        return new Prepared(proxy, snapshot.bodyYaw(), proxy.renderTickDelta(snapshot));
    }

    /**
     * Players take the snapshot path. Any other living entity needs a class_638 world, gets a
     * proxy created with its own id from method_5628 and is copied by applyLiving; the caller's
     * tick delta comes back unchanged. Outside a client world this throws IllegalStateException.
     */
    public static Prepared prepare(class_1309 source, ShifterDisguise disguise, float tickDelta) {
        if (source instanceof class_742 player) {
            return prepare(player, disguise, tickDelta);
        }
        if (source.method_37908() instanceof class_638 world) {
            AfterimagePlayerEntity proxy = PROXIES.get(disguise.entryId());
            if (proxy == null || proxy.field_17892 != world) {
                GameProfile profile = new GameProfile(disguise.playerUuid(), disguise.displayName());
                if (disguise.textureValue() != null) {
                    Property texture = disguise.textureSignature() == null
                            ? new Property("textures", disguise.textureValue())
                            : new Property("textures", disguise.textureValue(), disguise.textureSignature());
                    profile.getProperties().put("textures", texture);
                }
                proxy = new AfterimagePlayerEntity(world, profile, source.method_5628());
                PROXIES.put(disguise.entryId(), proxy);
            }
            proxy.applyLiving(source, disguise, tickDelta);
            return new Prepared(proxy, proxy.field_6283, tickDelta);
        }
        throw new IllegalStateException("Shifter proxy requires a client world");
    }

    public static void clear() {
        PROXIES.clear();
    }

    @Environment(EnvType.CLIENT)
    public record Prepared(class_742 entity, float bodyYaw, float tickDelta) {
    }
}
