// Stand-in for Minecraft's net.minecraft.nbt.TagParser: SNBT, handed on to adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;

import net.kyori.adventure.nbt.TagStringIO;

public class TagParser {
    /** parseTag */
    public static CompoundTag m_129359_(String snbt) throws IOException {
        return (CompoundTag) Tag.fromAdventure(TagStringIO.get().asCompound(snbt));
    }
}
