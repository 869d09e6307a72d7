// Stand-in for Minecraft's Entity (net.minecraft.class_1297): a UUID, a name and an entity id from a global counter.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final String name;

    protected class_1297(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** getId() */
    public int method_5628() {
        return id;
    }

    /** getUuid() */
    public UUID method_5667() {
        return uuid;
    }

    /** getName() */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
