/*
 * Runs the client-side setup for the mod in one pass when Fabric starts the client. It loads the
 * visual-effects settings first, then calls each feature client's static register method. It also
 * binds renderers, particle factories and one model layer to the mod's blocks, items and entities.
 * The method keeps no state of its own and only wires objects into Fabric's registries and into
 * the feature classes, including the HUD packet receivers installed by PowerHudClient.register.
 */
package lorvalin.compoundv.client;

import lorvalin.compoundv.client.ability.AbilityAvailabilityClient;
import lorvalin.compoundv.client.ability.AbilityCooldownClient;
import lorvalin.compoundv.client.admin.CompoundAdminPanelClient;
import lorvalin.compoundv.client.admin.CompoundMobAdminPanelClient;
import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.blacknoir.BlackNoirGrabClient;
import lorvalin.compoundv.client.blood.BloodExplosionClient;
import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.blood.BloodPiercingClient;
import lorvalin.compoundv.client.blood.BloodShardModel;
import lorvalin.compoundv.client.blood.BloodShardRenderer;
import lorvalin.compoundv.client.blood.BloodSpillClient;
import lorvalin.compoundv.client.blood.BloodTendrilRenderer;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.butcher.ButcherTentacleHitboxRenderer;
import lorvalin.compoundv.client.butcher.ButcherTentacleRenderer;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.CompoundCustomizationClient;
import lorvalin.compoundv.client.controls.RegisteredCustomizationClient;
import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.client.copy.CopyClient;
import lorvalin.compoundv.client.deep.DeepClient;
import lorvalin.compoundv.client.effect.PhysicalBloodEffectClient;
import lorvalin.compoundv.client.effect.ScreenShakeClient;
import lorvalin.compoundv.client.firecracker.FirecrackerAbilityClient;
import lorvalin.compoundv.client.flight.FlightAerodynamicsClient;
import lorvalin.compoundv.client.flight.FlightAscentClient;
import lorvalin.compoundv.client.flight.PassiveFlightClient;
import lorvalin.compoundv.client.godolkin.GodolkinSmokeClient;
import lorvalin.compoundv.client.goldenboy.GoldenBoyClient;
import lorvalin.compoundv.client.goldenboy.GoldenBoyFireBlastRenderer;
import lorvalin.compoundv.client.goldenboy.GoldenBoyGrabClient;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.granite.GraniteHomingShotRenderer;
import lorvalin.compoundv.client.gui.SodiumVisualEffectsPage;
import lorvalin.compoundv.client.harper.HarperClient;
import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.homelander.HomelanderClient;
import lorvalin.compoundv.client.hud.CompoundHudClient;
import lorvalin.compoundv.client.hughie.HughieClient;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.jetstreak.JetstreakGrabClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;
import lorvalin.compoundv.client.lamplighter.LamplighterAbilityClient;
import lorvalin.compoundv.client.lamplighter.LamplighterResourceClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.malchemical.MalchemicalAbilityClient;
import lorvalin.compoundv.client.malchemical.MalchemicalResourceClient;
import lorvalin.compoundv.client.mixer.MixerBlockEntityRenderer;
import lorvalin.compoundv.client.mixer.MixerItemRenderer;
import lorvalin.compoundv.client.naqib.NaqibClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.necromancer.NecromancerPhantomAttachmentClient;
import lorvalin.compoundv.client.necromancer.SoulVisibilityPreference;
import lorvalin.compoundv.client.ohfather.OhFatherClient;
import lorvalin.compoundv.client.particle.FlamethrowerParticle;
import lorvalin.compoundv.client.particle.YellowFlashParticle;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.portal.UkrainePortalClient;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.LateWorldRenderBufferFlush;
import lorvalin.compoundv.client.render.SoulOrbEntityRenderer;
import lorvalin.compoundv.client.render.SoulOrbItemRenderer;
import lorvalin.compoundv.client.safety.SafeModeClient;
import lorvalin.compoundv.client.shifter.ShifterClient;
import lorvalin.compoundv.client.sistersage.SisterSageClient;
import lorvalin.compoundv.client.size.EntitySizeClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyAbilityClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyClient;
import lorvalin.compoundv.client.sonic.SonicWhistleClientNetworking;
import lorvalin.compoundv.client.sonic.SonicWhistleShader;
import lorvalin.compoundv.client.sound.SpatialAbilityAudioClient;
import lorvalin.compoundv.client.speed.ATrainAbilityClient;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.speed.SuperSpeedClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.starlight.StarlightGrabClient;
import lorvalin.compoundv.client.stealth.StealthDecoyClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.stormfront.StormfrontGrabClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;
import lorvalin.compoundv.client.strength.GrabThrowTrailClient;
import lorvalin.compoundv.client.strength.GrabbedBlockRenderer;
import lorvalin.compoundv.client.strength.QueenMaeveAbilityClient;
import lorvalin.compoundv.client.strength.SuperStrengthClient;
import lorvalin.compoundv.client.superjump.SuperJumpClient;
import lorvalin.compoundv.client.suppression.PowerSuppressionPylonClient;
import lorvalin.compoundv.client.termite.TermiteClient;
import lorvalin.compoundv.client.thirdimpact.ThirdImpactClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;
import lorvalin.compoundv.client.update.UpdateChecker;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.particle.ModParticles;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_6344;
import net.minecraft.class_953;

