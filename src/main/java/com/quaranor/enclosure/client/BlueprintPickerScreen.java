/*
 * Shows a two-pane catalogue: a scrollable list of heading and blueprint rows on the left and a
 * detail pane for the selected row on the right. init rebuilds the rows from the blueprint
 * registry, reads the mirror, the rotation and the selected id from the stack in the bound hand,
 * and adds two toggle buttons. Clicking a blueprint row or pressing a button changes the local
 * selection, rotation or mirror and then calls push, which sends all three to the server along
 * with the hand. The fields scroll and selected are row indices shared by input handling and
 * rendering, and both recompute the same centred panel geometry from width and height.
 */
package com.quaranor.enclosure.client;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.item.BlueprintPlannerItem;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.quaranor.enclosure.species.SpatialAssessment;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Blueprint Planner's catalogue: a list of the drawable
 * blueprints grouped by category, with a detail pane showing the
 * selected blueprint's stats and recommendation.
 *
 * <p>Selection, rotation and mirroring are read from the held item
 * and every change is sent to the server by packet.
 */
public class BlueprintPickerScreen extends Screen {

    private static final int PANEL_W = 340;
    private static final int PANEL_H = 232;
    /**
     * Height of one list row. Together with PANEL_H it fixes visibleRows: (232 - 46) / 13 - 1 = 13
     * rows.
     */
    private static final int ROW_H = 13;
    private static final int LIST_W = 156;

    /**
     * ARGB colours as passed to fill and text; the backdrop has alpha F0 and the others are
     * opaque.
     */
    private static final int COL_BACKDROP = 0xF00C1014;
    private static final int COL_PANEL = 0xFF141C22;
    private static final int COL_BORDER = 0xFF2C3A44;
    private static final int COL_DIVIDER = 0xFF212C34;
    private static final int COL_LABEL = 0xFF74858F;
    private static final int COL_VALUE = 0xFFD6E0E6;
    private static final int COL_ACCENT = 0xFF5FD1A8;
    private static final int COL_ROW_SEL = 0xFF1E3A38;
    private static final int COL_ROW_HOVER = 0xFF1B242B;

    /**
     * The hand whose stack supplies the starting settings; it is also sent with every config
     * packet.
     */
    private final InteractionHand hand;
    /**
     * One flat list that mixes headings and blueprints; scroll and selected both index into it.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first row drawn, kept between 0 and rows.size() - visibleRows() by
     * mouseScrolled.
     */
    private int scroll;
    /**
     * Index of the chosen row. Clicks only set it to blueprint rows, and init moves it off a
     * heading when a blueprint row exists.
     */
    private int selected;
    private boolean mirror;
    private Rotation rotation = Rotation.NONE;

    /** A list row is either a category heading or a blueprint. */
    private record Row(@Nullable Blueprint blueprint, @Nullable Blueprint.Category heading) {
        /**
         * Headings are recognised only by a null blueprint; the heading field is not checked.
         */
        boolean isHeading() {
            return blueprint == null;
        }
    }

    public BlueprintPickerScreen(InteractionHand hand) {
        super(Component.translatable(Enclosures.tk("blueprint.catalogue")));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized, so the rows are cleared before being
        // rebuilt; otherwise they would be duplicated.
        rows.clear();
        Blueprint.Category last = null;
        for (Blueprint bp : Blueprints.sorted(true)) {
            // A heading is added whenever a category differs from the previous blueprint's.
            // Categories A, A, B give heading A, two rows, heading B, one row, and a category that
            // reappears later gets a second heading.
            if (bp.category() != last) {
                last = bp.category();
                rows.add(new Row(null, last));
            }
            rows.add(new Row(bp, null));
        }

        // With an empty hand, the current mirror, rotation and selection are left unchanged.
        ItemStack stack = held();
        if (!stack.isEmpty()) {
            mirror = BlueprintPlannerItem.mirrored(stack);
            rotation = BlueprintPlannerItem.rotation(stack);
            Identifier current = BlueprintPlannerItem.selected(stack);
            // Looks for the row whose blueprint id matches the stack's selected id; if none
            // matches, selected keeps its previous value.
            for (int i = 0; i < rows.size(); i++) {
                Blueprint bp = rows.get(i).blueprint();
                if (bp != null && bp.id().equals(current)) {
                    selected = i;
                    break;
                }
            }
        }
        // Math.min only keeps this lookup inside the list. If the selected row is a heading, the
        // selection moves to the first blueprint row.
        if (!rows.isEmpty() && rows.get(Math.min(selected, rows.size() - 1)).isHeading()) {
            selected = firstSelectable();
        }

        // Top-left corner of the centred panel; mouseClicked and extractRenderState use the same
        // formula.
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;

        // Mirror and rotation toggles; each change is pushed to the server.
        addRenderableWidget(Button.builder(mirrorLabel(), b -> {
            mirror = !mirror;
            b.setMessage(mirrorLabel());
            push();
        }).bounds(px + PANEL_W - 168, py + PANEL_H - 26, 78, 18).build());

        addRenderableWidget(Button.builder(rotationLabel(), b -> {
            // Each press turns the rotation a quarter clockwise, cycling NONE, 90, 180, 270 and
            // back to NONE.
            rotation = rotation.getRotated(Rotation.CLOCKWISE_90);
            b.setMessage(rotationLabel());
            push();
        }).bounds(px + PANEL_W - 86, py + PANEL_H - 26, 78, 18).build());
    }

