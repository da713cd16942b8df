/*
 * Plays server-driven positional sounds on the client. One-shot packets become single sounds, loop
 * packets create or refresh fading loops keyed by entity id and channel, and stop packets start a
 * loop's fade-out. Each packet is decoded on the network thread and applied through
 * client.execute, so LOOPS is only changed on the client thread. Each loop then works out its own
 * position, distance falloff, occlusion and fade on every engine tick. An end-of-tick sweep prunes
 * finished loops, and a disconnect ends them all at once.
 */
package lorvalin.compoundv.client.sound;

import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1101;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class SpatialAbilityAudioClient {
    /**
     * Holds at most one live loop per key, such as "42:beam". A loop that gets replaced keeps
     * fading out in the sound engine but is no longer reachable by key.
     */
    private static final Map<String, FadingSpatialLoop> LOOPS = new HashMap<>();
    /**
     * Number of ticks a segment loop may go without an update() refresh before its tick starts
     * fading it out.
     */
    private static final int SEGMENT_STALE_TICKS = 14;

    private SpatialAbilityAudioClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SpatialAbilityAudio.ONE_SHOT_PACKET, (client, handler, buffer, responseSender) -> {
            SoundData sound = readSound(buffer);
            class_243 position = readVec(buffer);
            client.execute(() -> playOneShot(client, sound, position));
        });

        ClientPlayNetworking.registerGlobalReceiver(SpatialAbilityAudio.LOOP_PACKET, (client, handler, buffer, responseSender) -> {
            // The read order must match the server's write order exactly: id, channel (at most 48
            // chars), shape, sound data, start, end, fadeTicks.
            int entityId = buffer.method_10816();
            String channel = buffer.method_10800(48);
            int shape = buffer.readUnsignedByte();
            SoundData sound = readSound(buffer);
            class_243 start = readVec(buffer);
            class_243 end = readVec(buffer);
            int fadeTicks = buffer.method_10816();
            client.execute(() -> updateLoop(client, entityId, channel, shape, sound, start, end, fadeTicks));
        });

        ClientPlayNetworking.registerGlobalReceiver(SpatialAbilityAudio.STOP_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            String channel = buffer.method_10800(48);
            int fadeTicks = buffer.method_10816();
            client.execute(() -> stopLoop(key(entityId, channel), fadeTicks));
        });

        // Drops entries whose loop reports method_4793 as true, so later packets for that key
        // create a new loop instead of refreshing a dead one.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            Iterator<Map.Entry<String, FadingSpatialLoop>> iterator = LOOPS.entrySet().iterator();
            while (iterator.hasNext()) {
                FadingSpatialLoop loop = iterator.next().getValue();
                if (loop.method_4793()) {
                    iterator.remove();
                }
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> clear());
    }

    /**
     * Skips the sound when there is no player, or when the source lies beyond data.radius.
     * Otherwise the volume is scaled by the falloff curve; for example, radius 32 at distance 16
     * gives 0.5^0.72 ≈ 0.61.
     */
    private static void playOneShot(class_310 client, SoundData data, class_243 worldPosition) {
        if (client.field_1724 == null) {
            return;
        }
        class_243 listener = client.field_1773.method_19418().method_19326();
        double distance = listener.method_1022(worldPosition);
        if (distance > data.radius) {
            return;
        }
        float falloff = distanceFalloff(distance, data.radius);
        // A zero or negative radius gives a falloff of 0, so such sounds end here rather than
        // being queued silently.
        if (falloff <= 0.001F) {
            return;
        }
        class_243 audiblePosition = projectIntoAudioRange(listener, worldPosition);
        client.method_1483().method_4873(new SpatialOneShot(data.sound, data.category, data.volume * falloff, data.pitch, audiblePosition));
    }

    /**
     * When the sound and category match, the existing loop is refreshed in place, which also
     * cancels its fade-out. A different sound fades the old loop out using the new fadeTicks, and
     * the new loop takes its key.
     */
    private static void updateLoop(class_310 client, int entityId, String channel, int shape, SoundData data, class_243 start, class_243 end, int fadeTicks) {
        String key = key(entityId, channel);
        FadingSpatialLoop existing = LOOPS.get(key);
        if (existing != null && existing.matches(data.sound, data.category)) {
            existing.update(shape, start, end, data.volume, data.pitch, data.radius, fadeTicks);
            return;
        }
        if (existing != null) {
            existing.beginFadeOut(fadeTicks);
        }
        FadingSpatialLoop created = new FadingSpatialLoop(client, entityId, shape, data, start, end, fadeTicks);
        // A new loop is silent when its volume is 0 or the listener is outside its radius at
        // creation. Such a loop never starts, and its key is removed, even if a replaced loop is
        // still fading. The next loop packet for the key tries again.
        if (created.isSilent()) {
            LOOPS.remove(key);
            return;
        }
        LOOPS.put(key, created);
        client.method_1483().method_4873(created);
    }

    /**
     * Only starts the fade. A loop packet that arrives before the fade ends revives the loop
     * through update().
     */
    private static void stopLoop(String key, int fadeTicks) {
        FadingSpatialLoop loop = LOOPS.get(key);
        if (loop != null) {
            loop.beginFadeOut(fadeTicks);
        }
    }

    /**
     * Ends each loop at once with no fade, for example when the connection drops.
     */
    private static void clear() {
        for (FadingSpatialLoop loop : LOOPS.values()) {
            loop.finishNow();
        }
        LOOPS.clear();
    }

    /**
     * Reads the id, the category index, then volume, pitch and radius. A category index past the
     * end is clamped to the last category instead of throwing.
     */
    private static SoundData readSound(class_2540 buffer) {
        class_2960 id = buffer.method_10810();
        class_3414 sound = class_7923.field_41172.method_10223(id);
        int categoryIndex = buffer.readUnsignedByte();
        class_3419[] categories = class_3419.values();
        class_3419 category = categories[class_3532.method_15340(categoryIndex, 0, categories.length - 1)];
        return new SoundData(sound, category, buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static String key(int entityId, String channel) {
        return entityId + ":" + channel;
    }

    /**
     * Returns 1 at the source and 0 at or beyond the radius; the exponent 0.72 keeps it above
     * linear. For example, distance 24 of 32 gives 0.25^0.72 ≈ 0.37.
     */
    private static float distanceFalloff(double distance, double radius) {
        if (radius <= 0.0 || distance >= radius) {
            return 0.0F;
        }
        double normalized = distance / radius;
        return (float) Math.pow(1.0 - normalized, 0.72);
    }

    // Pulls distant sources to within 12 blocks of the listener, keeping their direction,
    // so the engine's own attenuation does not silence them; loudness comes from distanceFalloff.
    private static class_243 projectIntoAudioRange(class_243 listener, class_243 source) {
        class_243 offset = source.method_1020(listener);
        double distance = offset.method_1033();
        // Example: a source 40 blocks east is placed 12 blocks east of the listener, while one 8
        // blocks away stays where it is.
        if (distance <= 12.0 || distance < 1.0E-5) {
            return source;
        }
        return listener.method_1019(offset.method_1021(12.0 / distance));
    }

    @Environment(EnvType.CLIENT)
    private record SoundData(class_3414 sound, class_3419 category, float volume, float pitch, float radius) {
    }

    @Environment(EnvType.CLIENT)
    private static final class SpatialOneShot extends class_1102 {
        private SpatialOneShot(class_3414 sound, class_3419 category, float volume, float pitch, class_243 position) {
            super(sound, category, class_5819.method_43047());
            this.field_5442 = volume;
            this.field_5441 = pitch;
            this.field_5439 = position.field_1352;
            this.field_5450 = position.field_1351;
            this.field_5449 = position.field_1350;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_18936 = false;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FadingSpatialLoop extends class_1101 {
        private final class_310 client;
        private final int entityId;
        private final class_3414 event;

        private int shape;
        private class_243 start;
        private class_243 end;
        private float targetVolume;
        private float targetPitch;
        private float radius;
        private int fadeTicks;
        private int age;
        /**
         * Counts ticks since the last update() call; only segment loops act on it.
         */
        private int staleTicks;
        /**
         * Envelope in [0, 1]. It starts at 0.04 so that the first volume works out to a small
         * non-zero amount when in range.
         */
        private float fade;
        private boolean fadingOut;
        private boolean nearMissPlayed;
        /**
         * Equals 1 with a clear line of sight and eases toward 0.42 when blocked; it lowers both
         * volume and pitch.
         */
        private float occlusion = 1.0F;

        private FadingSpatialLoop(class_310 client, int entityId, int shape, SoundData data, class_243 start, class_243 end, int fadeTicks) {
            super(data.sound, data.category, class_5819.method_43047());
            this.client = client;
            this.entityId = entityId;
            this.event = data.sound;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_18936 = false;
            this.fade = 0.04F;
            // Must run before resolveSourcePosition, which reads shape, start and end.
            update(shape, start, end, data.volume, data.pitch, data.radius, fadeTicks);
            class_243 listener = client.field_1773.method_19418().method_19326();
            class_243 initialSource = resolveSourcePosition();
            // An entity loop whose entity is not loaded uses start for its first position.
            if (initialSource == null) {
                initialSource = start;
            }
            class_243 initialAudible = projectIntoAudioRange(listener, initialSource);
            this.field_5439 = initialAudible.field_1352;
            this.field_5450 = initialAudible.field_1351;
            this.field_5449 = initialAudible.field_1350;
            this.field_5441 = targetPitch;
            this.field_5442 = targetVolume * distanceFalloff(listener.method_1022(initialSource), radius) * fade;
        }

        private boolean matches(class_3414 sound, class_3419 category) {
            return this.event == sound && this.field_5447 == category;
        }

        /**
         * Clamps the inputs: volume ≥ 0, pitch ≥ 0.01, radius ≥ 1, and fadeTicks ≥ 1, which keeps
         * the 1/fadeTicks step finite. Clearing staleTicks and fadingOut lets any refresh revive a
         * fading loop, and fade climbs again from its current value.
         */
        private void update(int shape, class_243 start, class_243 end, float volume, float pitch, float radius, int fadeTicks) {
            this.shape = shape;
            this.start = start;
            this.end = end;
            this.targetVolume = Math.max(0.0F, volume);
            this.targetPitch = Math.max(0.01F, pitch);
            this.radius = Math.max(1.0F, radius);
            this.fadeTicks = Math.max(1, fadeTicks);
            this.staleTicks = 0;
            this.fadingOut = false;
        }

        /**
         * Repeated calls only overwrite fadeTicks; fade keeps falling from wherever it is.
         */
        private void beginFadeOut(int fadeTicks) {
            this.fadeTicks = Math.max(1, fadeTicks);
            this.fadingOut = true;
        }

        private void finishNow() {
            this.method_24876();
        }

        /**
         * Only meaningful right after construction, while field_5442 still holds the initial
         * volume.
         */
        private boolean isSilent() {
            return this.field_5442 <= 0.0F;
        }

        @Override
        public void method_16896() {
            this.age++;
            this.staleTicks++;
            // If the world or player is gone, the loop ends at once with no fade.
            if (this.client.field_1687 == null || this.client.field_1724 == null) {
                this.method_24876();
                return;
            }

            class_243 sourcePosition = resolveSourcePosition();
            // If the entity has gone, the loop fades out from start using its current fadeTicks.
            if (sourcePosition == null) {
                beginFadeOut(this.fadeTicks);
                sourcePosition = this.start;
            }

            // Segment loops fade out unless the server keeps refreshing them.
            if (this.shape == SpatialAbilityAudio.SHAPE_SEGMENT && this.staleTicks > SEGMENT_STALE_TICKS) {
                beginFadeOut(this.fadeTicks);
            }

            // Example: with fadeTicks 10 the step is 0.1, so a new loop goes from 0.04 to the
            // capped 1.0 in 10 ticks and fades back to 0 in 10 more.
            float step = 1.0F / this.fadeTicks;
            if (this.fadingOut) {
                this.fade = Math.max(0.0F, this.fade - step);
            } else {
                this.fade = Math.min(1.0F, this.fade + step);
            }

            if (this.fadingOut && this.fade <= 0.0F) {
                this.method_24876();
                return;
            }

            class_243 listener = this.client.field_1773.method_19418().method_19326();
            double distance = listener.method_1022(sourcePosition);
            float falloff = distanceFalloff(distance, this.radius);
            // Re-check line of sight every 5 ticks and ease the occlusion factor toward the result.
            if (this.age % 5 == 0) {
                // Casts a ray from the listener to the source.
                class_239 obstruction = this.client.field_1687.method_17742(new class_3959(
                        listener,
                        sourcePosition,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        this.client.field_1724
                ));
                // Counts as blocked only when the hit is more than 0.25 squared-distance units
                // closer than the source, so a hit at the source itself does not muffle it.
                boolean blocked = obstruction.method_17783() != class_239.class_240.field_1333
                        && obstruction.method_17784().method_1025(listener) + 0.25 < sourcePosition.method_1025(listener);
                float targetOcclusion = blocked ? 0.42F : 1.0F;
                // Moves 55% of the way toward the target on each check. Starting from 1.0, one
                // blocked check gives 0.681 and a second gives about 0.537.
                this.occlusion += (targetOcclusion - this.occlusion) * 0.55F;
            }

            class_243 audiblePosition = projectIntoAudioRange(listener, sourcePosition);
            this.field_5439 = audiblePosition.field_1352;
            this.field_5450 = audiblePosition.field_1351;
            this.field_5449 = audiblePosition.field_1350;
            this.field_5442 = this.targetVolume * falloff * this.fade * this.occlusion;
            // At occlusion 0.42 the pitch target is 0.884 times targetPitch, and the actual pitch
            // closes 22% of the gap each tick.
            float muffledPitch = this.targetPitch * (0.80F + this.occlusion * 0.20F);
            this.field_5441 += (muffledPitch - this.field_5441) * 0.22F;

            if (this.shape == SpatialAbilityAudio.SHAPE_SEGMENT) {
                // Fires once when the segment's closest point comes within 3.5 blocks after tick
                // 2. It re-arms only past 7 blocks, so hovering between 3.5 and 7 does not
                // retrigger it.
                if (distance <= 3.5 && !this.nearMissPlayed && this.age > 2) {
                    this.nearMissPlayed = true;
                    this.client.method_1483().method_4873(new SpatialOneShot(class_3417.field_14917, class_3419.field_15248, 0.72F, 1.65F, audiblePosition));
                } else if (distance > 7.0) {
                    this.nearMissPlayed = false;
                }
            }
        }

        // Shape 1 follows the entity, shape 2 uses the point of the segment closest to the listener,
        // anything else stays at the start position.
        private class_243 resolveSourcePosition() {
            if (this.shape == SpatialAbilityAudio.SHAPE_ENTITY) {
                class_1297 entity = this.client.field_1687.method_8469(this.entityId);
                // A null here makes the tick fade the loop out.
                return entity == null ? null : entity.method_5829().method_1005();
            }
            if (this.shape == SpatialAbilityAudio.SHAPE_SEGMENT) {
                return closestPoint(this.client.field_1773.method_19418().method_19326(), this.start, this.end);
            }
            return this.start;
        }

        /**
         * Projects point onto segment ab with t clamped to [0, 1]. For example, a=(0,0,0),
         * b=(10,0,0) and point (4,3,0) give t=0.4 and (4,0,0); a near-zero-length segment returns
         * a.
         */
        private static class_243 closestPoint(class_243 point, class_243 a, class_243 b) {
            class_243 segment = b.method_1020(a);
            double lengthSquared = segment.method_1027();
            if (lengthSquared < 1.0E-8) {
                return a;
            }
            double t = class_3532.method_15350(point.method_1020(a).method_1026(segment) / lengthSquared, 0.0, 1.0);
            return a.method_1019(segment.method_1021(t));
        }

    }
}
