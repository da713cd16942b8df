// Stand-in for Brigadier's CommandExceptionType: the kind a CommandSyntaxException belongs to.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
