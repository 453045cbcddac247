/*
 * Draws and handles input for a panel with two modes chosen by the editing flag: a 3x3 slot grid
 * beside a scrolling list of entries, or an editor built around a ConstructBench view, a block
 * palette and two text boxes. In list mode, a click on a slot arms picking, and a later click on a
 * list row writes that id into the armed slot through ClientLoadout.push. Clicking the new button
 * or an unarmed custom row calls startEditing, which sets draft, search, naming and the palette;
 * save, cancel and delete all end in stopEditing, which nulls them again. A press on the bench is
 * only recorded, and mouseReleased acts on it unless mouseDragged saw the mouse travel, so one
 * gesture either builds or moves the view.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.client.ClientLoadout;
import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.power.ConstructKind;
import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.power.CustomConstruct;
import com.galriria.supesmod.power.LanternColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The construct panel: the player's equip wheel and their library of constructs,
 * plus a bench in which custom designs are made or edited.
 */
public class ConstructPanel {

    /**
     * Screen that supplies the font; the panel draws into the area given by left, top, width and
     * height.
     */
    private final SpectrumScreen parent;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /**
     * Chooses which of render, mouseClicked and the other input methods' branches run.
     */
    private boolean editing;
    /**
     * Slot index 0 to 8 waiting for a list row to fill it, or -1 when no slot is armed.
     */
    private int picking = -1;
    /**
     * First visible list row; mouseScrolled only stops it below zero, and library() clamps the top
     * end on each draw.
     */
    private int scroll;

    // The builder.
    private int editIndex = -1;
    /**
     * Working copy of the design; each edit reassigns it from with(...), and it is null whenever
     * editing is false.
     */
    private CustomConstruct draft;
    private final ConstructBench bench = new ConstructBench();
    /**
     * Facing applied to newly placed cells; R and the facing button step it with
     * ConstructBench.next.
     */
    private Direction brushFacing = Direction.UP;
    /**
     * Press state for the bench: set in clickedEditor, updated by mouseDragged, read and cleared
     * in mouseReleased.
     */
    private boolean pressed;
    private boolean turned;
    private int pressButton;
    /**
     * Where the press began, used for the drag threshold in mouseDragged.
     */
    private double pressX;
    private double pressY;
    /**
     * Whether the press began over a cell, which stops a left-drag from panning.
     */
    private boolean pressOnModel;
    private Block brush = Blocks.STONE;
    /**
     * Both boxes exist only while editing; every use checks them for null.
     */
    private EditBox search;
    private EditBox naming;
    /**
     * Blocks matching the current search, in registry order, immutable.
     */
    private List<Block> palette = List.of();
    /**
     * Counted in palette rows, not in blocks; index = slot + paletteScroll * columns.
     */
    private int paletteScroll;

    // Wheel geometry, relative to the panel.
    private static final int WHEEL_X = 10;
    private static final int WHEEL_Y = 14;
    /**
     * Pitch of a wheel cell; each drawn square is CELL - 2 = 20 pixels, leaving a 2-pixel gap.
     */
    private static final int CELL = 22;
    private static final int LIST_X = 92;
    private static final int LIST_Y = 14;
    private static final int ROW = 14;
    private static final int NEW_W = 68;
    private static final int NEW_H = 16;

    // The bench.
    private static final int BENCH_X = 8;
    private static final int BENCH_Y = 22;
    private static final int BENCH_W = 196;
    private static final int BENCH_H = 150;

    private static final int SIDE_X = 212;
    private static final int SIDE_W = 120;
    private static final int FACING_W = 68;

