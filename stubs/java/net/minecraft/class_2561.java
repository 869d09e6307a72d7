// Stand-in for Minecraft's Text (net.minecraft.class_2561), only what APS Battles calls. A Brigadier Message.
package net.minecraft;

import com.mojang.brigadier.Message;

import java.util.List;

public interface class_2561 extends Message {
    /** literal(String) */
    static class_5250 method_43470(String string) {
        return new class_5250(String.valueOf(string));
    }

    /** empty() */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** getString(): the literal followed by its siblings' strings */
    @Override
    String getString();

    /** getStyle() */
    class_2583 method_10866();

    /** getSiblings() */
    List<class_2561> method_10855();

    /** copy() */
    class_5250 method_27661();
}
