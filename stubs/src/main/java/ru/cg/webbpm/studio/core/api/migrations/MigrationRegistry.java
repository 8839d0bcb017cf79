// Stand-in for WebBPM Studio: the converters of a package by the version that they migrate to.
package ru.cg.webbpm.studio.core.api.migrations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MigrationRegistry {
    private final List<Migration> migrations = new ArrayList<>();

    public <T> void put(Version version, Class<T> type, Converter<T> converter) {
        migrations.add(new Migration(version, type, converter));
    }

    /** The converters above one version and not above another, in version order, then in the order they were put. */
    public List<Migration> getMigrations(Version after, Version upTo) {
        return migrations.stream()
                .filter(migration -> migration.version().compareTo(after) > 0 && migration.version().compareTo(upTo) <= 0)
                .sorted(Comparator.comparing(Migration::version))
                .toList();
    }

    public record Migration(Version version, Class<?> type, Converter<?> converter) {
    }
}
