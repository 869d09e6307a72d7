/*
 * Client screen for running a tournament: it shows the latest state snapshot from the server and
 * sends admin commands back as action packets. Each snapshot goes in through the constructor or
 * applyState, which keeps the stored participant and match indices in range and rebuilds the
 * buttons. Button enabled flags are worked out from that snapshot and the current selection only
 * when the widgets are built, so any change of selection has to rebuild them too. Render, click
 * and scroll handling each recompute the same two-column list layout from the screen size, so that
 * arithmetic must stay identical in all of them.
 */
package com.pelnevio.battles.client;

import com.pelnevio.battles.net.ApsTournamentAdminActionPacket;
import com.pelnevio.battles.net.ApsTournamentAdminSyncPacket;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Keeps one snapshot plus selection and scroll indices into its participant and match lists; the
 * indices are -1 when nothing is selected and are used only after a bounds check.
 */
public final class ApsTournamentAdminScreen extends class_437 {
    private static final int PANEL_MARGIN = 16;
    private static final int ROW_HEIGHT = 14;

    private ApsTournamentAdminSyncPacket state;
    /**
     * Index into state.participants(), not a player id, so it can point at a different entrant
     * after a new snapshot reorders the list.
     */
    private int selectedParticipant = -1;
    private int selectedMatch = -1;
    /**
     * First visible row of each list, kept between 0 and total minus visible rows by clampScroll.
     */
    private int participantScroll;
    private int matchScroll;

    public ApsTournamentAdminScreen(ApsTournamentAdminSyncPacket state) {
        super(class_2561.method_43470("APS Tournament Admin"));
        this.state = state;
    }

    /**
     * Called with each new server snapshot; clamping comes before the rebuild so the button flags
     * read a selection that is still inside the new lists.
     */
    public void applyState(ApsTournamentAdminSyncPacket state) {
        this.state = state;
        this.clampSelection();
        this.method_41843();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Clamped again here because the screen height, and so the number of visible rows, may
        // have changed since the last call.
        this.clampSelection();

        boolean signup = "SIGNUP".equals(this.state.status());
        boolean active = "ACTIVE".equals(this.state.status());

        int top = PANEL_MARGIN;
        int buttonWidth = 78;
        int buttonHeight = 20;
        int gap = 8;
        // Sidebar is two 78-wide columns with an 8 gap, 164 pixels in all, placed 174 from the
        // right edge; the list panels end 190 from the right, so the two do not overlap.
        int sidebarX = this.field_22789 - 174;
        int row1Y = top + 22;
        int row2Y = row1Y + 28;
        int row3Y = row2Y + 28;
        int row4Y = row3Y + 28;
        // Rows sit 28 apart from y 38 (38, 66, 94, 122); the fifth row gets an extra 20 pixels,
        // landing at 170, with selection buttons at 218 and 246 below it.
        int row5Y = row4Y + 48;

        // Fields that an action does not use are sent as an empty string or 0, so every action
        // fits the same four-field packet.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> this.sendAction("refresh", "", "", 0))
            .method_46434(sidebarX, row1Y, buttonWidth, buttonHeight)
            .method_46431());
        class_4185 webButton = class_4185.method_46430(class_2561.method_43470("Open Web"), button -> this.openWeb())
            .method_46434(sidebarX + buttonWidth + gap, row1Y, buttonWidth, buttonHeight)
            .method_46431();
        // Button flags are fixed when the widgets are built; they change only after applyState or
        // a click rebuilds the screen.
        webButton.field_22763 = this.state.webPort() > 0;
        this.method_37063(webButton);

        class_4185 startButton = class_4185.method_46430(class_2561.method_43470("Start"), button -> this.sendAction("start", "", "", 0))
            .method_46434(sidebarX, row2Y, buttonWidth, buttonHeight)
            .method_46431();
        startButton.field_22763 = this.state.canStart();
        this.method_37063(startButton);

        class_4185 cancelButton = class_4185.method_46430(class_2561.method_43470("Cancel"), button -> this.sendAction("cancel", "", "", 0))
            .method_46434(sidebarX + buttonWidth + gap, row2Y, buttonWidth, buttonHeight)
            .method_46431();
        cancelButton.field_22763 = this.state.canCancel();
        this.method_37063(cancelButton);

