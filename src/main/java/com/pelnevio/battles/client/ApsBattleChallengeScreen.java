/*
 * Builds, shows and submits a battle-format configuration on the client. It serves six modes:
 * sending a challenge, answering one, creating a tournament, signing up for one, starting or
 * answering a tournament match, and a preview-only test. The constructor seeds the mutable format
 * fields from an incoming challenge when there is one, and method_25426 lays out the panel and
 * applies a preset. The render methods read those fields every frame. Each click handler changes
 * the fields, usually marks the preset as custom, and calls refresh. selectedFormat turns the
 * fields into the BattleFormat that is validated against the local party and sent in the challenge
 * packets.
 */
package com.pelnevio.battles.client;

import com.pelnevio.battles.config.ApsBattlePreset;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsBattleChallengePacket;
import com.pelnevio.battles.net.ApsBattleChallengeResponsePacket;
import com.pelnevio.battles.net.ApsTournamentBattleStartPacket;
import com.pelnevio.battles.net.ApsTournamentCreateSubmitPacket;
import com.pelnevio.battles.net.ApsTournamentJoinSubmitPacket;
import com.pelnevio.battles.rules.ApsBattleRules;
import com.pelnevio.battles.rules.ApsClauseValidator;
import com.pelnevio.battles.tournament.ApsTournamentModels;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattleChallenge;
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the whole form state in instance fields and redraws everything from them each frame.
 * screenMode decides which controls accept clicks (canEditConfiguration) and which footer buttons
 * appear and what they send.
 */
public class ApsBattleChallengeScreen extends class_437 {
    /**
     * These strings go verbatim into the BattleFormat rule set. initializeClauses matches them
     * back against an incoming format, so changing one changes which clauses an incoming challenge
     * is seen to carry.
     */
    public static final String MAX_TEAM_SIZE_6 = "Max Team Size = 6";
    public static final String PICKED_TEAM_SIZE_4 = "Picked Team Size = 4";
    public static final String SLEEP_MOVES_CLAUSE = "Sleep Moves Clause";
    public static final String BATON_PASS_CLAUSE = "Baton Pass Clause";
    public static final String DRY_PASS_CLAUSE = "Dry Pass Clause";
    public static final String TERASTAL_CLAUSE = "Terastal Clause";
    public static final String ITEM_CLAUSE = "Item Clause";
    public static final String ENDLESS_BATTLE_CLAUSE = "Endless Battle Clause";
    public static final String Z_MOVE_CLAUSE = "Z-Move Clause";
    public static final String SHED_TAIL_BAN = "-Shed Tail";
    public static final String DYNAMAX_CLAUSE = "Dynamax Clause";
    public static final String EVASION_MOVES_CLAUSE = "Evasion Moves Clause";
    public static final String EVASION_ITEMS_CLAUSE = "Evasion Items Clause";
    public static final String EVASION_ABILITIES_CLAUSE = "Evasion Abilities Clause";
    public static final String OHKO_CLAUSE = "OHKO Clause";
    public static final String SPECIES_CLAUSE = "Species Clause";
    public static final String REVIVAL_BLESSING_CLAUSE = "Revival Blessing Clause";
    public static final String LAST_RESPECTS_CLAUSE = "Last Respects Clause";
    public static final String ONE_SPECIAL_POKEMON_CLAUSE = "APS One Special Pokemon Clause";

    /**
     * These are upper bounds only. method_25426 shrinks the panel to leave at least 8 px on each
     * side of the window, and every other offset below is relative to panelX/panelY.
     */
    private static final int PANEL_WIDTH = 312;
    private static final int PANEL_HEIGHT = 246;

    private static final int RULE_ROW_HEIGHT = 12;
    private static final int RULES_VISIBLE_ROWS = 4;
    private static final int RULES_BOX_X = 24;
    private static final int RULES_BOX_Y = 130;
    private static final int RULES_BOX_WIDTH = 156;
    /**
     * 12 * 4 + 12 = 60 px: four 12 px rows plus 4 px top padding and a remainder where the
     * scrollbar track ends.
     */
    private static final int RULES_BOX_HEIGHT = RULE_ROW_HEIGHT * RULES_VISIBLE_ROWS + 12;
    private static final int FOOTER_BAND_HEIGHT = 26;
    private static final int FOOTER_INSET_X = 16;
    private static final int FOOTER_BUTTON_Y_OFFSET = 4;
    private static final int CHECKBOX_WIDTH = 80;
    private static final int LEFT_PANE_RIGHT = 188;
    private static final int SIDEBAR_X = 204;
    private static final int SIDEBAR_SEPARATOR_X = 194;
    /**
     * Used by drawScaledControlText, which divides coordinates by this factor so the scaled text
     * still lands inside the unscaled control.
     */
    private static final float CONTROL_TEXT_SCALE = 0.82F;
    private static final int HEADER_HEIGHT = 34;
    private static final int HEADER_LINE_Y = 35;
    private static final int TITLE_X = 16;
    private static final int TITLE_Y = 11;
    private static final int SUBTITLE_X = 16;
    private static final int SUBTITLE_Y = 22;
    private static final int LEFT_PANE_X = 16;
    private static final int LEFT_PANE_Y = 40;
    private static final int LEFT_PANE_INNER_X = 24;
    private static final int LEFT_PANE_INNER_Y = 41;
    private static final int SIDEBAR_SEPARATOR_Y = 68;
    private static final int FORMAT_LABEL_Y = 46;
    private static final int FORMAT_ROW_Y = 58;
    private static final int MODE_SELECTOR_X = 18;
    private static final int DOUBLES_SELECTOR_X = 102;
    private static final int DOUBLES_LABEL_X = 104;
    private static final int FORMAT_ARROW_WIDTH = 14;
    private static final int FORMAT_LABEL_WIDTH = 42;
    private static final int DOUBLES_TYPE_WIDTH = 36;
    private static final int FORMAT_CONTROL_HEIGHT = 16;
    /**
     * The label box starts 16 px after the left arrow, which is the 14 px arrow plus a 2 px gap.
     * The hit strips in tryHandleFormatClick add these widths up.
     */
    private static final int FORMAT_CONTROL_STEP = 16;
    private static final int FORMAT_CONTROL_RIGHT_GAP = 2;
    private static final int PREVIEW_Y = 80;
    private static final int LEVEL_TOGGLE_Y = 100;
    private static final int LEVEL_CHIP_Y = 102;
    private static final int LEVEL_100_X = 111;
    private static final int LEVEL_50_X = 139;
    private static final int LEVEL_100_WIDTH = 24;
    private static final int LEVEL_50_WIDTH = 20;
    private static final int LEVEL_CHIP_HEIGHT = 13;
    private static final int RULES_LABEL_Y = 126;
    private static final int BATTLE_CARD_TITLE_Y = 76;
    private static final int BATTLE_CARD_CLAUSES_Y = 90;
    private static final int BATTLE_CARD_BOX_Y = 100;
    private static final int BATTLE_CARD_BOX_WIDTH = 92;
    private static final int BATTLE_CARD_BOX_HEIGHT = 40;
    private static final int BATTLE_CARD_FORMAT_Y = 146;
    private static final int BATTLE_CARD_LEVEL_Y = 158;
    private static final int BATTLE_CARD_PREVIEW_Y = 170;
    private static final int BATTLE_CARD_HINT_LINE_1_Y = 182;
    private static final int BATTLE_CARD_HINT_LINE_2_Y = 192;
    private static final int PRESET_LABEL_Y = 46;
    private static final int PRESET_BUTTON_Y = 58;
    private static final int PRESET_BUTTON_WIDTH = 92;
    private static final int PRESET_BUTTON_HEIGHT = 16;
    private static final int PRESET_BANS_X = 54;
    private static final int PRESET_BANS_Y = 44;
    private static final int PRESET_BANS_WIDTH = 40;
    private static final int PRESET_BANS_HEIGHT = 12;
    private static final int PRESET_MODAL_WIDTH = 156;
    private static final int PRESET_MODAL_PADDING = 8;
    private static final int PRESET_MODAL_ROW_HEIGHT = 14;
    private static final int PRESET_MODAL_BUTTON_WIDTH = 64;
    private static final int PRESET_MODAL_BUTTON_HEIGHT = 16;
    private static final int FOOTER_BUTTON_HEIGHT = 16;
    private static final int FOOTER_CLOSE_WIDTH = 60;
    private static final int FOOTER_VALIDATE_X = 84;
    private static final int FOOTER_VALIDATE_WIDTH = 60;
    private static final int FOOTER_ACTION_WIDTH = 92;
    private static final int RESPONSE_BUTTON_WIDTH = 72;
    private static final int RESPONSE_BUTTON_GAP = 6;
    /**
     * The summary box and the tournament-create buttons share y 146. renderSidebar draws only one
     * of them, depending on screenMode.
     */
    private static final int SIDEBAR_SUMMARY_BOX_Y = 146;
    private static final int SIDEBAR_SUMMARY_BOX_HEIGHT = 40;
    private static final int SIDEBAR_SUMMARY_VISIBLE_LINES = 4;
    private static final int SIDEBAR_SUMMARY_BUTTON_Y = 146;
    private static final int SIDEBAR_SUMMARY_BUTTON_WIDTH = 92;
    private static final int SIDEBAR_SUMMARY_BUTTON_HEIGHT = 16;
    private static final int SIDEBAR_SUMMARY_BUTTON_GAP = 6;

    /**
     * Sentinel value for selectedPresetFileName meaning that the state no longer matches a saved
     * preset. markPresetCustom sets it and selectedPresetLabel shows it as "Custom".
     */
    private static final String CUSTOM_PRESET_NAME = "custom";

    /**
     * List order is both the display order and the index space that tryToggleClause maps clicked
     * rows into. The entries marked true form the default set when no incoming format exists. The
     * evasion entry expands to three rule strings and counts as enabled only when all three are
     * present.
     */
    private static final List<ClauseOption> CLAUSE_OPTIONS = List.of(
            new ClauseOption("baton_pass_clause", "Baton Pass Clause", BATON_PASS_CLAUSE, false),
            new ClauseOption("dry_pass_clause", "Dry Pass Clause", DRY_PASS_CLAUSE, false),
            new ClauseOption("sleep_clause", "Sleep Clause", SLEEP_MOVES_CLAUSE, true),
            new ClauseOption("terastal_clause", "Terastal Clause", TERASTAL_CLAUSE, false),
            new ClauseOption("z_move_clause", "Z-Move Clause", Z_MOVE_CLAUSE, false),
            new ClauseOption("item_clause", "Item Clause", ITEM_CLAUSE, false),
            new ClauseOption("endless_battle_clause", "Endless Battle Clause", ENDLESS_BATTLE_CLAUSE, true),
            new ClauseOption("shed_tail_ban", "Shed Tail Ban", SHED_TAIL_BAN, false),
            new ClauseOption("dynamax_clause", "Dynamax Clause", DYNAMAX_CLAUSE, false),
            new ClauseOption("evasion_clause", "Evasion Clause", EVASION_MOVES_CLAUSE, true, EVASION_ITEMS_CLAUSE, EVASION_ABILITIES_CLAUSE),
            new ClauseOption("ohko_clause", "OHKO Clause", OHKO_CLAUSE, true),
            new ClauseOption("species_clause", "Species Clause", SPECIES_CLAUSE, true),
            new ClauseOption("revival_blessing_clause", "Revival Blessing Clause", REVIVAL_BLESSING_CLAUSE, false),
            new ClauseOption("last_respects_clause", "Last Respects Clause", LAST_RESPECTS_CLAUSE, false),
            new ClauseOption("one_special_pokemon_clause", "1 Special Pokemon", ONE_SPECIAL_POKEMON_CLAUSE, false)
    );

    /**
     * Supplies the target id for outgoing challenge and tournament-start packets. It is null for
     * the preview, tournament create and tournament join factories, and then no challenge can be
     * sent.
     */
    private final PlayerInteractOptionsPacket packet;
    /**
     * Non-null means this screen answers an existing challenge. The constructor then reads the
     * format from it and the footer shows Accept/Decline.
     */
    private final ClientBattleChallenge activeRequest;
    private final boolean previewOnly;
    private final ScreenMode screenMode;
    private final ApsBattlePreset initialTournamentPreset;
    private final String initialTournamentTitle;
    /**
     * Only set by the tournament battle factories; the Start action in TOURNAMENT_BATTLE requires
     * it together with packet.
     */
    private final String tournamentMatchId;

    /**
     * The mutable format fields below are the single source for rendering, selectedFormat and
     * currentPresetSnapshot.
     */
    private BattleMode battleMode;
    private DoublesRoster doublesRoster;
    private boolean teamPreview;
    private LevelSetting levelSetting;
    /**
     * Used only while levelSetting is SET. Otherwise clampAfterModeChange resets it to the mode
     * default (50 for doubles, 100 otherwise).
     */
    private int setLevel;

