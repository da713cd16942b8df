// Stand-in for DataFixerUpper's Codec: a serialization form for values of A; EMPTY stores nothing.
package com.mojang.serialization;

import com.mojang.datafixers.util.Unit;

public interface Codec<A> {
    /** Writes no fields and always reads back Unit.INSTANCE. */
    MapCodec<Unit> EMPTY = MapCodec.unit(Unit.INSTANCE);
}
