/*
 * Draws a read-only dashboard for one enclosure controller from an EnclosureSnapshot: a fixed
 * panel centred on screen with a header, four cards in two columns, a full-width space card and an
 * alert strip. Every drawing method reads the single snapshot field, so when update swaps in a
 * newer snapshot the next frame shows it with no other state to reset. tick counts client ticks
 * and asks the server to refresh the controller at the stored position every REFRESH_TICKS ticks.
 * The same counter also rotates the alert list when more than four alerts are present. The
 * row-based cards share field and meterRow, which each draw one line and return the y of the next.
 */
package com.quaranor.enclosure.client;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.AlertType;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.quaranor.enclosure.net.EnclosureSnapshot;
import com.quaranor.enclosure.species.SpatialAssessment;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The dashboard for one enclosure controller. While it stays open, the screen
 * asks the server for a fresh snapshot every {@link #REFRESH_TICKS} ticks.
 */
public class EnclosureTerminalScreen extends Screen {

  /**
   * Panel size in GUI pixels; every other position in extractRenderState is derived from these two
   * and the panel's top-left corner.
   */
  private static final int PANEL_W = 336;
  private static final int PANEL_H = 302;

  /**
   * Vertical step between text rows; field and meterRow advance y by exactly this amount.
   */
  private static final int ROW = 11;
  /**
   * Inner horizontal padding of a card, and also the vertical gap between stacked cards.
   */
  private static final int CARD_PAD = 6;

  /**
   * ARGB colours: the top byte is alpha, so the backdrop is slightly translucent (0xF0) while the
   * rest are fully opaque.
   */
  private static final int COL_BACKDROP = 0xF0080C10;
  private static final int COL_PANEL    = 0xFF121A20;
  private static final int COL_CARD     = 0xFF18232B;
  private static final int COL_BORDER   = 0xFF2C3A44;
  private static final int COL_DIVIDER  = 0xFF223038;
  private static final int COL_LABEL    = 0xFF7A8B95;
  private static final int COL_VALUE    = 0xFFDCE6EC;
  private static final int COL_ACCENT   = 0xFF5FD1A8;
  private static final int COL_TRACK    = 0xFF0E161B;

  /**
   * Not final because update replaces it; it is read afresh on every frame.
   */
  private EnclosureSnapshot snapshot;
  /**
   * Sent with every refresh request so the server knows which controller to report on.
   */
  private final BlockPos source;

  /**
   * Ticks since the screen opened; drives both the refresh cadence and alert rotation (ticks /
   * 60).
   */
  private int ticks;

  /**
   * At the standard 20 client ticks per second this is one request every two seconds.
   */
  private static final int REFRESH_TICKS = 40;

  public EnclosureTerminalScreen(EnclosureSnapshot snapshot, BlockPos source) {
    // The screen title comes from the first snapshot only; the header draws snapshot.title() each
    // frame, so a later title change still shows there.
    super(snapshot.title());
    this.snapshot = snapshot;
    this.source = source;
  }

  public void update(EnclosureSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void tick() {
    super.tick();
    // Pre-increment means the first request goes out on tick 40, then 80, 120 and so on; the
    // constructor's snapshot covers the time before that.
    if (++ticks % REFRESH_TICKS == 0) {
      ClientPacketDistributor.sendToServer(
          new EnclosureNetwork.RequestPacket(
              EnclosureNetwork.RequestPacket.Kind.REFRESH_TERMINAL,
              source));
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY,
      float partialTick) {
    // Centres the panel; on a screen smaller than 336x302 these go negative and the panel runs off
    // the edges.
    int x = (width - PANEL_W) / 2;
    int y = (height - PANEL_H) / 2;
    // Drawn one pixel larger on every side than the panel so a thin backdrop frame shows around
    // it.
    extractor.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, COL_BACKDROP);
    extractor.fill(x, y, x + PANEL_W, y + PANEL_H, COL_PANEL);
    drawBorder(extractor, x, y, PANEL_W, PANEL_H, COL_BORDER);

    drawHeader(extractor, x, y);

    // Cards start 30 px down, just below the 26 px header bar and its 1 px status line.
    int top = y + 30;
    int gutter = 8;
    // (336 - 16 - 8) / 2 = 156 px per column; the left column starts at x+8 and the right at
    // x+172, ending at x+328 to leave an 8 px gutter.
    int colW = (PANEL_W - gutter * 2 - 8) / 2;
    int leftX = x + gutter;
    int rightX = x + gutter + colW + 8;

    // cardHeight(6) = 14 + 66 + 6 = 86 px; the occupants card below is cardHeight(5) = 75 px,
    // offset by CARD_PAD.
    int securityH = cardHeight(6);
    drawSecurityCard(extractor, leftX, top, colW, securityH);
    int occH = cardHeight(5);
    drawPopulationCard(extractor, leftX, top + securityH + CARD_PAD, colW, occH);

    int habitatH = cardHeight(8);
    drawHabitatCard(extractor, rightX, top, colW, habitatH);
    // The quality card takes whatever height keeps both columns level: habitat is cardHeight(8) =
    // 108, so quality gets 86 + 75 - 108 = 53 px, and each column totals 167 px including the gap.
    int qualityH = securityH + occH - habitatH;
    drawQualityCard(extractor, rightX, top + habitatH + CARD_PAD, colW, qualityH);

    // top + 86 + 75 + 12 puts the 42 px space card at y+203, ending at y+245; the 44 px alert
    // strip at y+254 ends at y+298, inside the 302 px panel.
    int layoutTop = top + securityH + occH + CARD_PAD * 2;
    drawSpaceCard(extractor, x + gutter, layoutTop, PANEL_W - gutter * 2);

    int alertsTop = y + PANEL_H - 48;
    drawAlerts(extractor, x + gutter, alertsTop, PANEL_W - gutter * 2);
    // Called last so anything the base Screen renders lands on top of the panel.
    super.extractRenderState(extractor, mouseX, mouseY, partialTick);
  }

  /**
   * 14 px for the card's header line, one ROW per content row, and CARD_PAD of bottom padding; 6
   * rows give 86.
   */
  private static int cardHeight(int rows) {
    return 14 + rows * ROW + CARD_PAD;
  }

  private void drawHeader(GuiGraphicsExtractor extractor, int x, int y) {
    extractor.fill(x, y, x + PANEL_W, y + 26, 0xFF1B2932);
    extractor.fill(x, y + 26, x + PANEL_W, y + 27, snapshot.status.colour());

    Component title = snapshot.title().copy().withStyle(ChatFormatting.BOLD);
    extractor.text(font, title, x + 10, y + 9, COL_ACCENT, false);

    Component status = snapshot.status.displayName();
    // Pill width is the text plus 14: a 2 px accent stripe, text starting 8 px in, and 6 px to
    // spare on the right.
    int pillW = font.width(status) + 14;
    int pillX = x + PANEL_W - 10 - pillW;
    int accent = snapshot.status.colour();
    // The pill background is the status colour scaled to 22% brightness, under a full-colour left
    // stripe and text.
    extractor.fill(pillX, y + 6, pillX + pillW, y + 20, dim(accent, 0.22f));
    extractor.fill(pillX, y + 6, pillX + 2, y + 20, accent);
    extractor.text(font, status, pillX + 8, y + 9, accent, false);

    MutableComponent score = Component.literal(snapshot.qualityOverall + "%");
    // The overall score sits 12 px left of the pill, so its position depends on the status text
    // width.
    int scoreX = pillX - font.width(score) - 12;
    extractor.text(font, score, scoreX, y + 9, scoreColour(snapshot.qualityOverall), false);
  }

  /**
   * Shared frame for the four grid cards: background, divider border, a 1 px accent top edge, then
   * an 8x8 icon at x+6 and the translated section title at x+18.
   */
  private void card(GuiGraphicsExtractor extractor, int x, int y, int w, int h, String section,
      String[] icon, int accent) {
    extractor.fill(x, y, x + w, y + h, COL_CARD);
    drawBorder(extractor, x, y, w, h, COL_DIVIDER);
    extractor.fill(x, y, x + w, y + 1, accent);
    drawIcon(extractor, icon, x + 6, y + 4, accent);
    extractor.text(font, Component.translatable(Enclosures.tk(section)),
        x + 18, y + 4, accent, false);
  }

  private void drawSecurityCard(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
    card(extractor, x, y, w, h, "section.security", ICON_SECURITY, COL_ACCENT);
    // Content starts 16 px below the card top, clear of the header line; each row call returns the
    // y for the next.
    int row = y + 16;
    int labelX = x + CARD_PAD;
    int valueX = x + w - CARD_PAD;

    // Containment turns red when the effective tier's level is below the required tier's,
    // otherwise it keeps the tier's own colour.
    boolean tierLow = snapshot.effectiveTier.level() < snapshot.requiredTier.level();
    row = field(extractor, labelX, valueX, row, "field.containment",
        snapshot.effectiveTier.displayName(), tierLow ? 0xFFC94F4F : snapshot.effectiveTier.colour());
    row = field(extractor, labelX, valueX, row, "field.required",
        snapshot.requiredTier.displayName(), snapshot.requiredTier.colour());
    row = field(extractor, labelX, valueX, row, "field.power",
        powerLabel(), powerColour());
    row = meterRow(extractor, labelX, valueX, row, "field.integrity", snapshot.fenceIntegrity);
    // The open or closed key picks the wording and receives the total and open gate counts in that
    // order; the value turns amber when any gate is open.
    row = field(extractor, labelX, valueX, row, "field.gates",
        Component.translatable(Enclosures.tk(
                snapshot.gatesOpen > 0 ? "field.gates_open" : "field.gates_closed"),
            snapshot.gatesTotal, snapshot.gatesOpen),
        snapshot.gatesOpen > 0 ? 0xFFD1B23F : COL_VALUE);
    row = field(extractor, labelX, valueX, row, "field.breaches",
        Component.literal(Integer.toString(snapshot.breaches)),
        snapshot.breaches > 0 ? 0xFFC94F4F : COL_VALUE);
  }

  private void drawPopulationCard(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
    card(extractor, x, y, w, h, "section.occupants", ICON_POPULATION, 0xFF7FA8D1);
    int row = y + 16;
    int labelX = x + CARD_PAD;
    int valueX = x + w - CARD_PAD;

    row = field(extractor, labelX, valueX, row, "field.creatures",
        Component.translatable(Enclosures.tk("field.creatures_value"),
            snapshot.present, snapshot.residents), COL_VALUE);
    row = field(extractor, labelX, valueX, row, "field.escaped",
        Component.literal(Integer.toString(snapshot.escaped)),
        snapshot.escaped > 0 ? 0xFFC94F4F : COL_VALUE);
    row = field(extractor, labelX, valueX, row, "field.threat",
        snapshot.threat.displayName(), snapshot.threat.colour());
    // -1 stands for unknown comfort, which makes meterRow print the unknown text instead of a bar.
    row = meterRow(extractor, labelX, valueX, row, "field.comfort",
        snapshot.comfortKnown() ? snapshot.comfortAverage : -1);

    // Builds "Name xCount" entries joined by ", "; two rows with counts 3 and 1 give "<first> x3,
    // <second> x1". field later trims the result if it is too wide.
    StringBuilder species = new StringBuilder();
    for (EnclosureSnapshot.SpeciesRow entry : snapshot.species) {
      if (species.length() > 0) {
        species.append(", ");
      }
      species.append(entry.displayName().getString()).append(" x").append(entry.count());
    }
    // An empty species list shows the translated "none" text instead of an empty string.
    Component list = species.length() == 0
        ? Component.translatable(Enclosures.tk("field.species_none"))
        : Component.literal(species.toString());
    row = field(extractor, labelX, valueX, row, "field.species", list, COL_VALUE);
  }

  private void drawHabitatCard(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
    card(extractor, x, y, w, h, "section.habitat", ICON_HABITAT, 0xFF9BD17A);
    int row = y + 16;
    int labelX = x + CARD_PAD;
    int valueX = x + w - CARD_PAD;

    // %,d groups thousands with the default locale's separator, so 12345 becomes "12,345" in an
    // English locale.
    row = field(extractor, labelX, valueX, row, "field.area",
        Component.translatable(Enclosures.tk("field.area_value"),
            String.format("%,d", snapshot.area)), COL_VALUE);
    row = field(extractor, labelX, valueX, row, "field.territory",
        snapshot.territory.displayName(), snapshot.territory.colour());
    row = field(extractor, labelX, valueX, row, "field.water",
        snapshot.water.displayName(), snapshot.water.colour());
    row = meterRow(extractor, labelX, valueX, row, "field.vegetation", snapshot.vegetationPercent);
    row = meterRow(extractor, labelX, valueX, row, "field.open_space", snapshot.openPercent);
    row = field(extractor, labelX, valueX, row, "field.shelter",
        snapshot.shelter.displayName(), snapshot.shelter.colour());
    row = field(extractor, labelX, valueX, row, "field.social",
        snapshot.social.displayName(), snapshot.social.colour());
    row = meterRow(extractor, labelX, valueX, row, "field.food", snapshot.foodPercent);
  }

  /**
   * Draws its own frame rather than calling card because its accent colour comes from the spatial
   * verdict, which is also printed right-aligned on the header line.
   */
  private void drawSpaceCard(GuiGraphicsExtractor extractor, int x, int y, int w) {
    int h = 42;
    SpatialAssessment space = snapshot.spatial;
    extractor.fill(x, y, x + w, y + h, COL_CARD);
    drawBorder(extractor, x, y, w, h, COL_DIVIDER);
    int accent = space.verdict().colour();
    extractor.fill(x, y, x + w, y + 1, accent);
    drawIcon(extractor, ICON_HABITAT, x + 6, y + 4, accent);
    extractor.text(font, Component.translatable(Enclosures.tk("section.space")),
        x + 18, y + 4, accent, false);
    Component verdict = space.verdict().displayName();
    extractor.text(font, verdict, x + w - CARD_PAD - font.width(verdict), y + 4, accent, false);

    // With no assessment only the placeholder line is drawn and the four measurement rows are
    // skipped.
    if (!space.isKnown()) {
      extractor.text(font, Component.translatable(Enclosures.tk("space.unassessed")),
          x + CARD_PAD + 2, y + 20, COL_LABEL, false);
      return;
    }

    // Two half-width columns: left values right-align at x+half-6 and right values at x+w-6.
    int half = w / 2;
    int leftX = x + 8;
    int rightX = x + half + 4;
    // With CARD_PAD 6 and ROW 11, the rows land 17 and 28 px below the card top.
    int row1 = y + CARD_PAD + 11;
    int row2 = row1 + ROW;

    spaceRow(extractor, leftX, x + half - 6, row1, "field.usable_area",
        Component.translatable(Enclosures.tk("field.of_required"),
            String.format("%,d", space.usableArea()),
            String.format("%,d", space.requiredArea())),
        space.usableArea() >= space.requiredArea() ? COL_VALUE : 0xFFC94F4F);
    // The value shows the recommended width, but the red check compares against the minimum width,
    // so a width between the two keeps the normal colour.
    spaceRow(extractor, leftX, x + half - 6, row2, "field.width",
        Component.translatable(Enclosures.tk("field.of_required"),
            Integer.toString(space.characteristicWidth()),
            Integer.toString(space.recommendedWidth())),
        space.characteristicWidth() >= space.minimumWidth() ? COL_VALUE : 0xFFC94F4F);
    spaceRow(extractor, rightX, x + w - 6, row1, "field.turning",
        Component.translatable(Enclosures.tk("field.of_required"),
            Integer.toString(space.turningClearance()),
            Integer.toString(space.requiredTurningClearance())),
        space.turningClearance() >= space.requiredTurningClearance() ? COL_VALUE : 0xFFC94F4F);
    // A negative viewability means unknown; otherwise the text is "N% " followed by the snapshot's
    // viewing band.
    spaceRow(extractor, rightX, x + w - 6, row2, "field.viewing",
        snapshot.viewability < 0
            ? Component.translatable(Enclosures.tk("viewing.unknown"))
            : Component.literal(snapshot.viewability + "% ").append(snapshot.viewingBand()),
        COL_VALUE);
  }

  /**
   * Same label/value layout as field, but the value is not trimmed and y is not advanced.
   */
  private void spaceRow(GuiGraphicsExtractor extractor, int labelX, int valueX, int y,
      String labelKey, Component value, int colour) {
    extractor.text(font, Component.translatable(Enclosures.tk(labelKey)), labelX, y, COL_LABEL, false);
    extractor.text(font, value, valueX - font.width(value), y, colour, false);
  }

  private void drawQualityCard(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
    card(extractor, x, y, w, h, "section.quality", ICON_QUALITY, 0xFFD1B23F);
    // Two meters per row with padding on both sides and between; for a 156 px card each meter is
    // (156 - 18) / 2 = 69 px wide.
    int colW = (w - CARD_PAD * 3) / 2;
    int row1 = y + 18;
    drawMeter(extractor, x + CARD_PAD, row1, colW, "field.q_security", snapshot.qualitySecurity);
    drawMeter(extractor, x + CARD_PAD * 2 + colW, row1, colW, "field.q_habitat", snapshot.qualityHabitat);
    // The second row sits two ROWs down because each meter uses a label line plus a bar 10 px
    // below it.
    int row2 = row1 + ROW * 2;
    drawMeter(extractor, x + CARD_PAD, row2, colW, "field.q_comfort", snapshot.qualityComfort);
    drawMeter(extractor, x + CARD_PAD * 2 + colW, row2, colW, "field.q_maintenance", snapshot.qualityMaintenance);

    // The card's 53 px hold its header and two meter rows, so the summary sits on the header line,
    // right-aligned like the space card's verdict.
    Component summary = Component.translatable(Enclosures.tk("field.quality_overall"),
        snapshot.qualityOverall, Component.translatable(Enclosures.tk("quality." + qualityBand())));
    extractor.text(font, summary, x + w - CARD_PAD - font.width(summary), y + 4,
        scoreColour(snapshot.qualityOverall), false);
  }

  private void drawAlerts(GuiGraphicsExtractor extractor, int x, int y, int w) {
    int h = 44;
    extractor.fill(x, y, x + w, y + h, COL_CARD);
    drawBorder(extractor, x, y, w, h, COL_DIVIDER);
    boolean none = snapshot.alerts.isEmpty();
    // With alerts present, the strip's accent takes the colour of the worst severity among them.
    int accent = none ? COL_ACCENT : severityColour();
    extractor.fill(x, y, x + w, y + 1, accent);
    drawIcon(extractor, ICON_ALERT, x + 6, y + 4, accent);
    extractor.text(font, Component.translatable(Enclosures.tk("section.alerts")),
        x + 18, y + 4, accent, false);

    if (none) {
      extractor.text(font, Component.translatable(Enclosures.tk("alert.none")),
          x + 8, y + 20, COL_ACCENT, false);
      return;
    }

    // At most four alerts fit; past four, start advances by one every 60 ticks and wraps. For
    // example, 6 alerts at ticks 130 give start 2 (alerts 2, 3, 4, 5), and at ticks 300 start 5
    // (alerts 5, 0, 1, 2).
    int shown = Math.min(4, snapshot.alerts.size());
    int start = snapshot.alerts.size() <= 4
        ? 0
        : (ticks / 60) % snapshot.alerts.size();
    for (int i = 0; i < shown; i++) {
      AlertType alert = snapshot.alerts.get((start + i) % snapshot.alerts.size());
      // The four slots fill left to right and then top to bottom, two columns of width w/2 - 4.
      int column = i % 2;
      int row = i / 2;
      int ax = x + 8 + column * (w / 2 - 4);
      int ay = y + 18 + row * ROW;
      extractor.fill(ax, ay + 1, ax + 2, ay + 8, alert.severity().colour());
      // Names are cut to fit half the strip, leaving room for the 2 px severity stripe and the gap
      // after it.
      extractor.text(font, trim(alert.displayName(), w / 2 - 20), ax + 6, ay,
          alert.severity().colour(), false);
    }

  }

  /**
   * Picks the severity constant with the highest ordinal among the current alerts; it is only
   * called when the list is non-empty, since an empty list would fall back to ordinal 0.
   */
  private int severityColour() {
    int worst = 0;
    for (AlertType alert : snapshot.alerts) {
      worst = Math.max(worst, alert.severity().ordinal());
    }
    return AlertType.Severity.values()[worst].colour();
  }

  /**
   * Value text right-aligns at valueX with 62 px reserved for the label; in a 156 px card that
   * leaves 144 - 62 = 82 px before trim shortens it.
   */
  private int field(GuiGraphicsExtractor extractor, int labelX, int valueX, int y,
      String labelKey, Component value, int colour) {
    extractor.text(font, Component.translatable(Enclosures.tk(labelKey)), labelX, y, COL_LABEL, false);
    Component fit = trim(value, valueX - labelX - 62);
    extractor.text(font, fit, valueX - font.width(fit), y, colour, false);
    return y + ROW;
  }

  /**
   * Prints the percentage right-aligned with a bar to its left, at most 46 px wide and never
   * starting before labelX + 56. The fill is clamped to 0..100, so 50% of a 46 px bar fills 23 px.
   */
  private int meterRow(GuiGraphicsExtractor extractor, int labelX, int valueX, int y,
      String labelKey, int percent) {
    extractor.text(font, Component.translatable(Enclosures.tk(labelKey)), labelX, y, COL_LABEL, false);
    if (percent < 0) {
      Component unknown = Component.translatable(Enclosures.tk("comfort.unknown"));
      extractor.text(font, unknown, valueX - font.width(unknown), y, COL_LABEL, false);
      return y + ROW;
    }
    String text = percent + "%";
    int textW = font.width(text);
    extractor.text(font, text, valueX - textW, y, scoreColour(percent), false);
    int barRight = valueX - textW - 4;
    int barLeft = Math.max(labelX + 56, barRight - 46);
    extractor.fill(barLeft, y + 2, barRight, y + 7, COL_TRACK);
    int filled = (barRight - barLeft) * Math.max(0, Math.min(100, percent)) / 100;
    extractor.fill(barLeft, y + 2, barLeft + filled, y + 7, scoreColour(percent));
    return y + ROW;
  }

  /**
   * Label and percentage share a line with a full-width 4 px bar 10 px below; the fill is clamped
   * to [0, w], so 80% of 69 px fills 55 px.
   */
  private void drawMeter(GuiGraphicsExtractor extractor, int x, int y, int w, String labelKey,
      int percent) {
    extractor.text(font, Component.translatable(Enclosures.tk(labelKey)), x, y, COL_LABEL, false);
    String text = percent + "%";
    extractor.text(font, text, x + w - font.width(text), y, scoreColour(percent), false);
    int barY = y + 10;
    extractor.fill(x, barY, x + w, barY + 4, COL_TRACK);
    int filled = w * percent / 100;
    extractor.fill(x, barY, x + Math.max(0, Math.min(w, filled)), barY + 4, scoreColour(percent));
  }

  /**
   * Each '#' becomes a single 1x1 pixel fill; any other character is left transparent.
   */
  private static void drawIcon(GuiGraphicsExtractor extractor, String[] rows, int x, int y, int colour) {
    for (int row = 0; row < rows.length; row++) {
      String line = rows[row];
      for (int col = 0; col < line.length(); col++) {
        if (line.charAt(col) == '#') {
          extractor.fill(x + col, y + row, x + col + 1, y + row + 1, colour);
        }
      }
    }
  }

  /**
   * Four 1 px strips drawn inside the rectangle's bounds, so the border does not enlarge it.
   */
  private static void drawBorder(GuiGraphicsExtractor extractor, int x, int y, int w, int h,
      int colour) {
    extractor.fill(x, y, x + w, y + 1, colour);
    extractor.fill(x, y + h - 1, x + w, y + h, colour);
    extractor.fill(x, y, x + 1, y + h, colour);
    extractor.fill(x + w - 1, y, x + w, y + h, colour);
  }

  /**
   * Scales each colour channel and forces full alpha; 0xFF5FD1A8 at 0.22 gives 0xFF142D24, since
   * 95, 209 and 168 truncate to 20, 45 and 36.
   */
  private static int dim(int rgb, float factor) {
    int red = (int) (((rgb >> 16) & 0xFF) * factor);
    int green = (int) (((rgb >> 8) & 0xFF) * factor);
    int blue = (int) ((rgb & 0xFF) * factor);
    return 0xFF000000 | (red << 16) | (green << 8) | blue;
  }

  /**
   * Returns the component unchanged if it fits or the limit is 8 px or less; otherwise it cuts the
   * plain text to maxWidth - 8 and appends "...", which drops the original styling.
   */
  private Component trim(Component component, int maxWidth) {
    String plain = component.getString();
    if (maxWidth <= 8 || font.width(plain) <= maxWidth) {
      return component;
    }
    return Component.literal(font.plainSubstrByWidth(plain, maxWidth - 8) + "...");
  }

  /**
   * Three states: power not required, online, or offline.
   */
  private Component powerLabel() {
    if (!snapshot.powerRequired) {
      return Component.translatable(Enclosures.tk("power.not_required"));
    }
    return Component.translatable(Enclosures.tk(snapshot.powered ? "power.online" : "power.offline"));
  }

  private int powerColour() {
    if (!snapshot.powerRequired) {
      return COL_LABEL;
    }
    return snapshot.powered ? 0xFF5FD1A8 : 0xFFC94F4F;
  }

  /**
   * Uses the same thresholds as scoreColour, so the band word and the score colour always agree;
   * 80 gives "good", shown in 0xFF9BD17A.
   */
  private String qualityBand() {
    int score = snapshot.qualityOverall;
    if (score >= 90) {
      return "excellent";
    }
    if (score >= 75) {
      return "good";
    }
    if (score >= 50) {
      return "fair";
    }
    if (score >= 25) {
      return "poor";
    }
    return "critical";
  }

  /**
   * Five bands at 90, 75, 50 and 25; anything below 25, including negatives, is red.
   */
  private static int scoreColour(int percent) {
    if (percent >= 90) {
      return 0xFF5FD1A8;
    }
    if (percent >= 75) {
      return 0xFF9BD17A;
    }
    if (percent >= 50) {
      return 0xFFD1B23F;
    }
    if (percent >= 25) {
      return 0xFFD1743F;
    }
    return 0xFFC94F4F;
  }

  /**
   * Each icon is 8 rows of 8 characters, drawn by drawIcon as an 8x8 pixel glyph.
   */
  private static final String[] ICON_SECURITY = {
      ".######.",
      ".#....#.",
      ".#....#.",
      ".#....#.",
      "..#..#..",
      "..#..#..",
      "...##...",
      "........",
  };

  private static final String[] ICON_HABITAT = {
      "......#.",
      "....###.",
      "..#####.",
      ".######.",
      ".#####..",
      ".###....",
      ".#......",
      "........",
  };

  private static final String[] ICON_POPULATION = {
      "...##...",
      "..####..",
      ".######.",
      "..####..",
      ".#.##.#.",
      ".#.##.#.",
      "........",
      "........",
  };

  private static final String[] ICON_QUALITY = {
      "...##...",
      "..####..",
      "########",
      ".######.",
      "..####..",
      ".##..##.",
      "##....##",
      "........",
  };

  private static final String[] ICON_ALERT = {
      "...##...",
      "..####..",
      "..####..",
      ".######.",
      ".######.",
      "########",
      "........",
      "...##...",
  };
}