    /**
     * Holds rule strings rather than clause ids. A ClauseOption counts as enabled when all of its
     * rules are in this set.
     */
    private final Set<String> selectedClauses = new HashSet<>();
    /**
     * Index of the first visible row in the rules box. It stays between 0 and
     * CLAUSE_OPTIONS.size() - 4, which is 11 with fifteen options.
     */
    private int clauseScroll;
    private int battleCardClauseScroll;
    /**
     * Reloaded from ApsBattlePresetManager on every method_25426 call, so a preset saved here
     * appears after the next refresh.
     */
    private List<ApsBattlePreset> availablePresets = List.of();
    private List<String> selectedBans = List.of();
    private String selectedPresetFileName = "default";
    /**
     * refresh reruns method_25426, so without this flag the default or tournament preset would be
     * reapplied after every click and wipe the user's edits.
     */
    private boolean presetInitializedFromConfig;
    private PresetModal presetModal = PresetModal.NONE;
    private class_342 presetNameField;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * The two drag flags are set on press over a scrollbar track, read by method_25403 and cleared
     * on left-button release.
     */
    private boolean draggingClauseScrollbar;
    private boolean draggingBattleCardScrollbar;
    /**
     * The remainder fields carry fractional wheel movement between events, so small trackpad
     * deltas still add up to whole row steps.
     */
    private double clauseScrollRemainder;
    private int sidebarSummaryScroll;
    private double sidebarSummaryScrollRemainder;
    private ValidationFlashState validationFlashState = ValidationFlashState.NONE;
    /**
     * Wall-clock deadline in milliseconds after which the Validate button colour reverts; see
     * updateValidationFlash.
     */
    private long validationFlashUntilMs;
    private ApsTournamentModels.EliminationType tournamentEliminationType = ApsTournamentModels.EliminationType.SINGLE;
    /**
     * Only 1 and 3 are produced by the create toggle. The labels treat any value other than 3 as
     * best of 1.
     */
    private int tournamentBestOf = 1;
    private int tournamentPlayerWins;
    private int tournamentOpponentWins;

    /**
     * Used for a plain challenge (activeRequest null) or a plain response. Tournament and preview
     * screens go through the static factories.
     */
    public ApsBattleChallengeScreen(PlayerInteractOptionsPacket packet, ClientBattleChallenge activeRequest) {
        this(packet, activeRequest, false);
    }

    /**
     * Chooses PREVIEW when previewOnly is set, otherwise STANDARD_CHALLENGE or STANDARD_RESPONSE
     * depending on whether a request is present. No tournament data is passed.
     */
    private ApsBattleChallengeScreen(PlayerInteractOptionsPacket packet, ClientBattleChallenge activeRequest, boolean previewOnly) {
        this(packet, activeRequest, previewOnly, previewOnly
                ? ScreenMode.PREVIEW
                : activeRequest == null ? ScreenMode.STANDARD_CHALLENGE : ScreenMode.STANDARD_RESPONSE, null, null, ApsTournamentModels.EliminationType.SINGLE, 1, null, 0, 0);
    }

    /**
     * All factories end here. Format fields come from activeRequest if present; otherwise they
     * stay at defaults until method_25426 applies a preset.
     */
    private ApsBattleChallengeScreen(PlayerInteractOptionsPacket packet,
                                     ClientBattleChallenge activeRequest,
                                     boolean previewOnly,
                                     ScreenMode screenMode,
                                     ApsBattlePreset initialTournamentPreset,
                                     String initialTournamentTitle,
                                     ApsTournamentModels.EliminationType tournamentEliminationType,
                                     int tournamentBestOf,
                                     String tournamentMatchId,
                                     int tournamentPlayerWins,
                                     int tournamentOpponentWins) {
        super(class_2561.method_43470("APS Battle Challenge"));
        this.packet = packet;
        this.activeRequest = activeRequest;
        this.previewOnly = previewOnly;
        this.screenMode = screenMode;
        this.initialTournamentPreset = initialTournamentPreset;
        this.initialTournamentTitle = initialTournamentTitle;
        this.tournamentEliminationType = tournamentEliminationType;
        this.tournamentBestOf = tournamentBestOf;
        this.tournamentMatchId = tournamentMatchId;
        this.tournamentPlayerWins = tournamentPlayerWins;
        this.tournamentOpponentWins = tournamentOpponentWins;
        // Only singles or doubles can come from an incoming challenge; NATURAL is never derived
        // here.
        this.battleMode = activeRequest != null && "doubles".equalsIgnoreCase(activeRequest.getBattleFormat().getBattleType().getName())
                ? BattleMode.DOUBLES
                : BattleMode.SINGLES;
        this.doublesRoster = activeRequest != null && activeRequest.getBattleFormat().getRuleSet().contains(PICKED_TEAM_SIZE_4)
                ? DoublesRoster.PICK_4
                : DoublesRoster.FULL_6;
        // With no request, team preview starts enabled. With a request, it follows whether "Team
        // Preview" is in the incoming rule set.
        this.teamPreview = activeRequest == null || activeRequest.getBattleFormat().getRuleSet().contains("Team Preview");

        int defaultLevel = defaultLevelForMode(this.battleMode);
        Integer incomingLevel = activeRequest != null ? activeRequest.getBattleFormat().getAdjustLevel() : null;
        // An adjust level of -1 means the levels are left alone. For example, incoming 50 gives
        // SET with setLevel 50, while incoming -1 gives DEFAULT with setLevel falling back to the
        // mode default.
        this.levelSetting = activeRequest != null && incomingLevel != null && incomingLevel != -1
                ? LevelSetting.SET
                : LevelSetting.DEFAULT;
        this.setLevel = incomingLevel != null && incomingLevel > 0 ? incomingLevel : defaultLevel;
        // A null format means defaults: clauses flagged defaultEnabled, and no bans.
        initializeClauses(activeRequest != null ? activeRequest.getBattleFormat() : null);
        initializeBans(activeRequest != null ? activeRequest.getBattleFormat() : null);
    }

    /**
     * Opens with no target and no request. The footer offers "Team Preview Test" instead of
     * sending anything.
     */
    public static ApsBattleChallengeScreen preview() {
        return new ApsBattleChallengeScreen(null, null, true);
    }

    /**
     * The title is kept only for the header and the create packet. Format fields come from the
     * default preset in method_25426.
     */
    public static ApsBattleChallengeScreen tournamentCreate(String initialTitle) {
        return new ApsBattleChallengeScreen(null, null, false, ScreenMode.TOURNAMENT_CREATE, null, initialTitle, ApsTournamentModels.EliminationType.SINGLE, 1, null, 0, 0);
    }

    /**
     * The given preset is applied once in method_25426, and canEditConfiguration keeps it
     * read-only.
     */
    public static ApsBattleChallengeScreen tournamentJoin(ApsBattlePreset preset, ApsTournamentModels.EliminationType eliminationType, int bestOf) {
        return new ApsBattleChallengeScreen(null, null, false, ScreenMode.TOURNAMENT_JOIN, preset, null, eliminationType, bestOf, null, 0, 0);
    }

    /**
     * A tournament match where this client starts the battle against packet's target; Start needs
     * both packet and matchId.
     */
    public static ApsBattleChallengeScreen tournamentBattle(PlayerInteractOptionsPacket packet, ApsBattlePreset preset, String matchId, int bestOf, int playerWins, int opponentWins) {
        return new ApsBattleChallengeScreen(packet, null, false, ScreenMode.TOURNAMENT_BATTLE, preset, null, ApsTournamentModels.EliminationType.SINGLE, bestOf, matchId, playerWins, opponentWins);
    }

    /**
     * The tournament counterpart of a plain response: the preset is applied on top of the format
     * read from activeRequest, and the footer shows Accept/Decline.
     */
    public static ApsBattleChallengeScreen tournamentBattleResponse(PlayerInteractOptionsPacket packet, ClientBattleChallenge activeRequest, ApsBattlePreset preset, String matchId, int bestOf, int playerWins, int opponentWins) {
        return new ApsBattleChallengeScreen(packet, activeRequest, false, ScreenMode.TOURNAMENT_BATTLE, preset, null, ApsTournamentModels.EliminationType.SINGLE, bestOf, matchId, playerWins, opponentWins);
    }

    @Override
    protected void method_25426() {
        // Example: on a 400 x 200 window the panel becomes 312 x 184, panelX = (400 - 312) / 2 =
        // 44 and panelY = max(8, 8) = 8.
        this.panelWidth = Math.min(PANEL_WIDTH, this.field_22789 - 16);
        this.panelHeight = Math.min(PANEL_HEIGHT, this.field_22790 - 16);
        this.panelX = (this.field_22789 - this.panelWidth) / 2;
        this.panelY = Math.max(8, (this.field_22790 - this.panelHeight) / 2);

        // Runs again on every refresh, so the preset list always reflects the files on disk at
        // that moment.
        this.availablePresets = ApsBattlePresetManager.loadMergedClientPresets();
        // If the selected preset file vanished, selection falls back to the first available
        // preset. "custom" is kept as is, and an empty list leaves the name unchanged.
        if (!CUSTOM_PRESET_NAME.equals(this.selectedPresetFileName) && this.availablePresets.stream().noneMatch(preset -> preset.fileName().equals(this.selectedPresetFileName)) && !this.availablePresets.isEmpty()) {
            this.selectedPresetFileName = this.availablePresets.getFirst().fileName();
        }
        // Tournament join and battle screens always use the registered preset, even when
        // responding to a request, so that the displayed and validated rules match the signup.
        if (((this.screenMode == ScreenMode.TOURNAMENT_JOIN || this.screenMode == ScreenMode.TOURNAMENT_BATTLE) && this.initialTournamentPreset != null) && !this.presetInitializedFromConfig) {
            applyPreset(this.initialTournamentPreset);
            this.presetInitializedFromConfig = true;
        } else if (this.activeRequest == null && !this.presetInitializedFromConfig) {
            this.availablePresets.stream().filter(preset -> "default".equals(preset.fileName())).findFirst().ifPresent(this::applyPreset);
            this.presetInitializedFromConfig = true;
        }
        // method_25426 runs after method_37067 in refresh, so the name field has to be re-created
        // here or it would disappear while the save modal is open.
        rebuildModalWidgets();
    }

