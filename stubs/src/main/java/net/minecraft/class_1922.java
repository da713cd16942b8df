// Stand-in for the game's BlockView (Minecraft 1.20.1, intermediary name class_1922).
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_1922 {
    class_2586 method_8321(class_2338 pos);
    class_2680 method_8320(class_2338 pos);
    class_3610 method_8316(class_2338 pos);

    /** The first block (or counted fluid) the segment meets, else a miss at its end. */
    default class_3965 method_17742(class_3959 context) {
        return method_17744(context.method_17750(), context.method_17747(), context, (ctx, pos) -> {
            class_2680 state = method_8320(pos);
            class_3965 block = method_17745(ctx.method_17750(), ctx.method_17747(), pos, ctx.method_17748(state, this, pos), state);
            class_3965 fluid = ctx.method_17749(method_8316(pos), this, pos).method_1092(ctx.method_17750(), ctx.method_17747(), pos);
            if (block == null) return fluid;
            if (fluid == null) return block;
            return ctx.method_17750().method_1025(block.method_17784()) <= ctx.method_17750().method_1025(fluid.method_17784()) ? block : fluid;
        }, ctx -> {
            class_243 d = ctx.method_17750().method_1020(ctx.method_17747());
            return class_3965.method_17778(ctx.method_17747(), class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350), class_2338.method_49638(ctx.method_17747()));
        });
    }
    default class_3965 method_17745(class_243 start, class_243 end, class_2338 pos, class_265 shape, class_2680 state) {
        // The game also casts against the state's raycast shape and takes that hit's side when it
        // lies nearer; this ignores the state.
        return shape.method_1092(start, end, pos);
    }

    /** Walks the blocks the segment passes through, in order, until blockHitFactory answers non-null. */
    static <T, C> T method_17744(class_243 start, class_243 end, C context, BiFunction<C, class_2338, T> blockHitFactory, Function<C, T> missFactory) {
        if (start.equals(end)) return missFactory.apply(context);
        // The game first lengthens the segment by 1.0E-7 of its length at each end; this steps the
        // exact segment.
        double dx = end.field_1352 - start.field_1352, dy = end.field_1351 - start.field_1351, dz = end.field_1350 - start.field_1350;
        int x = class_3532.method_15357(start.field_1352), y = class_3532.method_15357(start.field_1351), z = class_3532.method_15357(start.field_1350);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx, tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy, tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0 - class_3532.method_15385(start.field_1352) : class_3532.method_15385(start.field_1352));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0 - class_3532.method_15385(start.field_1351) : class_3532.method_15385(start.field_1351));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0 - class_3532.method_15385(start.field_1350) : class_3532.method_15385(start.field_1350));
        class_2338.class_2339 pos = new class_2338.class_2339(x, y, z);
        T hit = blockHitFactory.apply(context, pos.method_10062());
        while (hit == null && (tMaxX <= 1.0 || tMaxY <= 1.0 || tMaxZ <= 1.0)) {
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
            hit = blockHitFactory.apply(context, pos.method_10103(x, y, z).method_10062());
        }
        return hit != null ? hit : missFactory.apply(context);
    }
}
