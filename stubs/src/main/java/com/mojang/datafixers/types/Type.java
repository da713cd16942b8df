// Stand-in for DataFixerUpper's Type: the data fixer's description of a serialized shape; the game stand-in's signatures name it.
package com.mojang.datafixers.types;

public interface Type<A> {
}
