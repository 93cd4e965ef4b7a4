/*
 * Registers seven menu types in one deferred register under the melrorel namespace. Each is built
 * by IForgeMenuType.create from a constructor that takes a container id, an inventory and a
 * buffer, which is how the client side builds the matching menu. The RegistryObject fields are
 * only resolved through get(), as SellItemMenu's constructors do, after the register has run.
 */
package com.melrorel.gui;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds every menu type of the "melrorel" namespace, so each id below becomes
 * melrorel:<name>; ids must stay unique.
 */
public class ModMenuTypes {
    /**
     * The suppliers passed to register below run when Forge fills the menu registry, not when
     * these static fields are initialised.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "melrorel");

    public static final RegistryObject<MenuType<HubMenu>> HUB_MENU =
            MENU_TYPES.register("hub", () -> IForgeMenuType.create(HubMenu::new));

    public static final RegistryObject<MenuType<BankMenu>> BANK_MENU =
            MENU_TYPES.register("bank", () -> IForgeMenuType.create(BankMenu::new));

    public static final RegistryObject<MenuType<InboxMenu>> INBOX_MENU =
            MENU_TYPES.register("inbox", () -> IForgeMenuType.create(InboxMenu::new));

    public static final RegistryObject<MenuType<CreateListingMenu>> CREATE_LISTING_MENU =
            MENU_TYPES.register("create_listing", () -> IForgeMenuType.create(CreateListingMenu::new));

    public static final RegistryObject<MenuType<BuyConfirmMenu>> BUY_CONFIRM_MENU =
            MENU_TYPES.register("buy_confirm", () -> IForgeMenuType.create(BuyConfirmMenu::new));

    public static final RegistryObject<MenuType<ShopMenu>> SHOP_MENU =
            MENU_TYPES.register("shop", () -> IForgeMenuType.create(ShopMenu::new));

    public static final RegistryObject<MenuType<SellItemMenu>> SELL_ITEM_MENU =
            MENU_TYPES.register("sell_item", () -> IForgeMenuType.create(SellItemMenu::new));
}
