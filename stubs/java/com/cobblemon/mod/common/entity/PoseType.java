// Stand-in for Cobblemon's PoseType, only the pose APS Battles draws with.
package com.cobblemon.mod.common.entity;

public enum PoseType { PROFILE }
