// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: item, count and tag; the hover
// name lives in display.Name as component JSON; save/of round-trip {id, Count, tag}.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    private static final Item AIR = new Item("minecraft:air");

    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(AIR, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item == null ? AIR : item;
        this.count = count;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = (CompoundTag) Tag.fromAdventure(tag.toAdventure());
        return c;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == AIR || count <= 0; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount */
    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }

    /** shrink */
    public void m_41774_(int n) { m_41764_(count - n); }

    /** getItem */
    public Item m_41720_() { return m_41619_() ? AIR : item; }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128365_("Name", StringTag.m_129297_(Component.Serializer.m_130703_(name)));
        return this;
    }

    /** getHoverName: display.Name, else the item's description. */
    public Component m_41786_() {
        CompoundTag d = m_41737_("display");
        if (d != null && d.m_128425_("Name", Tag.TAG_STRING)) {
            try {
                return Component.Serializer.m_130701_(d.getString("Name"));
            } catch (RuntimeException ignored) {
                // an unreadable name falls back to the description
            }
        }
        return item.m_41466_();
    }

    /** getDisplayName: the hover name in brackets. */
    public Component m_41611_() {
        return Component.m_237113_("[").m_7220_(m_41786_()).m_7220_(Component.m_237113_("]"));
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag == null) tag = new CompoundTag();
        if (!tag.m_128425_(key, Tag.TAG_COMPOUND)) tag.m_128365_(key, new CompoundTag());
        return tag.getCompound(key);
    }

    /** getTagElement: null if absent. */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.getCompound(key) : null;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128365_("id", StringTag.m_129297_(item.id()));
        out.m_128365_("Count", new ByteTag((byte) count));
        if (tag != null) out.m_128365_("tag", tag);
        return out;
    }

    /** of: EMPTY when the id is unknown. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        Item item = Item.byId(nbt.getString("id"));
        if (item == null || !(nbt.get("Count") instanceof ByteTag c)) return f_41583_;
        ItemStack s = new ItemStack(item, c.value());
        if (nbt.m_128425_("tag", Tag.TAG_COMPOUND)) s.tag = nbt.getCompound("tag");
        return s;
    }

    /** Same item and same tag, as stacking asks. */
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_()
                && Objects.equals(a.tag == null ? null : a.tag.toString(), b.tag == null ? null : b.tag.toString());
    }

    /** getTooltipImage: items here have none. */
    public Optional<?> m_150921_() { return Optional.empty(); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
