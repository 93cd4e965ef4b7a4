// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: gzip binary NBT, handed on to adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.kyori.adventure.nbt.BinaryTagIO;

public class NbtIo {
    /** writeCompressed */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        BinaryTagIO.writer().write(tag.toAdventure(), out, BinaryTagIO.Compression.GZIP);
    }

    /** readCompressed */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        return (CompoundTag) Tag.fromAdventure(BinaryTagIO.reader().read(in, BinaryTagIO.Compression.GZIP));
    }
}
