/*
 * Builds each built-in power and registers it with PowerRegistry together with a PowerRank,
 * keeping the returned Power in a public constant. The constants are static initializers, so the
 * registrations run once, in declaration order, when the class is first initialized. Because a
 * static method call triggers that initialization, calling register() guarantees every power above
 * is registered before it adds alias ids and logs the registry size.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.type.BlackNoirPower;
import lorvalin.compoundv.power.type.BlindspotPower;
import lorvalin.compoundv.power.type.BloodManipulationPower;
import lorvalin.compoundv.power.type.BombsightPower;
import lorvalin.compoundv.power.type.ButcherPower;
import lorvalin.compoundv.power.type.CopyPower;
import lorvalin.compoundv.power.type.DeepPower;
import lorvalin.compoundv.power.type.FirecrackerPower;
import lorvalin.compoundv.power.type.GoldenBoyPower;
import lorvalin.compoundv.power.type.GraniteBlastPower;
import lorvalin.compoundv.power.type.HarperPower;
import lorvalin.compoundv.power.type.HeatVisionPower;
import lorvalin.compoundv.power.type.HughiePower;
import lorvalin.compoundv.power.type.IntangibilityPower;
import lorvalin.compoundv.power.type.JetstreakPower;
import lorvalin.compoundv.power.type.KimikoPower;
import lorvalin.compoundv.power.type.LamplighterPower;
import lorvalin.compoundv.power.type.LaserEyesPower;
import lorvalin.compoundv.power.type.LittleCricketPower;
import lorvalin.compoundv.power.type.LoveSausagePower;
import lorvalin.compoundv.power.type.MalchemicalPower;
import lorvalin.compoundv.power.type.NaqibPower;
import lorvalin.compoundv.power.type.NecromancerPower;
import lorvalin.compoundv.power.type.OhFatherPower;
import lorvalin.compoundv.power.type.SisterSagePower;
import lorvalin.compoundv.power.type.SixSevenPower;
import lorvalin.compoundv.power.type.SoldierBoyPower;
import lorvalin.compoundv.power.type.StarlightPower;
import lorvalin.compoundv.power.type.StormfrontPower;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.power.type.SuperStrengthPower;
import lorvalin.compoundv.power.type.TermitePower;
import lorvalin.compoundv.power.type.TheShifterPower;
import lorvalin.compoundv.power.type.TranslucentPower;

/**
 * Each constant holds what PowerRegistry.register returns for its power and rank, and register()
 * reads ids back from these constants.
 */
