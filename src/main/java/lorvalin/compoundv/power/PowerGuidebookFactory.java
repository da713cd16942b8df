/*
 * Builds a written guide item for a superpower and hands it to a player. give calls create, which
 * first looks up a display name with powerName and then the page texts with pages. If either
 * lookup comes back empty, create returns class_1799.field_8037 and give stops after its
 * method_7960 check. Otherwise create writes the serialized pages, a title, the fixed author and a
 * resolved flag into the stack's tag. Both lookups pick a branch by identity comparison against
 * ModPowers constants, and the class keeps no mutable state.
 */
package lorvalin.compoundv.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * A static-only holder: the final modifier and the private constructor below keep it from being
 * subclassed or instantiated.
 */
public final class PowerGuidebookFactory {
    /**
     * Written under the "author" key of every book create builds, whatever the power.
     */
    private static final String AUTHOR = "Vought International";

    private PowerGuidebookFactory() {
    }

    /**
     * Entry point for handing out a guide. Nothing reaches the player when create yields an empty
     * stack, which happens for any power that matches none of the ModPowers checks. Otherwise the
     * stack goes first to method_7394 on the player's method_31548 result, and only on a false
     * return to method_7328.
     */
    public static void give(class_3222 player, Power power) {
        class_1799 guidebook = create(power);
        // Stops here because create returns the shared class_1799.field_8037 constant for
        // unsupported powers, and that constant must not be offered to the player's inventory or
        // dropped.
        if (guidebook.method_7960()) {
            return;
        }
        // Drop the book at the player's feet when the inventory is full
        if (!player.method_31548().method_7394(guidebook)) {
            player.method_7328(guidebook, false);
        }
    }

    /**
     * The name is checked before the pages, and each lookup has its own chain of ModPowers
     * comparisons. A new power therefore needs an entry in both powerName and pages, or this
     * method returns class_1799.field_8037 and no book is given.
     */
    private static class_1799 create(Power power) {
        String powerName = powerName(power);
        // powerName returns "" for a power matching none of its ten constants, so that case ends
        // here before any page text is built.
        if (powerName.isEmpty()) return class_1799.field_8037;
        List<class_2561> pages = pages(power);
        // pages returns an empty list when only the shared notice page was added, so a power that
        // has a name but no branch in pages also gets no book.
        if (pages.isEmpty()) return class_1799.field_8037;

        // The stack is made from class_1802.field_8360, and nbt is the tag that method_7948
        // returns for it; the four keys below are written into that tag.
        class_1799 stack = new class_1799(class_1802.field_8360);
        class_2487 nbt = stack.method_7948();
        class_2499 pageList = new class_2499();
        // Each component is serialized to a string with class_2561.class_2562.method_10867,
        // wrapped by class_2519.method_23256 and appended in list order, so the notice page always
        // ends up as the first page of the book.
        for (class_2561 page : pages) {
            pageList.add(class_2519.method_23256(class_2561.class_2562.method_10867(page)));
        }
        // The title is the display name plus a suffix; for LASER_EYES it becomes "Homelander
        // Guidebook".
        nbt.method_10582("title", powerName + " Guidebook");
        nbt.method_10582("author", AUTHOR);
        nbt.method_10556("resolved", true);
        // The page list is attached only after the loop has filled it, so every page is present
        // when the tag is stored.
        nbt.method_10566("pages", pageList);
        return stack;
    }

    /**
     * Builds the ordered page list: the notice page first, then at most one power's pages, because
     * the if/else chain stops at the first matching constant. For example, SUPER_STRENGTH gives 1
     * + 4 = 5 pages, FATHER_SPEECH gives 1 + 3 = 4, and LASER_EYES gives 1 + 7 = 8.
     */
    private static List<class_2561> pages(Power power) {
        List<class_2561> pages = new ArrayList<>();
        pages.add(noticePage());
        if (power == ModPowers.LASER_EYES) {
            addHomelanderPages(pages);
        } else if (power == ModPowers.SUPER_STRENGTH) {
            addQueenMaevePages(pages);
        } else if (power == ModPowers.SUPER_SPEED) {
            addATrainPages(pages);
        } else if (power == ModPowers.GRANITE_BLAST) {
            addGranitePages(pages);
        } else if (power == ModPowers.FATHER_SPEECH) {
            addOhFatherPages(pages);
        } else if (power == ModPowers.STORMFRONT) {
            addStormfrontPages(pages);
        } else if (power == ModPowers.STARLIGHT) {
            addStarlightPages(pages);
        } else if (power == ModPowers.BLACK_NOIR) {
            addBlackNoirPages(pages);
        } else if (power == ModPowers.SOLDIER_BOY) {
            addSoldierBoyPages(pages);
        } else if (power == ModPowers.BUTCHER) {
            addButcherPages(pages);
        }
        // Only the notice page means the power has no guide content
        return pages.size() == 1 ? List.of() : pages;
    }

