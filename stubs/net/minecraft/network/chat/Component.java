// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal text with formatting and
// appended parts, and its JSON form through Gson.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public interface Component {

    /** The text of this part and all appended parts, joined. */
    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    final class Serializer {
        private Serializer() {}

        /** toJson */
        public static String m_130703_(Component c) { return toJsonTree((MutableComponent) c).toString(); }

        /** fromJson */
        public static MutableComponent m_130701_(String json) { return fromJsonTree(JsonParser.parseString(json)); }

        private static JsonObject toJsonTree(MutableComponent c) {
            JsonObject o = new JsonObject();
            o.addProperty("text", c.text);
            for (ChatFormatting f : c.styles) {
                if (f.rgb >= 0) o.addProperty("color", f.name().toLowerCase());
                else o.addProperty(f == ChatFormatting.BOLD ? "bold" : f.name().toLowerCase(), true);
            }
            if (!c.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (MutableComponent s : c.siblings) extra.add(toJsonTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            // A JSON array throws here, where Minecraft reads its first element as the text and
            // the rest as appended parts.
            JsonObject o = e.getAsJsonObject();
            MutableComponent c = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            if (o.has("color")) {
                ChatFormatting f = ChatFormatting.byName(o.get("color").getAsString());
                if (f != null) c.m_130940_(f);
            }
            if (o.has("bold") && o.get("bold").getAsBoolean()) c.m_130940_(ChatFormatting.BOLD);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(x));
            return c;
        }
    }
}
