// Stand-in for Forge 1.20.1 (host): a config spec that ConfigTracker can correct and bind to a loaded file.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Rewrites data in place to hold exactly the spec's values, in spec order, valid and commented; returns how many were missing or replaced. */
    int correct(CommentedConfig data, String source);

    /** Binds corrected data so values read from it; null unbinds. */
    void acceptConfig(UnmodifiableConfig data);

    boolean isLoaded();
}
