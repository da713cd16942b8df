/*
 * Generated setters for six fields of a class_2705 list entry. Mod code can rewrite its profile
 * id, profile, listed flag, latency, game mode and display name after the entry exists. @Mutable
 * removes the final modifier that would otherwise stop Mixin from writing these fields.
 */
package lorvalin.compoundv.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2703.class_2705.class)
public interface PlayerListS2CPacketEntryAccessor {
    @Mutable
    @Accessor("profileId")
    void setProfileId(UUID profileId);

    @Mutable
    @Accessor("profile")
    void setProfile(GameProfile profile);

    @Mutable
    @Accessor("listed")
    void setListed(boolean listed);

    @Mutable
    @Accessor("latency")
    void setLatency(int latency);

    @Mutable
    @Accessor("gameMode")
    void setGameMode(class_1934 gameMode);

    @Mutable
    @Accessor("displayName")
    void setDisplayName(class_2561 displayName);
}
