// Stand-in for DataFixerUpper's Unit: the single value of a type that carries no data.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE
}
