// Stand-in for Cobblemon's BattleFormat (a Kotlin data class): mod, battle type, Showdown rule set, generation, level
// adjustment; written to and read from a buffer for real.
package com.cobblemon.mod.common.battles;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_9129;

public final class BattleFormat {
    public static final Companion Companion = new Companion();

    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = new LinkedHashSet<>(ruleSet);
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public String getMod() { return mod; }

    public BattleType getBattleType() { return battleType; }

    /** The rule set itself (mutable). */
    public Set<String> getRuleSet() { return ruleSet; }

    public int getGen() { return gen; }

    public int getAdjustLevel() { return adjustLevel; }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }

    public void saveToBuffer(class_9129 buffer) {
        buffer.method_10814(mod);
        buffer.method_10814(battleType.getName());
        buffer.method_53002(ruleSet.size());
        ruleSet.forEach(buffer::method_10814);
        buffer.method_53002(gen);
        buffer.method_53002(adjustLevel);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BattleFormat f && mod.equals(f.mod) && battleType == f.battleType
                && ruleSet.equals(f.ruleSet) && gen == f.gen && adjustLevel == f.adjustLevel;
    }

    @Override
    public int hashCode() { return Objects.hash(mod, battleType, ruleSet, gen, adjustLevel); }

    @Override
    public String toString() {
        return "BattleFormat(mod=" + mod + ", battleType=" + battleType + ", ruleSet=" + ruleSet + ", gen=" + gen + ", adjustLevel=" + adjustLevel + ")";
    }

    public static final class Companion {
        private static final Set<String> DEFAULT_RULES = new LinkedHashSet<>(List.of("Obtainable", "Past", "Unobtainable"));

        private Companion() {}

        /** A new format each call, so callers can't change the shared default. */
        public BattleFormat getGEN_9_SINGLES() {
            return new BattleFormat("cobblemon", BattleType.SINGLES, DEFAULT_RULES, 9, 0);
        }

        public BattleFormat getGEN_9_DOUBLES() {
            return new BattleFormat("cobblemon", BattleType.DOUBLES, DEFAULT_RULES, 9, 0);
        }

        public BattleFormat loadFromBuffer(class_9129 buffer) {
            String mod = buffer.method_19772();
            BattleType battleType = BattleType.byName(buffer.method_19772());
            Set<String> ruleSet = new LinkedHashSet<>();
            for (int i = buffer.readInt(); i > 0; i--) ruleSet.add(buffer.method_19772());
            return new BattleFormat(mod, battleType, ruleSet, buffer.readInt(), buffer.readInt());
        }
    }
}
