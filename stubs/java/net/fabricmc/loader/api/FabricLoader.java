// Stand-in for Fabric Loader's FabricLoader, only getConfigDir (plus a stand-in setter for the host).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    // Static, so each class loader (server, each client) has its own.
    private static volatile Path configDir;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The config directory: the stand-in setting if set, else system property fabric.configDir, else "config". */
    public Path getConfigDir() {
        Path dir = configDir;
        return dir != null ? dir : Path.of(System.getProperty("fabric.configDir", "config"));
    }

    /** Stand-in: the host sets the config directory for this class loader (null = back to the default). */
    public static void setConfigDir(Path dir) { configDir = dir; }
}
