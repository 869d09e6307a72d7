// Stand-in for Minecraft's TextRenderer (net.minecraft.class_327): fixed-width glyphs, 6 px per char, 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps and measures only the plain string form of the text, so each wrapped line keeps no
 * styling, unlike Minecraft, whose OrderedText lines carry each character's style.
 */
public class class_327 {
    public static final int CHAR_WIDTH = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** wrapLines(StringVisitable, int maxWidth): greedy word wrap; over-long words are cut; '\n' breaks */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int before = lines.size();
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > maxChars) {
                    if (!line.isEmpty()) {
                        lines.add(line(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(line(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > maxChars) {
                    lines.add(line(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (!line.isEmpty() || lines.size() == before) {
                lines.add(line(line.toString()));
            }
        }
        return lines;
    }

    private static class_5481 line(String string) {
        return () -> string;
    }
}
