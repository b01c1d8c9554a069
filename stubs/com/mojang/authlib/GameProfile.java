// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (not the library): a player's UUID and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {
}
