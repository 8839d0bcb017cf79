/*
 * Inspects a script's property tree. It checks whether the tree has content, tests class
 * inheritance against compiled metadata, and collects property values that pass a predicate. Both
 * collectors walk the tree breadth-first with a queue, starting from the script's top-level
 * properties. The ref-matching helpers are predicates passed to the simple-value walk. A metadata
 * lookup that returns null raises a RuntimeException instead of counting as no match.
 */
package ru.cg.webbpm.packages.base.converters.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Predicate;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public final class ScriptUtils {
    private ScriptUtils() {
        // Pure utility class
    }

    /**
     * True when any top-level property is non-empty under PropertyValueUtils, which itself
     * recurses into complex values.
     */
    public static boolean isNotEmpty(final Script script) {
        Optional<PropertyValue> nonEmptyPropertyValue = script.getProperties()
                .values().stream()
                .filter(PropertyValueUtils::isNotEmpty)
                .findAny();
        return nonEmptyPropertyValue.isPresent();
    }

    /**
     * Both metadata lookups must succeed. Because isAssignableFrom is used, a script of exactly
     * the scriptRef class also counts as inherited.
     */
    public static boolean isInherited(final Script script, final ClassRef scriptRef, final MetadataManager metadataManager) {
        ClassMetadata classMetadata = metadataManager.getMetadata(scriptRef);
        if (classMetadata == null) {
            throw new RuntimeException("couldn't read script metadata for " + scriptRef.getClassName());
        }
        if (script.getMetadata() == null) {
            throw new RuntimeException("Couldn't find script metadata for script id=" + script.getId());
        }
        return classMetadata.isAssignableFrom(script.getMetadata());
    }

    /**
     * Only simple values holding an ObjectClassRef can match, and only when the class refs are
     * equal, so subclasses do not match.
     */
    public static List<PropertyValue> getPropertyValuesWithExactRef(final Script script, final ClassRef classRef) {
        return getPropertyValues(script, propertyValue -> {
            if (propertyValue.getSimple() instanceof ObjectClassRef) {
                ObjectClassRef ref = (ObjectClassRef) propertyValue.getSimple();
                return Objects.equals(ref.getClassRef(), classRef);
            }
            return false;
        });
    }

    public static List<PropertyValue> getPropertyValuesWithInheritedRef(final Script script, final ClassRef classRef,
                                                                        final MetadataManager metadataManager) {
        // The target metadata is resolved once, before the walk, so an unknown classRef fails even
        // for a script with no refs.
        ClassMetadata classMetadata = metadataManager.getMetadata(classRef);
        if (classMetadata == null) {
            throw new RuntimeException("couldn't read script metadata for " + classRef.getClassName());
        }
        return getPropertyValues(script, propertyValue -> {
            if (propertyValue.getSimple() instanceof ObjectClassRef) {
                ObjectClassRef ref = (ObjectClassRef) propertyValue.getSimple();
                // Each referenced class is looked up when its value is tested; an unknown one
                // aborts the whole search.
                ClassMetadata refClassMetadata = metadataManager.getMetadata(ref.getClassRef());
                if (refClassMetadata == null) {
                    throw new RuntimeException("couldn't read script metadata for " + ref.getClassRef().getClassName());
                }
                return classMetadata.isAssignableFrom(refClassMetadata);
            }
            return false;
        });
    }

    /**
     * Collects simple values that pass the predicate in breadth-first order, so top-level matches
     * come before nested ones. Example: a top-level match A and a match B inside a complex value
     * give [A, B].
     */
    public static List<PropertyValue> getPropertyValues(final Script script,
                                                        final Predicate<PropertyValue> predicate) {
        List<PropertyValue> propertyValues = new ArrayList<>();
        // The queue starts from a copy of the top-level values, so the script's property map is
        // not changed by the walk.
        Queue<PropertyValue> queue = new LinkedList<>(script.getProperties().values());
        while (!queue.isEmpty()) {
            PropertyValue current = queue.poll();
            if (current == null) {
                continue;
            }
            // The search does not go below a value that matched.
            if (current.isSimple() && predicate.test(current)) {
                propertyValues.add(current);
                continue;
            }
            if (current.isComplex()) {
                queue.addAll(current.getComplex().values());
                continue;
            }
            if (current.isArray()) {
                // Array items are queued whether or not they are marked removed, unlike in
                // PropertyValueUtils.isNotEmpty.
                current.getArray().forEach(arrayItem -> queue.add(arrayItem.getValue()));
            }
        }
        return propertyValues;
    }

    /**
     * Same breadth-first walk, but it collects complex values that pass the predicate and never
     * collects simple values.
     */
    public static List<PropertyValue> getComplexPropertyValues(final Script script,
                                                               final Predicate<PropertyValue> predicate) {
        List<PropertyValue> propertyValues = new ArrayList<>();
        Queue<PropertyValue> queue = new LinkedList<>(script.getProperties().values());
        while (!queue.isEmpty()) {
            PropertyValue current = queue.poll();
            if (current == null) {
                continue;
            }
            if (current.isComplex() && predicate.test(current)) {
                propertyValues.add(current);
            } else if (current.isArray()) {
                current.getArray().forEach(arrayItem -> queue.add(arrayItem.getValue()));
            }
            // The children of a complex value are queued even after it matched, so matching
            // complex values nested inside a match are collected too.
            if (current.isComplex()) {
                queue.addAll(current.getComplex().values());
            }
        }
        return propertyValues;
    }
}
