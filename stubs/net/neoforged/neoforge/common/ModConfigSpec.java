// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec (not NeoForge): keys with comments and
// defaults (ranges are not kept); no file is read, so a value holds its default until set(...).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override public boolean isEmpty() { return values.isEmpty(); }

    /**
     * This Builder has no push or pop, unlike NeoForge's, so a nested key is passed whole as a
     * dotted path, which getPath splits back into parts.
     */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) { return add(new BooleanValue(key, comment, defaultValue)); }
        public IntValue defineInRange(String key, int defaultValue, int min, int max) { return add(new IntValue(key, comment, defaultValue)); }
        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) { return add(new DoubleValue(key, comment, defaultValue)); }
        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() { return List.of(path.split("\\.")); }
        public T getDefault() { return defaultValue; }
        @Override public T get() { return value; }
        /**
         * In this stub set only replaces the in-memory value, while NeoForge's set writes into the
         * loaded config.
         */
        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) { super(path, comment, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue) { super(path, comment, defaultValue); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double defaultValue) { super(path, comment, defaultValue); }
    }
}
