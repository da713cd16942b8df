// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: a named reload step run on the reloading thread.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
