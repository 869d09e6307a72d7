/*
 * Reads, merges and writes battle presets kept as JSON files in the mod's config formats folder.
 * Each load first makes sure that folder exists and seeds it with a default preset, an example
 * preset and a Markdown guide, then parses every JSON file and fills missing fields from a
 * hardcoded baseline. For the picker, local presets are merged with a server list stored by
 * setSyncedServerPresets, keyed by file name. Saving writes the current options under a sanitized
 * file name in the same folder.
 */
package com.pelnevio.battles.config;

import com.pelnevio.battles.APSBattles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds only static state and methods, so the private constructor keeps it from being
 * instantiated.
 */
public final class ApsBattlePresetManager {
	/**
	 * Pretty printing keeps the seeded and saved files readable for hand editing.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once, when the class loads, from the Fabric config directory.
	 */
	private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve("apsbattles").resolve("formats");
	private static final String PRESET_DOC_FILE_NAME = "PRESET_FORMATS.md";
	/**
	 * Written only when the guide file is absent, so changes to this text never replace a guide
	 * that already exists on disk.
	 */
	private static final String PRESET_DOCS = """
		# APS Battle Preset JSONs

		APS Battles loads preset files from:

		`config/apsbattles/formats/`

		Each preset is a `.json` file. Example:

		```json
		{
		  "name": "OU Singles",
		  "battleMode": "singles",
		  "doublesRoster": "full_6",
		  "teamPreview": true,
		  "levelMode": "current",
		  "setLevel": 100,
		  "clauses": [
		    "sleep_clause",
		    "endless_battle_clause",
		    "evasion_clause",
		    "ohko_clause",
		    "species_clause"
		  ],
		  "bans": [
		    "mewtwo",
		    "flutter-mane"
		  ]
		}
		```

		## Fields

		### `name`

		Display name shown in the preset picker.

		Example:

		```json
		"name": "VGC Test"
		```

		### `battleMode`

		Valid values:

		- `singles`
		- `doubles`
		- `natural`

		### `doublesRoster`

		Used for doubles presets.

		Valid values:

		- `full_6`
		- `pick_4`

		### `teamPreview`

		Valid values:

		- `true`
		- `false`

		### `levelMode`

		Valid values:

		- `current`
		- `set`

		`current` means the battle uses the Pokemon's current levels.
		`set` means the battle uses `setLevel`.

		### `setLevel`

		Valid values:

		- `50`
		- `100`

		Only used when `levelMode` is `set`.

		### `clauses`

		An array of clause ids.

		Example:

		```json
		"clauses": [
		  "sleep_clause",
		  "species_clause"
		]
		```

		### `bans`

		An array of species showdown ids to ban.

		Example:

		```json
		"bans": [
		  "mewtwo",
		  "flutter-mane"
		]
		```

		## Supported clause ids

		- `baton_pass_clause`
		- `dry_pass_clause`
		- `sleep_clause`
		- `terastal_clause`
		- `z_move_clause`
		- `item_clause`
		- `endless_battle_clause`
		- `shed_tail_ban`
		- `dynamax_clause`
		- `evasion_clause`
		- `ohko_clause`
		- `species_clause`
		- `revival_blessing_clause`
		- `last_respects_clause`
		- `one_special_pokemon_clause`

		## Clause id reference

		- `baton_pass_clause` -> `Baton Pass Clause`
		- `dry_pass_clause` -> `Dry Pass Clause`
		- `sleep_clause` -> `Sleep Clause`
		- `terastal_clause` -> `Terastal Clause`
		- `z_move_clause` -> `Z-Move Clause`
		- `item_clause` -> `Item Clause`
		- `endless_battle_clause` -> `Endless Battle Clause`
		- `shed_tail_ban` -> `Shed Tail Ban`
		- `dynamax_clause` -> `Dynamax Clause`
		- `evasion_clause` -> `Evasion Clause`
		- `ohko_clause` -> `OHKO Clause`
		- `species_clause` -> `Species Clause`
		- `revival_blessing_clause` -> `Revival Blessing Clause`
		- `last_respects_clause` -> `Last Respects Clause`
		- `one_special_pokemon_clause` -> `1 Special Pokemon`

		## Notes

		- `default.json` is the default preset applied when opening a new outgoing challenge.
		- `example.json` is generated as a reference file and is not shown in-game.
		- Server presets and client presets are merged in the picker.
		- If a server preset and client preset share the same file name, the server preset wins.
		- Missing fields fall back to the default preset baseline.
		- After changing options manually in the UI, the preset label becomes `Custom`.
		- `Save Current` writes a client-side preset JSON into `config/apsbattles/formats/`.
		- Bans use showdown species ids such as `mewtwo`, `kyogre`, or `flutter-mane`.
		""";
	/**
	 * Always replaced as a whole with an immutable copy; volatile lets a reader on another thread
	 * see a complete new list without locking.
	 */
	private static volatile List<ApsBattlePreset> syncedServerPresets = List.of();

