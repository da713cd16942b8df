/*
 * Adds an operator-only command that passes each living entity among the selected targets to
 * TermiteManager.reset and reports how many it handled.
 */
package lorvalin.compoundv.size;

import lorvalin.compoundv.termite.TermiteManager;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;

public final class EntitySizeCommands {
	private EntitySizeCommands() {
	}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
	}

	private static void register(CommandDispatcher<class_2168> dispatcher) {
		// The tree is compoundv, then size, then reset, then a targets argument that accepts
		// several entities, and it is gated on a permission check at level 2.
		dispatcher.register(class_2170.method_9247("compoundv")
			.requires(source -> source.method_9259(2))
			.then(class_2170.method_9247("size")
				.then(class_2170.method_9247("reset")
					.then(class_2170.method_9244("targets", class_2186.method_9306())
						.executes(context -> reset(context.getSource(), class_2186.method_9317(context, "targets")))))));
	}

	/**
	 * Targets that are not living entities are skipped and not counted, so two players and a
	 * dropped item give a result of 2.
	 */
	private static int reset(class_2168 source, Collection<? extends class_1297> targets) {
		int count = 0;
		for (class_1297 entity : targets) {
			if (entity instanceof class_1309 living) {
				TermiteManager.reset(living);
				count++;
			}
		}
		// The feedback lambda needs a value that does not change, so it captures this copy instead
		// of the loop counter.
		int result = count;
		source.method_9226(() -> class_2561.method_43469("command.compoundv.size.reset", result), true);
		return count;
	}
}
