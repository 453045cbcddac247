/*
 * A two-pane reference screen: the constructor flattens SECTIONS into one list of header and entry
 * rows. init() then sizes a centred window and adds a search box whose edits call refilter().
 * refilter() builds the visible rows in shown and keeps the selection when it can, then calls
 * buildPage(), which wraps the selected entry's lang text into the lines of page. render() draws
 * both panes from shown and page at their scroll offsets. The mouse and key handlers change
 * selected or the scroll values and rebuild the page, so init() must run before anything reads
 * search, font or w.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The Codex: a searchable in-game reference. Sections and their entries are
 * listed on the left; the selected entry's page is drawn on the right, with
 * all text taken from lang keys.
 */
public class CodexScreen extends Screen {

    public static void open() {
        Minecraft.getInstance().setScreen(new CodexScreen());
    }

    /** A list row: a section header, or an entry with its power if the id names one. */
    private record Entry(String id, Component name, Power power, String group,
                         boolean header) {}

    /** A group = title + the ids it collects (powers resolved by id, anything
     *  else by the {@code codex.galriria.}+id translation fallback). */
    private record Section(String id, List<String> ids) {}

    // ---- sections and their entries ------------------------------------------

    private static final List<Section> SECTIONS = List.of(
            new Section("start", List.of("welcome", "iron_man", "black_panther")),
            new Section("genetics", List.of("super_soldier", "kryptonian", "viltrumite", "sentry")),
            new Section("alien", List.of("kryptonian", "viltrumite", "kree_hybrid", "atlantean")),
            new Section("gamma", List.of("hulk", "red_hulk", "abomination")),
            new Section("cosmic", List.of("human_torch", "thing", "invisible_woman", "mr_fantastic", "phoenix_force")),
            new Section("mystic", List.of("thor", "ghost_rider", "shazam", "heart_herb")),
            new Section("artifacts", List.of("lantern", "symbiote", "atlantean")),
            new Section("stones", List.of("infinity_gauntlet", "space_stone", "power_stone", "mind_stone",
                    "time_stone", "reality_stone", "soul_stone")),
            new Section("quirks", List.of("one_for_all", "all_for_one", "stockpile", "fa_jin", "danger_sense",
                    "engine", "float", "erasure", "shock_absorption", "explosion", "search", "flame", "ice",
                    "half_cold_half_hot", "smokescreen", "gearshift", "blackwhip")),
            new Section("vestiges", List.of("one_for_all", "blackwhip", "float", "danger_sense",
                    "smokescreen", "fa_jin", "gearshift", "transference")),
            new Section("xgenes", List.of("bone_claws", "cyclops", "intangibility", "steel_skin", "weather",
                    "adaptation", "cryokinesis", "magneto", "rogue", "nightcrawler", "cellular_regeneration",
                    "electricity", "reality_manipulation", "soldier_boy", "telepath", "telekinesis",
                    "phoenix_force", "gambit")),
            new Section("metahumans", List.of("particle_accelerator", "speedforce", "negative_speedforce",
                    "fire_storm", "cicada", "sandman")),
            new Section("accidents", List.of("arachnid", "sandman")),
            new Section("anomalies", List.of("osmosian")),
            new Section("titans", List.of("attack_titan", "armored_titan", "colossal_titan")));

    // ---- layout ------------------------------------------------------------

    private static final int ROW = 12;
    /**
     * Width in pixels of the left list pane; buildPage wraps page text to w - LIST_W - 22, so a
     * 420-wide window gives 268 pixels of text.
     */
    private static final int LIST_W = 130;

    /**
     * An id listed in two sections, such as kryptonian under genetics and alien, gets one Entry
     * per section, and the group component keeps those records unequal.
     */
    private final List<Entry> all = new ArrayList<>();   // every entry, in section order
    /** The current filtered view including headers: header, its rows, header, ... */
    private final List<Entry> shown = new ArrayList<>();
    private EditBox search;

    /**
     * Kept pointing at a non-header row by refilter, clicks and arrow keys, and is -1 only when
     * shown holds no entries.
     */
    private int selected;          // index into shown of a non-header entry, or -1
    /**
     * Measured in rows and may be fractional, because a scroll notch moves it by 2 * scrollY;
     * render and mouseClicked truncate it to a whole row.
     */
    private double listScroll;
    /**
     * Measured in wrapped page lines, reset to 0 whenever the page is rebuilt.
     */
    private double pageScroll;

    /**
     * Window rectangle, set in init from the screen size; every layout position is relative to it.
     */
    private int left, top, w, h;
    private List<FormattedCharSequence> page = List.of();