    /**
     * Layout is fixed at construction, so a resized screen needs a new panel.
     */
    public ConstructPanel(SpectrumScreen parent, int left, int top, int width, int height) {
        this.parent = parent;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * An empty query keeps every block that has an item form.
     */
    public void open() {
        rebuildPalette("");
    }

    /**
     * Falls back to WILL when the variant id matches no colour; callers OR in 0xFF000000 or an
     * alpha byte, because rgb() is used as colour bits only.
     */
    private int tint() {
        return LanternColor.byId(ClientPowerState.getVariant()).orElse(LanternColor.WILL).rgb();
    }

    private int listWidth() {
        return width - LIST_X - 10;
    }

    /**
     * With height 180: (180 - 14 - 24) / 14 = 10 rows, leaving room at the bottom.
     */
    private int listRows() {
        return (height - LIST_Y - 24) / ROW;
    }

    // ---- Drawing -----------------------------------------------------------------

    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        if (editing) {
            editor(gui, mouseX, mouseY);
        } else {
            wheel(gui, mouseX, mouseY);
            library(gui, mouseX, mouseY);
        }
    }

    private void wheel(GuiGraphics gui, int mouseX, int mouseY) {
        gui.drawString(parent.font(), Component.translatable("gui.galriria.constructs.wheel"),
                left + WHEEL_X, top + WHEEL_Y - 11, 0xFFB0B0B8, false);

        ConstructLoadout loadout = ClientLoadout.get();
        // Slot i sits in column i % 3 and row i / 3; slot 5 is column 2, row 1, offset (44, 22)
        // from the wheel corner, and clickedLibrary repeats this mapping for hits.
        for (int i = 0; i < 9; i++) {
            int x = left + WHEEL_X + (i % 3) * CELL;
            int y = top + WHEEL_Y + (i / 3) * CELL;
            boolean hot = picking == i;
            boolean over = inside(mouseX, mouseY, x, y, CELL - 2, CELL - 2);
            gui.fill(x, y, x + CELL - 2, y + CELL - 2, hot ? 0xFF3C3C46 : 0xFF202028);
            gui.renderOutline(x, y, CELL - 2, CELL - 2,
                    hot ? 0xFF000000 | tint() : over ? 0xFF606068 : 0xFF2E2E36);
            // An empty slot id draws nothing, since icon() returns early on it.
            icon(gui, loadout.slot(i), x + 2, y + 2);
        }

        gui.drawString(parent.font(),
                Component.translatable(picking < 0 ? "gui.galriria.constructs.pick_slot"
                        : "gui.galriria.constructs.pick_thing"),
                left + WHEEL_X, top + WHEEL_Y + 3 * CELL + 4, 0xFF6A6A74, false);

        // The new-design button sits right under the wheel.
        boolean over = inside(mouseX, mouseY, newX(), newY(), NEW_W, NEW_H);
        gui.fill(newX(), newY(), newX() + NEW_W, newY() + NEW_H,
                over ? 0xFF2F2F3A : 0xFF23232C);
        gui.renderOutline(newX(), newY(), NEW_W, NEW_H, 0xFF000000 | tint());
        gui.drawCenteredString(parent.font(), Component.translatable("gui.galriria.constructs.new"),
                newX() + NEW_W / 2, newY() + 4, 0xFF000000 | tint());
    }

    /** Library rows: built-in primitive ids first, then designs as {@code custom:N}. */
    private List<String> entries() {
        // Catalogue ids come first, so custom rows always follow them and keep their order by
        // design index.
        List<String> out = new ArrayList<>(ConstructKind.catalogue());
        ConstructLoadout loadout = ClientLoadout.get();
        for (int i = 0; i < loadout.custom().size(); i++) {
            // The number matches the design's index in loadout.custom(), which label, icon and
            // clickedLibrary decode with customIndex.
            out.add("custom:" + i);
        }
        return out;
    }

    private int newX() {
        return left + WHEEL_X;
    }

    private int newY() {
        // Relative to top this is 14 + 66 + 16 = 96.
        return top + WHEEL_Y + 3 * CELL + 16; // clears the pick-slot hint line
    }

