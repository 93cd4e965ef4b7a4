/*
 * Builds a three-tab bank screen on the 54-slot display container from BaseMenu. refresh paints a
 * shell, fetches the balance asynchronously and only then fills the current tab, so every tab
 * builder reads a filled cachedBalance. The overview and history tabs load transaction records
 * asynchronously and paint them only if the player is still on that tab when the load arrives. The
 * send tab shares inputStr, selectedPlayer, playerPage, onlinePlayers and cachedBalance across its
 * repaint helpers, and onSlotClicked routes clicks by tab. tick animates the border from the
 * AnimationEngine frame, or shows one solid colour while flashTicks is nonzero.
 */
package com.melrorel.gui;

import com.melrorel.MelroRel;
import com.melrorel.bank.BankManager;
import com.melrorel.database.DatabaseManager;
import com.melrorel.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Bank menu with three tabs.
 *
 *  Tab 0 — Overview  : balance card (slot 11), recent activity (slots 19-43)
 *  Tab 1 — Send Money: player grid (slots 19-21, 28-30, 37) with page buttons
 *                      in slots 38 / 39, numeric keypad and send button (53)
 *  Tab 2 — History   : paginated tx history (slots 19-25, 28-34, 37-43)
 */
public class BankMenu extends BaseMenu {

    public static final int TAB_OVERVIEW = 0;
    public static final int TAB_SEND     = 1;
    public static final int TAB_HISTORY  = 2;

    public static final String[] TAB_NAMES = { "Balance", "Send Money", "History" };

    private static final int SLOT_BALANCE = 11;
    private static final int SLOT_RECIPIENT = 15;

    /**
     * Three rows of seven, columns 1 to 7 of rows 2 to 4 (19 = 2 * 9 + 1); the 21 entries are also
     * the page size for history queries.
     */
    private static final int[] CONTENT_SLOTS = {
        19,20,21,22,23,24,25,
        28,29,30,31,32,33,34,
        37,38,39,40,41,42,43
    };

    /**
     * Seven slots, so page p shows onlinePlayers entries p * 7 through p * 7 + 6.
     */
    private static final int[] PLAYER_SLOTS = { 19, 20, 21, 28, 29, 30, 37 };

    private static final int SLOT_PREV_PAGE = 38;
    private static final int SLOT_NEXT_PAGE = 39;

    /**
     * Parallel to PAD_KEYS by index: a three-by-four keypad in columns 5 to 7 of rows 2 to 5, for
     * example slot 23 = 2 * 9 + 5 holds "7" and slot 50 = 5 * 9 + 5 holds "0".
     */
    private static final int[] PAD_SLOTS = { 23, 24, 25, 32, 33, 34, 41, 42, 43, 50, 51, 52 };
    private static final String[] PAD_KEYS = { "7","8","9","4","5","6","1","2","3","0","⌫","✕" };

    private static final int SLOT_BACK = 47;

    private static final int SLOT_SEND = 53;

    /**
     * Shares slot 47 with SLOT_BACK, so onSlotClicked tells them apart by historyPage.
     */
    private static final int SLOT_HIST_PREV = 47;
    private static final int SLOT_HIST_NEXT = 51;

    /**
     * Digits typed on the keypad; it is never empty, "0" means nothing entered, and handlePad caps
     * it at nine characters.
     */
    private String inputStr        = "0";
    private ServerPlayer selectedPlayer = null;
    /**
     * Last balance fetched by refresh; used for the affordability checks and lowered locally after
     * a successful send instead of being fetched again.
     */
    private double  cachedBalance  = 0;
    private int     playerPage     = 0;
    private List<ServerPlayer> onlinePlayers = List.of();

    /**
     * The sign picks the flash colour and tick moves it one step toward zero per call, so 12 after
     * a send gives twelve ticks of one colour and -10 after an error gives ten of the other.
     */
    private int     flashTicks     = 0;

    private int     historyPage    = 0;
    private List<DatabaseManager.TxRecord> historyEntries = List.of();

    /**
     * paintShell paints slot 49 as a separator; only the history tab replaces it with the page
     * label.
     */
    private static final int SLOT_INFO_OVERRIDE = 49;

    public BankMenu(int id, Inventory playerInv, ServerPlayer player) {
        super(ModMenuTypes.BANK_MENU.get(), id, playerInv, player);
    }