    /**
     * Each name comes from the power's own name key when Power.byId resolves the id, else from the
     * codex.galriria. + id lang key.
     */
    public CodexScreen() {
        super(Component.translatable("codex.galriria.title"));
        for (Section s : SECTIONS) {
            all.add(new Entry(s.id(), Component.translatable("codex.galriria.section." + s.id()), null, s.id(), true));
            for (String id : s.ids()) {
                Power p = Power.byId(id).orElse(null);
                Component name = p != null ? Component.translatable(p.nameKey())
                        : Component.translatable("codex.galriria." + id);
                all.add(new Entry(id, name, p, s.id(), false));
            }
        }
    }

    @Override
    protected void init() {
        // The window is at most 420 by 260 and keeps a 10-pixel margin; a 300-wide screen gives w
        // = 280 and left = 10.
        w = Math.min(width - 20, 420);
        h = Math.min(height - 20, 260);
        left = (width - w) / 2;
        top = (height - h) / 2;

        // A vanilla EditBox for the search field; it handles focus, typing,
        // cursor and clipboard.
        search = new EditBox(font, left + 6, top + 18, LIST_W - 8, 12,
                Component.translatable("codex.galriria.search"));
        search.setHint(Component.translatable("codex.galriria.search")
                .withStyle(s -> s.withColor(0x888888)));
        // Every edit of the search text refilters the list and rebuilds the page.
        search.setResponder(s -> refilter());
        addRenderableWidget(search);
        // Fills shown and page before the first render, with an empty query so every row is
        // listed.
        refilter();
    }

    /** Filter {@link #all} by the search box into {@link #shown}, headers kept
     *  only when something under them survives. */
    private void refilter() {
        // Matching is a case-insensitive substring test on the trimmed query, and the null check
        // covers any call made before init has created the box.
        String q = search == null ? "" : search.getValue().trim().toLowerCase();
        // The row selected before filtering is remembered so the same entry can stay selected if
        // it survives.
        Entry was = selected >= 0 && selected < shown.size() ? shown.get(selected) : null;
        shown.clear();
        Entry header = null;
        // A header is held back until an entry under it matches, so sections with no matches
        // vanish; for a query matching only red_hulk, shown becomes the gamma header followed by
        // that single row.
        for (Entry e : all) {
            if (e.header()) {
                header = e;
                continue;
            }
            // The test runs on the translated display name, not the id, so results depend on the
            // active language.
            if (!q.isEmpty() && !e.name().getString().toLowerCase().contains(q)) continue;
            if (header != null) {
                shown.add(header);
                header = null;
            }
            shown.add(e);
        }
        // indexOf finds the surviving row through record equality, group included, so the
        // remembered row under alien is not confused with the same id under genetics.
        selected = was != null && !was.header() ? shown.indexOf(was) : -1;
        // Otherwise the first entry in the filtered list is selected, or -1 if nothing matched.
        if (selected < 0) selected = firstEntry(0, 1);
        // The list scroll goes back to the top, because the old offset could point past a shorter
        // filtered list.
        listScroll = 0;
        buildPage();
    }

    /**
     * Walks from from in direction step (+1 or -1) and returns the first non-header index, or -1
     * on leaving the list; with shown [H, a, b, H, c], firstEntry(3, 1) gives 4.
     */
    private int firstEntry(int from, int step) {
        for (int i = from; i >= 0 && i < shown.size(); i += step) {
            if (!shown.get(i).header()) return i;
        }
        return -1;
    }

    // ---- the right-hand page -----------------------------------------------