    private void library(GuiGraphics gui, int mouseX, int mouseY) {
        gui.drawString(parent.font(), Component.translatable("gui.galriria.constructs.library"),
                left + LIST_X, top + LIST_Y - 11, 0xFFB0B0B8, false);

        List<String> all = entries();
        int rows = listRows();
        // Clamps scroll into 0 to size - rows; with 25 entries and 10 rows it can reach 15, and
        // fewer entries than rows forces 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - rows)));

        // Row r shows entry r + scroll, and the loop ends early when the list runs out.
        for (int r = 0; r < rows && r + scroll < all.size(); r++) {
            String id = all.get(r + scroll);
            int y = top + LIST_Y + r * ROW;
            boolean over = inside(mouseX, mouseY, left + LIST_X, y, listWidth(), ROW - 1);
            if (over) {
                gui.fill(left + LIST_X, y, left + LIST_X + listWidth(), y + ROW - 1, 0xFF2A2A32);
            }
            icon(gui, id, left + LIST_X + 1, y - 2);
            gui.drawString(parent.font(), label(id),
                    left + LIST_X + 20, y + 1,
                    ConstructKind.isCustom(id) ? 0xFF000000 | tint() : 0xFFD0D0D8, false);
            if (ConstructKind.isCustom(id)) {
                gui.drawString(parent.font(), Component.translatable("gui.galriria.constructs.edit"),
                        left + LIST_X + listWidth() - 24, y + 1, 0xFF6A6A74, false);
            }
        }
    }

    private Component label(String id) {
        if (ConstructKind.isCustom(id)) {
            // A custom id whose index no longer resolves shows "?" instead of failing.
            CustomConstruct design = ClientLoadout.get().design(ConstructKind.customIndex(id));
            return Component.literal(design == null ? "?" : design.name());
        }
        return Component.translatable("construct.galriria." + id);
    }

    /**
     * The icon for any entry. A custom design draws the block of its first cell.
     */
    private void icon(GuiGraphics gui, String id, int x, int y) {
        // Also covers cleared wheel slots, which are stored as empty ids.
        if (id == null || id.isEmpty()) return;

        if (ConstructKind.isCustom(id)) {
            CustomConstruct design = ClientLoadout.get().design(ConstructKind.customIndex(id));
            if (design != null && !design.cells().isEmpty()) {
                // Only the block type of the first cell is drawn, so its facing has no effect on
                // the icon.
                BlockState first = design.cells().get(0).resolve().defaultBlockState();
                gui.renderItem(new ItemStack(first.getBlock()), x, y);
            }
            return;
        }

        ConstructKind kind = ConstructKind.byId(id);
        if (kind == null) return;
        ItemStack stack = kind.item();
        if (!stack.isEmpty()) {
            gui.renderItem(stack, x, y);
        } else {
            // Kinds without an item get a tinted square with the first letter of their id in upper
            // case.
            gui.fill(x + 2, y + 2, x + CELL - 8, y + CELL - 8, 0x60000000 | tint());
            gui.drawString(parent.font(), kind.id().substring(0, 1).toUpperCase(Locale.ROOT),
                    x + 6, y + 5, 0xFF000000 | tint(), false);
        }
    }

    /** A small flat stepper button. */
    private void step(GuiGraphics gui, int mouseX, int mouseY, int x, int y, String glyph) {
        boolean over = inside(mouseX, mouseY, x, y, 14, 14);
        gui.fill(x, y, x + 14, y + 14, over ? 0xFF33333E : 0xFF23232C);
        gui.renderOutline(x, y, 14, 14, 0xFF4A4A54);
        gui.drawCenteredString(parent.font(), glyph, x + 7, y + 3, 0xFFD0D0D8);
    }

    /** The top bar sits above the bench. */
    private int floorX() {
        // The floor stepper sits at floorX and floorX + 16, the floor label at floorX + 34, and
        // the facing toggle 54 pixels in.
        return left + BENCH_X + 116;
    }

    private int facingX() {
        return floorX() + 54;
    }

    /** The brush the canvas places: the chosen block, rotated to the chosen facing. */
    private BlockState brushState() {
        // Both inputs can change from the palette, middle-click or R, so the state is built again
        // each time it is needed.
        return CustomConstruct.orient(brush.defaultBlockState(), brushFacing);
    }

