// Stand-in for DataFixerUpper's Either: one of two values; the game stand-in's signatures name it.
package com.mojang.datafixers.util;

public abstract class Either<L, R> {
}