    /** Rewrap the right page for the current selection. */
    private void buildPage() {
        pageScroll = 0;
        // Headers and an out-of-range selection leave the page empty.
        if (selected < 0 || selected >= shown.size() || shown.get(selected).header()) {
            page = List.of();
            return;
        }
        Entry e = shown.get(selected);
        int textW = w - LIST_W - 22;
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each paragraph is wrapped to textW and followed by one blank line.
        Consumer<Component> para = c -> {
            lines.addAll(font.split(c, textW));
            lines.add(FormattedCharSequence.EMPTY);
        };

        para.accept(e.name().copy().withStyle(s -> s.withBold(true).withColor(0x8A1C10)));

        // Names every section that lists this id, except start, joined with commas; I18n.get
        // resolves them to plain strings because they are passed as a single format argument.
        List<String> under = new ArrayList<>();
        for (Section s : SECTIONS) {
            if (s.ids().contains(e.id()) && !s.id().equals("start")) {
                under.add(I18n.get("codex.galriria.section." + s.id()));
            }
        }
        if (!under.isEmpty()) {
            para.accept(Component.translatable("codex.galriria.found_in", String.join(", ", under))
                    .withStyle(s -> s.withColor(0x6B5A3A).withItalic(true)));
        }
        // Only entries backed by a power get a slot line.
        if (e.power() != null) {
            para.accept(Component.translatable(slotKey(e.power()))
                    .withStyle(s -> s.withBold(true).withColor(0x7A3A1D)));
        }

        para.accept(Component.translatable("codex.galriria." + e.id() + ".blurb"));

        // the "how" section, when the entry has one
        if (I18n.exists("codex.galriria." + e.id() + ".how")) {
            para.accept(Component.translatable("codex.galriria.how")
                    .withStyle(s -> s.withBold(true).withColor(0x1D4E7A)));
            para.accept(Component.translatable("codex.galriria." + e.id() + ".how"));
        }

        if (e.power() != null && !e.power().abilities().isEmpty()) {
            para.accept(Component.translatable("codex.galriria.abilities")
                    .withStyle(s -> s.withBold(true).withColor(0x1D4E7A)));
            int n = 1;
            // Cyclops also lists the extra abilities from Cyclops.abilities(true)
            List<PowerAbility> kit = new ArrayList<>(e.power().abilities());
            // For Cyclops the extra abilities are appended after the power's own, and ones already
            // in the kit are skipped via contains.
            if (e.power() == Power.CYCLOPS) {
                for (PowerAbility v : Cyclops.abilities(true)) {
                    if (!kit.contains(v)) kit.add(v);
                }
            }
            for (PowerAbility a : kit) {
                Component name = Component.literal((n++) + ". ")
                        .append(Component.translatable(a.nameKey()))
                        .withStyle(s -> s.withColor(0x2A1A06).withBold(true));
                // Ability lines skip the para helper so the name and its description sit without a
                // gap; the description is wrapped 6 pixels narrower, and one blank line follows
                // each ability.
                lines.addAll(font.split(name, textW));
                String desc = a.nameKey() + ".desc";
                if (I18n.exists(desc)) {
                    lines.addAll(font.split(Component.translatable(desc)
                            .withStyle(s -> s.withColor(0x4A3A22)), textW - 6));
                }
                lines.add(FormattedCharSequence.EMPTY);
            }
        }

        if (I18n.exists("codex.galriria." + e.id() + ".tip")) {
            para.accept(Component.translatable("codex.galriria.tip")
                    .withStyle(s -> s.withBold(true).withColor(0x2E6E1E)));
            para.accept(Component.translatable("codex.galriria." + e.id() + ".tip"));
        }
        // page is swapped only once every line has been built.
        page = lines;
    }

    private int listTop() {
        // The list starts 36 pixels down, below the title and the search box, which occupies top +
        // 18 to top + 30.
        return top + 36;
    }

    private int listRows() {
        // Count of full rows in the list area; h = 260 gives 218 / 12 = 18 rows.
        return (h - 42) / ROW;
    }

    // ---- rendering -----------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick); // background; the search box is redrawn over the panes

        g.fill(left - 2, top - 2, left + w + 2, top + h + 2, 0xFF1A1206);  // frame
        g.fill(left, top, left + w, top + h, 0xF0201A12);                  // whole window
        g.fill(left + 3, top + 3, left + LIST_W, top + h - 3, 0xFF2B2418); // left pane
        g.fill(left + LIST_W + 4, top + 3, left + w - 3, top + h - 3, 0xFFEDE3C8); // right pane
        g.fill(left + LIST_W + 1, top + 3, left + LIST_W + 4, top + h - 3, 0xFFB8862E); // divider
        g.drawString(font, title, left + 6, top + 6, 0xFFFFD866, false);
        search.render(g, mouseX, mouseY, partialTick);

