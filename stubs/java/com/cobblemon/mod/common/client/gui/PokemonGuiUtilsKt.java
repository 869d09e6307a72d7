// Stand-in for Cobblemon's PokemonGuiUtils.kt: drawing a Pokemon's model draws nothing here.
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import net.minecraft.class_4587;
import org.joml.Quaternionf;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    /**
     * The empty body draws nothing in this stub, unlike Cobblemon, which renders the model here.
     */
    public static void drawProfilePokemon(RenderablePokemon renderablePokemon, class_4587 matrixStack, Quaternionf rotation,
                                          PoseType poseType, FloatingState state, float partialTicks, float scale,
                                          ProfileTransformType profileType, boolean applyProfileTransform,
                                          float r, float g, float b, float a, float headYaw, float headPitch, int light) {
    }
}
