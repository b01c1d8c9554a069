// Stand-in for NeoForge FML's net.neoforged.fml.event.IModBusEvent (not FML): marks events of a mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
