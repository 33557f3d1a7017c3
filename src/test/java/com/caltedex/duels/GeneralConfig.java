package com.caltedex.duels;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.caltedex.duels.config.DuelConfig;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Loads the mod's general config from a folder of its own, as the host does, for the rule tests
 * that read it; each test starts from the defaults.
 */
public final class GeneralConfig implements BeforeAllCallback, AfterEachCallback, AfterAllCallback {
    private Path dir;

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        // A folder of its own keeps the loaded file apart from any world's serverconfig.
        dir = Files.createTempDirectory("config");
        // Registration must precede loadConfigs or the tracker has nothing to load for SERVER.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, DuelConfig.GENERAL_SPEC, DuelConfig.GENERAL_FILE);
        write("");
    }

    /** Writes the file anew (the defaults when the text is empty) and loads it again. */
    public void write(String text) throws IOException {
        // Deleting first means empty text leaves no file, so the loader writes and loads the
        // defaults.
        Files.deleteIfExists(dir.resolve(DuelConfig.GENERAL_FILE));
        if (!text.isEmpty()) {
            Files.writeString(dir.resolve(DuelConfig.GENERAL_FILE), text);
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir);
    }

    @Override
    public void afterEach(ExtensionContext context) throws IOException {
        // Resets to defaults so one test's settings never leak into the next.
        write("");
    }

    @Override
    public void afterAll(ExtensionContext context) {
        // Unloads and clears registrations so a later class can register the spec again.
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ModLoadingContext.get().clear();
    }
}