    private void editor(GuiGraphics gui, int mouseX, int mouseY) {
        int tint = tint();

        // Top bar: the build floor stepper and the brush facing toggle.
        gui.drawString(parent.font(),
                Component.translatable("gui.galriria.constructs.floor", bench.floor()),
                floorX() + 34, top + 9, 0xFF9A9AA4, false);
        step(gui, mouseX, mouseY, floorX(), top + 5, "-");
        step(gui, mouseX, mouseY, floorX() + 16, top + 5, "+");
        boolean overFacing = inside(mouseX, mouseY, facingX(), top + 5, FACING_W, 14);
        gui.fill(facingX(), top + 5, facingX() + FACING_W, top + 19,
                overFacing ? 0xFF33333E : 0xFF23232C);
        gui.renderOutline(facingX(), top + 5, FACING_W, 14, 0xFF4A4A54);
        gui.drawCenteredString(parent.font(),
                Component.translatable("gui.galriria.constructs.facing." + brushFacing.getName()),
                facingX() + FACING_W / 2, top + 8, 0xFFD0D0D8);

        // The bench.
        gui.fill(benchLeft(), benchTop(), benchLeft() + BENCH_W, benchTop() + BENCH_H, 0xFF0C0C10);
        gui.renderOutline(benchLeft(), benchTop(), BENCH_W, BENCH_H, 0xFF2E2E36);
        // The bench gets the current brush state on each frame, so the preview follows brush and
        // facing changes at once.
        bench.render(gui, draft, benchLeft(), benchTop(), BENCH_W, BENCH_H, mouseX, mouseY, tint, brushState());

        // Palette panel: the whole registry, searchable.
        paletteList(gui, mouseX, mouseY);

        if (search != null) {
            search.render(gui, mouseX, mouseY, 0);
        }
        if (naming != null) {
            naming.render(gui, mouseX, mouseY, 0);
        }

        gui.drawString(parent.font(), Component.translatable("gui.galriria.constructs.help"),
                benchLeft(), benchTop() + BENCH_H + 3, 0xFF5E5E68, false);

        int bottom = bottomRow();
        button(gui, mouseX, mouseY, left + BENCH_X, bottom, 54, Component.translatable("gui.galriria.constructs.save"));
        button(gui, mouseX, mouseY, left + BENCH_X + 58, bottom, 54, Component.translatable("gui.galriria.constructs.cancel"));
        button(gui, mouseX, mouseY, left + BENCH_X + 116, bottom, 54, Component.translatable("gui.galriria.constructs.delete"));
        // Shows the draft's volume as its cost next to the buttons.
        gui.drawString(parent.font(),
                Component.translatable("gui.galriria.constructs.cost", draft.volume()),
                sideLeft(), bottom + 4, 0xFF6A6A74, false);
    }

    private void button(GuiGraphics gui, int mouseX, int mouseY, int x, int y, int w, Component text) {
        boolean over = inside(mouseX, mouseY, x, y, w, 14);
        gui.fill(x, y, x + w, y + 14, over ? 0xFF3A3A44 : 0xFF26262E);
        gui.renderOutline(x, y, w, 14, 0xFF4A4A54);
        gui.drawCenteredString(parent.font(), text, x + w / 2, y + 3, 0xFFD0D0D8);
    }

    // ---- Palette -----------------------------------------------------------------

    /** Rebuilds the palette from the whole block registry, filtered as the player types. */
    private void rebuildPalette(String query) {
        List<Block> out = new ArrayList<>();
        String want = query.toLowerCase(Locale.ROOT);
        for (Block block : BuiltInRegistries.BLOCK) {
            // Air is skipped outright; any other block with no item form is dropped by the
            // empty-stack check below.
            if (block == Blocks.AIR) continue;
            ItemStack stack = new ItemStack(block);
            if (stack.isEmpty()) continue;
            // Matching is a case-insensitive substring test on the item's display name, so "oak"
            // finds every block whose name contains it.
            if (!want.isEmpty()
                    && !stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(want)) {
                continue;
            }
            out.add(block);
        }
        palette = List.copyOf(out);
        // Reset so an old offset cannot point past a shorter list.
        paletteScroll = 0;
    }

