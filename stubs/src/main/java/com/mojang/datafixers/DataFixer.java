// Stand-in for DataFixerUpper's DataFixer: upgrades old saved data; the game stand-in's signatures name it.
package com.mojang.datafixers;

public interface DataFixer {
}
