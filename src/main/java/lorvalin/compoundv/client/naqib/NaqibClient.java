/*
 * Shows a charged self-detonation ability on the client. It takes per-entity charge states and
 * per-pulse explosion packets from the server, stores them in STATES and BLASTS, and draws them as
 * a HUD vignette, entity glow and dynamic light, world explosion shells and particles. Each tick
 * advances localTicks, which timestamps incoming states so that stale ones expire after 100 ticks.
 * It also sends press, release and cancel packets on key edges. A world change or a disconnect
 * clears all state through reset.
 */
package lorvalin.compoundv.client.naqib;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.effect.SeededSmokeEffect;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.PowerDynamicLighting;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.naqib.NaqibCharge;
import lorvalin.compoundv.naqib.NaqibNetworking;
import lorvalin.compoundv.naqib.NaqibSequence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class NaqibClient {
    /**
     * Keyed by entity network id; the stored UUID catches an id that has been reused by a
     * different entity.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Kept in arrival order, so trimming at the head removes the oldest sequence first.
     */
    private static final Deque<Blast> BLASTS = new ArrayDeque<>();
    /**
     * Trimmed to 512 entries by insertion order, and in tick any entry older than 400 local ticks
     * is dropped.
     */
    private static final Map<String, Integer> SEEN = new LinkedHashMap<>(); // Pulses already shown, keyed by sequence and pulse
    /**
     * Compared by reference in ensureWorld to detect a world switch.
     */
    private static class_638 observedWorld;
    private static final boolean DYNAMIC_LIGHTS = FabricLoader.getInstance().isModLoaded("lambdynlights");
    /**
     * Last key state sent to the server, so packets go out only when it changes.
     */
    private static boolean pressed;
    private static int localTicks;
    /**
     * targetEnergy comes from the server for the local player only, and displayedEnergy eases
     * toward it each tick.
     */
    private static float targetEnergy = 100, displayedEnergy = 100, maximumEnergy = 100;

    private NaqibClient() {
    }

    public static void register() {
        NaqibBloom.register();
        // The read order must match the server's write order: varint id, UUID, unsigned-byte
        // phase, three varints, then two floats. The values are read on the network thread and
        // applied on the client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(NaqibNetworking.STATE, (client, handler, buf, sender) -> {
            int id = buf.method_10816(); UUID uuid = buf.method_10790(); int phase = buf.readUnsignedByte();
            int charge = buf.method_10816(), duration = buf.method_10816(), age = buf.method_10816();
            float energy = buf.readFloat(), maximum = buf.readFloat();
            client.execute(() -> {
                ensureWorld(client);
                // An unknown phase ordinal drops the packet instead of throwing.
                if (phase >= NaqibCharge.Phase.values().length) return;
                // duration is clamped to at least 1 so later charge/duration divisions never
                // divide by zero.
                Visual old = STATES.get(id); Visual visual = new Visual(uuid, NaqibCharge.Phase.values()[phase], charge, Math.max(1, duration), age, localTicks);
                // Energy is taken only when both id and UUID match the local player, and the
                // maximum is floored at 1.
                if (client.field_1724 != null && id == client.field_1724.method_5628() && client.field_1724.method_5667().equals(uuid)) { targetEnergy = Math.max(0, energy); maximumEnergy = Math.max(1, maximum); }
                // Carrying peakUntil keeps a state update from cutting a running peak glow short.
                // lastSmokeAge carries only within the same phase, so the smoke cadence restarts
                // when the phase changes.
                if (old != null && old.uuid.equals(uuid)) { visual.peakUntil = old.peakUntil; if (old.phase == visual.phase) visual.lastSmokeAge = old.lastSmokeAge; }
                STATES.put(id, visual);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(NaqibNetworking.EXPLOSION, (client, handler, buf, sender) -> {
            int id = buf.method_10816(); UUID uuid = buf.method_10790(); UUID sequence = buf.method_10790(); int pulse = buf.method_10816(), age = buf.method_10816(); class_243 center = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()); float visualRadius = buf.readFloat(); long seed = buf.readLong(); int visualColor = buf.readInt();
            client.execute(() -> {
                ensureWorld(client);
                // Out-of-range input is ignored: a non-finite radius, a pulse outside 0..9, or an
                // age outside 0..159, which is the non-precursor blast lifetime in tick.
                if (client.field_1687 == null || !Float.isFinite(visualRadius) || pulse < 0 || pulse > 9 || age < 0 || age >= 160) return;
                if (SEEN.putIfAbsent(sequence + ":" + pulse, localTicks) != null) return; // Each pulse is shown only once
                while (SEEN.size() > 512) SEEN.remove(SEEN.keySet().iterator().next());
                float radius = class_3532.method_15363(visualRadius, 0.5f, 40f);
                Visual visual = STATES.get(id);
                // Only a packet that arrives at the pulse's first tick triggers the flash and
                // peak, so a late packet shows no flash. The peak set below lasts until localTicks
                // reaches peakUntil, about two ticks.
                if (age == 0) {
                    // Only a main pulse sets the caster's peak glow.
                    if (NaqibSequence.main(pulse) && visual != null && visual.uuid.equals(uuid)) visual.peakUntil = localTicks + 2;
                    int flashColor = visualColor == NaqibNetworking.CRYSTAL_PURPLE ? 0xe6c6ff : 0xfff2cc;
                    WorldVfxCompositor.triggerNaqibFlash(center, radius, NaqibSequence.main(pulse) ? 10 : 3, flashColor, NaqibSequence.main(pulse) ? 1.55f : 0.18f);
                }
                BLASTS.addLast(new Blast(sequence, pulse, center, radius, seed, age, visualColor));
                // Counts the distinct sequences and drops every blast of the oldest one until at
                // most 8 remain.
                while (BLASTS.stream().map(b -> b.sequence).distinct().count() > 8) { UUID oldest = BLASTS.getFirst().sequence; BLASTS.removeIf(b -> b.sequence.equals(oldest)); }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(NaqibClient::tick);
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            class_310 client = class_310.method_1551();
            // The vignette is drawn in first person only.
            if (client.field_1724 == null || !client.field_1690.method_31044().method_31034()) return;
            // chargeProgress returns -1 when nothing is charging, and that value skips the
            // vignette.
            float progress = chargeProgress();
            if (progress >= 0) LaserVisionClient.renderLaserVignette(context, class_3532.method_15363(progress, 0, 1), 0xff7a21);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        WorldRenderEvents.LAST.register(context -> {
            if (context.consumers() == null) return;
            class_4588 shellVertices = context.consumers().getBuffer(AbilityRenderLayers.explosionShell());
            class_4588 luminousVertices = context.consumers().getBuffer(AbilityRenderLayers.lightning());
            // shapes caps the draws per frame at 32 across all blasts, lobes included.
            Matrix4f matrix = context.matrixStack().method_23760().method_23761(); int shapes = 0;
            for (Blast blast : BLASTS) {
                float age = SandevistanClient.visualAgeAt(blast.center, blast.created, context.tickDelta());
                // Precursor shells are visible for 5 ticks and all others for 10, so they vanish
                // before reaching their full expansion at 7 or 18 ticks.
                float visibleTicks = blast.precursor() ? 5f : 10f;
                if (age < 0 || age > visibleTicks || shapes >= 32) continue;
                float expansion = class_3532.method_15363(age / (blast.precursor() ? 7f : 18f), 0, 1);
                float travelScale = blast.precursor() ? 1.35f : 2.0f;
                // Quadratic ease-out. For a non-precursor blast with radius 4 at age 9: expansion
                // 0.5, so 1-(0.5)^2 = 0.75 and the drawn radius is 4*2*0.75 = 6.
                float radius = Math.max(0.15f, blast.radius * travelScale * (1 - (1 - expansion) * (1 - expansion)));
                // attack ramps in over half a tick, then the fade falls as (1-life)^1.35. At age 5
                // of 10 it is 0.5^1.35, about 0.39.
                float life = class_3532.method_15363(age / visibleTicks, 0, 1), attack = class_3532.method_15363(age / 0.5f, 0, 1), fade = attack * (float) Math.pow(1 - life, 1.35f);
                if (blast.visualColor == NaqibNetworking.CRYSTAL_PURPLE) StarlightClient.drawColoredFieryExplosion(matrix, shellVertices, luminousVertices, context.camera().method_19326(), blast.center, radius, fade, blast.visualColor);
                else StarlightClient.drawFieryExplosion(matrix, shellVertices, luminousVertices, context.camera().method_19326(), blast.center, radius, fade);
                shapes++;
                // Non-precursor blasts add lobes offset by 0.72 of the radius, drawn at 0.33 of
                // the size with 0.65 of the fade.
                if (!blast.precursor()) for (class_243 direction : blast.lobes) {
                    if (shapes++ >= 32) break;
                    if (blast.visualColor == NaqibNetworking.CRYSTAL_PURPLE) StarlightClient.drawColoredFieryExplosion(matrix, shellVertices, luminousVertices, context.camera().method_19326(), blast.center.method_1019(direction.method_1021(radius * 0.72)), radius * 0.33f, fade * 0.65f, blast.visualColor);
                    else StarlightClient.drawFieryExplosion(matrix, shellVertices, luminousVertices, context.camera().method_19326(), blast.center.method_1019(direction.method_1021(radius * 0.72)), radius * 0.33f, fade * 0.65f);
                }
            }
        });
    }

    /**
     * Returns 1 while PREDETONATING, charge/duration while CHARGING (not clamped here; the HUD
     * clamps it), and -1 otherwise.
     */
    public static float chargeProgress() { Visual v = visual(class_310.method_1551().field_1724); if (v != null && v.phase == NaqibCharge.Phase.PREDETONATING) return 1; return v != null && v.phase == NaqibCharge.Phase.CHARGING ? (float) v.charge / v.duration : -1; }
    public static boolean detonating() { Visual v = visual(class_310.method_1551().field_1724); return v != null && v.phase == NaqibCharge.Phase.PREDETONATING; }
    public static float resourceEnergy() { return displayedEnergy; }
    public static float resourceMaximum() { return maximumEnergy; }

    /**
     * While a peak is active the glow is 1. Otherwise it depends on the phase, and FADING decays
     * linearly over 10 ticks of server age. With progress 0.8 at age 5 the glow is 0.8*0.5 = 0.4.
     */
    public static float glow(class_1297 actor) { Visual v = visual(actor); if (v == null) return 0; if (localTicks < v.peakUntil) return 1; float progress = class_3532.method_15363((float) v.charge / v.duration, 0, 1); return switch (v.phase) {
        case CHARGING -> progress;
        case PREDETONATING -> 1;
        case FADING -> progress * (1 - class_3532.method_15363(v.age / 10f, 0, 1));
        default -> 0;
    }; }
    /**
     * Yields null for a null actor, when method_5805 is false, when method_31481 is true, on a
     * UUID mismatch, or when the state is more than 100 local ticks old.
     */
    private static Visual visual(class_1297 actor) { if (actor == null || !actor.method_5805() || actor.method_31481()) return null; Visual v = STATES.get(actor.method_5628()); return v != null && v.uuid.equals(actor.method_5667()) && localTicks - v.received <= 100 ? v : null; }

    private static void tick(class_310 client) {
        // Nothing runs without a world or while method_1493 is true. Energy closes 20% of the gap
        // per tick, so 100 toward 50 gives 90, then 82, and it snaps once within 0.08.
        ensureWorld(client); if (client.field_1687 == null || client.method_1493()) return; localTicks++; displayedEnergy += (targetEnergy - displayedEnergy) * 0.2f; if (Math.abs(displayedEnergy - targetEnergy) < 0.08f) displayedEnergy = targetEnergy; SEEN.values().removeIf(received -> localTicks - received > 400);
        // down can only be true when the ability is available, so losing availability reads as a
        // release edge unless the cancel branch catches it first.
        boolean available = client.field_1724 != null && client.field_1724.method_5805() && client.field_1755 == null && client.method_1569() && (CompoundControlsData.isDisplayedPower("naqib") || CompoundControlsData.isDisplayedPower("sixseven")) && !CompoundControlsData.hasSevereToxicityPenalty(), down = available && AbilityInputRouter.isRawPressed("self_detonation");
        if (client.method_1562() != null) {
            // Packets go out only on edges; losing availability mid-hold cancels instead of releasing.
            if (!available && pressed) ClientPlayNetworking.send(NaqibNetworking.CANCEL, PacketByteBufs.empty());
            else if (down != pressed) ClientPlayNetworking.send(down ? NaqibNetworking.PRESS : NaqibNetworking.RELEASE, PacketByteBufs.empty());
        }
        // Updated even without a connection, so no stale edge is sent later.
        pressed = down;
        for (var iterator = STATES.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); Visual v = entry.getValue(); class_1297 actor = client.field_1687.method_8469(entry.getKey());
            // A state is dropped when it is stale or its entity id now belongs to another UUID,
            // and its dynamic light is removed with it.
            if (localTicks - v.received > 100 || (actor != null && !actor.method_5667().equals(v.uuid))) { if (DYNAMIC_LIGHTS) PowerDynamicLighting.remove("naqib:" + v.uuid); iterator.remove(); continue; }
            // A missing or dead actor keeps its state until expiry but loses its light. The light
            // sits at 0.58 of method_17682 above the actor's position.
            if (actor == null || !actor.method_5805()) { if (DYNAMIC_LIGHTS) PowerDynamicLighting.remove("naqib:" + v.uuid); continue; } if (DYNAMIC_LIGHTS) { float light = glow(actor); String lightId = "naqib:" + v.uuid; if (light > 0.01f) PowerDynamicLighting.point(lightId, actor.method_19538().method_1031(0, actor.method_17682() * 0.58, 0), light); else PowerDynamicLighting.remove(lightId); }
            // Smoke fires at most once per two ticks of server age, because lastSmokeAge stores
            // age/2.
            if (v.phase == NaqibCharge.Phase.SMOKING && v.age / 2 != v.lastSmokeAge && VisualEffectsConfig.get().allowParticle(localTicks + entry.getKey())) { v.lastSmokeAge = v.age / 2; double width = actor.method_17681() * 0.5; class_5819 random = client.field_1687.field_9229; client.field_1687.method_8406(class_2398.field_11251, actor.method_23317() + (random.method_43058() - 0.5) * width, actor.method_23318() + actor.method_17682() * (0.55 + random.method_43058() * 0.4), actor.method_23321() + (random.method_43058() - 0.5) * width, 0, 0.07, 0); }
        }
        // Per-tick particle allowance shared by all blasts, consumed in order of arrival.
        int particleBudget = 768;
        for (var iterator = BLASTS.iterator(); iterator.hasNext();) {
            // Blasts are removed once their age passes 10 ticks for precursors or 160 for others.
            Blast blast = iterator.next(); float age = SandevistanClient.visualAgeAt(blast.center, blast.created, 0); if (age < 0 || age >= (blast.precursor() ? 10 : 160)) { iterator.remove(); continue; }
            // Smoke darkens toward soot over the first 100 ticks, and particles whose method_3086
            // is false are dropped.
            for (class_703 smoke : blast.smoke) { float soot = class_3532.method_15363(age / 100f, 0, 1); smoke.method_3084(0.58f - soot * 0.40f, 0.54f - soot * 0.37f, 0.49f - soot * 0.34f); } blast.smoke.removeIf(p -> !p.method_3086());
            // Particles spawn once per whole-number age, so frames rendered within the same tick
            // do nothing.
            int frame = (int) age; if (frame == blast.lastParticleFrame) continue; blast.lastParticleFrame = frame;
            // Non-precursor pulses puff smoke on arrival; the main pulse keeps puffing every 8 frames as the cloud rises.
            if (!blast.precursor() && particleBudget >= 96 && (frame == blast.initialAge || (blast.main() && frame < 100 && frame % 8 == 0))) {
                // Each smoke particle costs 2 of the budget, and a batch takes at most half of
                // what remains. A main pulse arriving with 768 left spawns 256 and leaves 512.
                // Later puffs rise 0.12 per frame, capped at 12, with horizontal jitter of ±0.25
                // of the radius.
                int count = frame == blast.initialAge ? (blast.main() ? 256 : 64) : 24; count = Math.min(count, particleBudget / 2); particleBudget -= count * 2; class_243 origin = blast.center; if (frame > 0) origin = origin.method_1031((blast.random.nextDouble() - 0.5) * blast.radius * 0.5, Math.min(12, frame * 0.12), (blast.random.nextDouble() - 0.5) * blast.radius * 0.5);
                int smokeColor = blast.visualColor == NaqibNetworking.CRYSTAL_PURPLE ? blast.visualColor : 0xaaa096;
                // seed+frame makes each puff reproducible, and the lifetime shrinks so smoke ends
                // with the blast at frame 160.
                SeededSmokeEffect.spawnNaqibImpact(client, origin, smokeColor, count, blast.seed + frame, blast.main() ? 4.5 : 2.2, 160 - frame, blast.smoke::add);
            }
            // Burst of sparks during the first frames of each pulse.
            int count = frame < (blast.precursor() ? 5 : 12) ? (blast.main() ? 32 : 10) : 0;
            // The budget shrinks on every attempt, even a filtered one. Sparks hug the centre at
            // 0.10 of the radius during the first 12 frames. Purple blasts alternate two particle
            // types; other blasts add a second particle on every fourth spark.
            for (int i = 0; i < count && particleBudget-- > 0; i++) if (VisualEffectsConfig.get().allowParticle(blast.seed + (long) frame * 17 + i)) { double angle = blast.random.nextDouble() * Math.PI * 2, spread = blast.radius * (frame < 12 ? 0.10 : 0.35) * blast.random.nextDouble(), x = blast.center.field_1352 + Math.cos(angle) * spread, z = blast.center.field_1350 + Math.sin(angle) * spread, y = blast.center.field_1351 + blast.random.nextDouble() * 2; double force = blast.main() ? 2.2 : (blast.precursor() ? 0.4 : 1.2); if (blast.visualColor == NaqibNetworking.CRYSTAL_PURPLE) client.field_1687.method_8406(i % 2 == 0 ? class_2398.field_11216 : class_2398.field_11249, x, y, z, Math.cos(angle) * force, 0.3 + blast.random.nextDouble() * force, Math.sin(angle) * force); else { client.field_1687.method_8406(class_2398.field_11240, x, y, z, Math.cos(angle) * force, 0.3 + blast.random.nextDouble() * force, Math.sin(angle) * force); if (frame < 12 && i % 4 == 0) client.field_1687.method_8406(class_2398.field_11239, x, y, z, 0, 0.2, 0); } }
        }
    }

    /**
     * On a world switch, including to null, all state is cleared before the new world is recorded.
     */
    private static void ensureWorld(class_310 client) { if (observedWorld != client.field_1687) { reset(); observedWorld = client.field_1687; } }
    /**
     * Restores every static field to its initial value and clears the flash bloom and this
     * ability's light entries.
     */
    private static void reset() { STATES.clear(); BLASTS.clear(); SEEN.clear(); observedWorld = null; pressed = false; localTicks = 0; maximumEnergy = displayedEnergy = targetEnergy = 100; NaqibBloom.reset(); if (DYNAMIC_LIGHTS) PowerDynamicLighting.clearPrefix("naqib:"); }
    /**
     * One server state snapshot; only peakUntil and lastSmokeAge change after creation.
     */
    @Environment(EnvType.CLIENT) private static final class Visual { final UUID uuid; final NaqibCharge.Phase phase; final int charge, duration, age, received; int peakUntil, lastSmokeAge = -1; Visual(UUID uuid, NaqibCharge.Phase phase, int charge, int duration, int age, int received) { this.uuid = uuid; this.phase = phase; this.charge = charge; this.duration = duration; this.age = age; this.received = received; } }
    /**
     * created is backdated by age, so visualAgeAt starts at the packet's age. Lobe directions come
     * from the seed: 6 for a main pulse and 2 otherwise, spread evenly with up to 0.4 rad of
     * jitter and an upward tilt of up to 0.6, then normalised.
     */
    @Environment(EnvType.CLIENT) private static final class Blast { final UUID sequence; final int pulse; final int initialAge; boolean precursor() { return NaqibSequence.precursor(pulse); } boolean main() { return NaqibSequence.main(pulse); } final List<class_243> lobes = new ArrayList<>(); final List<class_703> smoke = new ArrayList<>(); final class_243 center; final float radius; final long seed; final double created; final Random random; final int visualColor; int lastParticleFrame = -1; Blast(UUID sequence, int pulse, class_243 center, float radius, long seed, int age, int visualColor) { this.sequence = sequence; this.pulse = pulse; this.initialAge = age; this.center = center; this.radius = radius; this.seed = seed; random = new Random(seed); created = SandevistanClient.visualTimeAt(center, 0) - age; this.visualColor = visualColor; for (int i = 0; i < (main() ? 6 : 2); i++) { double angle = i * Math.PI * 2 / (main() ? 6 : 2) + random.nextDouble() * 0.4; lobes.add(new class_243(Math.cos(angle), random.nextDouble() * 0.6, Math.sin(angle)).method_1029()); } } }
}
