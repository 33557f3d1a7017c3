// Stand-in for Mojang Brigadier (host library): a user-facing message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
