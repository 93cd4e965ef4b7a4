/*
 * Base screen for container menus that paints its own dark panel, header and tab bar each frame,
 * then hands the inner area to renderContent in subclasses. The frame method reads the menu's
 * current tab and notes when it changes. It derives tabAlpha from that, which fades a
 * panel-coloured overlay off the content area. A click on the tab strip only sends a tab-change
 * packet to the server, and the highlighted tab follows whatever getTab reports on later frames.
 * Subclasses fill tabNames and screenTitle and reuse helpers for cards, buttons, slot items,
 * tooltips, lore text, truncation and colour math.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.BaseMenu;
import com.melrorel.network.C2STabChangePacket;
import com.melrorel.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * M is bound to BaseMenu so that getTab() can be read through m_6330_() on every frame and every
 * click.
 */
public abstract class MelroRelScreen<M extends BaseMenu> extends AbstractContainerScreen<M> {

    // ── 色（ダークテーマ）────────────────────────────────
    protected static final int C_BG       = 0xFF0A1018;
    /**
     * Every colour here is an ARGB int with alpha FF, the same byte layout that multiply and blend
     * below take apart.
     */
    protected static final int C_PANEL    = 0xFF131C29;
    protected static final int C_CARD     = 0xFF1A2436;
    protected static final int C_CARD2    = 0xFF21304A;
    protected static final int C_BORDER   = 0xFF283D56;
    protected static final int C_BORDER2  = 0xFF1D2E42;
    protected static final int C_GOLD     = 0xFFAA841C;
    protected static final int C_GOLD_TXT = 0xFFE0B840;
    protected static final int C_GOLD_DIM = 0xFF8A6B18;
    protected static final int C_ACCENT   = 0xFF165380;
    protected static final int C_ACCENT_H = 0xFF1E72B0;
    protected static final int C_TEXT     = 0xFFE8EEF8;
    protected static final int C_TEXT2    = 0xFF6A8299;
    protected static final int C_TEXT3    = 0xFF334D63;
    protected static final int C_GREEN    = 0xFF174D26;
    protected static final int C_GREEN_H  = 0xFF236836;
    protected static final int C_GREEN_TXT= 0xFF44C468;
    protected static final int C_RED      = 0xFF5C1A1A;
    protected static final int C_RED_H    = 0xFF7A2222;
    protected static final int C_RED_TXT  = 0xFFDB4C4C;
    protected static final int C_ORANGE   = 0xFF6E3A0E;
    protected static final int C_ORANGE_H = 0xFF8F4A14;

    // ── レイアウト ────────────────────────────────────────
    protected static final int HDR_H = 24;
    protected static final int TAB_H = 22;
    protected static final int SEP_H = 1;
    /**
     * 47 is the 1px top border plus HDR_H plus TAB_H, so this is the first row below the tab bar,
     * where the fade overlay starts and cy() measures from.
     */
    protected static final int TOP_H = 47;

    // ── タブ ──────────────────────────────────────────────
    protected String[] tabNames = new String[0];
    /**
     * When this stays empty, neither the title nor its gold marker is drawn.
     */
    protected String   screenTitle = "";

    // ── アニメーション ────────────────────────────────────
    protected long  animTime  = 0;
    /**
     * -1 never matches a real tab, so the first frame counts as a change and the screen opens with
     * a fade-in.
     */
    private   int   animTab   = -1;
    private   long  tabChangeTime = 0;
    /**
     * This is recomputed before renderContent runs, so subclasses can read the current frame's
     * value.
     */
    protected float tabAlpha  = 1.0f; // 0=非表示 1=完全表示

    protected MelroRelScreen(M menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97728_ = -9999; // titleLabel は HDR パネルで描画
        this.f_97730_ = -9999; // inventory label 非表示
    }