        // Count goes in the packet's count field: this button sends 1 and the next one sends 4.
        class_4185 addTestOne = class_4185.method_46430(class_2561.method_43470("Add Test 1"), button -> this.sendAction("testadd", "", "", 1))
            .method_46434(sidebarX, row3Y, buttonWidth, buttonHeight)
            .method_46431();
        addTestOne.field_22763 = signup;
        this.method_37063(addTestOne);

        class_4185 addTestFour = class_4185.method_46430(class_2561.method_43470("Add Test 4"), button -> this.sendAction("testadd", "", "", 4))
            .method_46434(sidebarX + buttonWidth + gap, row3Y, buttonWidth, buttonHeight)
            .method_46431();
        addTestFour.field_22763 = signup;
        this.method_37063(addTestFour);

        class_4185 autoplayOne = class_4185.method_46430(class_2561.method_43470("Autoplay 1"), button -> this.sendAction("testautoplay", "", "", 1))
            .method_46434(sidebarX, row4Y, buttonWidth, buttonHeight)
            .method_46431();
        autoplayOne.field_22763 = active;
        this.method_37063(autoplayOne);

        class_4185 autoplayLosers = class_4185.method_46430(class_2561.method_43470("Losers 1"), button -> this.sendAction("testautoplaylosers", "", "", 1))
            .method_46434(sidebarX + buttonWidth + gap, row4Y, buttonWidth, buttonHeight)
            .method_46431();
        autoplayLosers.field_22763 = active;
        this.method_37063(autoplayLosers);

        // The callback re-reads the selection rather than capturing the entry, because a newer
        // snapshot may have changed the list since the button was built.
        class_4185 removeEntrant = class_4185.method_46430(class_2561.method_43470("Remove Entrant"), button -> {
                ApsTournamentAdminSyncPacket.ParticipantEntry participant = this.selectedParticipant();
                if (participant != null) {
                    this.sendAction("remove_participant", "", participant.playerId(), 0);
                }
            })
            .method_46434(sidebarX, row5Y, buttonWidth * 2 + gap, buttonHeight)
            .method_46431();
        // Only while status is SIGNUP and the selected index still points inside the participant
        // list.
        removeEntrant.field_22763 = signup && this.selectedParticipant() != null;
        this.method_37063(removeEntrant);

        class_4185 awardP1 = class_4185.method_46430(class_2561.method_43470("Award P1"), button -> {
                ApsTournamentAdminSyncPacket.MatchEntry match = this.selectedMatch();
                // A blank id is treated as an empty slot, so no award is sent for a match that has
                // no player in that seat.
                if (match != null && !match.playerOneId().isBlank()) {
                    this.sendAction("award_player_one", match.matchId(), match.playerOneId(), 0);
                }
            })
            .method_46434(sidebarX, row5Y + 48, buttonWidth, buttonHeight)
            .method_46431();
        awardP1.field_22763 = this.selectedMatch() != null && !this.selectedMatch().playerOneId().isBlank();
        this.method_37063(awardP1);

        class_4185 awardP2 = class_4185.method_46430(class_2561.method_43470("Award P2"), button -> {
                ApsTournamentAdminSyncPacket.MatchEntry match = this.selectedMatch();
                if (match != null && !match.playerTwoId().isBlank()) {
                    this.sendAction("award_player_two", match.matchId(), match.playerTwoId(), 0);
                }
            })
            .method_46434(sidebarX + buttonWidth + gap, row5Y + 48, buttonWidth, buttonHeight)
            .method_46431();
        awardP2.field_22763 = this.selectedMatch() != null && !this.selectedMatch().playerTwoId().isBlank();
        this.method_37063(awardP2);

        class_4185 voidMatch = class_4185.method_46430(class_2561.method_43470("Void"), button -> {
                ApsTournamentAdminSyncPacket.MatchEntry match = this.selectedMatch();
                if (match != null) {
                    this.sendAction("void_match", match.matchId(), "", 0);
                }
            })
            .method_46434(sidebarX, row5Y + 76, buttonWidth, buttonHeight)
            .method_46431();
        // Void is offered for matches that are IN_PROGRESS or PENDING_RULING; Rematch below is
        // offered only for PENDING_RULING.
        voidMatch.field_22763 = this.selectedMatch() != null
            && ("IN_PROGRESS".equals(this.selectedMatch().status()) || "PENDING_RULING".equals(this.selectedMatch().status()));
        this.method_37063(voidMatch);

