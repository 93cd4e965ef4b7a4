package com.melrorel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Logger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Serialization of ItemStack to/from string.
 * Stores the item's NBT as SNBT followed by a Base64-encoded binary NBT copy.
 */
public class ItemSerializer {

    private static final Logger LOGGER = Logger.getLogger("MelroRel-ItemSerializer");

    // Separates the SNBT part from the Base64 binary NBT part
    private static final String DELIMITER = "||NBT||";

    /**
     * Serialize an ItemStack to a storable string.
     * Format: NBT_TOSTRING_FORMAT + DELIMITER + BASE64_NBT
     */
    public static String serialize(ItemStack stack) {
        // Null and empty stacks are rejected here rather than stored, so every stored string holds
        // an item.
        if (stack == null || stack.m_41619_()) {
            throw new IllegalArgumentException("Cannot serialize an empty or null ItemStack");
        }

        try {
            CompoundTag nbt = stack.m_41739_(new CompoundTag());
            // Store as SNBT (string NBT)
            String snbt = nbt.toString();
            // Also store as binary NBT
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(nbt, baos);
            String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            return snbt + DELIMITER + b64;
        } catch (Exception e) {
            LOGGER.severe("Failed to serialize ItemStack: " + e.getMessage());
            // Any failure is logged and rethrown unchecked, so callers never persist a partial
            // string.
            throw new RuntimeException("ItemStack serialization failed", e);
        }
    }

    /**
     * Deserialize an ItemStack from a stored string.
     */
    public static Optional<ItemStack> deserialize(String data) {
        // Null, empty or whitespace-only input yields an empty result without logging.
        if (data == null || data.isBlank()) return Optional.empty();

        try {
            CompoundTag nbt;
            // When the delimiter is present, only the Base64 part after its last occurrence is
            // read and the SNBT prefix, whose text may hold the delimiter too, is ignored. Input
            // without it is parsed as SNBT.
            if (data.contains(DELIMITER)) {
                // Binary format — decode Base64, then read the NBT
                String b64 = data.substring(data.lastIndexOf(DELIMITER) + DELIMITER.length());
                // Trimmed because the basic Base64 decoder rejects whitespace, such as a trailing
                // newline.
                byte[] bytes = Base64.getDecoder().decode(b64.trim());
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                nbt = NbtIo.m_128939_(bais);
            } else {
                // Plain SNBT format — parse directly as a string-form NBT tag
                nbt = TagParser.m_129359_(data.trim());
            }

            ItemStack stack = ItemStack.m_41712_(nbt);
            if (stack.m_41619_()) {
                // Only the first 80 characters are logged, so a 500-character string logs 80.
                LOGGER.warning("Deserialized to empty stack from: " + data.substring(0, Math.min(80, data.length())));
                return Optional.empty();
            }
            return Optional.of(stack);
        } catch (Exception e) {
            LOGGER.severe("Failed to deserialize ItemStack: " + e.getMessage());
            return Optional.empty();
        }
    }
}
