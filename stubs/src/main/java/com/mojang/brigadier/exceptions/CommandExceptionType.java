// Stand-in for Mojang Brigadier (host library): marker for command exception kinds.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
