// Stand-in for NeoForge FML's net.neoforged.fml.loading.FMLPaths (not FML): the game directory (system property
// "blabby.gameDir", else ./run) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        Path game = Path.of(System.getProperty("blabby.gameDir", "run")).toAbsolutePath().normalize();
        return switch (this) {
            case GAMEDIR -> game;
            case CONFIGDIR -> game.resolve("config");
        };
    }
}
