/*
 * Shows a six-wedge radial menu that stays open while the ability-one input is held. Releasing
 * that key or mouse button, or a tick that finds it no longer physically pressed, commits whatever
 * is under the cursor. A summon choice sends its category, Dismiss All sends a dismiss request,
 * and Cancel sends nothing. If input becomes locked, the screen closes without sending. Rendering
 * scales the wheel in from the centre and labels each summon wedge with its current soul count
 * over the configured limit. The finished flag makes the first of these exits the only one that
 * acts.
 */
package lorvalin.compoundv.client.necromancer;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.ui.CompoundUiStyle;
import lorvalin.compoundv.client.ui.TotkRadialWheelRenderer;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;
import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class NecromancerWheelScreen extends class_437 {
   /**
    * The index in this array sets where each wedge sits on screen, through
    * wedgeStartAngle/wedgeEndAngle and selectedIndex. It is a different order from the enum
    * declaration. CANCEL is wedge 0 and is also returned for the inner circle.
    */
   private static final Selection[] WEDGES = new Selection[]{
      Selection.CANCEL, Selection.HEAVY, Selection.BOSS, Selection.DISMISS_ALL, Selection.BASIC, Selection.SWARM
   };
   private static final int TEXT = -726051;
   private static final int MUTED = -4603724;
   private final long openedAt = class_156.method_658();
   /**
    * Set by the first finishSelection or cancelSelection, so later calls before the screen closes
    * do nothing.
    */
   private boolean finished;

   public NecromancerWheelScreen() {
      super(class_2561.method_43471("screen.compoundv.necromancer_wheel"));
   }

   public void method_25393() {
      // Lock is checked before release, so a locked release cancels instead of committing.
      if (UncontrolledActivationClient.isInputLocked()) {
         this.cancelSelection();
      } else if (!PowerKeyBindings.isAbilityOnePhysicallyPressed()) {
         this.finishSelection();
      }
   }

   public boolean method_16803(int key, int scanCode, int modifiers) {
      if (PowerKeyBindings.matchesAbilityOneKey(key, scanCode)) {
         this.finishSelection();
      }

      // Returns true for every key release, not only the ability key.
      return true;
   }

   public boolean method_25406(double mouseX, double mouseY, int button) {
      if (PowerKeyBindings.matchesAbilityOneMouse(button)) {
         this.finishSelection();
      }

      return true;
   }

   public boolean method_25421() {
      return false;
   }

   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      this.method_25420(context);
      context.method_25294(0, 0, this.field_22789, this.field_22790, CompoundUiStyle.SCREEN_VEIL);
      float age = (float)(class_156.method_658() - this.openedAt) / 1000.0F;
      // Scale grows from 0.72 to 1 as age goes from 0 to 0.16. For example, age 0.08 clamps to
      // 0.5, eases to 0.75, and gives 0.72 + 0.21 = 0.93.
      float scale = 0.72F + 0.28F * ease(clamp(age / 0.16F));
      int cx = this.field_22789 / 2;
      int cy = this.field_22790 / 2;
      // Hit-testing uses unscaled radii around the true centre, so during the scale-in the hit
      // areas are already full size.
      Selection selected = this.selection(mouseX, mouseY);
      // Translate, scale, translate back makes the scale pivot on (cx, cy). The pop before
      // super.method_25394 leaves that drawing unscaled.
      context.method_51448().method_22903();
      context.method_51448().method_46416(cx, cy, 0.0F);
      context.method_51448().method_22905(scale, scale, 1.0F);
      context.method_51448().method_46416(-cx, -cy, 0.0F);

      for (int i = 0; i < WEDGES.length; i++) {
         this.drawWedge(context, cx, cy, i, WEDGES[i], selected);
      }

      TotkRadialWheelRenderer.drawPointer(context, cx, cy, mouseX, mouseY, WEDGES.length);
      // The heading sits this far above the centre, and the selected label sits the same distance
      // below, minus 3.
      int captionOffset = (int)Math.ceil(TotkRadialWheelRenderer.outerRadius(WEDGES.length)) + 14;
      context.method_27534(this.field_22793, class_2561.method_43471("screen.compoundv.necromancer_wheel.heading"), cx, cy - captionOffset, MUTED);
      context.method_27534(this.field_22793, class_2561.method_43470(label(selected)), cx, cy + captionOffset - 3, TEXT);
      context.method_51448().method_22909();
      super.method_25394(context, mouseX, mouseY, delta);
   }

   private void drawWedge(class_332 context, int cx, int cy, int index, Selection cell, Selection selected) {
      int count = this.count(cell);
      // A count of -1 marks Cancel and Dismiss All, which get no detail line. Summon wedges show
      // something like "3/5".
      class_2561 detail = count < 0 ? null : class_2561.method_43470(count + "/" + this.limit(cell));
      TotkRadialWheelRenderer.drawWedge(
         context,
         this.field_22793,
         cx,
         cy,
         TotkRadialWheelRenderer.wedgeStartAngle(index, WEDGES.length),
         TotkRadialWheelRenderer.wedgeEndAngle(index, WEDGES.length),
         WEDGES.length,
         cell == selected,
         class_2561.method_43470(shortLabel(cell)),
         detail
      );
   }

   private Selection selection(double mouseX, double mouseY) {
      double dx = mouseX - this.field_22789 / 2.0;
      double dy = mouseY - this.field_22790 / 2.0;
      double distance = Math.sqrt(dx * dx + dy * dy);
      // Inside the inner radius always means Cancel. Otherwise the angle picks an index into
      // WEDGES, not into the enum order.
      return distance < TotkRadialWheelRenderer.innerRadius(WEDGES.length)
         ? Selection.CANCEL
         : WEDGES[TotkRadialWheelRenderer.selectedIndex(mouseX, mouseY, this.field_22789 / 2.0, this.field_22790 / 2.0, WEDGES.length)];
   }

   /**
    * Returns -1 for entries that summon nothing; drawWedge relies on this sentinel.
    */
   private int count(Selection selection) {
      return switch (selection) {
         case CANCEL, DISMISS_ALL -> -1;
         case BASIC -> NecromancerClient.soulCount(NecromancerCategory.BASIC);
         case HEAVY -> NecromancerClient.soulCount(NecromancerCategory.HEAVY);
         case BOSS -> NecromancerClient.soulCount(NecromancerCategory.BOSS);
         case SWARM -> NecromancerClient.soulCount(NecromancerCategory.SWARM);
      };
   }

   private int limit(Selection selection) {
      return switch (selection) {
         case CANCEL, DISMISS_ALL -> -1;
         case BASIC -> NecromancerConfig.current().summonLimit(NecromancerCategory.BASIC);
         case HEAVY -> NecromancerConfig.current().summonLimit(NecromancerCategory.HEAVY);
         case BOSS -> NecromancerConfig.current().summonLimit(NecromancerCategory.BOSS);
         case SWARM -> NecromancerConfig.current().summonLimit(NecromancerCategory.SWARM);
      };
   }

   /**
    * The full text is used for the caption under the wheel, while shortLabel fits inside a wedge.
    */
   private static String label(Selection selection) {
      return switch (selection) {
         case CANCEL -> "Cancel";
         case BASIC -> "Summon Basic";
         case HEAVY -> "Summon Heavy";
         case BOSS -> "Summon Boss";
         case SWARM -> "Summon Swarm";
         case DISMISS_ALL -> "Dismiss All";
      };
   }

   private static String shortLabel(Selection selection) {
      return switch (selection) {
         case CANCEL -> "Cancel";
         case BASIC -> "Basic";
         case HEAVY -> "Heavy";
         case BOSS -> "Boss";
         case SWARM -> "Swarm";
         case DISMISS_ALL -> "Dismiss";
      };
   }

   private void finishSelection() {
      if (!this.finished) {
         this.finished = true;
         // Convert the raw cursor position from window pixels to scaled screen coordinates.
         Selection selected = this.selection(
            this.field_22787.field_1729.method_1603() * this.field_22789 / this.field_22787.method_22683().method_4480(),
            this.field_22787.field_1729.method_1604() * this.field_22790 / this.field_22787.method_22683().method_4507()
         );
         if (selected == Selection.DISMISS_ALL) {
            NecromancerClient.sendDismissAll();
         } else {
            // Cancel falls to default and yields null, so nothing is sent but the screen still
            // closes.
            NecromancerCategory category = switch (selected) {
               case BASIC -> NecromancerCategory.BASIC;
               case HEAVY -> NecromancerCategory.HEAVY;
               case BOSS -> NecromancerCategory.BOSS;
               case SWARM -> NecromancerCategory.SWARM;
               default -> null;
            };
            if (category != null) {
               NecromancerClient.sendSummon(category);
            }
         }

         this.method_25419();
      }
   }

   /**
    * Closes without sending anything; used when input is locked.
    */
   private void cancelSelection() {
      if (!this.finished) {
         this.finished = true;
         this.method_25419();
      }
   }

   private static float clamp(float value) {
      return class_3532.method_15363(value, 0.0F, 1.0F);
   }

   private static float ease(float value) {
      // Quadratic ease-out: 0 gives 0, 0.5 gives 0.75, 1 gives 1, so the growth slows near full
      // size.
      return 1.0F - (1.0F - value) * (1.0F - value);
   }

   @Environment(EnvType.CLIENT)
   public static enum Selection {
      CANCEL,
      SWARM,
      BASIC,
      HEAVY,
      BOSS,
      DISMISS_ALL;
   }
}
