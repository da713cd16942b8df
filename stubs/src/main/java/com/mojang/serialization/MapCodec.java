// Stand-in for DataFixerUpper's MapCodec: a codec for a group of map fields, turned into a Codec by codec().
package com.mojang.serialization;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public Codec<A> codec() {
                return new Codec<>() {
                    @Override
                    public String toString() {
                        return "Unit[" + value + "]";
                    }
                };
            }
        };
    }

    public abstract Codec<A> codec();
}