    private int sideLeft() {
        return left + SIDE_X;
    }

    private int benchLeft() {
        return left + BENCH_X;
    }

    private int benchTop() {
        return top + BENCH_Y;
    }

    private int bottomRow() {
        return top + height - 20;
    }

    private int paletteX() {
        return sideLeft();
    }

    private int paletteY() {
        return top + BENCH_Y + 18; // below the search box
    }

    private int paletteCols() {
        // 120 / 18 = 6 columns of 18-pixel cells (16-pixel icon plus a 2-pixel gap).
        return Math.max(1, SIDE_W / 18);
    }

    private int paletteRows() {
        // With height 180 there are (160 - 4 - 40) / 18 = 6 rows; the max keeps at least one on a
        // small panel.
        return Math.max(1, (bottomRow() - 4 - paletteY()) / 18);
    }

    private void paletteList(GuiGraphics gui, int mouseX, int mouseY) {
        int cols = paletteCols();
        int rows = paletteRows();
        // Visible slot i shows palette[i + paletteScroll * cols]; clickedEditor uses the same
        // mapping, so what is drawn is what gets picked.
        for (int i = 0; i < cols * rows && i + paletteScroll * cols < palette.size(); i++) {
            Block block = palette.get(i + paletteScroll * cols);
            int x = paletteX() + (i % cols) * 18;
            int y = paletteY() + (i / cols) * 18;
            boolean over = inside(mouseX, mouseY, x, y, 16, 16);
            if (block == brush) {
                gui.fill(x, y, x + 16, y + 16, 0x80000000 | tint());
            } else if (over) {
                gui.fill(x, y, x + 16, y + 16, 0xFF2A2A32);
            }
            gui.renderItem(new ItemStack(block), x, y);
            if (over) {
                gui.renderTooltip(parent.font(), new ItemStack(block).getHoverName(), mouseX, mouseY);
            }
        }
    }

