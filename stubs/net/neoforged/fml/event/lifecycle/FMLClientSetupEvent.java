// Stand-in for NeoForge FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (not FML): the client setup step,
// posted by the host on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
