// Stand-in for Cobblemon's FloatingState (animation state of a model drawn in a GUI); nothing is drawn, so it keeps nothing.
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

public class FloatingState {
    public void setCurrentAspects(Set<String> aspects) { }
}
