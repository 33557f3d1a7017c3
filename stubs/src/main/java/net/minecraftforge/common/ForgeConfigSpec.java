// Stand-in for Forge 1.20.1 (host): a config spec built by the mod and bound to a TOML file by ConfigTracker.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import net.minecraftforge.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Unknown keys are dropped by the clear without being counted, unlike Forge, which counts each
     * removed key as a fix.
     */
    @Override
    public int correct(CommentedConfig data, String source) {
        List<Object> raw = new ArrayList<>();
        for (ConfigValue<?> v : values) raw.add(read(data, v.path));
        data.clear();
        data.clearComments();
        int fixes = 0;
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> v = values.get(i);
            Object value = raw.get(i) == null ? null : v.converter.apply(raw.get(i));
            if (value == null) {
                fixes++;
                if (raw.get(i) == null) {
                    LOGGER.debug("{}: key {} is missing, set to its default {}", source, v.dotted, v.defaultValue);
                } else {
                    LOGGER.warn("{}: incorrect key {} was corrected from {} to its default, {} (expected {})",
                            source, v.dotted, raw.get(i), v.defaultValue, v.rule);
                }
                value = v.defaultValue;
            }
            data.set(v.path, value);
            if (!v.comment.isEmpty()) data.setComment(v.path, String.join("\n", v.comment));
        }
        return fixes;
    }

    /**
     * Unlike Forge, accepting a config never corrects or saves it; a missing or invalid key just
     * reads as its default.
     */
    @Override
    public void acceptConfig(UnmodifiableConfig data) {
        for (ConfigValue<?> v : values) v.bind(data);
        loaded = data != null;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    private static Object read(UnmodifiableConfig data, List<String> path) {
        try {
            return data.get(path);
        } catch (RuntimeException e) { // a parent of the path is not a table
            return null;
        }
    }

    private static Long integral(Object raw) {
        return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte
                ? ((Number) raw).longValue() : null;
    }

    /**
     * Unlike Forge, which shortens only integer ranges and always prints one, a fully open range
     * gives no line here, and open-ended long or double ranges are shortened too.
     */
    private static String range(Object min, Object max, boolean minIsLowest, boolean maxIsHighest) {
        if (minIsLowest && maxIsHighest) return null;
        if (maxIsHighest) return "Range: > " + min;
        if (minIsLowest) return "Range: < " + max;
        return "Range: " + min + " ~ " + max;
    }

    public static class Builder {
        private final List<String> pendingComment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... lines) {
            pendingComment.addAll(Arrays.asList(lines));
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String range = range(min, max, min == Integer.MIN_VALUE, max == Integer.MAX_VALUE);
            return add(new IntValue(path, defaultValue, comment(defaultValue, range), range == null ? "an integer" : range, raw -> {
                Long n = integral(raw);
                return n != null && n >= min && n <= max ? Integer.valueOf(n.intValue()) : null;
            }));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            String range = range(min, max, min == Long.MIN_VALUE, max == Long.MAX_VALUE);
            return add(new LongValue(path, defaultValue, comment(defaultValue, range), range == null ? "an integer" : range, raw -> {
                Long n = integral(raw);
                return n != null && n >= min && n <= max ? n : null;
            }));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            String range = range(min, max, min == -Double.MAX_VALUE, max == Double.MAX_VALUE);
            return add(new DoubleValue(path, defaultValue, comment(defaultValue, range), range == null ? "a number" : range, raw -> {
                double d = raw instanceof Number n ? n.doubleValue() : Double.NaN;
                return d >= min && d <= max ? Double.valueOf(d) : null;
            }));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment(defaultValue, null), "true or false",
                    raw -> raw instanceof Boolean b ? b : null));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Function<Object, List<? extends T>> converter = raw -> raw instanceof List<?> list
                    && list.stream().allMatch(e -> e != null && elementValidator.test(e)) ? (List<? extends T>) List.copyOf(list) : null;
            return add(new ConfigValue<>(path, List.copyOf(defaultValue), comment(null, null), "a list of valid entries", converter));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T built = consumer.apply(this);
            Set<String> paths = new HashSet<>();
            for (ConfigValue<?> v : values) {
                if (!paths.add(v.dotted)) throw new IllegalArgumentException("Config key " + v.dotted + " is defined twice");
            }
            return Pair.of(built, new ForgeConfigSpec(values));
        }

        private List<String> comment(Object defaultValue, String range) {
            List<String> lines = new ArrayList<>(pendingComment);
            pendingComment.clear();
            if (defaultValue != null) lines.add("Default: " + defaultValue);
            if (range != null) lines.add(range);
            return List.copyOf(lines);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> v = value;
            if (v.converter.apply(v.defaultValue) == null) {
                throw new IllegalArgumentException("Default value of config key " + v.dotted + " is not valid: " + v.defaultValue);
            }
            values.add(v);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String dotted;
        private final T defaultValue;
        private final List<String> comment;
        private final String rule;
        private final Function<Object, T> converter;
        private volatile T value;

        ConfigValue(String path, T defaultValue, List<String> comment, String rule, Function<Object, T> converter) {
            this.path = List.of(path.split("\\."));
            this.dotted = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.rule = rule;
            this.converter = converter;
        }

        @Override
        public T get() {
            T v = value;
            if (v == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            return v;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        private void bind(UnmodifiableConfig data) {
            if (data == null) {
                value = null;
                return;
            }
            Object raw = read(data, path);
            T v = raw == null ? null : converter.apply(raw);
            value = v == null ? defaultValue : v;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, Integer defaultValue, List<String> comment, String rule, Function<Object, Integer> converter) {
            super(path, defaultValue, comment, rule, converter);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, Long defaultValue, List<String> comment, String rule, Function<Object, Long> converter) {
            super(path, defaultValue, comment, rule, converter);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, Double defaultValue, List<String> comment, String rule, Function<Object, Double> converter) {
            super(path, defaultValue, comment, rule, converter);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, Boolean defaultValue, List<String> comment, String rule, Function<Object, Boolean> converter) {
            super(path, defaultValue, comment, rule, converter);
        }
    }
}