@Environment(EnvType.CLIENT)
public class TheBoysModClient implements ClientModInitializer {
  /**
   * Fabric invokes this once at client startup, and the calls run in the written order, so any
   * registration that depends on another must stay below it.
   */
  @Override
  public void onInitializeClient() {
    // Loaded before every other call in this method, so the settings are already read in when
    // SodiumVisualEffectsPage registers its options and when the feature clients below register.
    VisualEffectsConfig.load();
    SodiumVisualEffectsPage.registerOptionsApi();
    PowerSuppressionPylonClient.register();
    UkrainePortalClient.register();
    // The block entity renderer is passed as a constructor reference, so Fabric builds it from its
    // factory context rather than receiving a ready object.
    BlockEntityRendererRegistry.register(ModMixer.BLOCK_ENTITY, MixerBlockEntityRenderer::new);
    // The item renderer, by contrast, is one instance that is reused for every mixer item stack it
    // draws.
    BuiltinItemRendererRegistry.INSTANCE.register(ModMixer.ITEM, new MixerItemRenderer());
    CompoundMenuBackdrop.register();
    CompoundCustomizationClient.register();
    RegisteredCustomizationClient.register();
    AbilityCooldownClient.register();
    AbilityAvailabilityClient.register();
    CompoundPassivesData.register();
    UpdateChecker.register();
    CompoundAdminPanelClient.register();
    CompoundMobAdminPanelClient.register();

    // The sonic whistle has two entries: SonicWhistleShader.register here and
    // SonicWhistleClientNetworking.registerReceivers further down.
    SonicWhistleShader.register();
    AbilityBloom.register();
    ThirdImpactClient.register();

    // Binds each particle type from ModParticles to the factory method of its particle class.
    ParticleFactoryRegistry.getInstance().register(
        ModParticles.YELLOW_FLASH, YellowFlashParticle::factory);
    ParticleFactoryRegistry.getInstance().register(
        ModParticles.FLAMETHROWER, FlamethrowerParticle::factory);

    CompoundVPlayerAnimations.register();
    SandevistanClient.register();
    SafeModeClient.register();
    PowerKeyBindings.register();
    EntitySizeClient.register();
    TermiteClient.register();
    ShifterClient.register();

    FlightAscentClient.register();

    SuperJumpClient.register();
    PassiveFlightClient.register();
    FlightAerodynamicsClient.register();
    GrabThrowTrailClient.register();
    CompoundHudClient.register();
    BloodManipulationClient.register();
    BloodExplosionClient.register();
    BloodPiercingClient.register();
    BloodSpillClient.register();
    UncontrolledActivationClient.register();
    // Installs the reset, notice and active-power receivers. They run only when a packet arrives,
    // which cannot happen before this method returns. That is why resetBars can call
    // GraniteBlastClient and the other power clients even though several of them register later in
    // this method.
    PowerHudClient.register();
    ScreenShakeClient.register();
    SpatialAbilityAudioClient.register();
    PhysicalBloodEffectClient.register();
    GodolkinSmokeClient.register();
    LaserVisionClient.register();
    HomelanderClient.register();
    SuperHearingClient.register();
    // The grab clients for Black Noir, Jetstreak, Starlight and Stormfront register in this block,
    // ahead of the main clients with the same names further down.
    BlackNoirGrabClient.register();
    SoldierBoyAbilityClient.register();
    QueenMaeveAbilityClient.register();
    ATrainAbilityClient.register();
    JetstreakGrabClient.register();
    StarlightGrabClient.register();
    StormfrontGrabClient.register();



    GraniteBlastClient.register();
    SuperSpeedClient.register();
    SuperStrengthClient.register();
    GrabPositionClient.register();
    OhFatherClient.register();
    SonicWhistleClientNetworking.registerReceivers();
    StormfrontClient.register();
    StarlightClient.register();
    BlackNoirClient.register();
    SoldierBoyClient.register();
    ButcherClient.register();
    TranslucentClient.register();
    StealthDecoyClient.register();
    IntangibilityClient.register();
    NecromancerPhantomAttachmentClient.register();
    NecromancerClient.register();
    DeepClient.register();
    FirecrackerAbilityClient.register();
    SisterSageClient.register();
    NaqibClient.register();
    // Malchemical and Lamplighter each register a resource client immediately before their ability
    // client.
    MalchemicalResourceClient.register();
    MalchemicalAbilityClient.register();
    LamplighterResourceClient.register();
    LamplighterAbilityClient.register();
    GoldenBoyClient.register();
    GoldenBoyGrabClient.register();
    SoulVisibilityPreference.register();

    // This follows the same pattern as the mixer item: one SoulOrbItemRenderer instance serves
    // every soul orb stack.
    BuiltinItemRendererRegistry.INSTANCE.register(ModItems.SOUL_ORB, new SoulOrbItemRenderer());
    KimikoClient.register();
    JetstreakClient.register();
    HarperClient.register();
    CopyClient.register();
    HughieClient.register();

    // Entity renderers are registered as factories that take Fabric's renderer context; each of
    // the ten ModEntities types in this block gets exactly one factory.
    EntityRendererRegistry.register(ModEntities.BUTCHER_TENTACLE, ButcherTentacleRenderer::new);
    EntityRendererRegistry.register(ModEntities.BUTCHER_TENTACLE_HITBOX, ButcherTentacleHitboxRenderer::new);
    EntityRendererRegistry.register(ModEntities.SOUL_ORB, SoulOrbEntityRenderer::new);
    EntityRendererRegistry.register(ModEntities.BLOOD_TENDRIL, BloodTendrilRenderer::new);
    // Registers BloodShardModel.LAYER with BloodShardModel::getTexturedModelData as the source of
    // its model data, next to the BLOOD_SHARD renderer factory.
    EntityModelLayerRegistry.registerModelLayer(BloodShardModel.LAYER, BloodShardModel::getTexturedModelData);
    EntityRendererRegistry.register(ModEntities.BLOOD_SHARD, BloodShardRenderer::new);
    EntityRendererRegistry.register(ModEntities.GRANITE_HOMING_SHOT, GraniteHomingShotRenderer::new);
    // DEEP_INK here, and END_CRYSTAL_ABILITY_PROXY below, use the constructors of class_953 and
    // class_6344 directly instead of a renderer class from this mod.
    EntityRendererRegistry.register(ModEntities.DEEP_INK, class_953::new);
    EntityRendererRegistry.register(ModEntities.GOLDEN_BOY_FIRE_BLAST, GoldenBoyFireBlastRenderer::new);
    EntityRendererRegistry.register(ModEntities.GRABBED_BLOCK, GrabbedBlockRenderer::new);
    EntityRendererRegistry.register(ModEntities.END_CRYSTAL_ABILITY_PROXY, class_6344::new);
    // Registered last, after every renderer and feature client above.
    LateWorldRenderBufferFlush.register();

  }
}
