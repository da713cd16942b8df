// Stand-in for DataFixerUpper's DynamicLike: serialized data read without knowing its format; the game stand-in's signatures name it.
package com.mojang.serialization;

public interface DynamicLike<T> {
}
