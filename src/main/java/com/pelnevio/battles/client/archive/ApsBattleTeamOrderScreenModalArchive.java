/*
 * A pre-battle modal where the client player picks which party Pokémon to send out, and in what
 * order, then answers the server with their UUIDs under the given request id. The local party is
 * snapshotted when the screen is built. Init lays out the panel and puts invisible clickable
 * buttons over the party slots, and each click toggles an entry in orderedEntries. Every frame the
 * tile and legend lists are rebuilt from that list, and Start is enabled only when its size equals
 * requiredTeamSize. Submitting sends the response packet and closes the screen.
 */
package com.pelnevio.battles.client.archive;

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
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.joml.Quaternionf;

public class ApsBattleTeamOrderScreenModalArchive extends class_437 {
    private static final int PANEL_WIDTH = 214;
    private static final int PANEL_HEIGHT = 236;
    private static final int SLOT_SIZE = 22;
    private static final int SLOT_GAP = 4;
    private static final int SECTION_INSET = 10;
    private static final int SECTION_WIDTH = PANEL_WIDTH - (SECTION_INSET * 2);
    private static final int ROW_X_OFFSET = 19;
    /**
     * Shared model rotation in radians for the icons; drawPokemonIcon passes a new copy each call,
     * so this constant is never handed out.
     */
    private static final Quaternionf PROFILE_ROTATION = new Quaternionf().rotationXYZ(0.18f, 2.72f, 0.0f);

    private final UUID requestId;
    private final BattleFormat battleFormat;
    private final String opponentName;
    private final boolean teamPreviewEnabled;
    private final List<RenderablePokemon> opponentPreview;
    private final List<PartyEntry> partyEntries;
    /**
     * The only state that clicks change. Its order is the send-out order, and init never clears
     * it, so a selection survives a re-layout.
     */
    private final List<PartyEntry> orderedEntries = new ArrayList<>();

    private int panelX;
    private int panelY;
    /**
     * Set in init; ranges from 0 up to min(4 or 6, party size).
     */
    private int requiredTeamSize;
    private class_4185 startButton;

    public ApsBattleTeamOrderScreenModalArchive(
            UUID requestId,
            BattleFormat battleFormat,
            String opponentName,
            boolean teamPreviewEnabled,
            List<RenderablePokemon> opponentPreview
    ) {
        // The party is read from the client's storage here, at construction, not at init.
        this(requestId, battleFormat, opponentName, teamPreviewEnabled, opponentPreview, loadPartyEntries());
    }

    private ApsBattleTeamOrderScreenModalArchive(
            UUID requestId,
            BattleFormat battleFormat,
            String opponentName,
            boolean teamPreviewEnabled,
            List<RenderablePokemon> opponentPreview,
            List<PartyEntry> partyEntries
    ) {
        super(class_2561.method_43470("Battle Order"));
        this.requestId = requestId;
        this.battleFormat = battleFormat;
        this.opponentName = opponentName;
        this.teamPreviewEnabled = teamPreviewEnabled;
        // List.copyOf takes immutable snapshots and throws on null elements; loadPartyEntries
        // already drops null party slots.
        this.opponentPreview = List.copyOf(opponentPreview);
        this.partyEntries = List.copyOf(partyEntries);
    }

    /**
     * Builds a screen with no server request behind it: a random request id, preview turned on,
     * and the local party standing in for the opponent. One snapshot feeds both lists.
     */
    public static ApsBattleTeamOrderScreenModalArchive preview(BattleFormat battleFormat, String opponentName) {
        List<PartyEntry> localParty = loadPartyEntries();
        List<RenderablePokemon> preview = localParty.stream()
                .map(PartyEntry::renderable)
                .toList();
        return new ApsBattleTeamOrderScreenModalArchive(
                UUID.randomUUID(),
                battleFormat,
                opponentName,
                true,
                preview,
                localParty
        );
    }

