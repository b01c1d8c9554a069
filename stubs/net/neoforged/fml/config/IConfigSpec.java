// Stand-in for NeoForge FML's net.neoforged.fml.config.IConfigSpec (not FML): what ModContainer.registerConfig takes.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
}
