// Stand-in for NeoForge FML's net.neoforged.fml.config.ModConfig (not FML): a registered config (type, spec, file name).
package net.neoforged.fml.config;

public record ModConfig(Type getType, IConfigSpec getSpec, String getFileName) {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