    // ---- Input -------------------------------------------------------------------

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so adjacent boxes never both claim a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return editing ? clickedEditor(mouseX, mouseY, button) : clickedLibrary(mouseX, mouseY, button);
    }

    private boolean clickedLibrary(double mouseX, double mouseY, int button) {
        // The new button is tested first, then the wheel, then the list rows, and the first hit
        // consumes the click.
        if (inside(mouseX, mouseY, newX(), newY(), NEW_W, NEW_H)) {
            startEditing(-1, CustomConstruct.empty("Construct"));
            return true;
        }

        for (int i = 0; i < 9; i++) {
            int x = left + WHEEL_X + (i % 3) * CELL;
            int y = top + WHEEL_Y + (i / 3) * CELL;
            if (!inside(mouseX, mouseY, x, y, CELL - 2, CELL - 2)) continue;

            // A right click clears the slot at once; any other button toggles it as the picking
            // target.
            if (button == 1) {
                ClientLoadout.push(ClientLoadout.get().withSlot(i, ""));
            } else {
                picking = picking == i ? -1 : i;
            }
            return true;
        }

        List<String> all = entries();
        int rows = listRows();
        for (int r = 0; r < rows && r + scroll < all.size(); r++) {
            int y = top + LIST_Y + r * ROW;
            if (!inside(mouseX, mouseY, left + LIST_X, y, listWidth(), ROW - 1)) continue;
            String id = all.get(r + scroll);
            // When a slot is armed, any row fills it and disarms; otherwise only custom rows
            // react, opening the editor, while a built-in row still consumes the click.
            if (picking >= 0) {
                ClientLoadout.push(ClientLoadout.get().withSlot(picking, id));
                picking = -1;
            } else if (ConstructKind.isCustom(id)) {
                int index = ConstructKind.customIndex(id);
                startEditing(index, ClientLoadout.get().design(index));
            }
            return true;
        }
        return false;
    }

    private boolean clickedEditor(double mouseX, double mouseY, int button) {
        // The text boxes handle a click over them first.
        if (search != null && search.isMouseOver(mouseX, mouseY)) {
            search.setFocused(true);
            if (naming != null) naming.setFocused(false);
            search.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        if (naming != null && naming.isMouseOver(mouseX, mouseY)) {
            naming.setFocused(true);
            if (search != null) search.setFocused(false);
            naming.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // A click anywhere else unfocuses both, which lets keyPressed reach the shortcuts.
        if (search != null) search.setFocused(false);
        if (naming != null) naming.setFocused(false);

        if (inside(mouseX, mouseY, floorX(), top + 5, 14, 14)) {
            bench.setFloor(bench.floor() - 1);
            return true;
        }
        if (inside(mouseX, mouseY, floorX() + 16, top + 5, 14, 14)) {
            bench.setFloor(bench.floor() + 1);
            return true;
        }
        if (inside(mouseX, mouseY, facingX(), top + 5, FACING_W, 14)) {
            brushFacing = ConstructBench.next(brushFacing);
            return true;
        }

        if (inside(mouseX, mouseY, benchLeft(), benchTop(), BENCH_W, BENCH_H)) {
            // Defer the choice until the mouse-up so a drag moves the view instead of placing.
            pressed = true;
            turned = false;
            pressButton = button;
            // Taken from the hover at press time; mouseDragged reads it to decide whether a left
            // drag may pan.
            pressOnModel = bench.hover() != null;
            pressX = mouseX;
            pressY = mouseY;
            return true;
        }

        int cols = paletteCols();
        int rows = paletteRows();
        for (int i = 0; i < cols * rows && i + paletteScroll * cols < palette.size(); i++) {
            int x = paletteX() + (i % cols) * 18;
            int y = paletteY() + (i / cols) * 18;
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                brush = palette.get(i + paletteScroll * cols);
                return true;
            }
        }
        int bottom = bottomRow();
        if (inside(mouseX, mouseY, left + BENCH_X, bottom, 54, 14)) {
            save();
            return true;
        }
        if (inside(mouseX, mouseY, left + BENCH_X + 58, bottom, 54, 14)) {
            stopEditing();
            return true;
        }
        if (inside(mouseX, mouseY, left + BENCH_X + 116, bottom, 54, 14)) {
            // editIndex is -1 for a design never saved, so there is nothing to remove and the
            // button only closes the editor.
            if (editIndex >= 0) ClientLoadout.push(ClientLoadout.get().withoutDesign(editIndex));
            stopEditing();
            return true;
        }
        return false;
    }

    /** The building gesture, resolved on mouse-up so a drag never places a cell. */
    private void act(int button) {
        // Acts on whatever is hovered at release; with nothing under the cursor every button does
        // nothing.
        ConstructBench.Hit hit = bench.hover();
        if (hit == null) return;

        // Right click clears the hovered cell, using the hit's b coordinates with a null block.
        if (button == 1) {
            if (hit.removable()) {
                draft = draft.with(hit.bx(), hit.by(), hit.bz(), null);
            }
            return;
        }
        // Middle click copies the hovered cell's block and facing into the brush.
        if (button == 2) {
            if (hit.removable()) {
                CustomConstruct.Cell cell = draft.cell(hit.bx(), hit.by(), hit.bz());
                if (cell != null) {
                    brush = cell.resolve();
                    brushFacing = cell.direction();
                }
            }
            return;
        }
        // Any other button places at the hit's p coordinates, storing the block's registry key and
        // the facing's 3D data value.
        if (hit.placeable()) {
            draft = draft.with(hit.px(), hit.py(), hit.pz(),
                    BuiltInRegistries.BLOCK.getKey(brush).toString(),
                    brushFacing.get3DDataValue());
        }
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!editing || !pressed) return false;
        // The threshold is Manhattan distance from the press: moving 2 right and 2 down gives 4 >
        // 3, so the gesture becomes a drag and stays one until release.
        if (!turned && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3.0) {
            turned = true;
        }
        if (turned) {
            // Right-drag orbits; left-drag pans only when it began off the model.
            if (pressButton == 1) {
                bench.orbit(dx, dy);
            } else if (pressButton == 0 && !pressOnModel) {
                bench.pan(dx, dy);
            }
        }
        return true;
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        if (editing && pressed && !turned) {
            // Uses the button recorded at press time, not the one released.
            act(pressButton);
        }
        // Cleared even when not editing, so a stale press cannot fire later.
        pressed = false;
        turned = false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double dy) {
        if (!editing) {
            // signum gives one row per event whatever the wheel delta; scrolling up (dy > 0) moves
            // toward the top.
            scroll = Math.max(0, scroll - (int) Math.signum(dy));
            return true;
        }
        if (inside(mouseX, mouseY, benchLeft(), benchTop(), BENCH_W, BENCH_H)) {
            // Over the bench the wheel zooms; anywhere else it scrolls the palette by one row.
            bench.pinch(dy);
        } else {
            paletteScroll = Math.max(0, paletteScroll - (int) Math.signum(dy));
        }
        return true;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (!editing) return false;
        if (search != null && search.isFocused()) {
            boolean took = search.charTyped(ch, modifiers);
            // The palette is filtered again after every character, so results follow the typing.
            rebuildPalette(search.getValue());
            return took;
        }
        return naming != null && naming.isFocused() && naming.charTyped(ch, modifiers);
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!editing) return false;

        if (search != null && search.isFocused()) {
            boolean took = search.keyPressed(key, scan, modifiers);
            // Refiltering after keys too makes backspace and delete update the palette.
            rebuildPalette(search.getValue());
            return took;
        }
        // While the name box has focus, keys go to it and shortcuts never fire.
        if (naming != null && naming.isFocused()) {
            return naming.keyPressed(key, scan, modifiers);
        }

        // PgUp/= and PgDn/- step the build floor; R turns the hovered cell, or else the brush facing.
        if (key == 266 || key == 61) {
            bench.setFloor(bench.floor() + 1);
            return true;
        }
        if (key == 267 || key == 45) {
            bench.setFloor(bench.floor() - 1);
            return true;
        }
        // R first turns the hovered cell in place, keeping its block, and returns; only when no
        // removable cell is hovered does it step the brush facing.
        if (key == 82) {
            ConstructBench.Hit hit = bench.hover();
            if (hit != null && hit.removable()) {
                CustomConstruct.Cell cell = draft.cell(hit.bx(), hit.by(), hit.bz());
                if (cell != null) {
                    draft = draft.with(hit.bx(), hit.by(), hit.bz(), cell.block(),
                            ConstructBench.next(cell.direction()).get3DDataValue());
                    return true;
                }
            }
            brushFacing = ConstructBench.next(brushFacing);
            return true;
        }
        return false;
    }

    // ---- Editor lifecycle --------------------------------------------------------

    private void startEditing(int index, CustomConstruct design) {
        editing = true;
        editIndex = index;
        // A design index that does not resolve opens an empty design named "Construct".
        draft = design == null ? CustomConstruct.empty("Construct") : design;

        // The boxes are created afresh on each open, so no earlier search or name carries over.
        search = new EditBox(parent.font(), sideLeft(), top + BENCH_Y, SIDE_W, 14,
                Component.translatable("gui.galriria.constructs.search"));
        search.setHint(Component.translatable("gui.galriria.constructs.search"));

        naming = new EditBox(parent.font(), left + BENCH_X, top + 5, 110, 14,
                Component.translatable("gui.galriria.constructs.name"));
        naming.setValue(draft.name());

        // Rebuilt with no query because the new search box starts empty.
        rebuildPalette("");
    }

    private void stopEditing() {
        // Brush, facing, picking and the bench object are left as they are, so the next edit
        // starts with the same brush.
        editing = false;
        draft = null;
        search = null;
        naming = null;
    }

    private void save() {
        if (draft == null) return;
        // A blank name box keeps the draft's existing name.
        String name = naming != null && !naming.getValue().isBlank()
                ? naming.getValue() : draft.name();
        // editIndex is passed as is, which is -1 for a design that came from the new button.
        ClientLoadout.push(ClientLoadout.get().withDesign(editIndex, draft.renamed(name)));
        stopEditing();
    }
}
