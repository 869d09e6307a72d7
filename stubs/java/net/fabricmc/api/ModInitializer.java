// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api), only what APS Battles uses.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
