// Stand-in for Forge 1.20.1 (host): loads, corrects, writes and binds the registered TOML config files.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.fml.ModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);

    private ConfigTracker() {
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != type) continue;
            Path file = configDir.resolve(config.getFileName());
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot create the folder for config file " + file, e);
            }
            boolean existed = Files.exists(file);
            // Unlike Forge, the file is read once per call and not watched for later edits, and no
            // config loading event is posted to the mod.
            try (CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync()
                    .preserveInsertionOrder().onFileNotFound(FileNotFoundAction.CREATE_EMPTY)
                    .writingMode(WritingMode.REPLACE).build()) {
                data.load();
                int fixes = config.getSpec().correct(data, file.toString());
                data.save();
                config.getSpec().acceptConfig(data);
                LOGGER.debug("Loaded {} config {} ({}, {} value(s) set to default)", type, file,
                        existed ? "existing file" : "created", fixes);
            } catch (ParsingException e) {
                throw new IllegalStateException("Failed loading config file " + file + ": " + e.getMessage(), e);
            }
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == type) config.getSpec().acceptConfig(null);
        }
    }
}