        class_4185 rematch = class_4185.method_46430(class_2561.method_43470("Rematch"), button -> {
                ApsTournamentAdminSyncPacket.MatchEntry match = this.selectedMatch();
                if (match != null) {
                    this.sendAction("rematch", match.matchId(), "", 0);
                }
            })
            .method_46434(sidebarX + buttonWidth + gap, row5Y + 76, buttonWidth, buttonHeight)
            .method_46431();
        rematch.field_22763 = this.selectedMatch() != null && "PENDING_RULING".equals(this.selectedMatch().status());
        this.method_37063(rematch);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Background is drawn first and the widgets next, so the text and list panels drawn after
        // them appear on top.
        this.method_25420(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);

        int left = PANEL_MARGIN;
        int top = PANEL_MARGIN;
        int rightPanelX = this.field_22789 - 190;
        // Example with width 427: rightPanelX 237, contentWidth 209, columnWidth (209 - 12) / 2 =
        // 98 after integer division, so the match column starts at 16 + 98 + 12 = 126.
        int contentWidth = rightPanelX - left - 12;
        int columnWidth = (contentWidth - 12) / 2;
        int participantsX = left;
        int matchesX = left + columnWidth + 12;
        // With height 240, listTop is 132 and listHeight is 240 - 132 - 24 = 84, giving 6
        // participant rows of 14 and 3 match rows of 28.
        int listTop = top + 116;
        int listHeight = this.field_22790 - listTop - 24;

        context.method_27535(this.field_22793, this.field_22785, left, top, 0xFFFFFF);
        if (this.state.active()) {
            // Falls back to the preset label when the title is blank.
            String heading = this.state.title().isBlank() ? this.state.presetLabel() : this.state.title();
            context.method_27535(this.field_22793, class_2561.method_43470(heading).method_27692(class_124.field_1065), left, top + 18, 0xFFFFFF);
            this.drawSummary(context, left, top + 40);
        } else {
            context.method_27535(this.field_22793, class_2561.method_43470("No active tournament.").method_27692(class_124.field_1061), left, top + 24, 0xFFFFFF);
        }