    // ── 共通描画ループ ────────────────────────────────────
    @Override
    public final void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // アニメーション時間更新
        if (Minecraft.m_91087_().f_91073_ != null)
            animTime = Minecraft.m_91087_().f_91073_.m_46467_();

        // タブ切り替え検知
        int curTab = m_6330_().getTab();
        // A change in the tab reported by the menu restarts the fade clock at the current
        // animTime.
        if (curTab != animTab) {
            tabChangeTime = animTime;
            animTab = curTab;
        }
        // 0→1 にフェードイン（7 tick ≈ 0.35秒）
        tabAlpha = Math.min(1.0f, (animTime - tabChangeTime) / 7.0f);

        // Each layer paints over the previous one, and the overlay comes last so it covers the
        // freshly drawn content.
        m_280273_(g); // dim背景
        drawPanel(g);
        drawHeader(g);
        drawTabBar(g, mx, my);
        renderContent(g, mx, my);

        // タブ切り替え時のフェードアウトオーバーレイ
        // (コンテンツ領域をC_PANEL色で薄く塗り、新しいタブがフェードインする演出)
        if (tabAlpha < 1.0f) {
            // At a change tabAlpha is 0, giving an alpha byte of 230. Three ticks later tabAlpha
            // is 3/7, and (int)(4/7*230) gives 131.
            int overlay = (int)((1f - tabAlpha) * 230f);
            // The inset of 1px on the left, right and bottom keeps the gold border lines visible
            // above the overlay.
            g.m_280509_(f_97735_+1, f_97736_+TOP_H, f_97735_+f_97726_-1, f_97736_+f_97727_-1,
                        (overlay << 24) | 0x131C29);
        }
    }

    /** 各画面コンテンツ描画 */
    protected abstract void renderContent(GuiGraphics g, int mx, int my);

    // ── メインパネル ──────────────────────────────────────
    private void drawPanel(GuiGraphics g) {
        // The two shadows are drawn first, and the opaque fill hides all of them except their
        // right and bottom strips. The 8px gold corner brackets and the 1px dim edges running from
        // 8 to w-8 then meet without overlapping.
        int x=f_97735_, y=f_97736_, w=f_97726_, h=f_97727_;

        // ドロップシャドウ（重ね半透明）
        g.m_280509_(x+6, y+6, x+w+6, y+h+6, 0x30000000);
        g.m_280509_(x+3, y+3, x+w+3, y+h+3, 0x30000000);
        g.m_280509_(x,    y,   x+w,   y+h,   C_PANEL);

        // ヘッダー上部に極薄白ハイライト
        g.m_280024_(x+1, y+1, x+w-1, y+HDR_H+1, 0x18FFFFFF, 0x00000000);

        // 四隅コーナーライン（ゴールド）
        g.m_280509_(x,       y,        x+8,     y+2,    C_GOLD);
        g.m_280509_(x,       y,        x+2,     y+8,    C_GOLD);
        g.m_280509_(x+w-8,   y,        x+w,     y+2,    C_GOLD);
        g.m_280509_(x+w-2,   y,        x+w,     y+8,    C_GOLD);
        g.m_280509_(x,       y+h-2,    x+8,     y+h,    C_GOLD);
        g.m_280509_(x,       y+h-8,    x+2,     y+h,    C_GOLD);
        g.m_280509_(x+w-8,   y+h-2,    x+w,     y+h,    C_GOLD);
        g.m_280509_(x+w-2,   y+h-8,    x+w,     y+h,    C_GOLD);
        // 辺の主要線
        g.m_280509_(x+8, y,        x+w-8, y+1,   C_GOLD_DIM);
        g.m_280509_(x+8, y+h-1,   x+w-8, y+h,   C_GOLD_DIM);
        g.m_280509_(x,   y+8,     x+1,   y+h-8, C_GOLD_DIM);
        g.m_280509_(x+w-1,y+8,   x+w,   y+h-8, C_GOLD_DIM);

    }

    // ── ヘッダーバー ──────────────────────────────────────
    private void drawHeader(GuiGraphics g) {
        // The header sits 1px inside the panel border, and its last row is used as the separator
        // line.
        int x=f_97735_+1, y=f_97736_+1, w=f_97726_-2;
        // ヘッダー垂直グラデーション
        g.m_280024_(x, y, x+w, y+HDR_H, 0xFF080F1C, C_PANEL);
        g.m_280509_(x, y+HDR_H-1, x+w, y+HDR_H, C_BORDER); // 区切り線

        if (!screenTitle.isEmpty()) {
            // タイトル左のゴールドライン
            g.m_280509_(x+7, y+7, x+9, y+7+10, C_GOLD);
            // The text starts 4px right of the 2px-wide, 10px-tall gold bar.
            g.m_280056_(this.f_96547_, screenTitle, x+13, y+8, C_GOLD_TXT, false);
        }
    }

    // ── タブバー ──────────────────────────────────────────
    private void drawTabBar(GuiGraphics g, int mx, int my) {
        if (tabNames.length == 0) return;
        int x = f_97735_+1;
        int y = f_97736_+1+HDR_H;
        int w = f_97726_-2;
        // Integer division leaves a remainder, which goes to the last tab. For example, w=174 with
        // 4 tabs gives tw=43, and the last tab is 174-129=45 wide.
        int tw = w / tabNames.length;

        // タブバー背景
        g.m_280509_(x, y, x+w, y+TAB_H, 0xFF0B1420);

        for (int i=0; i<tabNames.length; i++) {
            int tx = x + i*tw;
            int actualW = (i == tabNames.length-1) ? w-i*tw : tw;
            // Active is read from the menu, not from a click, and the active tab never shows the
            // hover colour.
            boolean active  = m_6330_().getTab() == i;
            boolean hov     = !active && mx>=tx && mx<tx+actualW && my>=y && my<y+TAB_H;

            if (active) {
                // アクティブ：カード背景＋ゴールド下ライン
                g.m_280509_(tx, y, tx+actualW, y+TAB_H, C_CARD);
                g.m_280509_(tx+3, y+TAB_H-3, tx+actualW-3, y+TAB_H-1, C_GOLD); // 下ライン
                g.m_280509_(tx+1, y+1, tx+actualW-1, y+3, 0x15FFFFFF); // 白微光
            } else if (hov) {
                g.m_280509_(tx, y, tx+actualW, y+TAB_H, 0xFF111C2A);
            }
            // 区切り
            if (i > 0) g.m_280509_(tx, y+4, tx+1, y+TAB_H-4, C_BORDER2);

            // テキスト
            String name = tabNames[i];
            int nameW = this.f_96547_.m_92895_(name);
            int lx  = tx + (actualW - nameW) / 2;
            // (22-9)/2+1 = 7, so labels sit 7px below the top of the bar.
            int ly  = y + (TAB_H - 9)/2 + 1;
            int txt = active ? C_TEXT : hov ? 0xFFAABBCC : C_TEXT2;
            g.m_280056_(this.f_96547_, name, lx, ly, txt, false);
        }
        // タブ下区切り線
        g.m_280509_(x, y+TAB_H, x+w, y+TAB_H+1, C_BORDER);
    }

    // ── タブクリック処理 ──────────────────────────────────
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // This geometry must match drawTabBar, or clicks will land on a different tab than the one
        // drawn there.
        if (tabNames.length > 0) {
            int x = f_97735_+1;
            int y = f_97736_+1+HDR_H;
            int w = f_97726_-2;
            if (mx>=x && mx<x+w && my>=y && my<y+TAB_H) {
                int tw  = w / tabNames.length;
                // The clamp sends the last tab's extra remainder pixels to the last index. With
                // w=174 and 4 tabs, an offset of 173 gives 173/43=4, which is clamped to 3.
                int idx = Math.max(0, Math.min((int)((mx-x)/tw), tabNames.length-1));
                // This class never changes the tab locally, and clicking the active tab sends
                // nothing.
                if (idx != m_6330_().getTab())
                    ModNetwork.CHANNEL.sendToServer(new C2STabChangePacket(idx));
                return true;
            }
        }
        // コンテンツ領域クリック
        if (mx>=f_97735_ && mx<f_97735_+f_97726_ && my>=cy() && my<f_97736_+f_97727_) {
            onContentClicked((int)mx, (int)my, button);
        }
        // 標準処理をスキップ
        return true;
    }

    /**
     * This is a no-op by default; the coordinates have already been truncated from double to int.
     */
    protected void onContentClicked(int mx, int my, int button) {}

    // ── コンテンツ領域ヘルパー ────────────────────────────
    protected int cx() { return f_97735_ + 7; }
    /**
     * Content box: left+7, top+52, width-14, height-56. That leaves a 7px margin on each side and
     * 4px at the bottom.
     */
    protected int cy() { return f_97736_ + TOP_H + 5; }
    protected int cw() { return f_97726_ - 14; }
    protected int ch() { return f_97727_ - TOP_H - 9; }

    // ── カード描画 ────────────────────────────────────────
    protected void drawCard(GuiGraphics g, int x, int y, int w, int h, int bg) {
        // The top and left edges use the lighter C_BORDER and the bottom and right use C_BORDER2,
        // which gives a raised bevel.
        g.m_280509_(x,y,x+w,y+h,bg);
        g.m_280509_(x,y,x+w,y+1,C_BORDER);
        g.m_280509_(x,y+h-1,x+w,y+h,C_BORDER2);
        g.m_280509_(x,y,x+1,y+h,C_BORDER);
        g.m_280509_(x+w-1,y,x+w,y+h,C_BORDER2);
    }

    // ── ボタン描画（ホバー判定のみ返す）─────────────────────
    protected boolean drawBtn(GuiGraphics g, int x, int y, int w, int h,
                               int bgNorm, int bgHov, int mx, int my) {
        // The rectangle is half-open, matching the fill drawn below. Callers handle the actual
        // click themselves in onContentClicked.
        boolean hov = mx>=x && mx<x+w && my>=y && my<y+h;
        int bg = hov ? bgHov : bgNorm;
        g.m_280509_(x, y, x+w, y+h, bg);
        // Channels are clamped at 255. For example, C_ACCENT_H multiplied by 1.5 becomes
        // 0xFF2DABFF: 0x1E becomes 0x2D, 0x72 becomes 0xAB, and 0xB0 exceeds 255 and is clamped.
        g.m_280509_(x, y,           x+w, y+1,   hov ? multiply(bgHov,1.5f) : C_BORDER);
        g.m_280509_(x, y+h-1,       x+w, y+h,   multiply(bg, 0.5f));
        g.m_280509_(x, y,           x+1, y+h,   C_BORDER);
        g.m_280509_(x+w-1, y,       x+w, y+h,   C_BORDER2);
        return hov;
    }

    // ── ボタン描画（ラベル付き）───────────────────────────
    protected boolean drawButton(GuiGraphics g, int x, int y, int w, int h,
                                  String label,
                                  int bgNorm, int bgHov, int textCol,
                                  int mx, int my) {
        boolean hov = drawBtn(g, x, y, w, h, bgNorm, bgHov, mx, my);
        int tw = this.f_96547_.m_92895_(label);
        int lx = x + (w - tw)/2;
        // For h=16 the label sits at y+5.
        int ly = y + (h - 7)/2 + 1;
        g.m_280056_(this.f_96547_, label, lx, ly, hov ? C_TEXT : textCol, false);
        return hov;
    }

    // ── スロットアイテム描画（ツールチップなし）──────────
    protected void drawSlotItem(GuiGraphics g, Slot slot, int x, int y, int mx, int my) {
        if (!slot.m_6657_()) return;
        // The 18x18 highlight is drawn before the item so that the item renders on top of it.
        boolean hov = mx>=x-1 && mx<x+17 && my>=y-1 && my<y+17;
        if (hov) g.m_280509_(x-1, y-1, x+17, y+17, 0x40FFFFFF);
        g.m_280480_(slot.m_7993_(), x, y);
        g.m_280370_(this.f_96547_, slot.m_7993_(), x, y);
    }

    // ── ツールチップ（マウス位置）────────────
    protected void renderItemTooltip(GuiGraphics g, ItemStack item, int mx, int my) {
        if (item.m_41619_()) return;
        // Any exception while building or drawing the tooltip is swallowed, so that frame simply
        // shows no tooltip.
        try {
            List<Component> tip = this.m_280152_(Minecraft.m_91087_(), item);
            g.m_280677_(this.f_96547_, tip, item.m_150921_(), mx, my);
        } catch (Exception ignored) {}
    }

    // ── Lore行取得（§コード除去済み）─────────────────────
    protected String loreLine(ItemStack item, int lineIndex) {
        // NBT type 9 is a list and type 8 is a string. Each Lore entry is parsed as a JSON text
        // component. A missing tag, an out-of-range index or a parse failure all return "".
        CompoundTag disp = item.m_41737_("display");
        if (disp == null || !disp.m_128425_("Lore", 9)) return "";
        try {
            ListTag lore = disp.m_128437_("Lore", 8);
            if (lore.size() <= lineIndex) return "";
            return Component.Serializer.m_130701_(lore.m_128778_(lineIndex))
                    .getString().replaceAll("§.", "");
        } catch (Exception e) { return ""; }
    }

    // ── §コード除去 ────────────────────────────────────────
    protected static String strip(String s) {
        // This removes each section sign together with the character after it; a lone trailing
        // section sign is left as is.
        return s.replaceAll("§.", "");
    }

    // ── テキスト省略（px幅に収まらなければ…付き）─────────
    protected String trunc(String s, int maxPx) {
        // Characters are dropped one at a time until s plus the ellipsis fits. The loop stops at
        // one character, so the result can still be wider than maxPx.
        if (this.f_96547_.m_92895_(s) <= maxPx) return s;
        while (s.length()>1 && this.f_96547_.m_92895_(s+"…")>maxPx)
            s = s.substring(0, s.length()-1);
        return s+"…";
    }

    // ── カラーヘルパー ────────────────────────────────────
    protected static int multiply(int argb, float factor) {
        // Alpha is kept as is; only R, G and B are scaled and capped at 255.
        int a=(argb>>24)&0xFF;
        int r=Math.min(255,(int)(((argb>>16)&0xFF)*factor));
        int g=Math.min(255,(int)(((argb>>8 )&0xFF)*factor));
        int b=Math.min(255,(int)(( argb     &0xFF)*factor));
        return (a<<24)|(r<<16)|(g<<8)|b;
    }

    /**
     * t=0 returns a and t=1 returns b, with alpha blended too. blend(0xFF000000, 0xFFFFFFFF, 0.5f)
     * gives 0xFF7F7F7F, because 127.5 truncates to 127.
     */
    protected static int blend(int a, int b, float t) {
        float ia = 1f-t;
        int aa=(a>>24)&0xFF, ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF;
        int ba=(b>>24)&0xFF, br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
        int ra=(int)(aa*ia+ba*t), rr=(int)(ar*ia+br*t);
        int rg=(int)(ag*ia+bg*t), rb=(int)(ab*ia+bb*t);
        return (ra<<24)|(rr<<16)|(rg<<8)|rb;
    }

    // ── vanilla不要処理を無効化 ───────────────────────────
    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {}
    /**
     * The panel and all labels come from the final frame method above, so these overrides stay
     * empty.
     */
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {}
}