	private ApsBattlePresetManager() {
	}

	/**
	 * Returns every preset that parses, including the example file; a file that fails to parse is
	 * logged and skipped rather than failing the whole load.
	 */
	public static List<ApsBattlePreset> loadPresets() {
		ensurePresetDirectory();

		List<ApsBattlePreset> presets = new ArrayList<>();
		try (Stream<Path> paths = Files.list(PRESET_DIR)) {
			// The suffix check is case-sensitive, so "OU.JSON" and the Markdown guide are both
			// skipped.
			paths.filter(path -> path.getFileName().toString().endsWith(".json"))
				.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
				.forEach(path -> {
					ApsBattlePreset preset = loadPreset(path);
					if (preset != null) {
						presets.add(preset);
					}
				});
		} catch (IOException e) {
			// Files.list fails before it yields anything, so a listing error leaves an empty list.
			APSBattles.LOGGER.error("Failed to list APS battle presets from {}", PRESET_DIR, e);
		}

		// The default preset comes first, the rest by display name
		presets.sort((left, right) -> {
			boolean leftDefault = ApsBattlePresetIds.PRESET_DEFAULT_NAME.equals(left.fileName());
			boolean rightDefault = ApsBattlePresetIds.PRESET_DEFAULT_NAME.equals(right.fileName());
			if (leftDefault != rightDefault) {
				return leftDefault ? -1 : 1;
			}
			// List.sort is stable, so two presets whose display names differ only in case keep
			// their file-name order from above.
			return left.displayName().compareToIgnoreCase(right.displayName());
		});
		return presets;
	}

	/**
	 * Builds the picker list, which never includes the example preset.
	 */
	public static List<ApsBattlePreset> loadMergedClientPresets() {
		Map<String, ApsBattlePreset> merged = new LinkedHashMap<>();
		for (ApsBattlePreset preset : loadPresets()) {
			if (!ApsBattlePresetIds.PRESET_EXAMPLE_NAME.equals(preset.fileName())) {
				// The file name is the identity key; display names may repeat freely.
				merged.put(preset.fileName(), preset);
			}
		}
		// Server presets replace client presets with the same file name
		for (ApsBattlePreset preset : syncedServerPresets) {
			if (!ApsBattlePresetIds.PRESET_EXAMPLE_NAME.equals(preset.fileName())) {
				merged.put(preset.fileName(), preset);
			}
		}

		List<ApsBattlePreset> result = new ArrayList<>(merged.values());
		// A replaced key keeps its first insertion slot in the LinkedHashMap, so the list is
		// sorted again with the same default-first rule.
		result.sort((left, right) -> {
			boolean leftDefault = ApsBattlePresetIds.PRESET_DEFAULT_NAME.equals(left.fileName());
			boolean rightDefault = ApsBattlePresetIds.PRESET_DEFAULT_NAME.equals(right.fileName());
			if (leftDefault != rightDefault) {
				return leftDefault ? -1 : 1;
			}
			return left.displayName().compareToIgnoreCase(right.displayName());
		});
		return result;
	}

	public static void setSyncedServerPresets(List<ApsBattlePreset> presets) {
		// List.copyOf throws on a null list or null elements and takes a snapshot, so later
		// changes to the caller's list have no effect.
		syncedServerPresets = List.copyOf(presets);
	}

	public static List<ApsBattlePreset> syncedServerPresets() {
		return syncedServerPresets;
	}

	/**
	 * The file name comes from the sanitized name, but the raw name is kept inside the JSON as the
	 * display name. Names that sanitize the same way overwrite each other: "OU  Singles" and "ou
	 * singles" both become "ou_singles.json".
	 */
	public static String saveClientPreset(String name, ApsBattlePreset preset) throws IOException {
		ensurePresetDirectory();
		String fileName = sanitizeFileName(name);
		RawPreset raw = new RawPreset();
		raw.name = name;
		raw.battleMode = preset.battleMode();
		raw.doublesRoster = preset.doublesRoster();
		raw.teamPreview = preset.teamPreview();
		raw.levelMode = preset.levelMode();
		raw.setLevel = preset.setLevel();
		raw.clauses = preset.clauses();
		raw.bans = preset.bans();

		// The default writer options truncate an existing file; unlike loading, an IOException
		// here reaches the caller.
		try (Writer writer = Files.newBufferedWriter(PRESET_DIR.resolve(fileName + ".json"))) {
			GSON.toJson(raw, writer);
		}
		return fileName;
	}