        // Panels start 18 pixels above listTop so their label sits above the first row, and they
        // are 18 taller to cover the same bottom edge.
        this.drawPanel(context, participantsX, listTop - 18, columnWidth, listHeight + 18, class_2561.method_43470("Entrants"));
        this.drawPanel(context, matchesX, listTop - 18, columnWidth, listHeight + 18, class_2561.method_43470("Open Matches"));
        // Rows are inset 6 on each side of the panel, which is why the hit tests use x + 6 and
        // width columnWidth - 12.
        this.drawParticipants(context, participantsX + 6, listTop, columnWidth - 12, listHeight, mouseX, mouseY);
        this.drawMatches(context, matchesX + 6, listTop, columnWidth - 12, listHeight, mouseX, mouseY);
    }

    private void drawSummary(class_332 context, int x, int y) {
        context.method_27535(
            this.field_22793,
            class_2561.method_43470("Status: " + this.state.status()),
            x,
            y,
            0xCFCFCF
        );
        context.method_27535(
            this.field_22793,
            class_2561.method_43470("Preset: " + this.state.presetLabel() + " (" + this.state.presetFileName() + ")"),
            x,
            y + 12,
            0xCFCFCF
        );
        context.method_27535(
            this.field_22793,
            class_2561.method_43470("Format: " + this.state.eliminationType() + " | BO" + this.state.bestOf()),
            x,
            y + 24,
            0xCFCFCF
        );
        context.method_27535(
            this.field_22793,
            class_2561.method_43470("Participants: " + this.state.participantCount() + " | Open matches: " + this.state.openMatchCount()),
            x,
            y + 36,
            0xCFCFCF
        );
    }

    /**
     * Fills a translucent rectangle, outlines it, then writes the label 6 right and 4 down; the
     * label is copied before styling so the Text passed in is not changed.
     */
    private void drawPanel(class_332 context, int x, int y, int w, int h, class_2561 label) {
        context.method_25294(x, y, x + w, y + h, 0xAA101018);
        context.method_49601(x, y, w, h, 0xFF4A4A62);
        context.method_27535(this.field_22793, label.method_27661().method_27692(class_124.field_1054), x + 6, y + 4, 0xFFFFFF);
    }

    private void drawParticipants(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        List<ApsTournamentAdminSyncPacket.ParticipantEntry> participants = this.state.participants();
        // At least one row is drawn even when the panel is too short to hold a full row.
        int visible = Math.max(1, h / ROW_HEIGHT);
        // End is capped at the list size, so a scroll offset past the end draws nothing rather
        // than indexing out of range.
        int end = Math.min(participants.size(), this.participantScroll + visible);
        for (int i = this.participantScroll; i < end; i++) {
            int rowY = y + (i - this.participantScroll) * ROW_HEIGHT;
            boolean selected = i == this.selectedParticipant;
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT;
            // Selection wins over hover, which wins over the plain row colour.
            int bg = selected ? 0xAA2F4F7A : hovered ? 0x66303A50 : 0x33202028;
            // Fill stops one pixel short of the next row to leave a thin gap between entries.
            context.method_25294(x, rowY, x + w, rowY + ROW_HEIGHT - 1, bg);
            ApsTournamentAdminSyncPacket.ParticipantEntry participant = participants.get(i);
            // Seed prefix only for positive seeds; e.g. seed 3 with 1 loss gives "#3 Name [L1]",
            // and an eliminated entrant shows "[OUT]" whatever its losses.
            String seed = participant.seed() > 0 ? "#" + participant.seed() + " " : "";
            String suffix = participant.eliminated() ? " [OUT]" : (participant.losses() > 0 ? " [L" + participant.losses() + "]" : "");
            context.method_51439(
                this.field_22793,
                class_2561.method_43470(seed + participant.playerName() + suffix),
                x + 4,
                rowY + 3,
                participant.eliminated() ? 0x888888 : 0xE6E6E6,
                false
            );
        }
    }

    private void drawMatches(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        List<ApsTournamentAdminSyncPacket.MatchEntry> matches = this.state.matches();
        // Match rows are 28 pixels to fit two text lines, at +2 and +14; the fill is 26 tall,
        // leaving a 2-pixel gap.
        int visible = Math.max(1, h / 28);
        int end = Math.min(matches.size(), this.matchScroll + visible);
        for (int i = this.matchScroll; i < end; i++) {
            int rowY = y + (i - this.matchScroll) * 28;
            boolean selected = i == this.selectedMatch;
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + 28;
            int bg = selected ? 0xAA5A2F6A : hovered ? 0x66403050 : 0x33202028;
            context.method_25294(x, rowY, x + w, rowY + 28 - 2, bg);
            ApsTournamentAdminSyncPacket.MatchEntry match = matches.get(i);
            context.method_51439(
                this.field_22793,
                class_2561.method_43470(match.matchId() + " [" + match.bracket() + " R" + match.roundNumber() + "]").method_27692(class_124.field_1054),
                x + 4,
                rowY + 2,
                0xFFFFFF,
                false
            );
            context.method_51439(
                this.field_22793,
                class_2561.method_43470(
                    match.playerOneName()
                        + " " + match.playerOneWins() + "-" + match.playerTwoWins()
                        + " "
                        + match.playerTwoName()
                        + " | "
                        + match.status()
                ),
                x + 4,
                rowY + 14,
                0xD8D8D8,
                false
            );
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a button over the list area takes the press before any
        // row selection.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }

        // Hit areas match the list rows drawn in method_25394.
        int rightPanelX = this.field_22789 - 190;
        int contentWidth = rightPanelX - PANEL_MARGIN - 12;
        int columnWidth = (contentWidth - 12) / 2;
        int participantsX = PANEL_MARGIN + 6;
        // 16 + columnWidth + 18 equals the drawn match column (left + columnWidth + 12) plus the
        // 6-pixel row inset; e.g. 132 for width 427.
        int matchesX = PANEL_MARGIN + columnWidth + 18;
        int listTop = PANEL_MARGIN + 116;
        int listHeight = this.field_22790 - listTop - 24;

        if (mouseX >= participantsX && mouseX <= participantsX + columnWidth - 12 && mouseY >= listTop && mouseY <= listTop + listHeight) {
            // Row index is the pixel offset divided by row height plus the scroll offset; e.g.
            // mouseY 160 with listTop 132 and scroll 2 gives 2 + 28 / 14 = 4.
            int idx = this.participantScroll + (int) ((mouseY - listTop) / ROW_HEIGHT);
            // Clicks below the last entry fall through without changing the selection.
            if (idx >= 0 && idx < this.state.participants().size()) {
                this.selectedParticipant = idx;
                // Rebuild so buttons that depend on the selection, such as Remove Entrant, get
                // their new enabled state.
                this.method_41843();
                return true;
            }
        }

        if (mouseX >= matchesX && mouseX <= matchesX + columnWidth - 12 && mouseY >= listTop && mouseY <= listTop + listHeight) {
            int idx = this.matchScroll + (int) ((mouseY - listTop) / 28.0);
            if (idx >= 0 && idx < this.state.matches().size()) {
                this.selectedMatch = idx;
                this.method_41843();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int rightPanelX = this.field_22789 - 190;
        int contentWidth = rightPanelX - PANEL_MARGIN - 12;
        int columnWidth = (contentWidth - 12) / 2;
        int participantsX = PANEL_MARGIN + 6;
        int matchesX = PANEL_MARGIN + columnWidth + 18;
        int listTop = PANEL_MARGIN + 116;
        int listHeight = this.field_22790 - listTop - 24;
        // Outside the vertical band of the lists the event goes to the default handling.
        if (mouseY < listTop || mouseY > listTop + listHeight) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (mouseX >= participantsX && mouseX <= participantsX + columnWidth - 12) {
            this.participantScroll = clampScroll(
                this.participantScroll - (int) Math.signum(verticalAmount),
                this.state.participants().size(),
                Math.max(1, listHeight / ROW_HEIGHT)
            );
            return true;
        }
        if (mouseX >= matchesX && mouseX <= matchesX + columnWidth - 12) {
            this.matchScroll = clampScroll(
                this.matchScroll - (int) Math.signum(verticalAmount),
                this.state.matches().size(),
                Math.max(1, listHeight / 28)
            );
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25421() {
        // Returns false so opening this screen does not pause the game.
        return false;
    }

    private void sendAction(String action, String matchId, String playerId, int count) {
        ClientPlayNetworking.send(new ApsTournamentAdminActionPacket(action, matchId, playerId, count));
    }

    private void openWeb() {
        // Rechecked here although the button is disabled for a non-positive port, since the button
        // keeps the flag it was built with.
        if (this.state.webPort() > 0) {
            APSBattlesClient.openTournamentWeb(this.state.webPort());
        }
    }

    /**
     * Returns null both for the -1 sentinel and for an index the current snapshot no longer
     * covers.
     */
    private ApsTournamentAdminSyncPacket.ParticipantEntry selectedParticipant() {
        return this.selectedParticipant >= 0 && this.selectedParticipant < this.state.participants().size()
            ? this.state.participants().get(this.selectedParticipant)
            : null;
    }

    private ApsTournamentAdminSyncPacket.MatchEntry selectedMatch() {
        return this.selectedMatch >= 0 && this.selectedMatch < this.state.matches().size()
            ? this.state.matches().get(this.selectedMatch)
            : null;
    }

    /**
     * Indices past the end are pulled back to the last entry, or to -1 when the list is empty; -1
     * itself is left unchanged.
     */
    private void clampSelection() {
        if (this.selectedParticipant >= this.state.participants().size()) {
            this.selectedParticipant = this.state.participants().isEmpty() ? -1 : this.state.participants().size() - 1;
        }
        if (this.selectedMatch >= this.state.matches().size()) {
            this.selectedMatch = this.state.matches().isEmpty() ? -1 : this.state.matches().size() - 1;
        }
        this.participantScroll = clampScroll(
            this.participantScroll,
            this.state.participants().size(),
            Math.max(1, (this.field_22790 - PANEL_MARGIN - 116 - 24) / ROW_HEIGHT)
        );
        this.matchScroll = clampScroll(
            this.matchScroll,
            this.state.matches().size(),
            Math.max(1, (this.field_22790 - PANEL_MARGIN - 116 - 24) / 28)
        );
    }

    /**
     * Allowed range is 0 to total - visible; e.g. 10 entries with 6 visible allow scroll 0-4,
     * while 3 entries with 6 visible force 0.
     */
    private static int clampScroll(int scroll, int total, int visible) {
        return Math.max(0, Math.min(scroll, Math.max(0, total - visible)));
    }
}