    /**
     * The preset modal is drawn last so its dimming layer and box cover everything else, including
     * the ban tooltip.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        renderBackdrop(context);
        renderHeader(context);
        renderFormatSection(context);
        renderRulesSection(context);
        renderSidebar(context, mouseX, mouseY);
        renderFooter(context, mouseX, mouseY);
        renderPresetModal(context, mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While saving a preset, the text field gets the keys first, so typing is not taken as a
        // screen shortcut.
        if (this.presetModal == PresetModal.SAVE && this.presetNameField != null && this.presetNameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Escape closes an open modal and consumes the key instead of reaching the superclass
        // handler.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.presetModal != PresetModal.NONE) {
            closePresetModal();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.presetModal == PresetModal.SAVE && this.presetNameField != null && this.presetNameField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Only the left button is handled here, and the order of these checks matters. The modal check
     * comes first so an open modal swallows every click. The battle-card scrollbar check precedes
     * the clause toggle because its track lies inside that box. Footer buttons precede the rules
     * scrollbar and rows.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (tryHandleModalClick(mouseX, mouseY)) {
                return true;
            }
            if (tryStartBattleCardScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            if (tryHandlePresetClick(mouseX, mouseY)) {
                return true;
            }
            if (tryHandleTournamentConfigClick(mouseX, mouseY)) {
                return true;
            }
            if (tryToggleBattleCardClause(mouseX, mouseY)) {
                return true;
            }
            if (tryHandleFormatClick(mouseX, mouseY)) {
                return true;
            }
            if (tryHandleRuleToggleClick(mouseX, mouseY)) {
                return true;
            }
            if (tryHandleFooterClick(mouseX, mouseY)) {
                return true;
            }
            if (tryStartScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            if (tryToggleClause(mouseX, mouseY)) {
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The battle-card drag is checked before the clause drag; both flags can only be set by
        // separate presses, so at most one is active.
        if (button == 0 && this.draggingBattleCardScrollbar) {
            updateBattleCardScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && this.draggingClauseScrollbar) {
            updateClauseScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Both drag flags are cleared on any left release, wherever the pointer is.
        if (button == 0) {
            this.draggingClauseScrollbar = false;
            this.draggingBattleCardScrollbar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The summary box moves 0.4 rows per wheel unit. For example, three notches of -1
        // accumulate 0.4, 0.8 and 1.2, giving one step down with 0.2 left over. It returns true
        // even when nothing scrolls, so the event never falls through.
        if (isWithinSidebarSummaryBox(mouseX, mouseY)) {
            List<class_5481> lines = sidebarSummaryLines();
            int maxScroll = Math.max(0, lines.size() - SIDEBAR_SUMMARY_VISIBLE_LINES);
            if (maxScroll == 0) {
                this.sidebarSummaryScroll = 0;
                this.sidebarSummaryScrollRemainder = 0.0;
                return true;
            }

            this.sidebarSummaryScrollRemainder += (-verticalAmount) * 0.4;
            int steps = 0;
            while (this.sidebarSummaryScrollRemainder >= 1.0) {
                steps++;
                this.sidebarSummaryScrollRemainder -= 1.0;
            }
            while (this.sidebarSummaryScrollRemainder <= -1.0) {
                steps--;
                this.sidebarSummaryScrollRemainder += 1.0;
            }
            if (steps != 0) {
                this.sidebarSummaryScroll = Math.max(0, Math.min(maxScroll, this.sidebarSummaryScroll + steps));
            }
            return true;
        }
        // The battle card moves exactly one line per event in the wheel's direction, regardless of
        // delta size, and is clamped to lines - 4.
        if (isWithinBattleCardClauseBox(mouseX, mouseY)) {
            int maxScroll = Math.max(0, activeClauseLines().size() - 4);
            this.battleCardClauseScroll = Math.max(0, Math.min(maxScroll, this.battleCardClauseScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        // The rules list moves 0.5 rows per wheel unit, and the screen refreshes only when the
        // first visible row actually changed.
        if (isWithinRulesBox(mouseX, mouseY)) {
            if (applyClauseWheelScroll(verticalAmount)) {
                refresh();
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Layered fills: the full-screen dim, the panel body, the header band with its underline, the
     * left pane with a 1 px inset, the sidebar divider, the rules box frame, and the footer band.
     */
    private void renderBackdrop(class_332 context) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB00A1018);
        context.method_25294(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 0xFF182433);

        context.method_25294(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + HEADER_HEIGHT, headerFillColor());
        context.method_25294(this.panelX, this.panelY + HEADER_HEIGHT, this.panelX + this.panelWidth, this.panelY + HEADER_LINE_Y, headerLineColor());

        // The left pane and the sidebar divider stop 6 px above the footer band, so both track the
        // panel height when the window is short.
        context.method_25294(this.panelX + LEFT_PANE_X, this.panelY + LEFT_PANE_Y, this.panelX + LEFT_PANE_RIGHT, this.footerBandTop() - 6, 0xFF142130);
        context.method_25294(this.panelX + LEFT_PANE_X + 1, this.panelY + LEFT_PANE_INNER_Y, this.panelX + LEFT_PANE_RIGHT - 1, this.footerBandTop() - 7, 0xFF1B2B3E);

        context.method_25294(this.panelX + SIDEBAR_SEPARATOR_X, this.panelY + SIDEBAR_SEPARATOR_Y, this.panelX + SIDEBAR_SEPARATOR_X + 1, this.footerBandTop() - 6, 0xFF314356);

        context.method_25294(this.panelX + RULES_BOX_X - 4, this.panelY + RULES_BOX_Y - 6, this.panelX + RULES_BOX_X + RULES_BOX_WIDTH, this.panelY + RULES_BOX_Y + RULES_BOX_HEIGHT + 2, 0xFF213447);
        context.method_25294(this.panelX + RULES_BOX_X - 3, this.panelY + RULES_BOX_Y - 5, this.panelX + RULES_BOX_X + RULES_BOX_WIDTH - 1, this.panelY + RULES_BOX_Y + RULES_BOX_HEIGHT + 1, 0xFF1B2B3E);
        context.method_25294(this.panelX + FOOTER_INSET_X, this.footerBandTop(), this.panelX + this.panelWidth - FOOTER_INSET_X, this.panelY + this.panelHeight - 8, 0xFF101A25);
        context.method_25294(this.panelX + FOOTER_INSET_X + 1, this.footerBandTop() + 1, this.panelX + this.panelWidth - FOOTER_INSET_X - 1, this.panelY + this.panelHeight - 9, 0xFF172230);
    }

    /**
     * The tournament-create title appends the trimmed tournament title only when it is not blank.
     */
    private void renderHeader(class_332 context) {
        String title = switch (this.screenMode) {
            case STANDARD_CHALLENGE -> "APS Battle Challenge";
            case STANDARD_RESPONSE -> "APS Battle Request";
            case TOURNAMENT_CREATE -> tournamentTitle().isBlank() ? "APS Tournament Setup" : "APS Tournament Setup - " + tournamentTitle();
            case TOURNAMENT_JOIN -> "APS Tournament Signup";
            case TOURNAMENT_BATTLE -> "APS Tournament Battle";
            case PREVIEW -> "APS Challenge Preview";
        };
        String subtitle = switch (this.screenMode) {
            case STANDARD_CHALLENGE -> "Choose battle format and rules";
            case STANDARD_RESPONSE -> "Review the format before accepting";
            case TOURNAMENT_CREATE -> "Build the tournament format and settings";
            case TOURNAMENT_JOIN -> "Review the locked tournament rules";
            case TOURNAMENT_BATTLE -> "Registered rules only. Team must match signup.";
            case PREVIEW -> "Rules first, team order after accept";
        };
        context.method_25303(this.field_22793, title, this.panelX + TITLE_X, this.panelY + TITLE_Y, 0xFFFFFFFF);
        context.method_51433(this.field_22793, subtitle, this.panelX + SUBTITLE_X, this.panelY + SUBTITLE_Y, 0xFFC2D3E7, false);
    }

    /**
     * The doubles-type selector and its label exist only in doubles mode. Its clickable strip in
     * tryHandleFormatClick is guarded the same way.
     */
    private void renderFormatSection(class_332 context) {
        int modeX = this.panelX + MODE_SELECTOR_X;
        int doublesX = this.panelX + DOUBLES_SELECTOR_X;

        context.method_51433(this.field_22793, "Format", this.panelX + LEFT_PANE_INNER_X, this.panelY + FORMAT_LABEL_Y, 0xFFE5EEF8, false);
        if (this.battleMode == BattleMode.DOUBLES) {
            context.method_51433(this.field_22793, "Doubles Type", this.panelX + DOUBLES_LABEL_X, this.panelY + FORMAT_LABEL_Y, 0xFFE5EEF8, false);
        }

        renderSelectorControl(context, modeX, this.panelY + FORMAT_ROW_Y, FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT, "<", false);
        renderSelectorControl(context, modeX + FORMAT_CONTROL_STEP, this.panelY + FORMAT_ROW_Y, FORMAT_LABEL_WIDTH, FORMAT_CONTROL_HEIGHT, battleModeLabel(), true);
        renderSelectorControl(context, modeX + FORMAT_CONTROL_STEP + FORMAT_LABEL_WIDTH + FORMAT_CONTROL_RIGHT_GAP, this.panelY + FORMAT_ROW_Y, FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT, ">", false);

        if (this.battleMode == BattleMode.DOUBLES) {
            renderSelectorControl(context, doublesX, this.panelY + FORMAT_ROW_Y, FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT, "<", false);
            renderSelectorControl(context, doublesX + FORMAT_CONTROL_STEP, this.panelY + FORMAT_ROW_Y, DOUBLES_TYPE_WIDTH, FORMAT_CONTROL_HEIGHT, doublesRosterLabel(), true);
            renderSelectorControl(context, doublesX + FORMAT_CONTROL_STEP + DOUBLES_TYPE_WIDTH + FORMAT_CONTROL_RIGHT_GAP, this.panelY + FORMAT_ROW_Y, FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT, ">", false);
        }
    }

    private void renderRulesSection(class_332 context) {
        // In natural mode both checkboxes render unchecked and the level chips are hidden,
        // whatever teamPreview and levelSetting hold.
        boolean natural = isNaturalMode();
        renderCheckboxControl(context, this.panelX + LEFT_PANE_INNER_X, this.panelY + PREVIEW_Y, "Team Preview", !natural && this.teamPreview);
        renderCheckboxControl(context, this.panelX + LEFT_PANE_INNER_X, this.panelY + LEVEL_TOGGLE_Y, "Set to Level", !natural && this.levelSetting == LevelSetting.SET);
        if (!natural && this.levelSetting == LevelSetting.SET) {
            renderChipControl(context, this.panelX + LEVEL_100_X, this.panelY + LEVEL_CHIP_Y, LEVEL_100_WIDTH, LEVEL_CHIP_HEIGHT, "100", this.setLevel == 100);
            renderChipControl(context, this.panelX + LEVEL_50_X, this.panelY + LEVEL_CHIP_Y, LEVEL_50_WIDTH, LEVEL_CHIP_HEIGHT, "50", this.setLevel == 50);
        }

        context.method_51433(this.field_22793, "Rules", this.panelX + LEFT_PANE_INNER_X, this.panelY + RULES_LABEL_Y, 0xFFE5EEF8, false);
        if (natural) {
            int textX = this.panelX + RULES_BOX_X + 4;
            int textY = this.panelY + RULES_BOX_Y + 6;
            int maxWidth = RULES_BOX_WIDTH - 20;
            // Wrapped to the box width minus 20 px and cut to four lines, the same row budget as
            // the clause list.
            List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470("Natural mode uses default Cobblemon PvP rules. Clauses and bans are disabled."), maxWidth);
            for (int i = 0; i < Math.min(lines.size(), RULES_VISIBLE_ROWS); i++) {
                context.method_51430(this.field_22793, lines.get(i), textX, textY + i * 10, 0xFF9CB0C5, false);
            }
        } else {
            renderClauseList(context);
        }
    }

    /**
     * The ban tooltip is drawn last so it covers the sidebar content it hovers over.
     */
    private void renderSidebar(class_332 context, int mouseX, int mouseY) {
        int sideX = this.panelX + SIDEBAR_X;

        renderPresetSelector(context);
        context.method_51433(this.field_22793, "Battle Card", sideX, this.panelY + BATTLE_CARD_TITLE_Y, 0xFFE5EEF8, false);

        context.method_51433(this.field_22793, "Active Clauses", sideX, this.panelY + BATTLE_CARD_CLAUSES_Y, 0xFFE5EEF8, false);
        renderBattleCardClauses(context, sideX, this.panelY + BATTLE_CARD_BOX_Y);

        // The sidebar's lower slot shows the elimination and best-of buttons when creating a
        // tournament, and the read-only summary when joining or playing a match. Other modes leave
        // it empty.
        if (this.screenMode == ScreenMode.TOURNAMENT_CREATE) {
            renderTournamentCreateButtons(context, sideX, mouseX, mouseY);
        } else if (this.screenMode == ScreenMode.TOURNAMENT_JOIN || this.screenMode == ScreenMode.TOURNAMENT_BATTLE) {
            renderSidebarSummary(context, sideX, mouseX, mouseY);
        }

        renderBanTooltip(context, mouseX, mouseY);
    }

    private void renderPresetSelector(class_332 context) {
        int x = this.panelX + SIDEBAR_X;
        int y = this.panelY + PRESET_BUTTON_Y;
        // The arrow glyph is greyed when the configuration is locked; tryHandlePresetClick ignores
        // clicks in that case.
        boolean editable = canEditConfiguration();
        context.method_51433(this.field_22793, "Presets", x, this.panelY + PRESET_LABEL_Y, 0xFFE5EEF8, false);

        // The "Bans" chip is not clickable. Hovering over it triggers renderBanTooltip.
        int bansX = x + PRESET_BANS_X;
        int bansY = this.panelY + PRESET_BANS_Y;
        context.method_25294(bansX, bansY, bansX + PRESET_BANS_WIDTH, bansY + PRESET_BANS_HEIGHT, 0xFF24384C);
        context.method_25294(bansX + 1, bansY + 1, bansX + PRESET_BANS_WIDTH - 1, bansY + PRESET_BANS_HEIGHT - 1, 0xFF1A2B3A);
        context.method_51433(this.field_22793, "Bans", bansX + 4, bansY + 2, 0xFF8ED4FF, false);

        renderSelectorControl(context, x, y, PRESET_BUTTON_WIDTH, PRESET_BUTTON_HEIGHT, selectedPresetLabel(), true);
        context.method_51433(this.field_22793, this.presetModal == PresetModal.PICKER ? "^" : "v", x + PRESET_BUTTON_WIDTH - 8, y + 5, editable ? 0xFFFFFFFF : 0xFF7E8C9A, false);
    }

    private void renderFooter(class_332 context, int mouseX, int mouseY) {
        // The flash state is expired before drawing, so a Validate colour set 1600 ms ago reverts
        // on the next frame.
        updateValidationFlash();
        int footerY = footerButtonY();
        drawFooterButton(context, closeButtonX(), footerY, FOOTER_CLOSE_WIDTH, "Close", contains(mouseX, mouseY, closeButtonX(), footerY, FOOTER_CLOSE_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.NEUTRAL);
        drawFooterButton(context, validateButtonX(), footerY, FOOTER_VALIDATE_WIDTH, "Validate", contains(mouseX, mouseY, validateButtonX(), footerY, FOOTER_VALIDATE_WIDTH, FOOTER_BUTTON_HEIGHT), true, validateFooterKind());

        // Each branch draws Close, Validate and then one action set matching tryHandleFooterClick.
        // Coordinates must stay identical between the two methods or clicks will miss the drawn
        // buttons.
        if (this.previewOnly) {
            drawFooterButton(context, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, "Team Preview Test", contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
            return;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_CREATE) {
            drawFooterButton(context, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, "Start", contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
            return;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_JOIN) {
            drawFooterButton(context, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, "Sign Up", contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
            return;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_BATTLE) {
            // A tournament match with an incoming request uses the same Accept/Decline layout as a
            // plain response, aligned to the right inset.
            if (this.activeRequest != null) {
                int declineX = this.panelX + this.panelWidth - FOOTER_INSET_X - RESPONSE_BUTTON_WIDTH;
                int acceptX = declineX - RESPONSE_BUTTON_GAP - RESPONSE_BUTTON_WIDTH;
                drawFooterButton(context, acceptX, footerY, RESPONSE_BUTTON_WIDTH, "Accept", contains(mouseX, mouseY, acceptX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
                drawFooterButton(context, declineX, footerY, RESPONSE_BUTTON_WIDTH, "Decline", contains(mouseX, mouseY, declineX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.DANGER);
                return;
            }
            drawFooterButton(context, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, "Start", contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
            return;
        }
        if (this.activeRequest == null) {
            // In a plain challenge the Send button is drawn inactive when there is no target
            // packet, and tryHandleFooterClick ignores it in that case.
            drawFooterButton(context, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, "Send Challenge", contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT), this.packet != null, FooterKind.PRIMARY);
            return;
        }

        // Decline sits flush with the right inset and Accept is 6 px to its left, each 72 px wide.
        int declineX = this.panelX + this.panelWidth - FOOTER_INSET_X - RESPONSE_BUTTON_WIDTH;
        int acceptX = declineX - RESPONSE_BUTTON_GAP - RESPONSE_BUTTON_WIDTH;
        drawFooterButton(context, acceptX, footerY, RESPONSE_BUTTON_WIDTH, "Accept", contains(mouseX, mouseY, acceptX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
        drawFooterButton(context, declineX, footerY, RESPONSE_BUTTON_WIDTH, "Decline", contains(mouseX, mouseY, declineX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT), true, FooterKind.DANGER);
    }

    private void renderPresetModal(class_332 context, int mouseX, int mouseY) {
        if (this.presetModal == PresetModal.NONE) {
            return;
        }
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x70081018);
        // Redraws a box over the preset selector area so the open modal visually covers the button
        // that opened it.
        context.method_25294(this.panelX + SIDEBAR_X - 2, this.panelY + PRESET_BUTTON_Y - PRESET_BUTTON_HEIGHT, this.panelX + SIDEBAR_X + PRESET_BUTTON_WIDTH + 2, this.panelY + PRESET_BUTTON_Y + PRESET_BUTTON_HEIGHT + 4, 0xE0182433);

        int x = presetModalX();
        int y = presetModalY();
        int width = PRESET_MODAL_WIDTH;
        int height = presetModalHeight();
        context.method_25294(x, y, x + width, y + height, 0xE0182433);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF1F3144);
        context.method_49601(x, y, width, height, 0xFF5C9BD1);

        // The picker lists presets in 14 px rows starting 24 px below the modal top. The selected
        // preset is highlighted over the hovered one, and tryHandleModalClick uses the same row
        // math.
        if (this.presetModal == PresetModal.PICKER) {
            context.method_25303(this.field_22793, "Battle Presets", x + PRESET_MODAL_PADDING, y + PRESET_MODAL_PADDING, 0xFFFFFFFF);
            int listY = y + 24;
            for (int i = 0; i < this.availablePresets.size(); i++) {
                ApsBattlePreset preset = this.availablePresets.get(i);
                int rowY = listY + i * PRESET_MODAL_ROW_HEIGHT;
                boolean hovered = contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, rowY, width - PRESET_MODAL_PADDING * 2, PRESET_MODAL_ROW_HEIGHT - 1);
                boolean selected = preset.fileName().equals(this.selectedPresetFileName);
                int fill = selected ? 0xFF2E5B84 : hovered ? 0xFF274057 : 0x00000000;
                if (fill != 0x00000000) {
                    context.method_25294(x + PRESET_MODAL_PADDING, rowY, x + width - PRESET_MODAL_PADDING, rowY + PRESET_MODAL_ROW_HEIGHT - 1, fill);
                }
                context.method_51433(this.field_22793, preset.displayName(), x + PRESET_MODAL_PADDING + 4, rowY + 3, 0xFFFFFFFF, false);
            }

            // The buttons are anchored to the modal bottom, which presetModalHeight grows with the
            // number of presets.
            int buttonY = y + height - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_HEIGHT;
            drawFooterButton(context, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, "Save Current", contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT), true, FooterKind.SECONDARY);
            drawFooterButton(context, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, "Close", contains(mouseX, mouseY, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT), true, FooterKind.NEUTRAL);
            return;
        }

        // The save variant shows the name field that rebuildModalWidgets placed 42 px below the
        // modal top.
        context.method_25303(this.field_22793, "Save Client Preset", x + PRESET_MODAL_PADDING, y + PRESET_MODAL_PADDING, 0xFFFFFFFF);
        context.method_51433(this.field_22793, "Preset Name", x + PRESET_MODAL_PADDING, y + 28, 0xFFC2D3E7, false);
        if (this.presetNameField != null) {
            this.presetNameField.method_25394(context, mouseX, mouseY, 0.0F);
        }

        int buttonY = y + height - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_HEIGHT;
        drawFooterButton(context, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, "Cancel", contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT), true, FooterKind.NEUTRAL);
        drawFooterButton(context, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, "Save", contains(mouseX, mouseY, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT), true, FooterKind.PRIMARY);
    }

    private void drawFooterButton(class_332 context, int x, int y, int width, String label, boolean hovered, boolean active, FooterKind kind) {
        drawFooterButton(context, x, y, width, label, hovered, active, kind, FOOTER_BUTTON_HEIGHT);
    }

    /**
     * The kind picks border and fill colours, with gold-toned primaries on tournament screens. An
     * inactive button overrides both colours, and hover brightens them by 18 per channel.
     */
    private void drawFooterButton(class_332 context, int x, int y, int width, String label, boolean hovered, boolean active, FooterKind kind, int height) {
        int border = switch (kind) {
            case PRIMARY -> isTournamentScreen() ? 0xFFE1BE69 : 0xFF5C9BD1;
            case SUCCESS -> 0xFF63AF79;
            case DANGER -> 0xFFB56A6A;
            case SECONDARY -> 0xFF5A748D;
            case NEUTRAL -> 0xFF4D5E70;
        };
        int fill = switch (kind) {
            case PRIMARY -> isTournamentScreen() ? 0xFF7D6124 : 0xFF2E5B84;
            case SUCCESS -> 0xFF2D6140;
            case DANGER -> 0xFF5A2A2A;
            case SECONDARY -> 0xFF2C4157;
            case NEUTRAL -> 0xFF25384A;
        };
        if (!active) {
            fill = 0xFF28313C;
            border = 0xFF3A4653;
        } else if (hovered) {
            fill = brighten(fill, 18);
            border = brighten(border, 18);
        }
        context.method_25294(x, y, x + width, y + height, border);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        // Label text is centred horizontally and placed at least 2 px from the top, even when the
        // button is shorter than the font height.
        context.method_27534(this.field_22793, class_2561.method_43470(label), x + width / 2, y + Math.max(2, (height - this.field_22793.field_2000) / 2), active ? 0xFFFFFFFF : 0xFF93A0AE);
    }

    private int footerButtonY() {
        return this.footerBandTop() + FOOTER_BUTTON_Y_OFFSET;
    }

    /**
     * "Bring 4" appears only for doubles with PICK_4. Singles always reads "6v6".
     */
    private String formatSummary() {
        if (isNaturalMode()) {
            return "Natural / 6v6";
        }
        String type = this.battleMode == BattleMode.DOUBLES ? "Doubles" : "Singles";
        String roster = this.battleMode == BattleMode.DOUBLES && this.doublesRoster == DoublesRoster.PICK_4 ? "Bring 4" : "6v6";
        return type + " / " + roster;
    }

    private String levelSummary() {
        if (isNaturalMode() || this.levelSetting == LevelSetting.DEFAULT) {
            return "Current levels";
        }
        return "Set level " + this.setLevel;
    }

    /**
     * Rebuilt on every call from current state and wrapped to 80 px. Render and wheel handling
     * both call it, so the scroll limit always matches what is drawn.
     */
    private List<class_5481> sidebarSummaryLines() {
        List<class_2561> summary = new ArrayList<>();
        summary.add(class_2561.method_43470(formatSummary()));
        summary.add(class_2561.method_43470(levelSummary()));
        // Natural mode always reports preview as disabled, mirroring selectedFormat, which does
        // not add the Team Preview rule there.
        summary.add(class_2561.method_43470(isNaturalMode() ? "Preview disabled" : this.teamPreview ? "Preview enabled" : "Preview disabled"));
        if (!activeClauseOptions().isEmpty()) {
            summary.add(class_2561.method_43470("Clauses: " + activeClauseOptions().stream().map(ClauseOption::label).collect(Collectors.joining(", "))));
        } else {
            summary.add(class_2561.method_43470("Clauses: None"));
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_JOIN) {
            summary.add(class_2561.method_43470("Bracket: " + tournamentEliminationLabel()));
            summary.add(class_2561.method_43470("Series: " + bestOfLabel()));
        } else if (this.screenMode == ScreenMode.TOURNAMENT_BATTLE) {
            summary.add(class_2561.method_43470("Set Score: " + this.tournamentPlayerWins + "-" + this.tournamentOpponentWins));
            summary.add(class_2561.method_43470(bestOfLabel()));
        } else if (this.previewOnly) {
            summary.add(class_2561.method_43470("Use Team Preview Test to test lineup flow."));
        } else if (this.activeRequest != null) {
            summary.add(class_2561.method_43470("Accepting opens the team order screen next."));
        } else {
            summary.add(class_2561.method_43470("Opponent chooses their team order after accept."));
        }
        List<class_5481> wrapped = new ArrayList<>();
        int maxWidth = 80;
        for (class_2561 line : summary) {
            wrapped.addAll(this.field_22793.method_1728(line, maxWidth));
        }
        return wrapped;
    }

    /**
     * Converts the form into the format that is validated and sent. Natural copies the Gen 9 base
     * unchanged with adjust level -1. Otherwise it adds the team-size cap, the pick-4 rule and
     * Team Preview as needed, every selected clause rule, and a prefixed rule per ban. Example:
     * doubles, Bring 4, preview unticked, DEFAULT level gives a rule set that includes "Picked
     * Team Size = 4" and "Team Preview", with level -1.
     */
    private BattleFormat selectedFormat() {
        BattleFormat source = this.battleMode == BattleMode.DOUBLES ? BattleFormat.Companion.getGEN_9_DOUBLES() : BattleFormat.Companion.getGEN_9_SINGLES();
        if (isNaturalMode()) {
            return source.copy(source.getMod(), source.getBattleType(), new HashSet<>(source.getRuleSet()), source.getGen(), -1);
        }
        // Pick-4 doubles always gets team preview, even if teamPreview is false, since the flag
        // can be stale after loading a preset.
        boolean previewEnabled = this.teamPreview || this.battleMode == BattleMode.DOUBLES && this.doublesRoster == DoublesRoster.PICK_4;
        Set<String> rules = new HashSet<>(source.getRuleSet());
        rules.add(MAX_TEAM_SIZE_6);
        if (this.battleMode == BattleMode.DOUBLES && this.doublesRoster == DoublesRoster.PICK_4) {
            rules.add(PICKED_TEAM_SIZE_4);
        } else {
            rules.remove(PICKED_TEAM_SIZE_4);
        }
        if (previewEnabled) {
            rules.add("Team Preview");
        } else {
            rules.remove("Team Preview");
        }
        rules.addAll(this.selectedClauses);
        this.selectedBans.stream().map(ApsBattleChallengeScreen::banRule).forEach(rules::add);

        Integer adjustLevel = this.levelSetting == LevelSetting.SET ? this.setLevel : -1;
        return source.copy(source.getMod(), source.getBattleType(), rules, source.getGen(), adjustLevel);
    }

    /**
     * The order of these steps matters. The pick-4 step forces preview on, and the natural step
     * afterwards forces it off again and clears clauses, bans and level. The last step resets
     * setLevel whenever the level is DEFAULT.
     */
    private void clampAfterModeChange() {
        if (this.battleMode != BattleMode.DOUBLES) {
            this.doublesRoster = DoublesRoster.FULL_6;
        }
        if (this.battleMode == BattleMode.DOUBLES && this.doublesRoster == DoublesRoster.PICK_4) {
            this.teamPreview = true;
        }
        if (isNaturalMode()) {
            this.teamPreview = false;
            this.levelSetting = LevelSetting.DEFAULT;
            this.setLevel = defaultLevelForMode(this.battleMode);
            this.selectedClauses.clear();
            this.selectedBans = List.of();
        }
        if (this.levelSetting == LevelSetting.DEFAULT) {
            this.setLevel = defaultLevelForMode(this.battleMode);
        }
    }

    private int defaultLevelForMode(BattleMode mode) {
        return mode == BattleMode.DOUBLES ? 50 : 100;
    }

    /**
     * The format selector only cycles forward: singles, then doubles, then natural, then singles
     * again.
     */
    private BattleMode nextBattleMode() {
        return switch (this.battleMode) {
            case SINGLES -> BattleMode.DOUBLES;
            case DOUBLES -> BattleMode.NATURAL;
            case NATURAL -> BattleMode.SINGLES;
        };
    }

    private DoublesRoster nextDoublesRoster() {
        return this.doublesRoster == DoublesRoster.FULL_6 ? DoublesRoster.PICK_4 : DoublesRoster.FULL_6;
    }

    private String battleModeLabel() {
        return switch (this.battleMode) {
            case SINGLES -> "Singles";
            case DOUBLES -> "Doubles";
            case NATURAL -> "Natural";
        };
    }

    private String doublesRosterLabel() {
        return this.doublesRoster == DoublesRoster.FULL_6 ? "6v6" : "Bring 4";
    }

    /**
     * method_37067 followed by method_25426 re-runs the layout, reloads presets and re-creates the
     * modal's text field. The presetInitializedFromConfig flag stops presets from being reapplied.
     */
    private void refresh() {
        this.method_37067();
        this.method_25426();
    }

    /**
     * With no format, the defaults are sleep, endless battle, evasion (three rules), OHKO and
     * species. With a format, an option is selected only when every one of its rules is present,
     * so a format carrying just the evasion moves rule leaves evasion off.
     */
    private void initializeClauses(BattleFormat format) {
        this.selectedClauses.clear();
        if (format == null) {
            for (ClauseOption option : CLAUSE_OPTIONS) {
                if (option.defaultEnabled()) {
                    this.selectedClauses.addAll(option.rules());
                }
            }
            return;
        }

        Set<String> incomingRules = format.getRuleSet();
        for (ClauseOption option : CLAUSE_OPTIONS) {
            if (incomingRules.containsAll(option.rules())) {
                this.selectedClauses.addAll(option.rules());
            }
        }
    }

    /**
     * Bans come back already normalised, deduplicated and sorted by extractBans; the extra sort
     * keeps the order stable for display.
     */
    private void initializeBans(BattleFormat format) {
        if (format == null) {
            this.selectedBans = List.of();
            return;
        }
        this.selectedBans = extractBans(format).stream().sorted().toList();
    }

    private void renderClauseList(class_332 context) {
        int boxX = this.panelX + RULES_BOX_X;
        int boxY = this.panelY + RULES_BOX_Y;
        // Shows a four-row window into CLAUSE_OPTIONS starting at clauseScroll. subList stays in
        // range because clauseScroll never exceeds size - 4.
        List<ClauseOption> visible = CLAUSE_OPTIONS.subList(this.clauseScroll, Math.min(CLAUSE_OPTIONS.size(), this.clauseScroll + RULES_VISIBLE_ROWS));

        for (int i = 0; i < visible.size(); i++) {
            ClauseOption option = visible.get(i);
            int rowY = boxY + 4 + i * RULE_ROW_HEIGHT;
            int fill = isClauseEnabled(option) ? 0xFF234A3D : 0xFF1A2B3A;
            int border = isClauseEnabled(option) ? 0xFF4C8A72 : 0xFF31485D;
            context.method_25294(boxX, rowY, boxX + RULES_BOX_WIDTH - 12, rowY + RULE_ROW_HEIGHT - 2, border);
            context.method_25294(boxX + 1, rowY + 1, boxX + RULES_BOX_WIDTH - 13, rowY + RULE_ROW_HEIGHT - 3, fill);
            context.method_51433(this.field_22793, (isClauseEnabled(option) ? "[x] " : "[ ] ") + option.label(), boxX + 6, rowY + 1, 0xFFFFFFFF, false);
        }

        // Thumb example with fifteen options: height max(12, 52 * 4 / 15 = 13) = 13, travel 52 -
        // 13 = 39, maxScroll 11. clauseScroll 11 puts the thumb 39 px down, and 5 puts it 39 * 5 /
        // 11 = 17 px down.
        if (CLAUSE_OPTIONS.size() > RULES_VISIBLE_ROWS) {
            int trackX = scrollbarTrackX();
            context.method_25294(trackX, boxY + 4, trackX + 4, boxY + RULES_BOX_HEIGHT - 2, 0xFF223344);
            int maxScroll = CLAUSE_OPTIONS.size() - RULES_VISIBLE_ROWS;
            int thumbHeight = scrollbarThumbHeight();
            int travel = (RULES_BOX_HEIGHT - 8) - thumbHeight;
            int thumbY = boxY + 4 + (maxScroll == 0 ? 0 : (travel * this.clauseScroll / maxScroll));
            context.method_25294(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFF6DA3D5);
        }
    }

    /**
     * The "None" text is chosen by whether the rule set is empty. A set holding only some of a
     * clause's rules therefore yields an empty joined string rather than "None".
     */
    private String activeClauseSummary() {
        if (this.selectedClauses.isEmpty()) {
            return "None";
        }
        return CLAUSE_OPTIONS.stream()
                .filter(this::isClauseEnabled)
                .map(ClauseOption::label)
                .collect(Collectors.joining(", "));
    }

    /**
     * Shows four active clause labels at 9 px spacing from battleCardClauseScroll. Example with 6
     * lines: thumb max(10, 34 * 4 / 6 = 22) = 22, travel 12, maxScroll 2.
     */
    private void renderBattleCardClauses(class_332 context, int x, int y) {
        List<String> lines = activeClauseLines();
        int boxWidth = BATTLE_CARD_BOX_WIDTH;
        int boxHeight = BATTLE_CARD_BOX_HEIGHT;
        context.method_25294(x, y, x + boxWidth, y + boxHeight, 0x66141230);
        context.method_49601(x, y, boxWidth, boxHeight, 0xFF31485D);

        // The max(0, ...) guard keeps the loop empty if the scroll index lies past the list, for
        // example right after clauses were removed.
        int visible = Math.min(4, Math.max(0, lines.size() - battleCardClauseScroll));
        for (int i = 0; i < visible; i++) {
            context.method_51433(this.field_22793, lines.get(battleCardClauseScroll + i), x + 4, y + 4 + (i * 9), 0xFF9CB0C5, false);
        }

        if (lines.size() > 4) {
            int trackX = x + boxWidth - 6;
            context.method_25294(trackX, y + 3, trackX + 3, y + boxHeight - 3, 0xFF223344);
            int thumbHeight = Math.max(10, ((boxHeight - 6) * 4 / lines.size()));
            int maxScroll = lines.size() - 4;
            int travel = (boxHeight - 6) - thumbHeight;
            int thumbY = y + 3 + (maxScroll == 0 ? 0 : (travel * battleCardClauseScroll / maxScroll));
            context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFF6DA3D5);
        }
    }

    /**
     * The "None" placeholder makes the list size at least 1, so scroll math never divides by zero.
     * Callers compare against 4, so the placeholder never adds a scrollbar.
     */
    private List<String> activeClauseLines() {
        List<String> lines = activeClauseOptions().stream().map(ClauseOption::label).toList();
        return lines.isEmpty() ? List.of("None") : lines;
    }

    /**
     * Each ban token is shown through displayBanToken, which resolves species, forms and items to
     * readable names.
     */
    private void renderBanTooltip(class_332 context, int mouseX, int mouseY) {
        int sideX = this.panelX + SIDEBAR_X;
        if (!contains(mouseX, mouseY, sideX + PRESET_BANS_X, this.panelY + PRESET_BANS_Y, PRESET_BANS_WIDTH, PRESET_BANS_HEIGHT)) {
            return;
        }

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470("Bans"));
        if (this.selectedBans.isEmpty()) {
            tooltip.add(class_2561.method_43470("None"));
        } else {
            for (String ban : this.selectedBans) {
                tooltip.add(class_2561.method_43470("- " + displayBanToken(ban)));
            }
        }
        context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
    }

    /**
     * Uses the battle card's width and height but 10 px line spacing. The thumb math matches
     * renderBattleCardClauses with SIDEBAR_SUMMARY_VISIBLE_LINES lines in view.
     */
    private void renderSidebarSummary(class_332 context, int sideX, int mouseX, int mouseY) {
        int boxX = sideX;
        int boxY = this.panelY + SIDEBAR_SUMMARY_BOX_Y;
        int boxWidth = BATTLE_CARD_BOX_WIDTH;
        int boxHeight = BATTLE_CARD_BOX_HEIGHT;
        context.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x66141230);
        context.method_49601(boxX, boxY, boxWidth, boxHeight, 0xFF31485D);

        List<class_5481> lines = sidebarSummaryLines();
        int visible = Math.min(SIDEBAR_SUMMARY_VISIBLE_LINES, Math.max(0, lines.size() - this.sidebarSummaryScroll));
        for (int i = 0; i < visible; i++) {
            context.method_51430(this.field_22793, lines.get(this.sidebarSummaryScroll + i), boxX + 4, boxY + 4 + (i * 10), 0xFFB5C5D7, false);
        }

        if (lines.size() > SIDEBAR_SUMMARY_VISIBLE_LINES) {
            int trackX = boxX + boxWidth - 6;
            context.method_25294(trackX, boxY + 3, trackX + 3, boxY + boxHeight - 3, 0xFF223344);
            int thumbHeight = Math.max(10, ((boxHeight - 6) * SIDEBAR_SUMMARY_VISIBLE_LINES / lines.size()));
            int maxScroll = lines.size() - SIDEBAR_SUMMARY_VISIBLE_LINES;
            int travel = (boxHeight - 6) - thumbHeight;
            int thumbY = boxY + 3 + (maxScroll == 0 ? 0 : (travel * this.sidebarSummaryScroll / maxScroll));
            context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFF6DA3D5);
        }
    }

    /**
     * The two toggles are stacked 22 px apart (16 px height + 6 px gap).
     * tryHandleTournamentConfigClick uses the same offsets.
     */
    private void renderTournamentCreateButtons(class_332 context, int sideX, int mouseX, int mouseY) {
        int y = this.panelY + SIDEBAR_SUMMARY_BUTTON_Y;
        drawFooterButton(context, sideX, y, SIDEBAR_SUMMARY_BUTTON_WIDTH, tournamentEliminationButtonLabel(), contains(mouseX, mouseY, sideX, y, SIDEBAR_SUMMARY_BUTTON_WIDTH, SIDEBAR_SUMMARY_BUTTON_HEIGHT), true, FooterKind.SECONDARY, SIDEBAR_SUMMARY_BUTTON_HEIGHT);
        drawFooterButton(context, sideX, y + SIDEBAR_SUMMARY_BUTTON_HEIGHT + SIDEBAR_SUMMARY_BUTTON_GAP, SIDEBAR_SUMMARY_BUTTON_WIDTH, bestOfButtonLabel(), contains(mouseX, mouseY, sideX, y + SIDEBAR_SUMMARY_BUTTON_HEIGHT + SIDEBAR_SUMMARY_BUTTON_GAP, SIDEBAR_SUMMARY_BUTTON_WIDTH, SIDEBAR_SUMMARY_BUTTON_HEIGHT), true, FooterKind.SECONDARY, SIDEBAR_SUMMARY_BUTTON_HEIGHT);
    }

    /**
     * Filtered in CLAUSE_OPTIONS order, so the battle card, summary and preset snapshot all list
     * clauses in the same order as the rules box.
     */
    private List<ClauseOption> activeClauseOptions() {
        return CLAUSE_OPTIONS.stream().filter(this::isClauseEnabled).toList();
    }

    private void renderSelectorControl(class_332 context, int x, int y, int width, int height, String label, boolean centered) {
        int border = 0xFF466279;
        int fill = 0xFF24384C;
        context.method_25294(x, y, x + width, y + height, border);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        drawScaledControlText(context, label, x, y, width, height, centered, 0xFFFFFFFF);
    }

    /**
     * The box is fixed at 80 x 18 px. tryHandleRuleToggleClick hit-tests the same 80 x 18 px
     * rectangle.
     */
    private void renderCheckboxControl(class_332 context, int x, int y, String label, boolean checked) {
        int border = checked ? 0xFF4C8A72 : 0xFF31485D;
        int fill = checked ? 0xFF254C3F : 0xFF1A2B3A;
        context.method_25294(x, y, x + CHECKBOX_WIDTH, y + 18, border);
        context.method_25294(x + 1, y + 1, x + CHECKBOX_WIDTH - 1, y + 17, fill);
        drawScaledControlText(context, (checked ? "[x] " : "[ ] ") + label, x + 2, y + 1, CHECKBOX_WIDTH - 4, 16, false, 0xFFFFFFFF);
    }

    private void renderChipControl(class_332 context, int x, int y, int width, int height, String label, boolean selected) {
        int border = selected ? 0xFF4E89BE : 0xFF466279;
        int fill = selected ? 0xFF326086 : 0xFF24384C;
        context.method_25294(x, y, x + width, y + height, border);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        drawScaledControlText(context, label, x, y, width, height, true, 0xFFFFFFFF);
    }

    /**
     * Scales the pose stack by 0.82 and divides the target coordinates by 0.82, so text drawn in
     * scaled space lands on the unscaled control. Example: x 100 becomes round(121.95) = 122,
     * which scales back to about 100. The push and pop bracket the transform so later drawing is
     * unscaled.
     */
    private void drawScaledControlText(class_332 context, String label, int x, int y, int width, int height, boolean centered, int color) {
        var matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(0.0F, 0.0F, 0.0F);
        matrices.method_22905(CONTROL_TEXT_SCALE, CONTROL_TEXT_SCALE, 1.0F);
        float inverse = 1.0F / CONTROL_TEXT_SCALE;
        int scaledX = Math.round(x * inverse);
        int scaledY = Math.round(y * inverse);
        int scaledWidth = Math.round(width * inverse);
        // Centres the scaled text vertically within the control's scaled height, with at least 1
        // unit of top offset.
        int textY = scaledY + Math.max(1, Math.round(((height * inverse) - this.field_22793.field_2000) / 2.0F));
        if (centered) {
            context.method_27534(this.field_22793, class_2561.method_43470(label), scaledX + scaledWidth / 2, textY, color);
        } else {
            context.method_51439(this.field_22793, class_2561.method_43470(label), scaledX + 3, textY, color, false);
        }
        matrices.method_22909();
    }

    private boolean tryHandleFormatClick(double mouseX, double mouseY) {
        if (!canEditConfiguration()) {
            return false;
        }
        // The whole arrow-label-arrow strip is one hit area 16 + 42 + 2 + 14 = 74 px wide, so
        // either arrow or the label advances the mode forward.
        if (contains(mouseX, mouseY, this.panelX + MODE_SELECTOR_X, this.panelY + FORMAT_ROW_Y, FORMAT_CONTROL_STEP + FORMAT_LABEL_WIDTH + FORMAT_CONTROL_RIGHT_GAP + FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT)) {
            BattleMode previousMode = this.battleMode;
            this.battleMode = nextBattleMode();
            clampAfterModeChange();
            // Leaving natural mode reapplies the "default" preset, because clampAfterModeChange
            // emptied clauses, bans and level on entry to natural. Any other change only marks the
            // preset as custom.
            if (previousMode == BattleMode.NATURAL && this.battleMode != BattleMode.NATURAL) {
                applyDefaultPresetIfAvailable();
            } else {
                markPresetCustom();
            }
            refresh();
            return true;
        }

        // The doubles strip is 16 + 36 + 2 + 14 = 68 px. Switching to Bring 4 forces preview on,
        // matching the forced rule in selectedFormat.
        if (this.battleMode == BattleMode.DOUBLES
                && contains(mouseX, mouseY, this.panelX + DOUBLES_SELECTOR_X, this.panelY + FORMAT_ROW_Y, FORMAT_CONTROL_STEP + DOUBLES_TYPE_WIDTH + FORMAT_CONTROL_RIGHT_GAP + FORMAT_ARROW_WIDTH, FORMAT_CONTROL_HEIGHT)) {
            this.doublesRoster = nextDoublesRoster();
            if (this.doublesRoster == DoublesRoster.PICK_4) {
                this.teamPreview = true;
            }
            markPresetCustom();
            refresh();
            return true;
        }

        return false;
    }

    private boolean tryHandlePresetClick(double mouseX, double mouseY) {
        if (!canEditConfiguration()) {
            return false;
        }
        int buttonX = this.panelX + SIDEBAR_X;
        int buttonY = this.panelY + PRESET_BUTTON_Y;
        if (contains(mouseX, mouseY, buttonX, buttonY, PRESET_BUTTON_WIDTH, PRESET_BUTTON_HEIGHT)) {
            // Toggles the picker open or shut and rebuilds widgets so no stale name field is left
            // registered.
            this.presetModal = this.presetModal == PresetModal.PICKER ? PresetModal.NONE : PresetModal.PICKER;
            rebuildModalWidgets();
            return true;
        }
        return false;
    }

    private boolean tryHandleRuleToggleClick(double mouseX, double mouseY) {
        if (!canEditConfiguration() || isNaturalMode()) {
            return false;
        }

        // With Bring 4 doubles the preview checkbox swallows the click without changing anything,
        // keeping preview locked on.
        if (this.battleMode == BattleMode.DOUBLES && this.doublesRoster == DoublesRoster.PICK_4 && contains(mouseX, mouseY, this.panelX + LEFT_PANE_INNER_X, this.panelY + PREVIEW_Y, CHECKBOX_WIDTH, 18)) {
            return true;
        }
        if (contains(mouseX, mouseY, this.panelX + LEFT_PANE_INNER_X, this.panelY + PREVIEW_Y, CHECKBOX_WIDTH, 18)) {
            this.teamPreview = !this.teamPreview;
            markPresetCustom();
            refresh();
            return true;
        }
        if (contains(mouseX, mouseY, this.panelX + LEFT_PANE_INNER_X, this.panelY + LEVEL_TOGGLE_Y, CHECKBOX_WIDTH, 18)) {
            // Turning the level setting off restores the mode default at once, so a later SET
            // starts from 50 for doubles or 100 otherwise.
            this.levelSetting = this.levelSetting == LevelSetting.SET ? LevelSetting.DEFAULT : LevelSetting.SET;
            if (this.levelSetting == LevelSetting.DEFAULT) {
                this.setLevel = defaultLevelForMode(this.battleMode);
            }
            markPresetCustom();
            refresh();
            return true;
        }
        // The level chips react only while the level is SET, which is also the only time they are
        // drawn.
        if (this.levelSetting == LevelSetting.SET && contains(mouseX, mouseY, this.panelX + LEVEL_100_X, this.panelY + LEVEL_CHIP_Y, LEVEL_100_WIDTH, LEVEL_CHIP_HEIGHT)) {
            this.setLevel = 100;
            markPresetCustom();
            refresh();
            return true;
        }
        if (this.levelSetting == LevelSetting.SET && contains(mouseX, mouseY, this.panelX + LEVEL_50_X, this.panelY + LEVEL_CHIP_Y, LEVEL_50_WIDTH, LEVEL_CHIP_HEIGHT)) {
            this.setLevel = 50;
            markPresetCustom();
            refresh();
            return true;
        }
        return false;
    }

    /**
     * Active only while creating a tournament, and these toggles bypass canEditConfiguration and
     * the preset-custom marker. Elimination flips between SINGLE and DOUBLE; best-of flips between
     * 1 and 3.
     */
    private boolean tryHandleTournamentConfigClick(double mouseX, double mouseY) {
        if (this.screenMode != ScreenMode.TOURNAMENT_CREATE) {
            return false;
        }
        int firstX = this.panelX + SIDEBAR_X;
        int buttonY = this.panelY + SIDEBAR_SUMMARY_BUTTON_Y;
        if (contains(mouseX, mouseY, firstX, buttonY, SIDEBAR_SUMMARY_BUTTON_WIDTH, SIDEBAR_SUMMARY_BUTTON_HEIGHT)) {
            this.tournamentEliminationType = this.tournamentEliminationType == ApsTournamentModels.EliminationType.SINGLE ? ApsTournamentModels.EliminationType.DOUBLE : ApsTournamentModels.EliminationType.SINGLE;
            refresh();
            return true;
        }
        int secondY = buttonY + SIDEBAR_SUMMARY_BUTTON_HEIGHT + SIDEBAR_SUMMARY_BUTTON_GAP;
        if (contains(mouseX, mouseY, firstX, secondY, SIDEBAR_SUMMARY_BUTTON_WIDTH, SIDEBAR_SUMMARY_BUTTON_HEIGHT)) {
            this.tournamentBestOf = this.tournamentBestOf == 1 ? 3 : 1;
            refresh();
            return true;
        }
        return false;
    }

    /**
     * Must mirror renderFooter's layout exactly. Every sending branch except tournament creation
     * first runs validateAndMaybeClose(true). A failure has already closed the screen, so the
     * branch just returns true without sending.
     */
    private boolean tryHandleFooterClick(double mouseX, double mouseY) {
        int footerY = footerButtonY();
        if (contains(mouseX, mouseY, closeButtonX(), footerY, FOOTER_CLOSE_WIDTH, FOOTER_BUTTON_HEIGHT)) {
            this.method_25419();
            return true;
        }
        if (contains(mouseX, mouseY, validateButtonX(), footerY, FOOTER_VALIDATE_WIDTH, FOOTER_BUTTON_HEIGHT)) {
            validateAndMaybeClose(false);
            return true;
        }
        if (this.previewOnly && contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT)) {
            // Opens the team order screen in preview mode with the current format, replacing this
            // screen.
            class_310.method_1551().method_1507(ApsBattleTeamOrderScreen.preview(selectedFormat(), "Preview Opponent"));
            return true;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_CREATE) {
            if (contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                // Creation sends the preset snapshot, the lower-cased elimination name, best-of
                // and title, with no party validation.
                ClientPlayNetworking.send(new ApsTournamentCreateSubmitPacket(
                        currentPresetSnapshot(),
                        this.tournamentEliminationType.name().toLowerCase(),
                        this.tournamentBestOf,
                        tournamentTitle()
                ));
                this.method_25419();
                return true;
            }
            return false;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_JOIN) {
            if (contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                if (!validateAndMaybeClose(true)) {
                    return true;
                }
                // The join packet carries no fields; the client only confirms after its party has
                // passed validation locally.
                ClientPlayNetworking.send(new ApsTournamentJoinSubmitPacket());
                this.method_25419();
                return true;
            }
            return false;
        }
        if (this.screenMode == ScreenMode.TOURNAMENT_BATTLE) {
            if (this.activeRequest != null) {
                int declineX = this.panelX + this.panelWidth - FOOTER_INSET_X - RESPONSE_BUTTON_WIDTH;
                int acceptX = declineX - RESPONSE_BUTTON_GAP - RESPONSE_BUTTON_WIDTH;
                if (contains(mouseX, mouseY, acceptX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                    if (!validateAndMaybeClose(true)) {
                        return true;
                    }
                    ClientPlayNetworking.send(new ApsBattleChallengeResponsePacket(this.activeRequest.getRequestID(), true, List.of()));
                    this.method_25419();
                    return true;
                }
                if (contains(mouseX, mouseY, declineX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                    ClientPlayNetworking.send(new ApsBattleChallengeResponsePacket(this.activeRequest.getRequestID(), false, List.of()));
                    this.method_25419();
                    return true;
                }
                return false;
            }
            // Start requires both a target packet and a match id; otherwise clicks in the action
            // area fall through unhandled.
            if (this.packet != null && this.tournamentMatchId != null && contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                if (!validateAndMaybeClose(true)) {
                    return true;
                }
                ClientPlayNetworking.send(new ApsTournamentBattleStartPacket(this.tournamentMatchId, this.packet.getNumericTargetId()));
                this.method_25419();
                return true;
            }
            return false;
        }
        if (this.activeRequest == null) {
            if (this.packet != null && contains(mouseX, mouseY, actionButtonX(), footerY, FOOTER_ACTION_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                if (!validateAndMaybeClose(true)) {
                    return true;
                }
                ClientPlayNetworking.send(new ApsBattleChallengePacket(this.packet.getNumericTargetId(), selectedFormat(), List.of()));
                this.method_25419();
                return true;
            }
            return false;
        } else {
            int declineX = this.panelX + this.panelWidth - FOOTER_INSET_X - RESPONSE_BUTTON_WIDTH;
            int acceptX = declineX - RESPONSE_BUTTON_GAP - RESPONSE_BUTTON_WIDTH;
            if (contains(mouseX, mouseY, acceptX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                if (!validateAndMaybeClose(true)) {
                    return true;
                }
                ClientPlayNetworking.send(new ApsBattleChallengeResponsePacket(this.activeRequest.getRequestID(), true, List.of()));
                this.method_25419();
                return true;
            }
            if (contains(mouseX, mouseY, declineX, footerY, RESPONSE_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
                ClientPlayNetworking.send(new ApsBattleChallengeResponsePacket(this.activeRequest.getRequestID(), false, List.of()));
                this.method_25419();
                return true;
            }
            return false;
        }
    }

    /**
     * Maps the click to a row relative to the list top plus 4 px. Example: 25 px into that area
     * gives index 25 / 12 = 2, so the option at clauseScroll + 2 toggles. Toggling adds or removes
     * all of an option's rules together.
     */
    private boolean tryToggleClause(double mouseX, double mouseY) {
        if (!canEditConfiguration() || isNaturalMode() || !isWithinClauseRowArea(mouseX, mouseY)) {
            return false;
        }
        int localY = (int) mouseY - (this.panelY + RULES_BOX_Y + 4);
        int index = localY / RULE_ROW_HEIGHT;
        if (index < 0 || index >= RULES_VISIBLE_ROWS) {
            return false;
        }
        int actualIndex = this.clauseScroll + index;
        if (actualIndex < 0 || actualIndex >= CLAUSE_OPTIONS.size()) {
            return false;
        }
        ClauseOption option = CLAUSE_OPTIONS.get(actualIndex);
        if (isClauseEnabled(option)) {
            this.selectedClauses.removeAll(option.rules());
        } else {
            this.selectedClauses.addAll(option.rules());
        }
        markPresetCustom();
        refresh();
        return true;
    }

    /**
     * Clicking an active clause on the battle card removes it. Rows are 9 px tall and start 4 px
     * below the box top, and floorDiv keeps clicks above the first row negative so they are
     * rejected.
     */
    private boolean tryToggleBattleCardClause(double mouseX, double mouseY) {
        if (!canEditConfiguration() || isNaturalMode() || !isWithinBattleCardClauseBox(mouseX, mouseY)) {
            return false;
        }
        List<ClauseOption> activeOptions = activeClauseOptions();
        if (activeOptions.isEmpty()) {
            return false;
        }
        int localY = (int) mouseY - (this.panelY + BATTLE_CARD_BOX_Y + 4);
        int index = Math.floorDiv(localY, 9);
        if (index < 0 || index >= 4) {
            return false;
        }
        int actualIndex = this.battleCardClauseScroll + index;
        if (actualIndex < 0 || actualIndex >= activeOptions.size()) {
            return false;
        }
        ClauseOption option = activeOptions.get(actualIndex);
        this.selectedClauses.removeAll(option.rules());
        markPresetCustom();
        // Uses size - 1 because one option was just removed. Example: 6 active, scroll 2, one
        // removed gives maxScroll max(0, 6 - 1 - 4) = 1, so scroll becomes 1.
        int maxScroll = Math.max(0, activeOptions.size() - 1 - 4);
        this.battleCardClauseScroll = Math.max(0, Math.min(maxScroll, this.battleCardClauseScroll));
        refresh();
        return true;
    }

    private boolean isWithinRulesBox(double mouseX, double mouseY) {
        int boxX = this.panelX + RULES_BOX_X;
        int boxY = this.panelY + RULES_BOX_Y;
        // Half-open bounds: the right and bottom edges belong to the next element, the same
        // convention as contains.
        return mouseX >= boxX && mouseX < boxX + RULES_BOX_WIDTH && mouseY >= boxY && mouseY < boxY + RULES_BOX_HEIGHT;
    }

    private boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isWithinBattleCardClauseBox(double mouseX, double mouseY) {
        return contains(mouseX, mouseY, this.panelX + SIDEBAR_X, this.panelY + BATTLE_CARD_BOX_Y, BATTLE_CARD_BOX_WIDTH, BATTLE_CARD_BOX_HEIGHT);
    }

    private boolean isWithinSidebarSummaryBox(double mouseX, double mouseY) {
        return contains(mouseX, mouseY, this.panelX + SIDEBAR_X, this.panelY + SIDEBAR_SUMMARY_BOX_Y, BATTLE_CARD_BOX_WIDTH, SIDEBAR_SUMMARY_BOX_HEIGHT);
    }

    /**
     * The clickable row area excludes the right 12 px, where the scrollbar sits at 147 to 151 px
     * into the box. The two handlers therefore never claim the same click.
     */
    private boolean isWithinClauseRowArea(double mouseX, double mouseY) {
        int boxX = this.panelX + RULES_BOX_X;
        int boxY = this.panelY + RULES_BOX_Y;
        int rowWidth = RULES_BOX_WIDTH - 12;
        return mouseX >= boxX && mouseX < boxX + rowWidth && mouseY >= boxY + 4 && mouseY < boxY + RULES_BOX_HEIGHT;
    }

    /**
     * Disabled on locked screens, and only when there are more options than visible rows. A press
     * on the track jumps the thumb to the cursor and starts a drag.
     */
    private boolean tryStartScrollbarDrag(double mouseX, double mouseY) {
        if (!canEditConfiguration() || CLAUSE_OPTIONS.size() <= RULES_VISIBLE_ROWS || !isWithinRulesBox(mouseX, mouseY)) {
            return false;
        }

        int trackX = scrollbarTrackX();
        int trackTop = this.panelY + RULES_BOX_Y + 4;
        int trackHeight = RULES_BOX_HEIGHT - 6;
        if (mouseX < trackX || mouseX >= trackX + 4 || mouseY < trackTop || mouseY >= trackTop + trackHeight) {
            return false;
        }

        this.draggingClauseScrollbar = true;
        updateClauseScrollFromMouse(mouseY);
        return true;
    }

    private boolean tryStartBattleCardScrollbarDrag(double mouseX, double mouseY) {
        List<String> lines = activeClauseLines();
        if (lines.size() <= 4 || !isWithinBattleCardClauseBox(mouseX, mouseY)) {
            return false;
        }
        int trackX = this.panelX + SIDEBAR_X + BATTLE_CARD_BOX_WIDTH - 6;
        int trackY = this.panelY + BATTLE_CARD_BOX_Y + 3;
        if (!contains(mouseX, mouseY, trackX, trackY, 3, BATTLE_CARD_BOX_HEIGHT - 6)) {
            return false;
        }
        this.draggingBattleCardScrollbar = true;
        updateBattleCardScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Centres the thumb on the cursor, clamps it to the track and maps it linearly to a scroll
     * index. Example: travel 39, maxScroll 11, cursor 26 px below the track top gives thumbTop
     * 19.5, and 19.5 / 39 * 11 = 5.5 rounds to 6.
     */
    private void updateClauseScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, CLAUSE_OPTIONS.size() - RULES_VISIBLE_ROWS);
        if (maxScroll == 0) {
            this.clauseScroll = 0;
            refresh();
            return;
        }

        int thumbHeight = scrollbarThumbHeight();
        int trackTop = this.panelY + RULES_BOX_Y + 4;
        int travel = (RULES_BOX_HEIGHT - 8) - thumbHeight;
        double thumbTop = Math.max(0.0, Math.min(travel, mouseY - trackTop - (thumbHeight / 2.0)));
        this.clauseScroll = (int) Math.round((thumbTop / Math.max(1, travel)) * maxScroll);
        refresh();
    }

    /**
     * Same mapping as the rules scrollbar, using the battle card's thumb formula. No refresh is
     * needed because the card is redrawn from battleCardClauseScroll each frame.
     */
    private void updateBattleCardScrollFromMouse(double mouseY) {
        List<String> lines = activeClauseLines();
        int maxScroll = Math.max(0, lines.size() - 4);
        if (maxScroll == 0) {
            this.battleCardClauseScroll = 0;
            return;
        }
        int boxHeight = BATTLE_CARD_BOX_HEIGHT;
        int thumbHeight = Math.max(10, ((boxHeight - 6) * 4 / lines.size()));
        int travel = (boxHeight - 6) - thumbHeight;
        int trackTop = this.panelY + BATTLE_CARD_BOX_Y + 3;
        double thumbTop = Math.max(0.0, Math.min(travel, mouseY - trackTop - (thumbHeight / 2.0)));
        this.battleCardClauseScroll = (int) Math.round((thumbTop / Math.max(1, travel)) * maxScroll);
    }

    private int scrollbarTrackX() {
        return this.panelX + RULES_BOX_X + RULES_BOX_WIDTH - 9;
    }

    /**
     * Example: (60 - 8) * 4 / 15 = 13 px with fifteen options; the floor of 12 px keeps the thumb
     * grabbable if options are added.
     */
    private int scrollbarThumbHeight() {
        return Math.max(12, (RULES_BOX_HEIGHT - 8) * RULES_VISIBLE_ROWS / CLAUSE_OPTIONS.size());
    }

    /**
     * Returns true only when the first visible row changed, so the caller skips refresh for
     * sub-step or clamped wheel input. The remainder is kept, so half-notches add up.
     */
    private boolean applyClauseWheelScroll(double verticalAmount) {
        int maxScroll = Math.max(0, CLAUSE_OPTIONS.size() - RULES_VISIBLE_ROWS);
        if (maxScroll == 0) {
            this.clauseScroll = 0;
            this.clauseScrollRemainder = 0.0;
            return false;
        }

        this.clauseScrollRemainder += (-verticalAmount) * 0.5;

        int steps = 0;
        while (this.clauseScrollRemainder >= 1.0) {
            steps++;
            this.clauseScrollRemainder -= 1.0;
        }
        while (this.clauseScrollRemainder <= -1.0) {
            steps--;
            this.clauseScrollRemainder += 1.0;
        }

        if (steps == 0) {
            return false;
        }

        int next = Math.max(0, Math.min(maxScroll, this.clauseScroll + steps));
        if (next == this.clauseScroll) {
            return false;
        }

        this.clauseScroll = next;
        return true;
    }

    /**
     * A click outside the modal closes it and is consumed. Inside, every click is consumed even if
     * it hits nothing, so the form underneath cannot change while a modal is open.
     */
    private boolean tryHandleModalClick(double mouseX, double mouseY) {
        if (this.presetModal == PresetModal.NONE) {
            return false;
        }
        int x = presetModalX();
        int y = presetModalY();
        int width = PRESET_MODAL_WIDTH;
        int height = presetModalHeight();
        if (!contains(mouseX, mouseY, x, y, width, height)) {
            closePresetModal();
            return true;
        }
        if (this.presetModal == PresetModal.PICKER) {
            int listY = y + 24;
            int listHeight = this.availablePresets.size() * PRESET_MODAL_ROW_HEIGHT;
            if (contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, listY, width - PRESET_MODAL_PADDING * 2, listHeight)) {
                // Row index comes from the offset below the list top divided by 14. Picking a
                // preset applies it, closes the modal and refreshes.
                int index = (int) ((mouseY - listY) / PRESET_MODAL_ROW_HEIGHT);
                if (index >= 0 && index < this.availablePresets.size()) {
                    applyPreset(this.availablePresets.get(index));
                    closePresetModal();
                    refresh();
                    return true;
                }
            }
            int buttonY = y + height - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_HEIGHT;
            if (contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT)) {
                this.presetModal = PresetModal.SAVE;
                rebuildModalWidgets();
                return true;
            }
            if (contains(mouseX, mouseY, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT)) {
                closePresetModal();
                return true;
            }
            return true;
        }

        int buttonY = y + height - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_HEIGHT;
        if (contains(mouseX, mouseY, x + PRESET_MODAL_PADDING, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT)) {
            closePresetModal();
            return true;
        }
        // The name field sees the click before the Save button; the two rectangles do not overlap,
        // so this only affects focus.
        if (this.presetNameField != null && this.presetNameField.method_25402(mouseX, mouseY, 0)) {
            return true;
        }
        if (contains(mouseX, mouseY, x + width - PRESET_MODAL_PADDING - PRESET_MODAL_BUTTON_WIDTH, buttonY, PRESET_MODAL_BUTTON_WIDTH, PRESET_MODAL_BUTTON_HEIGHT)) {
            saveCurrentPreset();
            return true;
        }
        return true;
    }

    /**
     * Clears all registered widgets, then re-adds the name field only in SAVE mode. It is 32
     * characters max, sits 42 px below the modal top, and is prefilled with the current preset's
     * label unless the state is custom.
     */
    private void rebuildModalWidgets() {
        this.method_37067();
        this.presetNameField = null;
        if (this.presetModal == PresetModal.SAVE) {
            int x = presetModalX() + PRESET_MODAL_PADDING;
            int y = presetModalY() + 42;
            this.presetNameField = new class_342(this.field_22793, x, y, PRESET_MODAL_WIDTH - PRESET_MODAL_PADDING * 2, 16, class_2561.method_43470("Preset Name"));
            this.presetNameField.method_1880(32);
            this.presetNameField.method_1852(CUSTOM_PRESET_NAME.equals(this.selectedPresetFileName) ? "" : selectedPresetLabel());
            this.method_25429(this.presetNameField);
            this.method_48265(this.presetNameField);
        }
    }

    private void closePresetModal() {
        this.presetModal = PresetModal.NONE;
        rebuildModalWidgets();
    }

    /**
     * The modal starts 24 px left of the sidebar and 16 px above the preset button, overlapping
     * the selector.
     */
    private int presetModalX() {
        return this.panelX + SIDEBAR_X - 24;
    }

    private int presetModalY() {
        return this.panelY + PRESET_BUTTON_Y - PRESET_BUTTON_HEIGHT;
    }

    /**
     * Picker height grows with the list. Example: three presets give 38 + 42 + 16 + 8 = 104 px.
     * The save modal is fixed at 96 px.
     */
    private int presetModalHeight() {
        if (this.presetModal == PresetModal.PICKER) {
            return 38 + this.availablePresets.size() * PRESET_MODAL_ROW_HEIGHT + PRESET_MODAL_BUTTON_HEIGHT + PRESET_MODAL_PADDING;
        }
        return 96;
    }

    /**
     * Blank or whitespace-only names are ignored. On success the returned file name becomes the
     * selection and the list reloads. On IOException a chat message is shown, provided a player
     * exists, and the modal stays open.
     */
    private void saveCurrentPreset() {
        if (this.presetNameField == null) {
            return;
        }
        String name = this.presetNameField.method_1882().trim();
        if (name.isBlank()) {
            return;
        }
        try {
            this.selectedPresetFileName = ApsBattlePresetManager.saveClientPreset(name, currentPresetSnapshot());
            this.availablePresets = ApsBattlePresetManager.loadMergedClientPresets();
            closePresetModal();
            refresh();
        } catch (IOException exception) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_43496(class_2561.method_43470("Failed to save client preset."));
            }
        }
    }

    private String tournamentTitle() {
        return this.initialTournamentTitle == null ? "" : this.initialTournamentTitle.trim();
    }

    /**
     * Captures current state in the preset's string form: mode "singles"/"doubles"/"natural",
     * roster "full_6"/"pick_4", level "set"/"current", clauses by id in list order, and a copied
     * ban list. applyPreset reads the same strings back.
     */
    private ApsBattlePreset currentPresetSnapshot() {
        return new ApsBattlePreset(
                this.selectedPresetFileName,
                selectedPresetLabel(),
                this.battleMode == BattleMode.DOUBLES ? "doubles" : this.battleMode == BattleMode.NATURAL ? "natural" : "singles",
                this.doublesRoster == DoublesRoster.PICK_4 ? "pick_4" : "full_6",
                this.teamPreview,
                this.levelSetting == LevelSetting.SET ? "set" : "current",
                this.setLevel,
                activeClauseOptions().stream().map(ClauseOption::id).toList(),
                List.copyOf(this.selectedBans)
        );
    }

    private void markPresetCustom() {
        this.selectedPresetFileName = CUSTOM_PRESET_NAME;
    }

    /**
     * When no "default" preset exists, only the selection name is set, and the state cleared by
     * natural mode stays as it is.
     */
    private void applyDefaultPresetIfAvailable() {
        this.availablePresets.stream()
                .filter(preset -> "default".equals(preset.fileName()))
                .findFirst()
                .ifPresentOrElse(this::applyPreset, () -> this.selectedPresetFileName = "default");
    }

    private boolean isClauseEnabled(ClauseOption option) {
        return this.selectedClauses.containsAll(option.rules());
    }

    /**
     * Unknown mode strings fall back to singles, any level other than 50 becomes 100, unknown
     * clause ids are skipped, and bans are trimmed, normalised, deduplicated and sorted.
     * clampAfterModeChange runs last, so a natural preset still ends with no clauses or bans, and
     * the scroll positions reset because the clause set changed.
     */
    private void applyPreset(ApsBattlePreset preset) {
        this.selectedPresetFileName = preset.fileName();
        this.battleMode = switch (preset.battleMode()) {
            case "doubles" -> BattleMode.DOUBLES;
            case "natural" -> BattleMode.NATURAL;
            default -> BattleMode.SINGLES;
        };
        this.doublesRoster = "pick_4".equals(preset.doublesRoster()) ? DoublesRoster.PICK_4 : DoublesRoster.FULL_6;
        this.teamPreview = preset.teamPreview();
        this.levelSetting = "set".equals(preset.levelMode()) ? LevelSetting.SET : LevelSetting.DEFAULT;
        this.setLevel = preset.setLevel() == 50 ? 50 : 100;
        this.selectedClauses.clear();
        for (String clauseId : preset.clauses()) {
            clauseOptionById(clauseId).ifPresent(option -> this.selectedClauses.addAll(option.rules()));
        }
        this.selectedBans = preset.bans().stream()
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(ApsBattleRules::normalizeBanToken)
                .distinct()
                .sorted()
                .toList();
        clampAfterModeChange();
        this.clauseScroll = 0;
        this.battleCardClauseScroll = 0;
        this.clauseScrollRemainder = 0.0;
    }

    /**
     * Returns "default" when the selected file is not in the loaded list.
     */
    private String selectedPresetLabel() {
        if (CUSTOM_PRESET_NAME.equals(this.selectedPresetFileName)) {
            return "Custom";
        }
        return this.availablePresets.stream()
                .filter(preset -> preset.fileName().equals(this.selectedPresetFileName))
                .map(ApsBattlePreset::displayName)
                .findFirst()
                .orElse("default");
    }

    /**
     * Responses and both read-only tournament modes lock every format control. Footer actions and
     * tournament-create toggles are not gated by this.
     */
    private boolean canEditConfiguration() {
        return switch (this.screenMode) {
            case STANDARD_CHALLENGE, TOURNAMENT_CREATE, PREVIEW -> true;
            case STANDARD_RESPONSE, TOURNAMENT_JOIN, TOURNAMENT_BATTLE -> false;
        };
    }

    private int headerFillColor() {
        return isTournamentScreen() ? 0xFF6B5423 : 0xFF2B4868;
    }

    private int headerLineColor() {
        return isTournamentScreen() ? 0xFFE1BE69 : 0xFF74A7D9;
    }

    private boolean isTournamentScreen() {
        return this.screenMode == ScreenMode.TOURNAMENT_CREATE || this.screenMode == ScreenMode.TOURNAMENT_JOIN || this.screenMode == ScreenMode.TOURNAMENT_BATTLE;
    }

    private String tournamentEliminationLabel() {
        return this.tournamentEliminationType == ApsTournamentModels.EliminationType.SINGLE ? "Single Elim" : "Double Elim";
    }

    /**
     * Any best-of other than 3 is shown as best of 1.
     */
    private String bestOfLabel() {
        return this.tournamentBestOf == 3 ? "Best of 3" : "Best of 1";
    }

    private String tournamentEliminationInlineLabel() {
        return this.tournamentEliminationType == ApsTournamentModels.EliminationType.SINGLE ? "Single" : "Double";
    }

    private String bestOfInlineLabel() {
        return this.tournamentBestOf == 3 ? "BO3" : "BO1";
    }

    private String tournamentEliminationButtonLabel() {
        return this.tournamentEliminationType == ApsTournamentModels.EliminationType.SINGLE ? "Single Elimination" : "Double Elimination";
    }

    private String bestOfButtonLabel() {
        return this.tournamentBestOf == 3 ? "Best of 3" : "Best of 1";
    }

    /**
     * Produces the rule string that extractBans strips back off; both sides normalise the token,
     * so a round trip is stable.
     */
    public static String banRule(String speciesId) {
        return ApsBattleRules.APS_BAN_PREFIX + ApsBattleRules.normalizeBanToken(speciesId);
    }

    /**
     * Keeps only rules with the APS ban prefix, and returns the tokens normalised, deduplicated
     * and sorted.
     */
    public static List<String> extractBans(BattleFormat format) {
        return format.getRuleSet().stream()
                .filter(rule -> rule.startsWith(ApsBattleRules.APS_BAN_PREFIX))
                .map(rule -> rule.substring(ApsBattleRules.APS_BAN_PREFIX.length()))
                .map(ApsBattleRules::normalizeBanToken)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Dispatches on the parsed ban type. The switch covers exactly SPECIES, ITEM and FORM, so
     * adding a type requires a new case here.
     */
    private static String displayBanToken(String rawValue) {
        ApsBattleRules.BanEntry entry = ApsBattleRules.parseBanEntry(rawValue);
        return switch (entry.type()) {
            case SPECIES -> resolveSpeciesDisplay(entry.value());
            case ITEM -> resolveItemDisplay(entry.value());
            case FORM -> resolveFormDisplay(entry.value());
        };
    }

    /**
     * Linear scan over all species for a matching showdown id. The fallback string is built
     * eagerly even when a match is found.
     */
    private static String resolveSpeciesDisplay(String showdownId) {
        String normalized = ApsBattleRules.normalizeShowdownId(showdownId);
        return PokemonSpecies.getSpecies().stream()
                .filter(species -> species.showdownId().equals(normalized))
                .map(Species::getName)
                .findFirst()
                .orElse(humanizeFallback(normalized));
    }

    /**
     * The first matching form wins. A "Normal" form shows the bare species name, a "Mega" form
     * prefixes "Mega ", and any other form appends its name in parentheses.
     */
    private static String resolveFormDisplay(String showdownId) {
        String normalized = ApsBattleRules.normalizeShowdownId(showdownId);
        for (Species species : PokemonSpecies.getSpecies()) {
            for (FormData form : species.getForms()) {
                if (form.showdownId().equals(normalized)) {
                    if ("Normal".equalsIgnoreCase(form.getName())) {
                        return species.getName();
                    }
                    if ("Mega".equalsIgnoreCase(form.getName())) {
                        return "Mega " + species.getName();
                    }
                    return species.getName() + " (" + form.getName() + ")";
                }
            }
        }
        return humanizeFallback(normalized);
    }

    /**
     * Matches a registry entry whose id path or full namespaced id equals the normalised id, and
     * shows that item's display name.
     */
    private static String resolveItemDisplay(String itemId) {
        String normalized = ApsBattleRules.normalizeItemId(itemId);
        return class_7923.field_41178.method_10220()
                .filter(item -> {
                    String path = class_7923.field_41178.method_10221(item).method_12832();
                    String fullId = class_7923.field_41178.method_10221(item).toString();
                    return path.equals(normalized) || fullId.equals(normalized);
                })
                .findFirst()
                .map(item -> item.method_7848().getString())
                .orElse(humanizeFallback(normalized));
    }

    /**
     * Turns separators into spaces and capitalises each word's first letter, leaving the rest
     * unchanged. Example: "life_orb" becomes "Life Orb".
     */
    private static String humanizeFallback(String normalized) {
        String spaced = normalized.replace('-', ' ').replace('_', ' ');
        StringBuilder builder = new StringBuilder();
        for (String part : spaced.split("\\s+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    private Optional<ClauseOption> clauseOptionById(String id) {
        return CLAUSE_OPTIONS.stream().filter(option -> option.id().equals(id)).findFirst();
    }

    /**
     * Returns false without closing when there is no local player. Otherwise it validates
     * selectedFormat against the local party, flashes the Validate button and prints the result to
     * chat. It closes the screen on failure only when asked, which the sending paths do.
     */
    private boolean validateAndMaybeClose(boolean closeOnFailure) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return false;
        }

        List<String> failures = ApsClauseValidator.validate(selectedFormat(), localParty());
        if (failures.isEmpty()) {
            flashValidationState(ValidationFlashState.PASS);
            client.field_1724.method_43496(class_2561.method_43470("APS team validation passed."));
            return true;
        }

        flashValidationState(ValidationFlashState.FAIL);
        client.field_1724.method_43496(class_2561.method_43470("APS team validation failed:"));
        failures.forEach(failure -> client.field_1724.method_43496(class_2561.method_43470("- " + failure)));
        if (closeOnFailure) {
            this.method_25419();
        }
        return false;
    }

    private FooterKind validateFooterKind() {
        updateValidationFlash();
        return switch (this.validationFlashState) {
            case NONE -> FooterKind.SECONDARY;
            case PASS -> FooterKind.SUCCESS;
            case FAIL -> FooterKind.DANGER;
        };
    }

    /**
     * The flash lasts 1600 ms; updateValidationFlash clears it lazily on the next render.
     */
    private void flashValidationState(ValidationFlashState state) {
        this.validationFlashState = state;
        this.validationFlashUntilMs = System.currentTimeMillis() + 1600L;
    }

    private void updateValidationFlash() {
        if (this.validationFlashState != ValidationFlashState.NONE && System.currentTimeMillis() >= this.validationFlashUntilMs) {
            this.validationFlashState = ValidationFlashState.NONE;
            this.validationFlashUntilMs = 0L;
        }
    }

    /**
     * Copies non-null party slots in order, so empty slots are skipped rather than passed to the
     * validator.
     */
    private List<Pokemon> localParty() {
        List<Pokemon> pokemon = new ArrayList<>();
        for (Pokemon entry : CobblemonClient.INSTANCE.getStorage().getParty()) {
            if (entry != null) {
                pokemon.add(entry);
            }
        }
        return pokemon;
    }

    private boolean isNaturalMode() {
        return this.battleMode == BattleMode.NATURAL;
    }

    /**
     * NATURAL means default PvP rules: clampAfterModeChange empties clauses and bans, and
     * selectedFormat adds no rules.
     */
    private enum BattleMode {
        SINGLES,
        DOUBLES,
        NATURAL
    }

    private enum DoublesRoster {
        FULL_6,
        PICK_4
    }

    private enum LevelSetting {
        DEFAULT,
        SET
    }

    private enum ScreenMode {
        STANDARD_CHALLENGE,
        STANDARD_RESPONSE,
        TOURNAMENT_CREATE,
        TOURNAMENT_JOIN,
        TOURNAMENT_BATTLE,
        PREVIEW
    }

    /**
     * id is the preset key, label the display text, and rules the full set of rule strings that
     * must all be present for the option to count as enabled.
     */
    private record ClauseOption(String id, String label, List<String> rules, boolean defaultEnabled) {
        /**
         * Lets CLAUSE_OPTIONS list one main rule plus any extras, as the evasion entry does with
         * two more.
         */
        private ClauseOption(String id, String label, String rule, boolean defaultEnabled, String... extraRules) {
            this(id, label, buildRules(rule, extraRules), defaultEnabled);
        }

        /**
         * Returns an unmodifiable list with the main rule first.
         */
        private static List<String> buildRules(String rule, String[] extraRules) {
            List<String> result = new ArrayList<>();
            result.add(rule);
            Collections.addAll(result, extraRules);
            return List.copyOf(result);
        }
    }

    /**
     * The footer band ends 6 px above the panel bottom and is 26 px tall, so it starts at panelY +
     * panelHeight - 32.
     */
    private int footerBandTop() {
        return this.panelY + this.panelHeight - FOOTER_BAND_HEIGHT - 6;
    }

    private int closeButtonX() {
        return this.panelX + 18;
    }

    private int validateButtonX() {
        return this.panelX + FOOTER_VALIDATE_X;
    }

    /**
     * The action button is right-aligned to the footer inset; the response buttons use the same
     * right edge.
     */
    private int actionButtonX() {
        return this.panelX + this.panelWidth - FOOTER_INSET_X - FOOTER_ACTION_WIDTH;
    }

    /**
     * Adds the amount to each colour channel, capped at 255, and keeps alpha. Example: 0xFF102030
     * + 18 gives 0xFF223242.
     */
    private static int brighten(int color, int amount) {
        int a = color & 0xFF000000;
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return a | (r << 16) | (g << 8) | b;
    }

    private enum FooterKind {
        PRIMARY,
        SUCCESS,
        DANGER,
        SECONDARY,
        NEUTRAL
    }

    /**
     * NONE hides the modal. PICKER lists presets. SAVE shows the name field created by
     * rebuildModalWidgets.
     */
    private enum PresetModal {
        NONE,
        PICKER,
        SAVE
    }

    /**
     * PASS and FAIL last until validationFlashUntilMs, then updateValidationFlash returns the
     * state to NONE.
     */
    private enum ValidationFlashState {
        NONE,
        PASS,
        FAIL
    }
}