    /** Client-side constructor. */
    public BankMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.BANK_MENU.get(), id, playerInv, buf);
    }

    @Override
    public void refresh() {
        paintShell();
        m_38946_();
        // Populating runs inside the balance callback, handed through player.f_8924_.execute, so
        // the balance card never shows a value from before this fetch.
        BankManager.get().getBalance(player.m_20148_()).thenAccept(b -> {
            cachedBalance = b;
            player.f_8924_.execute(() -> populateForCurrentTab());
        });
    }


    private void paintShell() {
        ItemStack dark = glassPane(Items.f_42191_, " ");
        // Overwrites all 54 slots, wiping whatever the previous tab painted before separators and
        // Back go on top.
        for (int i = 0; i < SIZE; i++) inv.m_6836_(i, dark.m_41777_());

        ItemStack sep = glassPane(Items.f_42183_, " ");
        int[] vertSeps = { 10, 12, 13, 14, 9, 17, 18, 26, 27, 35, 36, 44 };
        for (int s : vertSeps) inv.m_6836_(s, sep.m_41777_());

        int[] bottomSep = { 45, 46, 48, 49 };
        for (int s : bottomSep) inv.m_6836_(s, sep.m_41777_());

        inv.m_6836_(SLOT_BACK, named(new ItemStack(Items.f_42412_), "§e◀ Back to Hub"));
    }

    private void populateForCurrentTab() {
        // The shell is repainted first so items left by another tab are cleared before the new tab
        // draws.
        paintShell();
        switch (getTab()) {
            case TAB_OVERVIEW -> paintOverview();
            case TAB_SEND     -> paintSendMoney();
            case TAB_HISTORY  -> loadAndPaintHistory();
        }
        m_38946_();
    }


    private void paintOverview() {
        inv.m_6836_(SLOT_BALANCE, buildBalanceItem());
        inv.m_6836_(SLOT_RECIPIENT, named(new ItemStack(Items.f_42516_), "§7Recent Activity"));

        ItemStack loading = glassPane(Items.f_42180_, "§eLoading...");
        for (int s : CONTENT_SLOTS) inv.m_6836_(s, loading.m_41777_());

        // Asks for 21 records at offset 0; until they arrive every content slot shows a loading
        // pane.
        MelroRel.getDatabase().getTransactionHistory(player.m_20148_(), CONTENT_SLOTS.length, 0)
            .thenAccept(entries -> player.f_8924_.execute(() -> {
                // A load that lands after the player left the tab paints nothing.
                if (getTab() != TAB_OVERVIEW) return;
                // With fewer than 21 records the remaining slots are emptied, which also clears
                // their loading panes.
                for (int i = 0; i < CONTENT_SLOTS.length; i++) {
                    if (i < entries.size()) inv.m_6836_(CONTENT_SLOTS[i], buildTxItem(entries.get(i)));
                    else                    inv.m_6836_(CONTENT_SLOTS[i], ItemStack.f_41583_);
                }
                m_38946_();
            }));
    }


    private void paintSendMoney() {
        ItemStack sep = glassPane(Items.f_42183_, " ");
        for (int row = 1; row <= 5; row++) {
            // row * COLS + 4 for rows 1 to 5 gives slots 13, 22, 31, 40 and 49, a column between
            // the player grid and the keypad.
            inv.m_6836_(row * COLS + 4, sep.m_41777_());
        }
        for (int s : new int[]{10, 12, 14, 16}) inv.m_6836_(s, sep.m_41777_());

        inv.m_6836_(SLOT_BALANCE, buildBalanceItem());

        inv.m_6836_(SLOT_RECIPIENT, buildRecipientItem());

        // A snapshot of everyone online except the viewer, taken when the tab is painted; page and
        // selection indexes refer to this list, so players who join later appear only after the
        // next repaint.
        onlinePlayers = player.m_20194_().m_6846_().m_11314_().stream()
            .filter(p -> !p.m_20148_().equals(player.m_20148_()))
            .toList();
        paintPlayerList();

        for (int i = 0; i < PAD_SLOTS.length; i++)
            inv.m_6836_(PAD_SLOTS[i], padButton(PAD_KEYS[i]));

        inv.m_6836_(SLOT_SEND, buildSendButton());
    }

    private void paintPlayerList() {
        ItemStack empty = glassPane(Items.f_42183_, "§8No players online");
        for (int s : PLAYER_SLOTS) inv.m_6836_(s, empty.m_41777_());

        // Page 1 starts at index 7 and fills slots with entries 7 to 13 when they exist; the rest
        // keep the empty pane.
        int start = playerPage * PLAYER_SLOTS.length;
        for (int i = 0; i < PLAYER_SLOTS.length; i++) {
            int idx = start + i;
            if (idx < onlinePlayers.size())
                inv.m_6836_(PLAYER_SLOTS[i], buildPlayerItem(onlinePlayers.get(idx)));
        }

        inv.m_6836_(SLOT_PREV_PAGE,
            playerPage > 0
                ? named(new ItemStack(Items.f_42412_), "§e◀ Previous")
                : glassPane(Items.f_42183_, " "));
        // Next appears only when players lie beyond this page: with 15 players, page 1 gives 2 * 7
        // = 14 < 15 and shows Next, while page 2 gives 21 < 15 and shows a plain pane.
        inv.m_6836_(SLOT_NEXT_PAGE,
            (playerPage + 1) * PLAYER_SLOTS.length < onlinePlayers.size()
                ? named(new ItemStack(Items.f_42412_), "§e▶ Next")
                : glassPane(Items.f_42183_, " "));
    }

    private void loadAndPaintHistory() {
        int limit  = CONTENT_SLOTS.length;
        // Page 2 reads 21 records starting at offset 42.
        int offset = historyPage * limit;
        ItemStack loading = glassPane(Items.f_42180_, "§eLoading...");
        for (int s : CONTENT_SLOTS) inv.m_6836_(s, loading.m_41777_());

        MelroRel.getDatabase().getTransactionHistory(player.m_20148_(), limit, offset)
            .thenAccept(entries -> {
                player.f_8924_.execute(() -> {
                    if (getTab() != TAB_HISTORY) return;
                    // Stored for the click handler, which decides "Older" from the size of this
                    // page; set on the server thread, where the clicks run.
                    historyEntries = entries;
                    for (int i = 0; i < CONTENT_SLOTS.length; i++) {
                        inv.m_6836_(CONTENT_SLOTS[i], i < entries.size()
                            ? buildTxItem(entries.get(i)) : ItemStack.f_41583_);
                    }
                    inv.m_6836_(SLOT_HIST_PREV,
                        historyPage > 0
                            ? named(new ItemStack(Items.f_42412_), "§e◀ Newer")
                            : glassPane(Items.f_42127_, "§8Newest page"));
                    // A full page is taken to mean older records may exist, so with exactly 21
                    // records in total Older still appears and the next page comes back empty.
                    inv.m_6836_(SLOT_HIST_NEXT,
                        entries.size() >= limit
                            ? named(new ItemStack(Items.f_42412_), "§e▶ Older")
                            : glassPane(Items.f_42127_, "§8No more history"));
                    inv.m_6836_(SLOT_INFO_OVERRIDE,
                        named(new ItemStack(Items.f_42517_),
                            "§bTransaction History §7— Page " + (historyPage + 1)));
                    m_38946_();
                });
            });
    }


    public void tick() {
        // Seventeen slots: the whole top row plus columns 0 and 8 of rows 1 to 4; the array
        // position i is the slot's place in the wave passed to getBorderBlock.
        int[] border = { 0, 1, 2, 3, 4, 5, 6, 7, 8,
                         9, 17, 18, 26, 27, 35, 36, 44 };
        for (int i = 0; i < border.length; i++) {
            ItemStack g;
            // A nonzero flashTicks replaces the animation on every border slot with one colour
            // until the count returns to zero.
            if (flashTicks > 0) {
                g = new ItemStack(Items.f_42181_);
            } else if (flashTicks < 0) {
                g = new ItemStack(Items.f_42190_);
            } else {
                g = new ItemStack(anim.getBorderBlock(i, border.length).m_60734_().m_5456_());
            }
            g.m_41714_(Component.m_237113_(" "));
            inv.m_6836_(border[i], g);
        }
        // Moves the count one step toward zero, so a flash lasts as many tick calls as its
        // starting magnitude.
        if (flashTicks > 0) flashTicks--;
        else if (flashTicks < 0) flashTicks++;
        m_38946_();
    }


    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        // On later history pages slot 47 holds the "Newer" button instead of Back
        if (slot == SLOT_BACK && !(getTab() == TAB_HISTORY && historyPage > 0)) { GuiManager.openHub(player); return; }

        // Every other click on the send tab goes to handleSendClick; the history tab reacts only
        // to its two page buttons, and the overview ignores the remaining slots.
        if (getTab() == TAB_SEND) {
            handleSendClick(slot); return;
        }

        if (getTab() == TAB_HISTORY) {
            if (slot == SLOT_HIST_PREV && historyPage > 0) {
                historyPage--; loadAndPaintHistory();
            } else if (slot == SLOT_HIST_NEXT && historyEntries.size() >= CONTENT_SLOTS.length) {
                historyPage++; loadAndPaintHistory();
            }
        }
    }

    private void handleSendClick(int slot) {
        // Keypad slots are checked first; none of them overlap the player or page slots, so the
        // order of the checks only saves work.
        for (int i = 0; i < PAD_SLOTS.length; i++) {
            if (slot == PAD_SLOTS[i]) { handlePad(PAD_KEYS[i]); return; }
        }
        for (int i = 0; i < PLAYER_SLOTS.length; i++) {
            if (slot == PLAYER_SLOTS[i]) {
                // Indexes the onlinePlayers snapshot; a click on an empty player slot changes
                // nothing but still returns.
                int idx = playerPage * PLAYER_SLOTS.length + i;
                if (idx < onlinePlayers.size()) {
                    selectedPlayer = onlinePlayers.get(idx);
                    // Repainted so the list marks the newly selected player.
                    paintPlayerList();
                    inv.m_6836_(SLOT_RECIPIENT, buildRecipientItem());
                    inv.m_6836_(SLOT_SEND, buildSendButton());
                    m_38946_();
                }
                return;
            }
        }
        if (slot == SLOT_PREV_PAGE && playerPage > 0) {
            playerPage--; paintPlayerList(); m_38946_();
        } else if (slot == SLOT_NEXT_PAGE && (playerPage + 1) * PLAYER_SLOTS.length < onlinePlayers.size()) {
            playerPage++; paintPlayerList(); m_38946_();
        } else if (slot == SLOT_SEND) {
            handleSendMoney();
        }
    }

    private void handlePad(String key) {
        switch (key) {
            // Backspace on a single character falls back to "0", so inputStr never becomes empty.
            case "⌫"  -> inputStr = inputStr.length() > 1 ? inputStr.substring(0, inputStr.length()-1) : "0";
            case "✕"  -> inputStr = "0";
            default   -> {
                // A leading "0" is replaced rather than extended: "0" then 5 gives "5", then 0
                // gives "50"; digits past nine characters are dropped.
                if (inputStr.equals("0")) inputStr = key;
                else if (inputStr.length() < 9) inputStr += key;
            }
        }
        // The keypad buttons show the amount too.
        for (int i = 0; i < PAD_SLOTS.length; i++)
            inv.m_6836_(PAD_SLOTS[i], padButton(PAD_KEYS[i]));
        inv.m_6836_(SLOT_RECIPIENT, buildRecipientItem());
        inv.m_6836_(SLOT_SEND, buildSendButton());
        m_38946_();
    }

    private void handleSendMoney() {
        // Checks run in order: recipient chosen, amount above zero, amount within cachedBalance,
        // recipient still online; the first failure flashes and stops.
        if (selectedPlayer == null)          { flashError("Select a player first."); return; }
        double amount = parseInput();
        if (amount <= 0)                     { flashError("Enter an amount first."); return; }
        // Compares against cachedBalance, which may lag the stored balance; a refusal from sendTo
        // reaches the player through exceptionally below.
        if (amount > cachedBalance)          { flashError("Insufficient funds."); return; }

        // The recipient is looked up again by UUID because the snapshot entry may belong to a
        // player who has since left.
        ServerPlayer target = player.m_20194_().m_6846_().m_11259_(selectedPlayer.m_20148_());
        if (target == null)                  { flashError(selectedPlayer.m_7755_().getString() + " is offline."); return; }

        String fromName = player.m_7755_().getString();
        String toName   = target.m_7755_().getString();

        // On success the follow-up runs through player.f_8924_.execute: the local balance is
        // lowered, input and selection reset, a success flash starts, and both players get a chat
        // message.
        BankManager.get().sendTo(player.m_20148_(), target.m_20148_(), amount, toName, fromName)
            .thenRun(() -> player.f_8924_.execute(() -> {
                cachedBalance -= amount;
                inputStr = "0";
                flashTicks = 12;
                selectedPlayer = null;

                player.m_213846_(TextUtil.success("Sent " + TextUtil.formatCoins(amount) + " to §e" + toName));
                target.m_213846_(TextUtil.success("§e" + fromName + "§a sent you " + TextUtil.formatCoins(amount)));

                inv.m_6836_(SLOT_BALANCE, buildBalanceItem());
                inv.m_6836_(SLOT_RECIPIENT, buildRecipientItem());
                inv.m_6836_(SLOT_SEND, buildSendButton());
                paintPlayerList();
            }))
            .exceptionally(ex -> {
                // Failures passed down dependent CompletableFuture stages usually arrive wrapped
                // in a CompletionException, so the cause carries the original message when there
                // is one.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                player.f_8924_.execute(() -> flashError(cause.getMessage()));
                return null;
            });
    }

    private void flashError(String msg) {
        // Negative, so tick shows the error colour for ten calls.
        flashTicks = -10;
        player.m_213846_(TextUtil.error(msg));
        m_38946_();
    }

    /** Parses inputStr as a double, returning 0 on failure. */
    private double parseInput() {
        // The keypad only builds digit strings, so parsing normally succeeds; the 0 fallback makes
        // callers treat the input as "enter an amount".
        try { return Double.parseDouble(inputStr); }
        catch (NumberFormatException e) { return 0; }
    }


    private ItemStack buildBalanceItem() {
        ItemStack s = named(new ItemStack(Items.f_42417_),
            "§6§l" + TextUtil.formatCoins(cachedBalance));
        lore(s, List.of(
            TextUtil.divider(),
            Component.m_237113_("§7Your Balance"),
            TextUtil.divider()
        ));
        return s;
    }

    private ItemStack buildRecipientItem() {
        // The lore says ready only when the amount is above zero and within cachedBalance,
        // matching buildSendButton apart from the recipient check.
        double amount = parseInput();
        if (selectedPlayer == null) {
            ItemStack s = glassPane(Items.f_42183_, "§8← Select a player");
            lore(s, List.of(Component.m_237113_("§7Click a player on the left")));
            return s;
        }
        ItemStack s = named(new ItemStack(Items.f_42680_),
            "§b§lTo: §f" + selectedPlayer.m_7755_().getString());
        lore(s, List.of(
            TextUtil.divider(),
            Component.m_237113_("§7Amount: §e" + TextUtil.formatCoins(amount)),
            TextUtil.divider(),
            Component.m_237113_(amount > 0 && amount <= cachedBalance
                ? "§aReady to send!" : "§cEnter a valid amount")
        ));
        return s;
    }

    private ItemStack buildSendButton() {
        double amount = parseInput();
        // The same conditions handleSendMoney checks, except whether the recipient is still
        // online.
        boolean canSend = selectedPlayer != null && amount > 0 && amount <= cachedBalance;
        ItemStack s = named(new ItemStack(
                canSend ? Items.f_42168_ : Items.f_42118_),
            canSend ? "§a§l$ Send Money" : "§8Send Money");
        lore(s, List.of(canSend
            ? Component.m_237113_("§7Send §e" + TextUtil.formatCoins(amount) + "§7 to §b"
                + selectedPlayer.m_7755_().getString())
            : Component.m_237113_("§8Select a player and enter amount")));
        return s;
    }

    private ItemStack buildPlayerItem(ServerPlayer target) {
        boolean selected = selectedPlayer != null
            && selectedPlayer.m_20148_().equals(target.m_20148_());
        ItemStack s = named(new ItemStack(Items.f_42680_),
            (selected ? "§a§l▶ " : "§f") + target.m_7755_().getString());
        lore(s, List.of(
            selected ? Component.m_237113_("§aSelected!") : Component.m_237113_("§7Click to select")
        ));
        return s;
    }

    private ItemStack padButton(String label) {
        Item icon = switch (label) {
            case "⌫"  -> Items.f_42247_;
            case "✕"  -> Items.f_42313_;
            default   -> Items.f_42307_;
        };
        ItemStack s = new ItemStack(icon);
        s.m_41714_(Component.m_237113_("§f§l" + label));
        lore(s, List.of(Component.m_237113_("§8Amount: §e" + TextUtil.formatCoins(parseInput()))));
        return s;
    }

    private ItemStack buildTxItem(DatabaseManager.TxRecord tx) {
        // Zero counts as a credit; the sign picks the icon and prefix, and the name shows the
        // magnitude through Math.abs.
        boolean credit = tx.amount() >= 0;
        ItemStack s = named(new ItemStack(credit ? Items.f_42540_ : Items.f_42497_),
            (credit ? "§a+" : "§c") + TextUtil.formatCoins(Math.abs(tx.amount())));
        // The timestamp is read as epoch milliseconds and formatted in the JVM default time zone.
        String timeStr = new SimpleDateFormat("MM-dd HH:mm")
            .format(new Date(tx.timestamp()));
        lore(s, List.of(
            Component.m_237113_("§7" + tx.typeLabel()),
            Component.m_237113_("§8" + (tx.reference() != null ? tx.reference() : "")),
            TextUtil.divider(),
            Component.m_237113_("§7Balance after: §e" + TextUtil.formatCoins(tx.balanceAfter())),
            Component.m_237113_("§8" + timeStr)
        ));
        return s;
    }
}