        // ---- the list
        int rows = listRows();
        // Rows before first get negative offsets and are either skipped or clipped by the scissor.
        int first = (int) listScroll;
        String lastGroup = null;
        g.enableScissor(left + 3, listTop(), left + LIST_W, top + h - 3);
        for (int i = 0; i < shown.size(); i++) {
            int y = listTop() + (i - first) * ROW;
            // Skips rows well outside the window; a row partly above the list top is still drawn
            // so that the scissor can cut it.
            if (y > top + h || y < listTop() - ROW) continue;
            Entry e = shown.get(i);
            if (e.header()) {
                g.drawString(font, font.plainSubstrByWidth(e.name().getString(), LIST_W - 10),
                        left + 6, y + 3, 0xFFF0C050, false);
                g.fill(left + 6, y + ROW - 1, left + LIST_W - 4, y + ROW, 0x80B8862E);
                continue;
            }
            boolean sel = i == selected;
            // The mouseY >= listTop() test stops a row scrolled partly above the list from
            // lighting up.
            boolean hover = mouseX >= left + 3 && mouseX < left + LIST_W
                    && mouseY >= y && mouseY < y + ROW && mouseY >= listTop();
            if (sel) {
                g.fill(left + 4, y, left + LIST_W - 1, y + ROW, 0xFF6B4E1A);
            } else if (hover) {
                g.fill(left + 4, y, left + LIST_W - 1, y + ROW, 0x553F2E10);
            }
            String label = font.plainSubstrByWidth(e.name().getString(), LIST_W - 18);
            g.drawString(font, label, left + 12, y + 2, sel ? 0xFFFFE9A8 : 0xFFD8C8A0, false);
        }
        g.disableScissor();
        // list scrollbar
        if (shown.size() > rows) {
            int trackH = h - 42;
            // Thumb length follows the visible fraction, with a 12-pixel minimum; 18 rows out of
            // 60 on a 218-pixel track gives 65 pixels, offset by listScroll / (60 - 18) of the
            // remaining track.
            int thumb = Math.max(12, trackH * rows / shown.size());
            int ty = listTop() + (int) ((trackH - thumb) * (listScroll / Math.max(1, shown.size() - rows)));
            g.fill(left + LIST_W - 3, ty, left + LIST_W - 1, ty + thumb, 0xFFB8862E);
        }

        // ---- the page, scrolled
        int px = left + LIST_W + 12, py = top + 10;
        // Page lines are 10 pixels apart, so a 260-high window shows 24 of them.
        int pageRows = (h - 20) / 10;
        g.enableScissor(px - 2, top + 4, left + w - 4, top + h - 4);
        // One extra line is drawn so that a partly visible last line still appears under the
        // scissor.
        for (int i = (int) pageScroll; i < page.size() && i < pageScroll + pageRows + 1; i++) {
            g.drawString(font, page.get(i), px, py + (i - (int) pageScroll) * 10, 0xFF3A2C14, false);
        }
        g.disableScissor();
        // The arrow appears only for pages longer than the view, and its colour changes once the
        // last line has scrolled into view.
        if (page.size() > pageRows) {
            g.drawString(font, "\u25BC", left + w - 12, top + h - 12,
                    pageScroll + pageRows < page.size() ? 0xFF8A6A2A : 0, false);
        }
    }

    // ---- input ---------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX >= left + 3 && mouseX < left + LIST_W
                && mouseY >= listTop() && mouseY < top + h - 3) {
            // Row index is the offset from the list top plus the truncated scroll; 30 pixels down
            // with listScroll 4 gives row 2 + 4 = 6.
            int i = (int) ((mouseY - listTop()) / ROW) + (int) listScroll;
            // Clicks on headers or on the current row do nothing, though the click is still
            // consumed.
            if (i >= 0 && i < shown.size() && i != selected && !shown.get(i).header()) {
                selected = i;
                buildPage();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Anything left of the list's right edge scrolls the list; everything else scrolls the
        // page.
        if (mouseX < left + LIST_W) {
            // Two rows per notch, clamped so the last row can rise no higher than the bottom of
            // the list.
            listScroll = Mth.clamp(listScroll - scrollY * 2, 0, Math.max(0, shown.size() - listRows()));
        } else {
            int pageRows = (h - 20) / 10;
            // Three lines per notch, clamped so the page's last line stops at the bottom of the
            // view.
            pageScroll = Mth.clamp(pageScroll - scrollY * 3, 0, Math.max(0, page.size() - pageRows));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Arrow keys walk the list while the search box isn't focused
        if (!search.isFocused() && (key == 264 || key == 265) && !shown.isEmpty()) {
            int step = key == 264 ? 1 : -1;
            // Key 264 moves forward (+1) and the other moves back (-1), passing over headers
            // through firstEntry.
            int next = firstEntry(Math.max(0, selected) + step, step);
            // At either end of the list the selection stays put and the key is still consumed.
            if (next < 0) return true;
            selected = next;
            // Keeps the selection in view; with 18 rows, listScroll 0 and selected moving to 18,
            // the list scrolls to 1.
            if (selected < listScroll) listScroll = selected;
            else if (selected >= listScroll + listRows()) listScroll = selected - listRows() + 1;
            buildPage();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** The codex does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Power → the lang key of its slot line. */
    public static String slotKey(Power p) {
        if (p == Power.THOR) return "codex.galriria.slot.thor";
        // Slot keys come from the lower-cased slot enum name, using Locale.ROOT so the key does
        // not change with the system language; THOR has a fixed key instead.
        return "codex.galriria.slot." + PowerManager.slotOf(p).name().toLowerCase(Locale.ROOT);
    }

    private static final ResourceLocation UNUSED = null;
}
