// Stand-in for Cobblemon's BattleType; the constants stand in for BattleTypes.SINGLES / DOUBLES.
package com.cobblemon.mod.common.battles;

public final class BattleType {
    public static final BattleType SINGLES = new BattleType("singles", 1);
    public static final BattleType DOUBLES = new BattleType("doubles", 2);

    private final String name;
    private final int slotsPerActor;

    private BattleType(String name, int slotsPerActor) {
        this.name = name;
        this.slotsPerActor = slotsPerActor;
    }

    public String getName() { return name; }

    public int getSlotsPerActor() { return slotsPerActor; }

    static BattleType byName(String name) {
        if (SINGLES.name.equals(name)) return SINGLES;
        if (DOUBLES.name.equals(name)) return DOUBLES;
        throw new IllegalArgumentException("Unknown battle type " + name);
    }

    @Override
    public String toString() { return name; }
}
