// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.class_746): the client's own player; messages it is shown are recorded
// (receivedMessages / messageListener, inherited from the PlayerEntity stand-in).
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }
}
