// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: posted on the mod bus when
// the registries are filled.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {}
