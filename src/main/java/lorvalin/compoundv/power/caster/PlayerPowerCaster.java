/*
 * Wraps a server player as a PowerCaster. Effective power comes from HarperManager and toxicity
 * from VSystemManager; the caster reports itself as a player and passes notifications on to that
 * player.
 */
package lorvalin.compoundv.power.caster;

import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.VSystemManager;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class PlayerPowerCaster extends PowerCaster {
    private final class_3222 player;
    public PlayerPowerCaster(class_3222 player){super(player);this.player=player;}
    public class_3222 player(){return player;}
    @Override public Power effectivePower(){return HarperManager.getEffectivePower(player);}
    /**
     * Players get the NONE store, so every resource reads 0 and only consumption of 0 or less
     * succeeds.
     */
    @Override public PowerResourceStore resources(){return PowerResourceStore.NONE;}
    @Override public double toxicity(){return VSystemManager.getTotalToxicity(player);}
    @Override public boolean isPlayer(){return true;}
    @Override public void notify(class_2561 message,boolean actionBar){player.method_7353(message,actionBar);}
    /**
     * Replaces the base position check with the world's per-player check, still gated on
     * canModifyBlocks.
     */
    @Override public boolean canModifyAt(class_2338 pos){return canModifyBlocks()&&world().method_8505(player,pos);}
}
