// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api), only what APS Battles uses.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
