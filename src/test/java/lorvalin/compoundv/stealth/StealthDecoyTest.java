/*
 * Grants Black Noir's power and makes sure the player is in quiet mode. It then joins a second
 * player and records every packet sent to that player for five ticks. From the recorded packets of
 * type class_2777 it gathers the distinct entity ids that are not the player's and that the decoy
 * manager lists as decoys for that observer. A second tap must make the player visible and leave
 * none of those ids listed. Cleanup revokes powers and removes the observer through the server's
 * player list.
 */
package lorvalin.compoundv.stealth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_2596;
import net.minecraft.class_2777;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Stealth decoys: a second player near Black Noir in his quiet mode sees fake copies of him, gone when he turns visible. */
class StealthDecoyTest {
    private final Host host = TestHost.get();
    private class_3222 observer;

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        if (observer != null) host.server().method_3760().method_14611(observer);
        host.tick(2);
    }

    @Test
    void anObserverSeesDecoysOnlyWhileBlackNoirIsQuiet() {
        class_3222 player = host.player();
        host.command("grantpower black_noir Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
        // Checking first lets the test work whether the grant leaves the player quiet or visible,
        // because a blind tap could switch quiet mode off.
        if (!BlackNoirManager.isInvisible(player)) host.run("key key.compoundv.ability_1");
        assertTrue(BlackNoirManager.isInvisible(player), "quiet");

        host.run("join Watcher");
        // The joined player is the one in the server's list that is not the host player;
        // orElseThrow fails the test if the join added nobody.
        observer = host.server().method_3760().method_14571().stream().filter(p -> p != player).findFirst().orElseThrow();
        List<class_2596<?>> seen = new ArrayList<>();
        // The receiver is replaced before the five ticks, so every packet sent to the observer
        // during them lands in seen.
        observer.field_13987.packetReceiver = seen::add;
        host.tick(5);
        // The decoys, spawned as the observer joined, then move about: their ids are the mod's own, not Noir's.
        List<Integer> decoys = seen.stream().filter(packet -> packet instanceof class_2777).map(packet -> ((class_2777) packet).method_11916()).distinct()
                .filter(id -> id != player.method_5628() && StealthDecoyManager.isDecoy(observer, id)).toList();
        // An empty list means no recorded id both differed from the player's and counted as a
        // decoy.
        assertFalse(decoys.isEmpty(), "no decoy moved for the observer");

        host.run("key key.compoundv.ability_1");
        assertFalse(BlackNoirManager.isInvisible(player), "combat");
        assertTrue(decoys.stream().noneMatch(id -> StealthDecoyManager.isDecoy(observer, id)), "decoys left after turning visible");
    }
}