    @Override
    protected void method_25426() {
        // Centres the panel. For example, width 854 gives (854-214)/2 = 320.
        this.panelX = (this.field_22789 - PANEL_WIDTH) / 2;
        // Clamped to 8 so the header stays visible on short windows: a height of 240 gives
        // (240-236)/2 = 2, which becomes 8.
        this.panelY = Math.max(8, (this.field_22790 - PANEL_HEIGHT) / 2);
        // Four when the rule set has that exact string, otherwise six, then capped by party size.
        // A three-member party under the four rule needs 3.
        this.requiredTeamSize = Math.min(this.battleFormat.getRuleSet().contains("Picked Team Size = 4") ? 4 : 6, partyEntries.size());

        // Party buttons are added before Close and Start.
        addPartyButtons();

        int buttonY = panelY + PANEL_HEIGHT - 24;
        int buttonWidth = 70;
        int startWidth = 78;
        int gap = 10;
        int closeX = panelX + 14;
        int startX = panelX + PANEL_WIDTH - 14 - startWidth;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
                .method_46434(closeX, buttonY, buttonWidth, 20)
                .method_46431());

        this.startButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Start"), button -> submitOrder())
                .method_46434(startX, buttonY, startWidth, 20)
                .method_46431());

        // Shrink the start button if it would crowd the close button
        if (startX < closeX + buttonWidth + gap) {
            startButton.method_25358(68);
            // Re-anchors the narrowed button so its right edge stays 14 px inside the panel.
            startButton.method_46421(panelX + PANEL_WIDTH - 14 - 68);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Translucent dim over the whole window, drawn before the panel so the panel sits on top.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0101620);
        renderPanel(context);
        renderSections(context, mouseX, mouseY, delta);
        if (startButton != null) {
            // Recomputed every frame before super draws the widgets, so Start greys out or lights
            // up as soon as the selection changes.
            startButton.field_22763 = orderedEntries.size() == requiredTeamSize;
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        // Returns false for the screen's pause query, so the game keeps running while the order is
        // chosen.
        return false;
    }

    private void renderPanel(class_332 context) {
        int right = panelX + PANEL_WIDTH;
        int bottom = panelY + PANEL_HEIGHT;

        // Fills run from back to front: panel body, header band, then a one-pixel accent line
        // under the header.
        context.method_25294(panelX, panelY, right, bottom, 0xFF16212E);
        context.method_25294(panelX, panelY, right, panelY + 26, 0xFF294766);
        context.method_25294(panelX, panelY + 26, right, panelY + 27, 0xFF79AEE3);
        context.method_49601(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3B536B);
        context.method_25303(this.field_22793, "Choose Send-Out Order", panelX + SECTION_INSET, panelY + 9, 0xFFFFFFFF);
        context.method_51433(this.field_22793, "Click party icons to add or remove.", panelX + SECTION_INSET, panelY + 17, 0xFFD1E0F0, false);
    }

    private void renderSections(class_332 context, int mouseX, int mouseY, float delta) {
        // Three 58-px sections, with their tops 68 px apart.
        int opponentY = panelY + 34;
        int orderY = panelY + 102;
        int partyY = panelY + 170;

        drawSection(context, "Opponent", opponentName, opponentY);
        drawIconStrip(context, rowX(), opponentY + 16, buildOpponentTiles(), mouseX, mouseY, delta, false);
        drawWrappedLegend(context, buildOpponentLegend(), opponentY + 42);

        drawSection(context, "Your Order", orderedEntries.size() + "/" + requiredTeamSize + " selected", orderY);
        drawIconStrip(context, rowX(), orderY + 16, buildOrderTiles(), mouseX, mouseY, delta, false);
        drawWrappedLegend(context, buildOrderLegend(), orderY + 42);

        drawSection(context, "Your Party", "Click again to remove", partyY);
        drawIconStrip(context, rowX(), partyY + 16, buildPartyTiles(), mouseX, mouseY, delta, true);
        drawWrappedLegend(context, buildPartyLegend(), partyY + 42);
    }

    private void drawSection(class_332 context, String title, String subtitle, int y) {
        int left = panelX + SECTION_INSET;
        context.method_25294(left, y, left + SECTION_WIDTH, y + 58, 0xFF1D2A39);
        context.method_49601(left, y, SECTION_WIDTH, 58, 0xFF31465A);
        context.method_51433(this.field_22793, title, left + 6, y + 4, 0xFFF1F7FF, false);
        context.method_51433(this.field_22793, subtitle, left + 54, y + 4, 0xFF9DB3C8, false);
    }

    private void drawIconStrip(
            class_332 context,
            int x,
            int y,
            List<DisplayTile> tiles,
            int mouseX,
            int mouseY,
            float delta,
            boolean interactive
    ) {
        // Always draws six slots, whatever the list length. Missing tiles render as empty "-"
        // slots, and tiles past the sixth are never shown.
        for (int i = 0; i < 6; i++) {
            // Slots step 26 px apart, so slot 5 starts at x+130 and ends at x+152.
            int slotX = x + (i * (SLOT_SIZE + SLOT_GAP));
            DisplayTile tile = i < tiles.size() ? tiles.get(i) : DisplayTile.emptyTile();

            int fillColor = tile.selected ? 0xFF35597D : 0xFF26384A;
            context.method_25294(slotX, y, slotX + SLOT_SIZE, y + SLOT_SIZE, fillColor);
            context.method_49601(slotX, y, SLOT_SIZE, SLOT_SIZE, tile.selected ? 0xFF8CC8FF : 0xFF4A6177);

            if (tile.renderable != null) {
                drawPokemonIcon(context, tile.renderable, slotX + 11, y + SLOT_SIZE - 1, delta);
            } else {
                // A "?" marks a hidden opponent; a "-" marks an unfilled slot.
                String mark = tile.unknown ? "?" : "-";
                int textWidth = this.field_22793.method_1727(mark);
                context.method_51433(this.field_22793, mark, slotX + ((SLOT_SIZE - textWidth) / 2), y + 7, 0xFFC8D6E4, false);
            }

            // Party tiles get indexOf+1, so unordered entries carry 0 and show no badge.
            if (tile.orderIndex > 0) {
                String badge = Integer.toString(tile.orderIndex);
                context.method_25294(slotX + 14, y + 1, slotX + 21, y + 8, 0xE0000000);
                context.method_51433(this.field_22793, badge, slotX + 16, y + 1, 0xFFFFFFFF, false);
            }

            // The hover outline is drawn only on the party strip, the one strip with buttons under
            // it.
            if (interactive && mouseX >= slotX && mouseX < slotX + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) {
                context.method_49601(slotX - 1, y - 1, SLOT_SIZE + 2, SLOT_SIZE + 2, 0xFFFFFFFF);
            }
        }
    }

    private void drawPokemonIcon(class_332 context, RenderablePokemon pokemon, int centerX, int baseY, float delta) {
        // The push/pop pair keeps the translation to the icon anchor and depth 210 from leaking
        // into later drawing.
        context.method_51448().method_22903();
        context.method_51448().method_46416(centerX, baseY, 210f);

        FloatingState state = new FloatingState();
        // The model is drawn with this Pokémon's aspects.
        state.setCurrentAspects(pokemon.getAspects());

        PokemonGuiUtilsKt.drawProfilePokemon(
                pokemon,
                context.method_51448(),
                new Quaternionf(PROFILE_ROTATION),
                PoseType.PROFILE,
                state,
                delta,
                10.5f,
                ProfileTransformType.PROFILE,
                true,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                0.0f,
                0.0f,
                13
        );
        context.method_51448().method_22909();
    }

    /**
     * Wraps to 182 px (SECTION_WIDTH-12) and keeps at most two 9-px lines; any further text is
     * dropped.
     */
    private void drawWrappedLegend(class_332 context, String text, int y) {
        int maxWidth = SECTION_WIDTH - 12;
        int x = panelX + SECTION_INSET + 6;
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(text), maxWidth);
        int maxLines = 2;
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            context.method_51430(this.field_22793, lines.get(i), x, y + (i * 9), 0xFFD6E2EE, false);
        }
    }

    private void addPartyButtons() {
        // panelY+186 is partyY+16, and x and step match drawIconStrip, so each button lies exactly
        // over its drawn party slot.
        int y = panelY + 186;
        int x = rowX();
        for (int i = 0; i < Math.min(6, partyEntries.size()); i++) {
            final int index = i;
            // Added as selectable but not drawable children, so they take clicks while the icon
            // strip supplies the visuals.
            this.method_25429(class_4185.method_46430(class_2561.method_43473(), button -> togglePartyEntry(index))
                    .method_46434(x + (i * (SLOT_SIZE + SLOT_GAP)), y, SLOT_SIZE, SLOT_SIZE)
                    .method_46431());
        }
    }

    /**
     * A second click on an ordered entry removes it, and later entries shift up one place. A new
     * entry is appended only while fewer than requiredTeamSize are chosen, so extra clicks do
     * nothing.
     */
    private void togglePartyEntry(int index) {
        if (index < 0 || index >= partyEntries.size()) {
            return;
        }

        PartyEntry entry = partyEntries.get(index);
        // Record equality compares uuid, name and renderable together.
        int existing = orderedEntries.indexOf(entry);
        if (existing >= 0) {
            orderedEntries.remove(existing);
            return;
        }

        if (orderedEntries.size() < requiredTeamSize) {
            orderedEntries.add(entry);
        }
    }

    private void submitOrder() {
        // Checked again here, not just through the button's enabled state, so a mismatched list is
        // never sent.
        if (orderedEntries.size() != requiredTeamSize) {
            return;
        }

        // UUIDs keep the click order, which is the send-out order the packet reports.
        List<UUID> orderedPokemon = orderedEntries.stream()
                .map(PartyEntry::uuid)
                .toList();
        ClientPlayNetworking.send(new ApsBattleTeamOrderResponsePacket(requestId, orderedPokemon));
        method_25419();
    }

    private int rowX() {
        return panelX + ROW_X_OFFSET;
    }

    private List<DisplayTile> buildOpponentTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        // When team preview is off, the six unknown tiles are built without looking at
        // opponentPreview.
        if (!teamPreviewEnabled) {
            for (int i = 0; i < 6; i++) {
                tiles.add(DisplayTile.unknownTile());
            }
            return tiles;
        }

        for (RenderablePokemon renderable : opponentPreview) {
            tiles.add(new DisplayTile(renderable, false, false, 0));
        }
        return tiles;
    }

    private List<DisplayTile> buildOrderTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        for (int i = 0; i < orderedEntries.size(); i++) {
            PartyEntry entry = orderedEntries.get(i);
            tiles.add(new DisplayTile(entry.renderable(), true, false, i + 1));
        }
        return tiles;
    }

    private List<DisplayTile> buildPartyTiles() {
        List<DisplayTile> tiles = new ArrayList<>();
        for (PartyEntry entry : partyEntries) {
            // Marks tiles already picked and gives them their 1-based position in the order.
            tiles.add(new DisplayTile(entry.renderable(), orderedEntries.contains(entry), false, orderedEntries.indexOf(entry) + 1));
        }
        return tiles;
    }

    private String buildOpponentLegend() {
        if (!teamPreviewEnabled) {
            return "1 ???, 2 ???, 3 ???, 4 ???, 5 ???, 6 ???";
        }
        // Uses the species' translated name and keeps the first six, matching the tiles drawn.
        return buildLegendFromNames(opponentPreview.stream().limit(6).map(this::displayName).toList());
    }

    private String buildOrderLegend() {
        if (orderedEntries.isEmpty()) {
            // Handled here so the empty order shows its own message instead of the generic one
            // from buildLegendFromNames.
            return "No Pokemon selected yet.";
        }

        return buildLegendFromNames(orderedEntries.stream().map(PartyEntry::name).toList());
    }

    private String buildPartyLegend() {
        return buildLegendFromNames(partyEntries.stream().map(PartyEntry::name).toList());
    }

    /**
     * Numbers the names from 1, so ["A", "B"] becomes "1 A, 2 B".
     */
    private String buildLegendFromNames(List<String> names) {
        if (names.isEmpty()) {
            return "No Pokemon available.";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(i + 1).append(' ').append(names.get(i));
        }
        return builder.toString();
    }

    private String displayName(RenderablePokemon pokemon) {
        // Opponent legends show species names, while party legends use each Pokémon's display
        // name.
        return pokemon.getSpecies().getTranslatedName().getString();
    }

    private static List<PartyEntry> loadPartyEntries() {
        List<PartyEntry> entries = new ArrayList<>();
        for (Pokemon pokemon : CobblemonClient.INSTANCE.getStorage().getParty()) {
            // Null slots are skipped, so list indexes are packed and can differ from party slot
            // numbers.
            if (pokemon == null) {
                continue;
            }

            entries.add(new PartyEntry(
                    pokemon.getUuid(),
                    pokemon.getDisplayName(false).getString(),
                    pokemon.asRenderablePokemon()
            ));
        }
        return entries;
    }

    /**
     * Snapshot of one party member. Its equality drives indexOf and contains in the toggle and
     * tile code.
     */
    private record PartyEntry(UUID uuid, String name, RenderablePokemon renderable) {
    }

    /**
     * A null renderable draws a mark instead of a model; orderIndex 0 means no badge.
     */
    private record DisplayTile(RenderablePokemon renderable, boolean selected, boolean unknown, int orderIndex) {
        private static DisplayTile emptyTile() {
            return new DisplayTile(null, false, false, 0);
        }

        private static DisplayTile unknownTile() {
            return new DisplayTile(null, false, true, 0);
        }
    }
}
