// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, CLOCK, COMPARATOR, LIME_CONCRETE, LIME_DYE, LIME_WOOL, ORANGE_DYE, PAPER, RED_CONCRETE,
    RED_WOOL, WOODEN_PICKAXE, WOODEN_SHOVEL
}