	/**
	 * Gson returns null for an empty file, which mergeWithDefaults turns into a baseline preset
	 * named after the file. Malformed JSON or a wrong value type raises JsonParseException, which
	 * is logged, and null drops the file from the list.
	 */
	private static ApsBattlePreset loadPreset(Path path) {
		try (Reader reader = Files.newBufferedReader(path)) {
			RawPreset raw = GSON.fromJson(reader, RawPreset.class);
			return mergeWithDefaults(stripJsonExtension(path.getFileName().toString()), raw);
		} catch (IOException | JsonParseException e) {
			APSBattles.LOGGER.error("Failed to load APS battle preset from {}", path, e);
			return null;
		}
	}

	/**
	 * Every file is created only if missing, so user edits survive. All steps share one try block,
	 * so a failure skips the steps after it.
	 */
	private static void ensurePresetDirectory() {
		try {
			Files.createDirectories(PRESET_DIR);
			Path defaultPreset = PRESET_DIR.resolve(ApsBattlePresetIds.PRESET_DEFAULT_NAME + ".json");
			if (Files.notExists(defaultPreset)) {
				try (Writer writer = Files.newBufferedWriter(defaultPreset)) {
					GSON.toJson(defaultPresetFile(), writer);
				}
			}

			Path examplePreset = PRESET_DIR.resolve(ApsBattlePresetIds.PRESET_EXAMPLE_NAME + ".json");
			if (Files.notExists(examplePreset)) {
				try (Writer writer = Files.newBufferedWriter(examplePreset)) {
					GSON.toJson(examplePresetFile(), writer);
				}
			}

			Path presetDocs = PRESET_DIR.resolve(PRESET_DOC_FILE_NAME);
			if (Files.notExists(presetDocs)) {
				Files.writeString(presetDocs, PRESET_DOCS);
			}
		} catch (IOException e) {
			APSBattles.LOGGER.error("Failed to prepare APS battle preset directory {}", PRESET_DIR, e);
		}
	}

	/**
	 * Blank strings count as absent, just like null, so "battleMode": "" falls back to the
	 * baseline mode.
	 */
	private static ApsBattlePreset mergeWithDefaults(String fileName, RawPreset raw) {
		RawPreset merged = defaultPresetFile();
		if (raw != null) {
			if (raw.name != null && !raw.name.isBlank()) {
				merged.name = raw.name;
			}
			if (raw.battleMode != null && !raw.battleMode.isBlank()) {
				merged.battleMode = raw.battleMode;
			}
			if (raw.doublesRoster != null && !raw.doublesRoster.isBlank()) {
				merged.doublesRoster = raw.doublesRoster;
			}
			if (raw.teamPreview != null) {
				merged.teamPreview = raw.teamPreview;
			}
			if (raw.levelMode != null && !raw.levelMode.isBlank()) {
				merged.levelMode = raw.levelMode;
			}
			if (raw.setLevel != null) {
				merged.setLevel = raw.setLevel;
			}
			if (raw.clauses != null) {
				merged.clauses = List.copyOf(raw.clauses);
			}
			if (raw.bans != null) {
				merged.bans = List.copyOf(raw.bans);
			}
		}

		// Checks raw rather than merged because merged.name always holds the baseline name; a
		// "vgc.json" with no name shows as "vgc".
		String displayName = raw == null || raw.name == null || raw.name.isBlank() ? fileName : merged.name;
		// The normalizers map unknown values to fallbacks, e.g. "Doubles" becomes the doubles id
		// and "triples" becomes singles; Boolean.TRUE.equals treats a null flag as false.
		return new ApsBattlePreset(
			fileName,
			displayName,
			normalizeBattleMode(merged.battleMode),
			normalizeRoster(merged.doublesRoster),
			Boolean.TRUE.equals(merged.teamPreview),
			normalizeLevelMode(merged.levelMode),
			normalizeSetLevel(merged.setLevel),
			merged.clauses == null ? List.of() : List.copyOf(merged.clauses),
			merged.bans == null ? List.of() : List.copyOf(merged.bans)
		);
	}

