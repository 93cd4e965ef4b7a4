// Stand-in for Minecraft's net.minecraft.ChatFormatting: the formattings the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555), GRAY('7', 0xAAAAAA), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF), GOLD('6', 0xFFAA00),
    BOLD('l', -1);

    public final char code;
    /** RGB of a colour, -1 for a style. */
    public final int rgb;

    ChatFormatting(char code, int rgb) { this.code = code; this.rgb = rgb; }

    public static ChatFormatting byName(String name) {
        for (ChatFormatting f : values()) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }

    public static ChatFormatting byCode(char code) {
        for (ChatFormatting f : values()) if (f.code == code) return f;
        return null;
    }
}
