/*
 * A client screen where the player chooses which party members go out, and in what order, for the
 * battle request named by requestId. The party is read from Cobblemon client storage into
 * PartyEntry records, and left clicks on the party row add or remove entries in orderedEntries, up
 * to requiredTeamSize. Each frame rebuilds DisplayTile lists for the opponent, order and party
 * rows from that shared state and draws them as three stacked sections above a footer. Start sends
 * the chosen UUIDs in a response packet, while Cancel or Escape sends a cancel packet; both then
 * call method_25419. contentX, contentY and requiredTeamSize are only assigned in method_25426, so
 * drawing and hit tests use the values from its last run and are zero before it.
 */
package com.pelnevio.battles.client;

import com.pelnevio.battles.net.ApsBattleTeamOrderCancelPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderResponsePacket;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.gui.ProfileTransformType;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Draws everything itself with fills, outlines and text rather than child widgets, so mouse hit
 * tests repeat the same geometry helpers that rendering uses.
 */
public class ApsBattleTeamOrderScreen extends class_437 {
    private static final int PANEL_WIDTH = 242;
    private static final int PANEL_HEIGHT = 222;
    private static final int SLOT_WIDTH = 24;
    private static final int SLOT_HEIGHT = 24;
    private static final int SLOT_GAP = 6;
    private static final int HEADER_HEIGHT = 38;
    private static final int SECTION_HEADER_HEIGHT = 10;
    private static final int SECTION_HEIGHT = 50;
    private static final int SECTION_SPACING = 6;
    private static final int BUTTON_WIDTH = 72;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int PORTRAIT_Y_OFFSET = 6;
    private static final float PORTRAIT_SCALE = 9.0F;
    private static final float SLOT_NAME_SCALE = 0.46F;
    /**
     * Each icon draw passes a copy of this quaternion, so the shared constant keeps its
     * construction value.
     */
    private static final Quaternionf PROFILE_ROTATION = new Quaternionf().rotationXYZ((float) Math.PI * 2F, -0.19634955F, 0.0F);

    /**
     * Sent back in both the response and the cancel packet so the receiver can match the answer to
     * its request; matchesRequest compares against it.
     */
    private final UUID requestId;
    private final BattleFormat battleFormat;
    private final String opponentName;
    private final boolean teamPreviewEnabled;
    /**
     * Immutable copy, drawn only when teamPreviewEnabled is true and only up to its first six
     * members.
     */
    private final List<RenderablePokemon> opponentPreview;
    /**
     * Switches the header strip and active footer buttons to the alternate palette.
     */
    private final boolean tournamentTheme;
    /**
     * Party members in storage order with null slots dropped; slot index i on the party row maps
     * to partyEntries.get(i).
     */
    private final List<PartyEntry> partyEntries;
    /**
     * Picks in send-out order, holding the same PartyEntry instances as partyEntries, so indexOf
     * finds them; its size never grows past requiredTeamSize.
     */
    private final List<PartyEntry> orderedEntries = new ArrayList<>();

    private int contentX;
    private int contentY;
    private int requiredTeamSize;

    public ApsBattleTeamOrderScreen(
            UUID requestId,
            BattleFormat battleFormat,
            String opponentName,
            boolean teamPreviewEnabled,
            List<RenderablePokemon> opponentPreview,
            boolean tournamentTheme
    ) {
        // The public path always loads the party from the client storage at construction time.
        this(requestId, battleFormat, opponentName, teamPreviewEnabled, opponentPreview, tournamentTheme, loadPartyEntries());
    }

    private ApsBattleTeamOrderScreen(
            UUID requestId,
            BattleFormat battleFormat,
            String opponentName,
            boolean teamPreviewEnabled,
            List<RenderablePokemon> opponentPreview,
            boolean tournamentTheme,
            List<PartyEntry> partyEntries
    ) {
        super(class_2561.method_43470("Battle Order"));
        this.requestId = requestId;
        this.battleFormat = battleFormat;
        this.opponentName = opponentName;
        this.teamPreviewEnabled = teamPreviewEnabled;
        // List.copyOf rejects null elements, so a preview list with a null entry throws here.
        this.opponentPreview = List.copyOf(opponentPreview);
        this.tournamentTheme = tournamentTheme;
        this.partyEntries = List.copyOf(partyEntries);
    }