	/**
	 * Returns a fresh object on each call because mergeWithDefaults changes it. This hardcoded
	 * baseline, not the default file on disk, fills the missing fields of other presets.
	 */
	private static RawPreset defaultPresetFile() {
		RawPreset preset = new RawPreset();
		preset.name = ApsBattlePresetIds.PRESET_DEFAULT_NAME;
		preset.battleMode = ApsBattlePresetIds.MODE_SINGLES;
		preset.doublesRoster = ApsBattlePresetIds.ROSTER_FULL_6;
		preset.teamPreview = true;
		preset.levelMode = ApsBattlePresetIds.LEVEL_CURRENT;
		preset.setLevel = 100;
		preset.clauses = List.of(
			ApsBattlePresetIds.CLAUSE_SLEEP,
			ApsBattlePresetIds.CLAUSE_ENDLESS_BATTLE,
			ApsBattlePresetIds.CLAUSE_EVASION,
			ApsBattlePresetIds.CLAUSE_OHKO,
			ApsBattlePresetIds.CLAUSE_SPECIES
		);
		preset.bans = List.of();
		return preset;
	}

	/**
	 * Seeded once as a reference; loadMergedClientPresets filters it out by file name.
	 */
	private static RawPreset examplePresetFile() {
		RawPreset preset = new RawPreset();
		preset.name = "example";
		preset.battleMode = ApsBattlePresetIds.MODE_DOUBLES;
		preset.doublesRoster = ApsBattlePresetIds.ROSTER_PICK_4;
		preset.teamPreview = true;
		preset.levelMode = ApsBattlePresetIds.LEVEL_SET;
		preset.setLevel = 50;
		preset.clauses = List.of(
			ApsBattlePresetIds.CLAUSE_SLEEP,
			ApsBattlePresetIds.CLAUSE_ENDLESS_BATTLE,
			ApsBattlePresetIds.CLAUSE_EVASION,
			ApsBattlePresetIds.CLAUSE_OHKO,
			ApsBattlePresetIds.CLAUSE_SPECIES,
			ApsBattlePresetIds.CLAUSE_ITEM,
			ApsBattlePresetIds.CLAUSE_ONE_SPECIAL
		);
		preset.bans = List.of("mewtwo", "flutter-mane");
		return preset;
	}

	/**
	 * equalsIgnoreCase returns false for null, so a null or unrecognised mode becomes singles.
	 */
	private static String normalizeBattleMode(String value) {
		if (ApsBattlePresetIds.MODE_DOUBLES.equalsIgnoreCase(value)) {
			return ApsBattlePresetIds.MODE_DOUBLES;
		}
		if (ApsBattlePresetIds.MODE_NATURAL.equalsIgnoreCase(value)) {
			return ApsBattlePresetIds.MODE_NATURAL;
		}
		return ApsBattlePresetIds.MODE_SINGLES;
	}

	private static String normalizeRoster(String value) {
		if (ApsBattlePresetIds.ROSTER_PICK_4.equalsIgnoreCase(value)) {
			return ApsBattlePresetIds.ROSTER_PICK_4;
		}
		return ApsBattlePresetIds.ROSTER_FULL_6;
	}

	private static String normalizeLevelMode(String value) {
		if (ApsBattlePresetIds.LEVEL_SET.equalsIgnoreCase(value)) {
			return ApsBattlePresetIds.LEVEL_SET;
		}
		return ApsBattlePresetIds.LEVEL_CURRENT;
	}

	/**
	 * Only exactly 50 survives; 75, 0 or null all become 100.
	 */
	private static int normalizeSetLevel(Integer value) {
		return value != null && value == 50 ? 50 : 100;
	}

	private static String stripJsonExtension(String fileName) {
		// Removes exactly five characters, the lowercase ".json" that the listing filter already
		// requires.
		return fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
	}

	// Lowercases the name and collapses anything outside [a-z0-9_-] into single underscores
	private static String sanitizeFileName(String name) {
		String sanitized = name.toLowerCase(Locale.ROOT)
			.trim()
			.replaceAll("[^a-z0-9_-]+", "_");
		// Example: " OU-Singles! " becomes "ou-singles!" after lowercasing and trimming, then
		// "ou-singles_"; literal underscores next to replaced runs are collapsed here.
		sanitized = sanitized.replaceAll("_+", "_");
		// Strips the leading and trailing underscores left by symbols at either end, so
		// "ou-singles_" becomes "ou-singles".
		sanitized = sanitized.replaceAll("^_+|_+$", "");
		// A name made only of symbols, such as "!!!", ends up empty and gets the fallback name.
		return sanitized.isBlank() ? "custom_preset" : sanitized;
	}

	/**
	 * Gson fills these fields by name from the JSON keys. The boxed types let a missing key stay
	 * null, which is how mergeWithDefaults tells an absent value from false or 0.
	 */
	private static final class RawPreset {
		String name;
		String battleMode;
		String doublesRoster;
		Boolean teamPreview;
		String levelMode;
		Integer setLevel;
		List<String> clauses;
		List<String> bans;
	}
}
