// Example host: one player's game client. ExampleHost loads it, with the mod and the client stand-ins, in a class loader
// of its own; everything it takes from or gives to the server is a JDK type (payloads cross as bytes).
package example;

import com.cobblemon.mod.common.client.CobblemonClient;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public final class ExampleClient {
    private final String name;
    private final class_310 client = class_310.method_1551();
    private class_437 shownScreen;

    public ExampleClient(String name, UUID uuid, BiConsumer<String, byte[]> toServer, Predicate<String> serverReceives) throws Exception {
        this.name = name;
        FabricLoader.setConfigDir(Path.of("run", name, "config"));
        ClientPlayNetworking.toServer = toServer;
        ClientPlayNetworking.serverReceives = serverReceives;
        client.field_1724 = new class_746(uuid, name);
        client.field_1724.messageListener = message -> System.out.println(name + ": " + message.getString());
        CobblemonClient.INSTANCE.getClass();
        ExampleHost.runEntrypoints(ExampleClient.class.getClassLoader(), "main");
        ExampleHost.runEntrypoints(ExampleClient.class.getClassLoader(), "client");
    }

    public void receive(String id, byte[] bytes) {
        ClientPlayNetworking.receive(id, bytes);
    }

    public boolean receives(String id) {
        return ClientPlayNetworking.hasReceiver(id);
    }

    public void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        reportScreen();
    }

    /** key O|P, screen, click X Y, type TEXT, press escape|enter|backspace */
    public void input(String command) {
        String[] words = command.split(" ");
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "key" -> {
                int code = words[1].equalsIgnoreCase("O") ? GLFW.GLFW_KEY_O : GLFW.GLFW_KEY_P;
                // Presses every matching key binding whatever screen is open. In Minecraft an open
                // screen takes the key and the bindings are not pressed.
                KeyBindingHelper.registered().stream().filter(key -> key.boundKey() == code).forEach(class_304::press);
            }
            case "screen" -> printScreen(screen);
            case "click" -> {
                screen.method_25402(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
                if (client.field_1755 == screen) {
                    screen.method_25406(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
                }
            }
            // Each character reaches the screen only as a typed character, without the key press
            // and release that Minecraft also sends.
            case "type" -> command.substring(5).chars().forEach(character -> screen.method_25400((char) character, 0));
            case "press" -> screen.method_25404(switch (words[1]) {
                case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                case "enter" -> GLFW.GLFW_KEY_ENTER;
                default -> GLFW.GLFW_KEY_BACKSPACE;
            }, 0, 0);
            default -> throw new IllegalArgumentException("Unknown command " + command);
        }
        reportScreen();
    }

    private void reportScreen() {
        if (client.field_1755 != shownScreen) {
            shownScreen = client.field_1755;
            System.out.println(name + " screen: " + (shownScreen == null ? "none" : shownScreen.getClass().getSimpleName()));
        }
    }

    private void printScreen(class_437 screen) {
        if (screen == null) {
            System.out.println(name + " screen: none");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0);
        System.out.println(name + " screen: " + screen.getClass().getSimpleName());
        context.drawnTexts.forEach(text -> System.out.println("  text (" + text.x() + "," + text.y() + ") " + text.text()));
        for (class_339 child : screen.children()) {
            if (child instanceof class_4185 button) {
                System.out.println("  button (" + button.method_46426() + "," + button.method_46427() + " " + button.method_25368() + "x"
                        + button.method_25364() + ") " + button.method_25369().getString() + (button.field_22763 ? "" : " [inactive]"));
            }
        }
    }
}