    /**
     * Builds a stand-alone screen that shows the local party as the opponent, with preview on, the
     * plain theme and a fresh random requestId, so its packets name a request no one else holds.
     */
    public static ApsBattleTeamOrderScreen preview(BattleFormat battleFormat, String opponentName) {
        List<PartyEntry> localParty = loadPartyEntries();
        List<RenderablePokemon> preview = localParty.stream()
                .map(PartyEntry::renderable)
                .toList();
        return new ApsBattleTeamOrderScreen(
                UUID.randomUUID(),
                battleFormat,
                opponentName,
                true,
                preview,
                false,
                localParty
        );
    }

    public boolean matchesRequest(UUID otherRequestId) {
        return this.requestId.equals(otherRequestId);
    }

    @Override
    protected void method_25426() {
        // The team size is 4 only when the rule set holds exactly that rule string, otherwise 6;
        // it is then capped by party size, so a 4-rule format with a 3-member party needs 3 picks.
        int maxTeamSize = battleFormat.getRuleSet().contains("Picked Team Size = 4") ? 4 : 6;
        // With an empty party this is 0, so Start is active from the first frame and submits an
        // empty list.
        requiredTeamSize = Math.min(maxTeamSize, partyEntries.size());
        // Example with field_22789 of 400: contentX is (400 - 242) / 2 = 79; contentY uses the
        // same split on field_22790 but never drops below 12.
        contentX = (this.field_22789 - PANEL_WIDTH) / 2;
        contentY = Math.max(12, (this.field_22790 - PANEL_HEIGHT) / 2);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xB00A1018);
        renderPanel(guiGraphics);
        renderHeader(guiGraphics);
        renderHeaderDivider(guiGraphics);
        // Sections are drawn in fixed order top to bottom, and the tooltip comes last so it lies
        // over every section.
        renderSection(guiGraphics, mouseX, mouseY, partialTick, "Opponent", opponentName, opponentSectionY(), buildOpponentTiles());
        renderSection(guiGraphics, mouseX, mouseY, partialTick, "Your Order",
                orderedEntries.size() + "/" + requiredTeamSize + " selected", orderSectionY(), buildOrderTiles());
        renderSection(guiGraphics, mouseX, mouseY, partialTick, "Your Party", "Click icons to add or remove", partySectionY(), buildPartyTiles());
        renderFooter(guiGraphics, mouseX, mouseY);
        renderConditionsTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons go straight to the superclass.
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }

        // Hit testing uses the same slotYForSection and slotX as the party row's drawing, so click
        // areas match the drawn slots.
        int partyY = slotYForSection(partySectionY());
        // Party members past the sixth have no drawn slot and cannot be clicked.
        for (int i = 0; i < Math.min(6, partyEntries.size()); i++) {
            if (contains(mouseX, mouseY, slotX(i), partyY, SLOT_WIDTH, SLOT_HEIGHT)) {
                togglePartyEntry(i);
                return true;
            }
        }

        if (contains(mouseX, mouseY, closeButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            cancelOrderSelection();
            return true;
        }

        // A click on Start with too few picks is not consumed here and falls through to the
        // superclass.
        if (contains(mouseX, mouseY, startButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT) && orderedEntries.size() == requiredTeamSize) {
            submitOrder();
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape counts as Cancel and sends the cancel packet instead of leaving through the
        // superclass key handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            cancelOrderSelection();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void renderPanel(class_332 guiGraphics) {
        guiGraphics.method_25294(contentX, contentY, contentX + PANEL_WIDTH, contentY + PANEL_HEIGHT, 0xFF16212E);
        guiGraphics.method_49601(contentX, contentY, PANEL_WIDTH, PANEL_HEIGHT, 0xFF385069);
    }

    private void renderHeader(class_332 guiGraphics) {
        int top = contentY;
        int left = contentX;
        int right = contentX + PANEL_WIDTH;

        guiGraphics.method_25294(left, top, right, top + 22, tournamentTheme ? 0xFF6B5423 : 0xFF294766);
        guiGraphics.method_25294(left, top + 22, right, top + 23, tournamentTheme ? 0xFFE1BE69 : 0xFF79AEE3);
        guiGraphics.method_25303(this.field_22793, "Choose Send-Out Order", left + 8, top + 6, 0xFFFFFFFF);

        // Right-aligned 8 pixels from the panel edge by subtracting the measured text width.
        String status = orderedEntries.size() == requiredTeamSize ? "Ready" : "Pick " + requiredTeamSize;
        guiGraphics.method_51433(this.field_22793, status, right - 8 - this.field_22793.method_1727(status), top + 7, 0xFFD0DCEC, false);
        guiGraphics.method_51433(this.field_22793, "Battle Conditions", left + 8, top + 27, 0xFF9FD7FF, false);
    }

    private void renderHeaderDivider(class_332 guiGraphics) {
        // The divider sits 3 pixels above the header's bottom edge, so at contentY + 35.
        int y = contentY + HEADER_HEIGHT - 3;
        guiGraphics.method_25294(contentX + 8, y, contentX + PANEL_WIDTH - 8, y + 1, 0xFF46637E);
    }

    private void renderSection(
            class_332 guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick,
            String title,
            String subtitle,
            int y,
            List<DisplayTile> tiles
    ) {
        int left = contentX;
        int right = contentX + PANEL_WIDTH;

        guiGraphics.method_25294(left, y, right, y + SECTION_HEIGHT, 0xCC142130);
        guiGraphics.method_49601(left, y, PANEL_WIDTH, SECTION_HEIGHT, 0xFF2B4259);
        guiGraphics.method_51433(this.field_22793, title, left + 8, y + 3, 0xFFF2F7FE, false);
        drawSectionSubtitle(guiGraphics, subtitle, y + 3);

        int slotY = slotYForSection(y);
        // Every section draws six slots; lists shorter than six are padded with empty tiles, which
        // show a dash and no name.
        for (int i = 0; i < 6; i++) {
            int slotX = slotX(i);
            DisplayTile tile = i < tiles.size() ? tiles.get(i) : DisplayTile.emptyTile();
            renderSlot(guiGraphics, tile, slotX, slotY, mouseX, mouseY, partialTick);
        }

        // Names are drawn in a second pass so they sit above every portrait
        for (int i = 0; i < 6; i++) {
            int slotX = slotX(i);
            DisplayTile tile = i < tiles.size() ? tiles.get(i) : DisplayTile.emptyTile();
            // Names sit at y + 35, below the slot that ends at y + 13 + 24 = y + 37, which the
            // scaled text overlaps slightly.
            drawSlotName(guiGraphics, tile.displayName(), slotX, y + 35);
        }
    }

    private void renderSlot(class_332 guiGraphics, DisplayTile tile, int x, int y, int mouseX, int mouseY, float partialTick) {
        int fill = tile.selected() ? 0xFF335878 : 0xFF203244;
        int border = tile.selected() ? 0xFF91CCFF : 0xFF476177;

        guiGraphics.method_25294(x, y, x + SLOT_WIDTH, y + SLOT_HEIGHT, fill);
        guiGraphics.method_49601(x, y, SLOT_WIDTH, SLOT_HEIGHT, border);

        // Tiles without a model show "?" for the hidden opponent team and "-" for empty slots.
        if (tile.renderable() != null) {
            drawPokemonIcon(guiGraphics, tile.renderable(), x + SLOT_WIDTH / 2, y + PORTRAIT_Y_OFFSET, partialTick);
        } else {
            String mark = tile.unknown() ? "?" : "-";
            int markWidth = this.field_22793.method_1727(mark);
            guiGraphics.method_51433(this.field_22793, mark, x + (SLOT_WIDTH - markWidth) / 2, y + 7, 0xFFD7E2EF, false);
        }

        // orderIndex is 1-based, and 0 means no badge; the badge width is the digit width plus 4
        // and sits 2 pixels in from the slot's right edge.
        if (tile.orderIndex() > 0) {
            String badge = Integer.toString(tile.orderIndex());
            int badgeWidth = this.field_22793.method_1727(badge) + 4;
            int badgeX = x + SLOT_WIDTH - badgeWidth - 2;
            guiGraphics.method_25294(badgeX, y + 2, badgeX + badgeWidth, y + 10, 0xE0000000);
            guiGraphics.method_51433(this.field_22793, badge, badgeX + 2, y + 2, 0xFFFFFFFF, false);
        }

        // Only party tiles are interactive, so the white hover outline marks just the clickable
        // row.
        if (tile.interactive() && mouseX >= x && mouseX < x + SLOT_WIDTH && mouseY >= y && mouseY < y + SLOT_HEIGHT) {
            guiGraphics.method_49601(x - 1, y - 1, SLOT_WIDTH + 2, SLOT_HEIGHT + 2, 0xFFFFFFFF);
        }
    }

    private void drawPokemonIcon(class_332 guiGraphics, RenderablePokemon pokemon, int centerX, int baseY, float partialTick) {
        guiGraphics.method_51448().method_22903();
        // The model is placed at the slot's horizontal centre and PORTRAIT_Y_OFFSET below its top,
        // with 210 on the third axis of the translation.
        guiGraphics.method_51448().method_46416(centerX, baseY, 210.0F);

        // A fresh FloatingState per draw, seeded with the pokemon's aspects, so no state carries
        // over between tiles or frames.
        FloatingState state = new FloatingState();
        state.setCurrentAspects(pokemon.getAspects());
        PokemonGuiUtilsKt.drawProfilePokemon(
                pokemon,
                guiGraphics.method_51448(),
                new Quaternionf(PROFILE_ROTATION),
                PoseType.PROFILE,
                state,
                partialTick,
                PORTRAIT_SCALE,
                ProfileTransformType.PROFILE,
                true,
                1.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0F,
                0.0F,
                13
        );

        // Paired with the call before the translation so the offset does not reach later drawing.
        guiGraphics.method_51448().method_22909();
    }

    private void renderFooter(class_332 guiGraphics, int mouseX, int mouseY) {
        // Cancel is always active, while Start is active only when the pick count equals
        // requiredTeamSize, matching the click rule.
        drawFooterButton(guiGraphics, closeButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT, "Cancel",
                contains(mouseX, mouseY, closeButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT), true);
        drawFooterButton(guiGraphics, startButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT, "Start",
                contains(mouseX, mouseY, startButtonX(), footerY(), BUTTON_WIDTH, BUTTON_HEIGHT),
                orderedEntries.size() == requiredTeamSize);
    }

    private void drawFooterButton(
            class_332 guiGraphics,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean hovered,
            boolean active
    ) {
        int fill = active ? 0xFF425A72 : 0xFF2B3642;
        int border = active ? 0xFFB4C6D8 : 0xFF556576;
        // Tournament colours replace the default ones only for active buttons; inactive buttons
        // keep the grey palette in both themes.
        if (tournamentTheme && active) {
            fill = 0xFF7D6124;
            border = 0xFFE1BE69;
        }
        // Hover brightening applies only to active buttons, so a disabled Start shows no hover
        // change.
        if (hovered && active) {
            fill = tournamentTheme ? 0xFF96752F : 0xFF536F8B;
        }

        guiGraphics.method_25294(x, y, x + width, y + height, fill);
        guiGraphics.method_49601(x, y, width, height, border);
        int textWidth = this.field_22793.method_1727(label);
        int textColor = active ? 0xFFFFFFFF : 0xFF94A1AE;
        guiGraphics.method_51433(this.field_22793, label, x + (width - textWidth) / 2, y + 6, textColor, false);
    }

    private void drawSectionSubtitle(class_332 guiGraphics, String subtitle, int y) {
        // The subtitle is wrapped to 100 pixels and placed so that column ends 8 pixels inside the
        // panel's right edge, at contentX + 134.
        int maxWidth = 100;
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(subtitle), maxWidth);
        int x = contentX + PANEL_WIDTH - maxWidth - 8;
        // Only the first wrapped line fits in the section header
        for (int i = 0; i < Math.min(1, lines.size()); i++) {
            guiGraphics.method_51430(this.field_22793, lines.get(i), x, y, 0xFFA7B8CA, false);
        }
    }

    private void drawSlotName(class_332 guiGraphics, String text, int x, int y) {
        if (text == null || text.isBlank()) {
            return;
        }
        // The width is measured unscaled and then multiplied: text 40 pixels wide becomes 18,
        // giving drawX = x + 3; text 60 pixels wide becomes 28, and the negative offset is
        // clamped, so it starts at x and overhangs to the right.
        int scaledWidth = Math.round(this.field_22793.method_1727(text) * SLOT_NAME_SCALE);
        int drawX = x + Math.max(0, (SLOT_WIDTH - scaledWidth) / 2);
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(drawX, y, 0.0F);
        guiGraphics.method_51448().method_22905(SLOT_NAME_SCALE, SLOT_NAME_SCALE, 1.0F);
        guiGraphics.method_51433(this.field_22793, text, 0, 0, 0xFFD9E5F1, false);
        guiGraphics.method_51448().method_22909();
    }

    private void renderConditionsTooltip(class_332 guiGraphics, int mouseX, int mouseY) {
        // The hover area matches the "Battle Conditions" label drawn in renderHeader, as wide as
        // that text and 9 pixels tall from contentY + 26.
        int x = contentX + 8;
        int y = contentY + 26;
        int width = this.field_22793.method_1727("Battle Conditions");
        if (!contains(mouseX, mouseY, x, y, width, 9)) {
            return;
        }

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("Type: " + battleFormat.getBattleType().getName()));
        lines.add(class_2561.method_43470("Team size: " + requiredTeamSize));
        // An adjust level of -1 is shown as "Current levels"; any other value is printed as a
        // number.
        lines.add(class_2561.method_43470("Level: " + (battleFormat.getAdjustLevel() == -1 ? "Current levels" : battleFormat.getAdjustLevel())));
        // Each rule gets its own line, so a long rule set gives a tall tooltip.
        if (battleFormat.getRuleSet().isEmpty()) {
            lines.add(class_2561.method_43470("Rules: None"));
        } else {
            lines.add(class_2561.method_43470("Rules:"));
            for (String rule : battleFormat.getRuleSet()) {
                lines.add(class_2561.method_43470("- " + rule));
            }
        }
        guiGraphics.method_51434(this.field_22793, lines, mouseX, mouseY);
    }

    private void togglePartyEntry(int index) {
        // Guards direct calls; the click loop already limits the index to the drawn slots.
        if (index < 0 || index >= partyEntries.size()) {
            return;
        }

        PartyEntry entry = partyEntries.get(index);
        // A second click on a picked member removes it, and later picks move up one place, so
        // their badges shift down by one.
        int existing = orderedEntries.indexOf(entry);
        if (existing >= 0) {
            orderedEntries.remove(existing);
            return;
        }

        // When the order is full, clicking an unpicked member does nothing; one must be removed
        // first.
        if (orderedEntries.size() < requiredTeamSize) {
            orderedEntries.add(entry);
        }
    }

    private void submitOrder() {
        // Repeats the Start click check so this method never sends a short or overlong order.
        if (orderedEntries.size() != requiredTeamSize) {
            return;
        }

        // Only UUIDs are sent, in pick order, so the first pick is the first send-out.
        List<UUID> orderedPokemon = orderedEntries.stream().map(PartyEntry::uuid).toList();
        ClientPlayNetworking.send(
                new ApsBattleTeamOrderResponsePacket(requestId, orderedPokemon)
        );
        this.method_25419();
    }

    private void cancelOrderSelection() {
        ClientPlayNetworking.send(
                new ApsBattleTeamOrderCancelPacket(requestId)
        );
        this.method_25419();
    }

    private int slotX(int index) {
        // With the current constants the row is 6 * 24 + 5 * 6 = 174 pixels wide and starts 34
        // pixels in, so slot 2 is at contentX + 34 + 2 * 30 = contentX + 94.
        int rowWidth = 6 * SLOT_WIDTH + 5 * SLOT_GAP;
        int rowStart = contentX + (PANEL_WIDTH - rowWidth) / 2;
        return rowStart + index * (SLOT_WIDTH + SLOT_GAP);
    }

    private int opponentSectionY() {
        // Sections step by SECTION_HEIGHT + SECTION_SPACING: opponent at contentY + 44, order at +
        // 100 and party at + 156.
        return contentY + HEADER_HEIGHT + SECTION_SPACING;
    }

    private int orderSectionY() {
        return opponentSectionY() + SECTION_HEIGHT + SECTION_SPACING;
    }

    private int partySectionY() {
        return orderSectionY() + SECTION_HEIGHT + SECTION_SPACING;
    }

    private int slotYForSection(int sectionY) {
        // Slots start 13 pixels below a section's top, under its title line.
        return sectionY + SECTION_HEADER_HEIGHT + 3;
    }

    private int footerY() {
        // The footer buttons are 20 pixels tall and sit 5 pixels above the panel bottom, at
        // contentY + 197.
        return contentY + PANEL_HEIGHT - BUTTON_HEIGHT - 5;
    }

    private int closeButtonX() {
        return contentX + 16;
    }

    private int startButtonX() {
        return contentX + PANEL_WIDTH - BUTTON_WIDTH - 16;
    }

    private boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private List<DisplayTile> buildOpponentTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        // With preview off, six "???" tiles show regardless of the opponent's actual team size.
        if (!teamPreviewEnabled) {
            for (int i = 0; i < 6; i++) {
                tiles.add(DisplayTile.unknownTile());
            }
            return tiles;
        }

        for (int i = 0; i < Math.min(6, opponentPreview.size()); i++) {
            RenderablePokemon renderable = opponentPreview.get(i);
            // Opponent tiles are never selected, numbered or clickable, and they are labelled with
            // the species name.
            tiles.add(new DisplayTile(renderable, false, false, 0, false, displayName(renderable)));
        }
        return tiles;
    }

    private List<DisplayTile> buildOrderTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        for (int i = 0; i < orderedEntries.size(); i++) {
            PartyEntry entry = orderedEntries.get(i);
            // The order row numbers tiles 1 up to the pick count and marks all of them selected,
            // but they cannot be clicked; removal happens on the party row.
            tiles.add(new DisplayTile(entry.renderable(), true, false, i + 1, false, entry.name()));
        }
        return tiles;
    }

    private List<DisplayTile> buildPartyTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        for (PartyEntry entry : partyEntries) {
            // indexOf returns -1 for unpicked members, so orderIndex + 1 is 0 and no badge is
            // drawn; the second pick gets index 1 and badge "2".
            int orderIndex = orderedEntries.indexOf(entry);
            tiles.add(new DisplayTile(entry.renderable(), orderIndex >= 0, false, orderIndex + 1, true, entry.name()));
        }
        return tiles;
    }

    private String displayName(RenderablePokemon pokemon) {
        return pokemon.getSpecies().getTranslatedName().getString();
    }

    /**
     * Reads the party from the Cobblemon client storage at call time, so the screen does not see
     * party changes made after it is built.
     */
    private static List<PartyEntry> loadPartyEntries() {
        List<PartyEntry> entries = new ArrayList<>();
        var party = CobblemonClient.INSTANCE.getStorage().getParty();
        for (Pokemon pokemon : party) {
            // Empty party slots are skipped, so entry indexes can differ from storage slot
            // numbers.
            if (pokemon == null) {
                continue;
            }
            entries.add(new PartyEntry(pokemon.getUuid(), pokemon.getDisplayName(false).getString(), pokemon.asRenderablePokemon()));
        }
        return entries;
    }

    /**
     * A record, so indexOf and equality compare all three components.
     */
    private record PartyEntry(UUID uuid, String name, RenderablePokemon renderable) {
    }

    /**
     * Per-frame view data for one slot: selected controls the highlight colours, unknown picks "?"
     * over "-", orderIndex above 0 adds a badge and interactive enables the hover outline.
     */
    private record DisplayTile(
            RenderablePokemon renderable,
            boolean selected,
            boolean unknown,
            int orderIndex,
            boolean interactive,
            String displayName
    ) {
        private static DisplayTile emptyTile() {
            // The empty name makes drawSlotName skip the label.
            return new DisplayTile(null, false, false, 0, false, "");
        }

        private static DisplayTile unknownTile() {
            return new DisplayTile(null, false, true, 0, false, "???");
        }
    }
}