    /**
     * Starts from an empty component from method_43473. Styled pieces are appended with
     * method_10852 and plain text with method_27693, and only "Notice!", "V" and "G" get
     * class_124.field_1067. The key letters are fixed text, so the page shows the defaults even
     * after a player rebinds the keys.
     */
    private static class_2561 noticePage() {
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("Notice!").method_27692(class_124.field_1067))
                .method_27693("\nSee your controls menu to check your superpower controls!\n\nDefaults are:\n\n")
                .method_10852(class_2561.method_43470("V").method_27692(class_124.field_1067))
                .method_27693(" for Primary\n\n")
                .method_10852(class_2561.method_43470("G").method_27692(class_124.field_1067))
                .method_27693(" for Secondary");
    }

    /**
     * Seven pages. The two Flight pages also appear in the Stormfront and Starlight sections, and
     * the Super Strength and Beam Clash pages repeat elsewhere, so a change to shared text must be
     * made in every copy.
     */
    private static void addHomelanderPages(List<class_2561> pages) {
        // Titles and bodies carry inline § formatting codes, with §r ending each styled run. page
        // keeps them inside the raw string and does not turn them into component styles.
        pages.add(page("§c§lPRIMARY FIRE§r", "§lHOLD§r the Primary key to activate your heat vision!\n\n§lSCROLL§r while §lHOLDING§r Primary key to increase/decrease your laser's size, damage and block breaking speed!"));
        pages.add(page("§lPASSIVE:§r Flight", "Jump while midair to enter a hover state.\n\nSprint to fly.\n\nSneak to rapidly lower yourself.\n\nHold jump to rise a limited distance."));
        pages.add(page("§lPASSIVE:§r Flight", "While flying, you can ram into entities to damage them and bounce up!\n\n§lCAUTION!§r Doing this locks you out of flying for a second, so catch yourself!\n\nFly into the ground to do a slam shockwave!"));
        pages.add(page("§lPASSIVE:§r §1Energy§r", "You have limited energy to perform flight or your main attack.\n\nEnergy regenerates passively after idling for 2 seconds.\n\nRunning out will lock you out of using your abilities."));
        pages.add(page("§lPASSIVE:§r §1Energy§r", "Using heat vision at 0% does not consume energy.\n\nAdditionally, you can see players through walls while in this state."));
        pages.add(page("§lPASSIVE:§r Super Strength", "Melee attacks cause a shockwave at the location, knocking away both the opponent and nearby entities."));
        pages.add(page("§lPASSIVE:§r Beam Clash", "Two beams can enter a beam clash if they intersect. The stronger one pushes the weaker and wins!"));
    }

    /**
     * Four pages. The Super Strength page is the same text used for Homelander and Soldier Boy.
     */
    private static void addQueenMaevePages(List<class_2561> pages) {
        pages.add(page("§lPASSIVE:§r Super Strength", "Melee attacks cause a shockwave at the location, knocking away both the opponent and nearby entities."));
        pages.add(page("§d§lSECONDARY FIRE§r", "§lTAP§r Secondary to toggle long-jump mode.\n\nSprint-jump while active to launch forward."));
        pages.add(page("§lPASSIVE:§r Impact", "Long-Jump into entities to cause a shockwave and deal heavy damage."));
        pages.add(page("§lPASSIVE:§r Immovable", "You cannot be knocked back by outside forces."));
    }

    /**
     * Four pages covering the sprint-triggered speed, collision, shockwaves and the second hunger
     * bar.
     */
    private static void addATrainPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "Sprinting activates superspeed.\n\n§lSCROLL§r while §lHOLDING§r Primary key to change your speed boost level."));
        pages.add(page("§lPASSIVE:§r Collision", "Running through entities does heavy damage.\n\nRunning into blocks will carve out a path forward.You also step-up blocks while in supersprint."));
        pages.add(page("§lPASSIVE:§r Shockwaves", "High-speed running creates shockwaves and after-images.\n\nShockwaves deal relatively minor damage and pushback entities."));
        pages.add(page("§lPASSIVE:§r §1Energy§r", "Gain a second hunger bar. Replenish it by eating food.\n\nIf not empty, your second hunger bar protects the first one from depleting."));
    }

    /**
     * Seven pages. The first introduces three fire modes selected with Secondary, and one page per
     * mode follows. The two Heat pages and the shared Beam Clash page close the section.
     */
    private static void addGranitePages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "You gain three different modes of primary fire, depending on mode selected using Secondary."));
        pages.add(page("§lMODE:§r Standard", "§lHOLD§r Primary key to fire a high-damage energy beam out of your forehead.\n\nIt pierces entities and up to 2-block thick walls but can not break blocks."));
        pages.add(page("§lMODE:§r Bullets", "§lTAP§r Primary key to shoot precise high-damage bullest that break blocks.\n\n§lHOLD§r to automatically shoot a barrage of bullets in the general direction.\n\n§lHOLD§r and §lSCROLL§r to control the fire rate."));
        pages.add(page("§lMODE:§r Charged Shot", "§lHOLD§r Primary key to charge up a big shot.\n\nThis charged blast breaks blocks, deal immense damage and instantly wins in beam clashes.\n\nYou can't move or rotate during the blast."));
        pages.add(page("§lPASSIVE:§r §6Heat§r", "Using your abilities increases heat.\n\nReaching 100 heat causes Overheat, which temporarily locks you out of using your abilities\n\nHeat dissipates on its own when idling."));
        pages.add(page("§lPASSIVE:§r §6Heat§r", "§lCAUTION!§r Gaining excess heat, e.g. using Charged Shot at already high heat, will cause self-damage."));
        pages.add(page("§lPASSIVE:§r Beam Clash", "Two beams can enter a beam clash if they intersect. The stronger one pushes the weaker and wins!"));
    }

    /**
     * Three pages. The Customization page names the /speech subcommands as plain text, so renaming
     * those commands means editing this string too.
     */
    private static void addOhFatherPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "§lTAP§r Primary key to release a strong AOE shout that deals high damage, pushes back enemies and depowers Supes for a short duration.\n\n§lHOLD§r to automatically release rapid, but weaker shouts"));
        pages.add(page("§lPASSIVE:§r Customization", "Use /speech add, /speech remove, and /speech clear to manage shout phrases.\n\nUsing Primary Fire will use a random phrase provided as an added visual effect"));
        pages.add(page("§lPASSIVE:§r §bEnergy§r", "Shouts spend energy.\n\nEnergy regenerates after idling.\n\n§lCAUTION!§r Trying to shout with no energy hurts you."));
    }

    /**
     * Five pages. The second Flight page differs from the Homelander and Starlight copies only by
     * an extra §r after the CAUTION label.
     */
    private static void addStormfrontPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "§lTAP§r Primary key to release a quick lightning strike.\n\n§lHOLD§r to continously release rays of lightning that can grab, damage and control opponents"));
        pages.add(page("§lPASSIVE:§r Conductivity", "Using Primary Fire on conductive blocks lets you chain your lightning through them.\n\nRedirected lightning prioritizes players,then entities,then blocks,then a random direction."));
        pages.add(page("§lPASSIVE:§r Flight", "Jump while midair to enter a hover state.\n\nSprint to fly.\n\nSneak to rapidly lower yourself.\n\nHold jump to rise a limited distance."));
        pages.add(page("§lPASSIVE:§r Flight", "While flying, you can ram into entities to damage them and bounce up!\n\n§lCAUTION!§r §rDoing this locks you out of flying for a second, so catch yourself!\n\nFly into the ground to do a slam shockwave!"));
        pages.add(page("§lPASSIVE:§r §1Energy§r", "Gain an energy bar. Using your abilities depletes energy.\n\nEnergy recharges when idle, has double recharge rate when its raining, and is infinite when the weather is thunder."));
    }

    /**
     * Seven pages: two attack and absorb pages, two energy pages, then the shared pair of Flight
     * pages.
     */
    private static void addStarlightPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "§lTAP§r Primary key to release a quick, high damage blinding burst of light\n\n§lHOLD§r to charge up a bigger,more lethal and farther-reaching burst of light."));
        pages.add(page("§d§lSECONDARY FIRE§r", "§lTAP§r Secondary key to switch between Attack and Absorb modes.\n\nWhile in ABSORB mode, §lTAP§r Primary to being a 6-second charge up process."));
        pages.add(page("§d§lSECONDARY FIRE§r", "During ABSORB's charge up duration, you absorb energy from nearby redstone-related blocks,which increase your ENERGY.\n\n§lCAUTION!§r Only activated redstone blocks will recharge you."));
        pages.add(page("§lPASSIVE:§r §6Energy§r", "You use energy to use your abilities, which caps out at 300.\n\nHowever,your energy can only slowly regenerate up to 100. In order to go above 100, you need to use absorb."));
        pages.add(page("§lPASSIVE:§r Cost Reduction", "Nearby redstone-related blocks will reduce the high energy costs of your abilities, depending on their count."));
        pages.add(page("§lPASSIVE:§r Flight", "Jump while midair to enter a hover state.\n\nSprint to fly.\n\nSneak to rapidly lower yourself.\n\nHold jump to rise a limited distance."));
        pages.add(page("§lPASSIVE:§r Flight", "While flying, you can ram into entities to damage them and bounce up!\n\n§lCAUTION!§r Doing this locks you out of flying for a second, so catch yourself!\n\nFly into the ground to do a slam shockwave!"));
    }

    /**
     * Five pages. Despite its PRIMARY FIRE title, the first page describes modes switched with
     * Secondary, and the next two pages describe those modes.
     */
    private static void addBlackNoirPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "Black Noir gains a different set of passive abilities, depending on the mode selected using Secondary"));
        pages.add(page("§lMODE:§r Quiet", "Become fully invisible, completely silent and undetectable.\n\nGain the ability to climb walls like a spider.\n\nAttacking while in Quiet Mode deals twice as much damage."));
        pages.add(page("§lMODE:§r Combat", "Move faster, jump higher.\n\nGetting hit or dealing damage while in Quiet Mode forcibly switches you to Combat Mode.\n\nYou can not switch back to Quiet Mode for a specified duration if forcibly switched."));
        pages.add(page("§lPASSIVE:§r Auto Dodge", "Automatically dodge an incoming attack. Has a cooldown. No damage is taken and you perform a side jump."));
        pages.add(page("§lPASSIVE:§r Sword Block", "§lHOLD§r Right Click while holding a sword to enter a defensive stance. While sword blocking, you reduce damage taken and block melee hits.\n\nYour next hit deals higher damage after you block a hit with sword blocking."));
    }

    /**
     * Four pages, including the shared Super Strength and Beam Clash pages, plus a page on how the
     * beam charge is kept or drained.
     */
    private static void addSoldierBoyPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "§lHOLD§r Primary key to charge up Chest Blast.\n\nRelease at 100% to send out a powerful beam that pierces opponents, deal high damage and permanently depowers them."));
        pages.add(page("§lPASSIVE:§r Super Strength", "Melee attacks cause a shockwave at the location, knocking away both the opponent and nearby entities."));
        pages.add(page("§lPASSIVE:§r Beam Clash", "Two beams can enter a beam clash if they intersect. The stronger one pushes the weaker and wins!"));
        pages.add(page("§lPASSIVE:§r Charge", "Releasing the Primary key prematurely will not reset the progress of the beam charging. However, the charge will deplete if not Primary key is not held."));
    }

    /**
     * Five pages. The tendril count of 10 appears only in this text, so it must be updated by hand
     * if the ability changes.
     */
    private static void addButcherPages(List<class_2561> pages) {
        pages.add(page("§c§lPRIMARY FIRE§r", "§lTAP§r Primary key to send out a tendril that can damage and knock back entities.\n\nThe tendril is steerable with your aim and can hit entities like a whip."));
        pages.add(page("§c§lPRIMARY FIRE§r", "§lHOLD§r Primary key to grab an entity.\n\nHeld entities are raised up and immobilized.\n\n§lTAP§r Primary while looking at a held entity to do a high damage rip attack."));
        pages.add(page("§d§lSECONDARY FIRE§r", "§lTAP§r Secondary key while looking at a held entity to release them.\n\n§lHOLD§r to reel in the held entity.\n\n§lHOLD§r while looking away to release and reel in ALL active tendrils."));
        pages.add(page("§lPASSIVE:§r Tendrils", "You have 10 tendrils.\n\nGrabbed entities can damage your tendrils to 'kill' them and break free. Doing this causes you damage.\n\nSending more tendrils while all are in use will reel in the older ones."));
        pages.add(page("§lPASSIVE:§r Self Defense", "Being hit automatically sends out tendrils to grab the attacker."));
    }

    /**
     * Joins the title and body with a blank line into one literal component. For example,
     * page("§lPASSIVE:§r Immovable", "You cannot...") yields "§lPASSIVE:§r Immovable\n\nYou
     * cannot...".
     */
    private static class_2561 page(String title, String body) {
        return class_2561.method_43470(title + "\n\n" + body);
    }

    /**
     * Maps the same ten ModPowers constants that pages checks to a display name used in the book
     * title. The checks use reference equality, so only the exact constant instances match.
     */
    private static String powerName(Power power) {
        if (power == ModPowers.LASER_EYES) return "Homelander";
        if (power == ModPowers.SUPER_STRENGTH) return "Queen Maeve";
        if (power == ModPowers.SUPER_SPEED) return "A-Train";
        if (power == ModPowers.GRANITE_BLAST) return "Granite Blast";
        if (power == ModPowers.FATHER_SPEECH) return "Oh Father";
        if (power == ModPowers.STORMFRONT) return "Stormfront";
        if (power == ModPowers.STARLIGHT) return "Starlight";
        if (power == ModPowers.BLACK_NOIR) return "Black Noir";
        if (power == ModPowers.SOLDIER_BOY) return "Soldier Boy";
        if (power == ModPowers.BUTCHER) return "Butcher";
        // The empty string signals an unsupported power, and create tests for it before building
        // anything.
        return "";
    }
}
