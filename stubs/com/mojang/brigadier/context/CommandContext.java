// Stand-in for Mojang brigadier's com.mojang.brigadier.context.CommandContext (not the library): the source and input of a run.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput) {
}
