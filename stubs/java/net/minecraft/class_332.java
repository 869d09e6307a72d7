// Stand-in for Minecraft's DrawContext (net.minecraft.class_332): records the text it is asked to draw (drawnTexts), at
// where the matrices put it; fills and borders do nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** stand-in: one drawn piece of text at its left x and top y (unscaled) */
    public record DrawnText(String text, int x, int y) {
    }

    /** stand-in: every text drawn, in order */
    public final List<DrawnText> drawnTexts = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    private int record(class_327 renderer, String text, int x, int y) {
        drawnTexts.add(new DrawnText(text, matrices.screenX(x), matrices.screenY(y)));
        return x + renderer.method_1727(text);
    }

    /** drawText(TextRenderer, String, x, y, color, shadow) */
    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        // Color and shadow are ignored; only the text and its position are kept, unlike the real
        // draw.
        return record(renderer, text, x, y);
    }

    /** drawText(TextRenderer, Text, x, y, color, shadow) */
    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text.getString(), x, y);
    }

    /** drawText(TextRenderer, OrderedText, x, y, color, shadow) */
    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text.asString(), x, y);
    }

    /** drawTextWithShadow(TextRenderer, String, x, y, color) */
    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return record(renderer, text, x, y);
    }

    /** drawTextWithShadow(TextRenderer, Text, x, y, color) */
    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return record(renderer, text.getString(), x, y);
    }

    /** drawCenteredTextWithShadow(TextRenderer, Text, centerX, y, color) */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        record(renderer, string, centerX - renderer.method_1727(string) / 2, y);
    }

    /** drawTooltip(TextRenderer, List<Text>, x, y): lines from (x + 12, y - 12), 10 px apart */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            record(renderer, lines.get(i).getString(), x + 12, y - 12 + i * 10);
        }
    }

    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawBorder(x, y, width, height, color) */
    public void method_49601(int x, int y, int width, int height, int color) {
    }

    /** getMatrices() */
    public class_4587 method_51448() {
        return matrices;
    }
}
