// Stand-in for Minecraft's ButtonWidget (net.minecraft.class_4185): fires its action when clicked while active and visible.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder(Text, PressAction) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** onPress(): runs the action */
    public void method_25306() {
        onPress.method_25306(this);
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    /** render: the message, centered */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            class_327 renderer = class_310.method_1551().field_1772;
            // Only the centered white label is drawn, with no button background; Minecraft also
            // draws the button sprite and greys the label while the button is inactive.
            context.method_27534(renderer, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, 0xFFFFFF);
        }
    }

    /** ButtonWidget.PressAction */
    @FunctionalInterface
    public interface class_4241 {
        /** onPress(ButtonWidget) */
        void method_25306(class_4185 button);
    }

    /** ButtonWidget.Builder (default size 150 x 20) */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build() */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
