package com.melrorel.shop;

import net.minecraft.world.item.Item;

/**
 * An item available in the player shop.
 */
public record ShopItem(
    String id,
    ShopCategory category,
    Item item,
    double basePrice    // base price per unit
) {}
