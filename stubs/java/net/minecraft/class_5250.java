// Stand-in for Minecraft's MutableText (net.minecraft.class_5250): a literal with a style and sibling texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal) {
        this.literal = literal;
    }

    /** formatted(Formatting) */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    /** append(Text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** setStyle(Style) */
    public class_5250 method_10862(class_2583 newStyle) {
        style = newStyle;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /**
     * Returns the plain text here, unlike Minecraft's MutableText, whose toString gives a debug
     * form listing its content, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
