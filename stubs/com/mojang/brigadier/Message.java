// Stand-in for Mojang brigadier's com.mojang.brigadier.Message (not the library): a text that can be shown.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
