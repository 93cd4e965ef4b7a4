/*
 * Builds the single channel "melrorel:main" and registers two client-to-server packets on it. Both
 * version checks accept only a remote version string equal to PROTOCOL.
 */
package com.melrorel.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server-side network registration.
 * Only registers packets this side receives from clients (C2S).
 */
public class ModNetwork {

    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("melrorel", "main"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );

    public static void register() {
        // Ids are handed out in call order starting at 0, so reordering these registrations
        // changes the id each packet travels under.
        int id = 0;
        CHANNEL.registerMessage(id++, C2SOpenHubPacket.class,
            C2SOpenHubPacket::encode, C2SOpenHubPacket::decode, C2SOpenHubPacket::handle);
        CHANNEL.registerMessage(id++, C2STabChangePacket.class,
            C2STabChangePacket::encode, C2STabChangePacket::decode, C2STabChangePacket::handle);
    }
}
