/*
 * Lists the five shop categories, each pairing a display name with the Item used as its icon.
 * ShopManager groups its catalog entries under these values.
 */
package com.melrorel.shop;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum ShopCategory {
    MINERALS("Minerals", Items.f_42415_),
    CROPS("Crops", Items.f_42405_),
    WOOD("Wood", Items.f_41837_),
    MOB_DROPS("Mob Drops", Items.f_42454_),
    FISH("Fish", Items.f_42526_);

    public final String displayName;
    public final Item icon;

    ShopCategory(String name, Item icon) { this.displayName = name; this.icon = icon; }
}
