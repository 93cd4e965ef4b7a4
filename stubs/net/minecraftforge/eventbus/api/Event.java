// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: the type every posted event has.
package net.minecraftforge.eventbus.api;

public class Event {}
