// Stand-in for Cobblemon's FloatingState (animation state of a model drawn in a GUI).
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

public class FloatingState {
    private Set<String> currentAspects = Set.of();

    public void setCurrentAspects(Set<String> aspects) { this.currentAspects = Set.copyOf(aspects); }

    public Set<String> getCurrentAspects() { return currentAspects; }
}
