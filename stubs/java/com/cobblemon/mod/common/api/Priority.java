// Stand-in for Cobblemon's Priority (event subscription order, HIGHEST first).
package com.cobblemon.mod.common.api;

public enum Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
