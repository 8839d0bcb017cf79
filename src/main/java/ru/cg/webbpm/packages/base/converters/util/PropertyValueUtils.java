/*
 * Decides, recursing into complex values, whether a property value carries any content.
 */
package ru.cg.webbpm.packages.base.converters.util;

import java.util.Optional;

import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

public final class PropertyValueUtils {
    private PropertyValueUtils() {
        // Pure utils class
    }

    public static boolean isNotEmpty(final PropertyValue value) {
        if (value == null) {
            return false;
        }
        // A simple value counts as content whatever it holds.
        if (value.isSimple()) {
            return true;
        }
        // An array counts if any item is not marked removed; the items' own values are not
        // inspected.
        if (value.isArray()) {
            Optional<ArrayItem> nonRemovedItem = value.getArray().stream()
                    .filter(item -> !item.isRemoved())
                    .findAny();
            return nonRemovedItem.isPresent();
        }
        // A complex value counts only if some child does, so an empty map, or one whose children
        // are all null or empty, is empty.
        if (value.isComplex()) {
            Optional<PropertyValue> nonEmptyValue = value.getComplex().values().stream()
                    .filter(PropertyValueUtils::isNotEmpty)
                    .findAny();
            return nonEmptyValue.isPresent();
        }
        // Values of any other kind are treated as non-empty.
        return true;
    }
}
