/*
 * Immutable record describing a named battle preset: mode, roster, preview, level rule, clauses
 * and bans.
 */
package com.pelnevio.battles.config;

import java.util.List;

public record ApsBattlePreset(
	String fileName,
	String displayName,
	String battleMode,
	String doublesRoster,
	boolean teamPreview,
	String levelMode,
	int setLevel,
	List<String> clauses,
	List<String> bans
) {
}