    private ItemStack held() {
        // Returns an empty stack when there is no client or no player.
        return minecraft == null || minecraft.player == null
                ? ItemStack.EMPTY : minecraft.player.getItemInHand(hand);
    }

    private Component mirrorLabel() {
        return Component.translatable(Enclosures.tk(mirror ? "blueprint.mirrored" : "blueprint.normal"));
    }

    private Component rotationLabel() {
        // Converts the rotation to degrees for the label, so COUNTERCLOCKWISE_90 shows as 270°.
        int degrees = switch (rotation) {
            case CLOCKWISE_90 -> 90;
            case CLOCKWISE_180 -> 180;
            case COUNTERCLOCKWISE_90 -> 270;
            default -> 0;
        };
        return Component.literal(degrees + "\u00b0");
    }

    /**
     * Returns 0 when every row is a heading. current then yields null, so nothing is pushed and no
     * detail is drawn.
     */
    private int firstSelectable() {
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isHeading()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns null for an index outside the list or for a heading row; callers treat that as no
     * selection.
     */
    private @Nullable Blueprint current() {
        if (selected < 0 || selected >= rows.size()) {
            return null;
        }
        return rows.get(selected).blueprint();
    }

    /** Sends the current selection, rotation and mirror to the server. */
    private void push() {
        // With no blueprint selected nothing is sent, so toggling mirror or rotation then changes
        // only local state.
        Blueprint current = current();
        if (current == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(new EnclosureNetwork.BlueprintConfigPacket(
                current.id(), rotation, mirror, hand));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;
        // The list origin matches drawList: 8 px in from the panel edge and 26 px down, below the
        // title bar.
        int listX = px + 8;
        int listY = py + 26;
        int visible = visibleRows();

        // The hit area covers only the visible rows, and its right edge is inclusive.
        if (mouseX >= listX && mouseX <= listX + LIST_W
                && mouseY >= listY && mouseY < listY + visible * ROW_H) {
            // Converts the click height to a row index. With scroll 4, a click 30 px below listY
            // hits row 4 + 30 / 13 = 6.
            int row = scroll + (int) ((mouseY - listY) / ROW_H);
            // Clicks on headings or below the last row fall through to the default handling.
            if (row >= 0 && row < rows.size() && !rows.get(row).isHeading()) {
                selected = row;
                push();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Each event moves one row whatever the delta's size, and a positive delta scrolls up. The
        // clamp keeps the last page full: 30 rows with 13 visible gives a maximum of 17. The event
        // is always consumed.
        int max = Math.max(0, rows.size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    private int visibleRows() {
        return (PANEL_H - 46) / ROW_H - 1;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the catalogue is open.
        return false;
    }

    // --- rendering ---------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;
        // The inset panel fill leaves a 1 px rim in the backdrop colour, which drawBorder then
        // paints over.
        g.fill(px, py, px + PANEL_W, py + PANEL_H, COL_BACKDROP);
        g.fill(px + 1, py + 1, px + PANEL_W - 1, py + PANEL_H - 1, COL_PANEL);
        drawBorder(g, px, py, PANEL_W, PANEL_H, COL_BORDER);

        // Title bar.
        g.fill(px + 1, py + 1, px + PANEL_W - 1, py + 20, 0xFF18242C);
        g.fill(px + 1, py + 20, px + PANEL_W - 1, py + 21, COL_ACCENT);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), px + 12, py + 7, COL_ACCENT, false);

        // With no blueprints only a message is shown, but super still runs so the buttons are
        // drawn.
        if (rows.isEmpty()) {
            g.text(font, Component.translatable(Enclosures.tk("blueprint.empty")),
                    px + 14, py + 40, COL_LABEL, false);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }

        drawList(g, px, py, mouseX, mouseY);

        // Divider between catalogue and detail.
        g.fill(px + LIST_W + 14, py + 26, px + LIST_W + 15, py + PANEL_H - 32, COL_DIVIDER);

        drawDetail(g, px + LIST_W + 24, py + 26);

        // Called last so the widgets are drawn over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void drawList(GuiGraphicsExtractor g, int px, int py, int mouseX, int mouseY) {
        int listX = px + 8;
        int listY = py + 26;
        int visible = visibleRows();

        for (int i = 0; i < visible; i++) {
            int idx = scroll + i;
            // Stops early when the list is shorter than the visible area.
            if (idx >= rows.size()) {
                break;
            }
            Row row = rows.get(idx);
            int y = listY + i * ROW_H;

            if (row.isHeading()) {
                g.text(font, row.heading().displayName().copy().withStyle(ChatFormatting.BOLD),
                        listX + 2, y + 2, COL_ACCENT, false);
                continue;
            }

            // Uses the same bounds as the click test, so the highlight matches the row a click
            // would pick.
            boolean hovered = mouseX >= listX && mouseX <= listX + LIST_W
                    && mouseY >= y && mouseY < y + ROW_H;
            // The selected row gets a fill plus a 2 px accent bar on its left; hover highlighting
            // applies only to rows that are not selected.
            if (idx == selected) {
                g.fill(listX, y, listX + LIST_W, y + ROW_H, COL_ROW_SEL);
                g.fill(listX, y, listX + 2, y + ROW_H, COL_ACCENT);
            } else if (hovered) {
                g.fill(listX, y, listX + LIST_W, y + ROW_H, COL_ROW_HOVER);
            }

            Blueprint bp = row.blueprint();
            Component tier = bp.tier().displayName();
            // The name is trimmed to the width left beside the right-aligned tier label. A 30 px
            // tier leaves 156 - 30 - 16 = 110 px.
            int tierW = font.width(tier);
            g.text(font, trim(bp.displayName(), LIST_W - tierW - 16), listX + 6, y + 3,
                    idx == selected ? COL_VALUE : 0xFFA9B5BD, false);
            g.text(font, tier, listX + LIST_W - tierW - 4, y + 3, bp.tier().colour(), false);
        }

        // Scroll cue.
        int total = Math.max(0, rows.size() - visible);
        // The scrollbar appears only when rows overflow, and its thumb is proportional but at
        // least 12 px. With 30 rows and 13 visible, the track is 169 px and the thumb 169 * 13 /
        // 30 = 73 px. At scroll 17, thumbY = 96 * 17 / 17 = 96, flush with the bottom.
        if (total > 0) {
            int trackH = visible * ROW_H;
            int thumb = Math.max(12, trackH * visible / rows.size());
            int thumbY = (trackH - thumb) * scroll / total;
            g.fill(listX + LIST_W + 2, listY, listX + LIST_W + 4, listY + trackH, COL_DIVIDER);
            g.fill(listX + LIST_W + 2, listY + thumbY, listX + LIST_W + 4, listY + thumbY + thumb, COL_ACCENT);
        }
    }

    private void drawDetail(GuiGraphicsExtractor g, int x, int top) {
        Blueprint bp = current();
        if (bp == null) {
            return;
        }
        int y = top;
        // Wrap width for the description and summary: 340 - 156 - 36 = 148 px.
        int wrap = PANEL_W - LIST_W - 36;

        g.text(font, bp.displayName().copy().withStyle(ChatFormatting.BOLD), x, y, COL_VALUE, false);
        y += 12;

        for (FormattedCharSequence line : font.split(bp.description(), wrap)) {
            g.text(font, line, x, y, COL_LABEL, false);
            y += 10;
        }
        y += 4;

        Blueprint.Stats s = bp.stats();
        SpatialAssessment.Verdict verdict = bp.suitability();

        // Species and suitability rows appear only when a species is recommended. The species name
        // uses the key entity.<namespace>.<path>.
        if (bp.recommendation().species() != null) {
            y = field(g, x, y, "blueprint.field.species",
                    Component.translatable("entity." + bp.recommendation().species().getNamespace()
                            + "." + bp.recommendation().species().getPath()), COL_VALUE);
            y = field(g, x, y, "blueprint.field.suitability", verdict.displayName(), verdict.colour());
        }
        y = field(g, x, y, "blueprint.field.theme", bp.theme().displayName(), COL_VALUE);
        y = field(g, x, y, "blueprint.field.preset",
                Component.translatable(Enclosures.tk("blueprint.preset." + bp.recommendation().preset())), COL_VALUE);
        y = field(g, x, y, "blueprint.field.footprint",
                Component.literal(bp.sizeX() + " x " + bp.sizeZ()), COL_VALUE);
        y = field(g, x, y, "blueprint.field.habitat_area",
                Component.literal(String.format("%,d", s.usableArea())), COL_VALUE);
        y = field(g, x, y, "blueprint.field.width",
                Component.literal(Integer.toString(bp.characteristicWidth())), COL_VALUE);
        y = field(g, x, y, "field.containment", bp.tier().displayName(), bp.tier().colour());
        // Shows capacity with its social range, for example 4 (2-6).
        y = field(g, x, y, "blueprint.field.capacity", Component.literal(
                bp.recommendation().capacity() + " (" + bp.recommendation().socialMin()
                        + "-" + bp.recommendation().socialMax() + ")"), COL_VALUE);
        y += 4;

        y = field(g, x, y, "blueprint.field.water", percent(s.water()), COL_VALUE);
        y = field(g, x, y, "blueprint.field.forest", percent(s.forest()), COL_VALUE);
        y = field(g, x, y, "blueprint.field.open", percent(s.open()), COL_VALUE);
        y = field(g, x, y, "blueprint.field.viewing", stars(s.viewingQuality()), COL_ACCENT);
        y = field(g, x, y, "blueprint.field.service", stars(s.serviceAccess()), COL_ACCENT);
        y = field(g, x, y, "blueprint.field.cost",
                Component.literal(String.format("%,d", s.estimatedBlocks())), COL_VALUE);
        y = field(g, x, y, "blueprint.field.slope",
                Component.literal(Integer.toString(bp.terrain().maxSlope())), COL_VALUE);

        y += 6;
        // Procedural blueprints get an extra staged note, with 6 passed as its translation
        // argument.
        if (bp.isProcedural()) {
            g.text(font, Component.translatable(Enclosures.tk("blueprint.staged"), 6),
                    x, y, COL_LABEL, false);
            y += 10;
        }
        for (FormattedCharSequence line : font.split(bp.recommendation().summary(), wrap)) {
            g.text(font, line, x, y, COL_ACCENT, false);
            y += 10;
        }
    }

    private static Component percent(float value) {
        // Turns a fraction into a rounded percentage, so 0.375 becomes 38%.
        return Component.literal(Math.round(value * 100) + "%");
    }

    private static Component stars(int score) {
        StringBuilder s = new StringBuilder();
        // A five-box meter. Score 3 gives three filled and two empty boxes; scores above 5 fill
        // every box, and zero or less fill none.
        for (int i = 0; i < 5; i++) {
            s.append(i < score ? '\u25a0' : '\u25a1');
        }
        return Component.literal(s.toString());
    }

    /** One label/value detail row; returns the next y. */
    private int field(GuiGraphicsExtractor g, int x, int y, String key, Component value, int colour) {
        // The label is drawn at x and the value 76 px to the right, with the value trimmed to 76
        // px.
        g.text(font, Component.translatable(Enclosures.tk(key)), x, y, COL_LABEL, false);
        g.text(font, trim(value, 76), x + 76, y, colour, false);
        return y + 11;
    }

    private Component trim(Component value, int width) {
        // If the plain text fits, the original styled component is returned. Otherwise a plain
        // literal is cut 8 px short of the width to make room for the ellipsis, and the styling is
        // lost.
        String plain = value.getString();
        if (font.width(plain) <= width) {
            return value;
        }
        return Component.literal(font.plainSubstrByWidth(plain, width - 8) + "...");
    }

    // --- plumbing ----------------------------------------------

    private static void drawBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int colour) {
        // Four 1 px strips along the inside of the rectangle: top, bottom, left and right.
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        g.fill(x, y, x + 1, y + h, colour);
        g.fill(x + w - 1, y, x + w, y + h, colour);
    }

    /** Opens the picker for the given hand. */
    public static void open(InteractionHand hand) {
        // Replaces whatever screen is currently open.
        Minecraft.getInstance().setScreen(new BlueprintPickerScreen(hand));
    }
}
