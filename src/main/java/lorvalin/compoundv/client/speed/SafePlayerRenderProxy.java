/*
 * Keeps one AfterimagePlayerEntity proxy per source entity id and reuses it across calls. Each
 * prepare captures an AfterimageSnapshot of the source at the given tickDelta and copies it into
 * the proxy. It returns the proxy with the position, body yaw and tick delta to render it with.
 * Entries stay in the map until clear is called.
 */
package lorvalin.compoundv.client.speed;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class SafePlayerRenderProxy {
	private static final Map<Integer, AfterimagePlayerEntity> PROXIES = new HashMap<>();

	private SafePlayerRenderProxy() {
	}

	public static Prepared prepare(class_742 source, float tickDelta) {
		class_243 position = source.method_30950(tickDelta);
		AfterimageSnapshot snapshot = AfterimageSnapshot.capture(
			source, position, 0xffffff, 1.0F, source.field_6012 + tickDelta, tickDelta
		);
		AfterimagePlayerEntity proxy = PROXIES.get(source.method_5628());
		// A proxy is rebuilt when its field_17892 is no longer the same object as the source's,
		// and the new one replaces the old under the same id.
		if (proxy == null || proxy.field_17892 != source.field_17892) {
			proxy = new AfterimagePlayerEntity(source);
			PROXIES.put(source.method_5628(), proxy);
		}
		proxy.apply(snapshot);
		return new Prepared(proxy, position, snapshot.bodyYaw(), proxy.renderTickDelta(snapshot));
	}

	public static void clear() {
		PROXIES.clear();
	}

	@Environment(EnvType.CLIENT)
	public record Prepared(class_742 entity, class_243 position, float bodyYaw, float tickDelta) {
	}
}
