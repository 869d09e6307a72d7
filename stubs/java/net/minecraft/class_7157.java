// Stand-in for Minecraft's CommandRegistryAccess (net.minecraft.class_7157); APS Battles never looks inside.
package net.minecraft;

public class class_7157 {
}
