/*
 * String identifiers for preset names, battle modes, roster choices, level rules and clause
 * entries, gathered as constants so every user refers to one spelling.
 */
package com.pelnevio.battles.config;

public final class ApsBattlePresetIds {
	public static final String PRESET_DEFAULT_NAME = "default";
	public static final String PRESET_EXAMPLE_NAME = "example";

	/**
	 * Battle mode identifiers: three values.
	 */
	public static final String MODE_SINGLES = "singles";
	public static final String MODE_DOUBLES = "doubles";
	public static final String MODE_NATURAL = "natural";
	/**
	 * Roster identifiers used alongside the doubles modes.
	 */
	public static final String ROSTER_FULL_6 = "full_6";
	public static final String ROSTER_PICK_4 = "pick_4";

	/**
	 * Level rule identifiers.
	 */
	public static final String LEVEL_CURRENT = "current";
	public static final String LEVEL_SET = "set";

	/**
	 * Clause identifiers; the string values, not the constant names, are what get compared.
	 */
	public static final String CLAUSE_BATON_PASS = "baton_pass_clause";
	public static final String CLAUSE_DRY_PASS = "dry_pass_clause";
	public static final String CLAUSE_SLEEP = "sleep_clause";
	public static final String CLAUSE_TERASTAL = "terastal_clause";
	public static final String CLAUSE_Z_MOVE = "z_move_clause";
	public static final String CLAUSE_ITEM = "item_clause";
	public static final String CLAUSE_ENDLESS_BATTLE = "endless_battle_clause";
	/**
	 * Grouped with the clauses although its value ends in "_ban".
	 */
	public static final String CLAUSE_SHED_TAIL = "shed_tail_ban";
	public static final String CLAUSE_DYNAMAX = "dynamax_clause";
	public static final String CLAUSE_EVASION = "evasion_clause";
	public static final String CLAUSE_OHKO = "ohko_clause";
	public static final String CLAUSE_SPECIES = "species_clause";
	public static final String CLAUSE_REVIVAL_BLESSING = "revival_blessing_clause";
	public static final String CLAUSE_LAST_RESPECTS = "last_respects_clause";
	public static final String CLAUSE_ONE_SPECIAL = "one_special_pokemon_clause";

	/**
	 * Private constructor on a final class: it holds constants only and is never instantiated.
	 */
	private ApsBattlePresetIds() {
	}
}
