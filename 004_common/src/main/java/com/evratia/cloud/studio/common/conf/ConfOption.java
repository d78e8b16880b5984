/*
 * Defines typed configuration entries whose value is resolved once, when the entry is built, from
 * environment variables or JVM system properties. A caller starts with ConfOption.key and may set
 * a fallback key, a description and a required rule on Builder. It then picks a built-in type or a
 * custom converter to get a TypedBuilder, and ends with defaultValue or noDefaultValue, both of
 * which run build. build reads the raw string, converts it, merges it with the default and checks
 * the required rule, storing the results in an option that has no setters.
 */
package com.evratia.cloud.studio.common.conf;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.CheckedFunction2;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration options
 *
 * @param <T> value type
 */
public class ConfOption<T> {

    private static final Logger log = LoggerFactory.getLogger(ConfOption.class);

    private String key;
    private String fallbackKey;

    private String description;

    private T defaultValue;

    private Class<T> valueType;

    /**
     * The trimmed raw string that was found, or null when neither key had a non-blank value.
     */
    private String originalValue;
    /**
     * The converted value, the default, or the custom merge result; it can be null unless the
     * option is required.
     */
    private T value;

    private ConfOption() {
    }

    public String key() {
        return key;
    }

    public String fallbackKey() {
        return fallbackKey;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public Class<T> valueType() {
        return valueType;
    }

    public String description() {
        return description;
    }

    public String originalValue() {
        return originalValue;
    }

    public T value() {
        return value;
    }

    public Optional<T> valueOptional() {
        return Optional.ofNullable(value);
    }

    /**
     * Entry point of the fluent chain, so callers never construct Builder directly.
     */
    public static Builder key(String key) {
        return new Builder().key(key);
    }

    public static class Builder {

        private String key;
        private String fallbackKey;
        private String description;
        private boolean isRequired = false;
        /**
         * Evaluated only once, inside build and only when required() was not set, so later changes
         * to its condition do not affect an option that is already built.
         */
        private Supplier<Boolean> isRequiredWhenFc;

        private Builder() {
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder fallbackKey(String fallbackKey) {
            this.fallbackKey = fallbackKey;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder required() {
            this.isRequired = true;
            return this;
        }

        public Builder requiredWhen(Supplier<Boolean> isRequiredWhenFc) {
            this.isRequiredWhenFc = isRequiredWhenFc;
            return this;
        }

        public TypedBuilder<String> stringType() {
            return new TypedBuilder<String>(this).valueType(String.class);
        }

        public TypedBuilder<Integer> intType() {
            return new TypedBuilder<Integer>(this).valueType(Integer.class);
        }

        public TypedBuilder<Long> longType() {
            return new TypedBuilder<Long>(this).valueType(Long.class);
        }

        public TypedBuilder<Double> doubleType() {
            return new TypedBuilder<Double>(this).valueType(Double.class);
        }

        public TypedBuilder<Boolean> booleanType() {
            return new TypedBuilder<Boolean>(this).valueType(Boolean.class);
        }

        /**
         * The valueType of the result stays null, so valueType() returns null and build always
         * converts through the given function instead of convertBasicTypeValue.
         */
        public <T> TypedBuilder<T> customType(CheckedFunction1<String, T> convertor) {
            return new TypedBuilder<T>(this).convertValueFc(convertor);
        }

    }

    public static class TypedBuilder<T> {

        private final Builder builder;
        private T defaultValue;
        private Class<T> valueType;
        private CheckedFunction1<String, T> convertValueFc;
        /**
         * Receives the converted value (null when nothing was found) and the default, and its
         * result is stored as the value; when unset, the found value simply wins over the default.
         */
        private CheckedFunction2<T, T, T> mergeValueFc;

        private TypedBuilder(Builder builder) {
            this.builder = builder;
        }

        private TypedBuilder<T> valueType(Class<T> valueType) {
            this.valueType = valueType;
            return this;
        }

        private TypedBuilder<T> convertValueFc(CheckedFunction1<String, T> fc) {
            this.convertValueFc = fc;
            return this;
        }

        public TypedBuilder<T> customMergeValueFc(CheckedFunction2<T, T, T> fc) {
            this.mergeValueFc = fc;
            return this;
        }

        /**
         * Passing null here behaves the same as noDefaultValue.
         */
        public ConfOption<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return build();
        }

        public ConfOption<T> noDefaultValue() {
            return build();
        }

        /**
         * Runs during the defaultValue or noDefaultValue call, so a missing, unconvertible or
         * unmergeable value fails there and not on first use.
         */
        private ConfOption<T> build() {
            final ConfOption<T> option = new ConfOption<>();
            option.key = builder.key;
            option.fallbackKey = builder.fallbackKey;
            option.description = builder.description;
            option.defaultValue = defaultValue;
            option.valueType = valueType;

            try {
                // fetch value with env variable or system property
                final Function<Supplier<String>, Option<String>> getValueFc = fc -> Option
                        .of(fc.get())
                        .map(String::trim)
                        .filter(StringUtils::isNotEmpty);
                // The environment variable wins over a system property with the same key, and
                // whitespace-only values count as absent; for example an environment value of "  "
                // with the property "8080" yields "8080".
                final Function<String, Option<String>> getValue = key ->
                        getValueFc.apply(() -> System.getenv(key))
                                .orElse(getValueFc.apply(() -> System.getProperty(key)));
                // use fallback key
                final AtomicBoolean isUseFallbackKey = new AtomicBoolean(false);
                // The flag is set whenever the primary key is absent and a fallback key is
                // configured, even if the fallback is also absent. From then on, messages report
                // the fallback key.
                Option<String> valueFromEnv = getValue
                        .apply(builder.key)
                        .onEmpty(() -> isUseFallbackKey.set(builder.fallbackKey != null))
                        .orElse(() -> builder.fallbackKey != null
                                ? getValue.apply(builder.fallbackKey)
                                : Option.none()
                        );
                // Set before conversion, so it keeps the raw text even when conversion later turns
                // it into another type.
                option.originalValue = valueFromEnv.getOrNull();
                // Names the key that was actually consulted, for use in the error messages below.
                final String actKey = isUseFallbackKey.get() ? builder.fallbackKey : builder.key;

                // convert to target type
                final Option<T> convertedValue;
                if (valueFromEnv.isEmpty()) {
                    convertedValue = Option.none();
                } else {
                    final String envValue = valueFromEnv.get();
                    CheckedFunction0<T> convert =
                            convertValueFc == null
                                    ? () -> convertBasicTypeValue(envValue)
                                    : () -> convertValueFc.apply(envValue);
                    // Any converter failure is wrapped in an Exception naming actKey, which the
                    // outer catch wraps again in a RuntimeException.
                    final T value = Try.of(convert)
                            .getOrElseThrow(err ->
                                    new Exception("Fail to convert value for key: " + actKey, err));
                    convertedValue = Option.of(value);
                }

                // merge value
                final T finalValue;
                // For example, with default 10 and an environment value of "20" the result is 20;
                // with no value found it is 10.
                if (mergeValueFc == null) {
                    // default merge behavior
                    finalValue = convertedValue.getOrElse(defaultValue);
                } else {
                    // custom merge behavior
                    finalValue = Try.of(() -> mergeValueFc
                                            .apply(convertedValue.getOrNull(), defaultValue))
                            .getOrElseThrow(ex ->
                                    new Exception("Fail to merge config for key: " + actKey, ex));
                }
                option.value = finalValue;

                // valid required constraint
                final boolean isValueShouldNotBeNull = builder.isRequired || (
                        builder.isRequiredWhenFc != null && builder.isRequiredWhenFc.get()
                );
                // Checked after merging, so a non-null default or merge result satisfies a
                // required option.
                if (option.value == null && isValueShouldNotBeNull) {
                    throw new IllegalArgumentException(
                            "Required config option is missing: " + actKey);
                }

            } catch (Exception ex) {
                // Logs the primary key even when the fallback key was the one read.
                log.error("Fail to resolve config key: {}, description:{}",
                        option.key, option.description);
                throw new RuntimeException(ex);
            }

            return option;
        }

        /**
         * Boolean.parseBoolean never throws, so any text other than "true" in any case yields
         * false. A failed number parse such as "abc" for Integer, or an unsupported type, is
         * rethrown as a new IllegalArgumentException that names the requested type and the raw
         * value but carries no cause.
         */
        private T convertBasicTypeValue(String value) throws IllegalArgumentException {
            try {
                if (valueType == String.class) {
                    return valueType.cast(value);
                } else if (valueType == Integer.class) {
                    return valueType.cast(Integer.parseInt(value));
                } else if (valueType == Long.class) {
                    return valueType.cast(Long.parseLong(value));
                } else if (valueType == Double.class) {
                    return valueType.cast(Double.parseDouble(value));
                } else if (valueType == Boolean.class) {
                    return valueType.cast(Boolean.parseBoolean(value));
                } else {
                    throw new IllegalArgumentException("Unsupported conf option value type");
                }
            } catch (Exception ex) {
                final String msg = String.format(
                        "Invalid value type for config, request type:%s, actual value:%s",
                        valueType.getSimpleName(), value
                );
                throw new IllegalArgumentException(msg);
            }
        }
    }
}