public final class ModPowers {
	/**
	 * The registered id here is queen_maeve; super_strength is only mapped onto it by an alias in
	 * register().
	 */
	public static final Power SUPER_STRENGTH = PowerRegistry.register(
			new SuperStrengthPower(TheBoysMod.id("queen_maeve")),
			PowerRank.B
	);
	/**
	 * Registered as homelander; register() adds laser_eyes as an alias for this id.
	 */
	public static final Power LASER_EYES = PowerRegistry.register(
			new LaserEyesPower(TheBoysMod.id("homelander")),
			PowerRank.S_PLUS
	);
	/**
	 * Registered as a_train; register() adds super_speed as an alias for this id.
	 */
	public static final Power SUPER_SPEED = PowerRegistry.register(
			new SuperSpeedPower(TheBoysMod.id("a_train")),
			PowerRank.S
	);
	/**
	 * From here on, every id except the one for FATHER_SPEECH is its constant name in lower case.
	 */
	public static final Power GRANITE_BLAST = PowerRegistry.register(
			new GraniteBlastPower(TheBoysMod.id("granite_blast")),
			PowerRank.S
	);
	/**
	 * Registered as oh_father, with father_speech added as an alias in register().
	 */
	public static final Power FATHER_SPEECH = PowerRegistry.register(
			new OhFatherPower(TheBoysMod.id("oh_father")),
			PowerRank.S
	);
	public static final Power STORMFRONT = PowerRegistry.register(
			new StormfrontPower(TheBoysMod.id("stormfront")),
			PowerRank.S_PLUS
	);
	public static final Power STARLIGHT = PowerRegistry.register(
			new StarlightPower(TheBoysMod.id("starlight")),
			PowerRank.A
	);
	public static final Power BLACK_NOIR = PowerRegistry.register(
			new BlackNoirPower(TheBoysMod.id("black_noir")),
			PowerRank.A
	);
	public static final Power SOLDIER_BOY = PowerRegistry.register(
			new SoldierBoyPower(TheBoysMod.id("soldier_boy")),
			PowerRank.S_PLUS
	);
	public static final Power BOMBSIGHT = PowerRegistry.register(
			new BombsightPower(TheBoysMod.id("bombsight")),
			PowerRank.S_PLUS
	);
	public static final Power BUTCHER = PowerRegistry.register(
			new ButcherPower(TheBoysMod.id("butcher")),
			PowerRank.S_PLUS
	);
	public static final Power LOVE_SAUSAGE = PowerRegistry.register(
			new LoveSausagePower(TheBoysMod.id("love_sausage")),
			PowerRank.C
	);
	public static final Power TRANSLUCENT = PowerRegistry.register(
			new TranslucentPower(TheBoysMod.id("translucent")),
			PowerRank.A
	);
	public static final Power NECROMANCER = PowerRegistry.register(
			new NecromancerPower(TheBoysMod.id("necromancer")),
			PowerRank.S_PLUS
	);
	public static final Power KIMIKO = PowerRegistry.register(
			new KimikoPower(TheBoysMod.id("kimiko")),
			PowerRank.A
	);
	public static final Power JETSTREAK = PowerRegistry.register(
			new JetstreakPower(TheBoysMod.id("jetstreak")),
			PowerRank.B
	);
	public static final Power HARPER = PowerRegistry.register(
			new HarperPower(TheBoysMod.id("harper")),
			PowerRank.B
	);
	public static final Power COPY = PowerRegistry.register(
			new CopyPower(TheBoysMod.id("copy")),
			PowerRank.S_PLUS
	);
	/**
	 * Registered as blood_manipulation; register() also maps marie_moreau onto this id.
	 */
	public static final Power BLOOD_MANIPULATION = PowerRegistry.register(
			new BloodManipulationPower(TheBoysMod.id("blood_manipulation")),
			PowerRank.S_PLUS
	);
	public static final Power HUGHIE = PowerRegistry.register(
			new HughiePower(TheBoysMod.id("hughie")),
			PowerRank.B
	);
	public static final Power INTANGIBILITY = PowerRegistry.register(
			new IntangibilityPower(TheBoysMod.id("intangibility")),
			PowerRank.A
	);
	public static final Power THE_DEEP = PowerRegistry.register(
			new DeepPower(TheBoysMod.id("the_deep")),
			PowerRank.B
	);
	public static final Power FIRECRACKER = PowerRegistry.register(
			new FirecrackerPower(TheBoysMod.id("firecracker")),
			PowerRank.F
	);
	public static final Power SISTER_SAGE = PowerRegistry.register(
			new SisterSagePower(TheBoysMod.id("sister_sage")),
			PowerRank.F
	);
	public static final Power MALCHEMICAL = PowerRegistry.register(
			new MalchemicalPower(TheBoysMod.id("malchemical")),
			PowerRank.C
	);
	public static final Power LAMPLIGHTER = PowerRegistry.register(
			new LamplighterPower(TheBoysMod.id("lamplighter")),
			PowerRank.B
	);
	public static final Power HEAT_VISION = PowerRegistry.register(
			new HeatVisionPower(TheBoysMod.id("heat_vision")),
			PowerRank.A
	);
	public static final Power TERMITE = PowerRegistry.register(
			new TermitePower(TheBoysMod.id("termite")),
			PowerRank.B
	);
	public static final Power LITTLE_CRICKET = PowerRegistry.register(
			new LittleCricketPower(TheBoysMod.id("little_cricket")),
			PowerRank.S
	);
	public static final Power THE_SHIFTER = PowerRegistry.register(
			new TheShifterPower(TheBoysMod.id("the_shifter")),
			PowerRank.B
	);
	public static final Power GOLDEN_BOY = PowerRegistry.register(
			new GoldenBoyPower(TheBoysMod.id("golden_boy")),
			PowerRank.S_PLUS
	);
	public static final Power NAQIB = PowerRegistry.register(
			new NaqibPower(TheBoysMod.id("naqib")),
			PowerRank.A
	);
	public static final Power BLINDSPOT = PowerRegistry.register(
			new BlindspotPower(TheBoysMod.id("blindspot")),
			PowerRank.C
	);
	/**
	 * Last constant, so it registers after all others; a constant added below it would register
	 * later still, since static fields initialize in textual order.
	 */
	public static final Power SIXSEVEN = PowerRegistry.register(
			new SixSevenPower(TheBoysMod.id("sixseven")),
			PowerRank.S_PLUS
	);

	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * members.
	 */
	private ModPowers() {
	}

	public static void register() {
		// Each alias links an extra id to a power's id, read from the constant through getId()
		// rather than repeated as a string, so it follows any change to the constructor argument.
		PowerRegistry.registerAlias(TheBoysMod.id("super_strength"), SUPER_STRENGTH.getId());
		PowerRegistry.registerAlias(TheBoysMod.id("laser_eyes"), LASER_EYES.getId());
		PowerRegistry.registerAlias(TheBoysMod.id("super_speed"), SUPER_SPEED.getId());
		PowerRegistry.registerAlias(TheBoysMod.id("father_speech"), FATHER_SPEECH.getId());
		PowerRegistry.registerAlias(TheBoysMod.id("marie_moreau"), BLOOD_MANIPULATION.getId());
		// Logs how many entries PowerRegistry.values() holds once all constants and aliases are in
		// place.
		TheBoysMod.LOGGER.info("Registered {} powers.", PowerRegistry.values().size());
	}
}
