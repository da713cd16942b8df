/*
 * Holds a one-step evolution table from a power to the power it becomes, keyed by canonical ids.
 * registerDefaults fills it once with fixed pairs, and register checks each pair against
 * PowerRegistry. evolutionOf looks up the target and returns it only if PowerAvailabilityManager
 * enables it. Every power named here must already be in PowerRegistry, so powers have to be
 * registered before registerDefaults runs.
 */
package lorvalin.compoundv.power;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Maps each power to the power it can evolve into.
 */
public final class PowerEvolutionRegistry
{
    /**
     * Each source maps to exactly one target, though several sources may share a target.
     * LinkedHashMap keeps the pairs in insertion order.
     */
    private static final Map<class_2960, class_2960> EVOLUTIONS =
            new LinkedHashMap<>();

    private static boolean registered;

    private PowerEvolutionRegistry()
    {
    }

    public static synchronized void registerDefaults()
    {
        // The synchronized flag makes repeat calls register nothing. Without it, a second pass
        // would throw on the duplicate-source check.
        if (registered)
        {
            return;
        }

        registered = true;
        register(ModPowers.JETSTREAK, ModPowers.BOMBSIGHT);
        register(ModPowers.HEAT_VISION, ModPowers.LASER_EYES);
        register(ModPowers.LOVE_SAUSAGE, ModPowers.BUTCHER);
        register(ModPowers.LAMPLIGHTER, ModPowers.GOLDEN_BOY);
        register(ModPowers.TERMITE, ModPowers.LITTLE_CRICKET);
        register(ModPowers.BLINDSPOT, ModPowers.TRANSLUCENT);
        // Chains are possible: FIRECRACKER leads to LAMPLIGHTER, which itself evolves into
        // GOLDEN_BOY. evolutionOf returns only one step at a time.
        register(ModPowers.FIRECRACKER, ModPowers.LAMPLIGHTER);
        register(ModPowers.HARPER, ModPowers.COPY);
    }

    public static synchronized void register(Power source, Power evolved)
    {
        if (source == null || evolved == null)
        {
            throw new IllegalArgumentException("Evolution powers cannot be null");
        }

        // Ids are canonicalized before they are compared and stored. Ids that canonicalize alike
        // therefore count as the same power for the self, duplicate and lookup checks.
        class_2960 sourceId = PowerRegistry.canonicalize(source.getId());
        class_2960 evolvedId = PowerRegistry.canonicalize(evolved.getId());

        if (sourceId.equals(evolvedId))
        {
            throw new IllegalArgumentException("A power cannot evolve into itself: "
                    + sourceId);
        }

        if (PowerRegistry.get(sourceId) == null || PowerRegistry.get(evolvedId) == null)
        {
            throw new IllegalArgumentException("Evolution powers must be registered first");
        }

        // When this throws, putIfAbsent has left the existing mapping unchanged.
        if (EVOLUTIONS.putIfAbsent(sourceId, evolvedId) != null)
        {
            throw new IllegalArgumentException("Duplicate evolution source: " + sourceId);
        }
    }

    public static Power evolutionOf(Power source)
    {
        if (source == null)
        {
            return null;
        }

        class_2960 evolvedId = EVOLUTIONS.get(PowerRegistry.canonicalize(source.getId()));
        Power evolved = evolvedId == null ? null : PowerRegistry.get(evolvedId);
        return PowerAvailabilityManager.isEnabled(evolved) ? evolved : null;
    }
}
