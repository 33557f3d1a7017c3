// Stand-in for Forge 1.20.1 (host): collects the configs the mod registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public synchronized void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Host-side: the configs registered so far, in registration order. */
    public synchronized List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Host-side: forgets all registered configs. */
    public synchronized void clear() {
        configs.clear();
    }
}
