// Example host: builds a player's Cobblemon party from a short text, as the game's save data would hold it.
// One word a Pokemon: species[:form][@item][!ability][/move+move...][#label+label...], e.g.
// garchomp@choicescarf!roughskin/earthquake+outrage  mewtwo#legendary  charizard:mega/flamethrower
package example;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

final class ExampleParty {
    private static final Pattern POKEMON = Pattern.compile(
            "([^:@!/#]+)(?::([^@!/#]+))?(?:@([^!/#]+))?(?:!([^/#]+))?(?:/([^#]+))?(?:#(.+))?");

    private ExampleParty() {
    }

    static void fill(class_3222 player, String text) {
        String[] words = text.isBlank() ? new String[0] : text.trim().split("\\s+");
        for (int slot = 0; slot < words.length; slot++) {
            Matcher parts = POKEMON.matcher(words[slot]);
            if (!parts.matches()) {
                throw new IllegalArgumentException("Can't read Pokemon " + words[slot]);
            }
            Species species = PokemonSpecies.getByName(parts.group(1));
            if (species == null) {
                species = PokemonSpecies.register(new Species(parts.group(1), Set.copyOf(split(parts.group(6)))));
            }
            class_1799 item = null;
            if (parts.group(3) != null) {
                class_2960 itemId = class_2960.method_60655("cobblemon", parts.group(3));
                class_1792 known = class_7923.field_41178.method_10223(itemId);
                item = new class_1799(known != null && !class_7923.field_41178.method_10221(known).equals(class_2960.method_60655("minecraft", "air"))
                        ? known
                        : class_7923.field_41178.register(itemId));
            }
            UUID uuid = UUID.nameUUIDFromBytes((player.method_5667() + "/" + slot + "/" + words[slot]).getBytes(StandardCharsets.UTF_8));
            PlayerExtensionsKt.party(player).set(slot, new Pokemon(uuid, species,
                    parts.group(2) != null ? species.addForm(parts.group(2)) : null,
                    item, split(parts.group(5)), parts.group(4) != null ? parts.group(4) : ""));
        }
    }

    private static List<String> split(String list) {
        return list == null ? List.of() : Arrays.asList(list.split("\\+"));
    }
}
