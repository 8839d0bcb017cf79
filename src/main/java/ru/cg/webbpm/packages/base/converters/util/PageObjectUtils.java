/*
 * Finds scripts on a page object and collects matching property values from them. Every script
 * lookup passes through the predicate-based getScript, which streams the page object's scripts and
 * returns one match. It streams getAllItems() instead when withRemoved is set. The property-value
 * collectors ask ScriptUtils for each script's matches and join the results.
 */
package ru.cg.webbpm.packages.base.converters.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public final class PageObjectUtils {
    private PageObjectUtils() {
        // Pure utility class
    }

    public static Optional<Script> getScriptWithExactClassRef(final PageObject pageObject, final ClassRef scriptRef) {
        return getScriptWithExactClassRef(pageObject, scriptRef, false);
    }

    /**
     * Compares with Objects.equals, so a null scriptRef matches scripts whose class ref is null.
     */
    public static Optional<Script> getScriptWithExactClassRef(final PageObject pageObject, final ClassRef scriptRef,
                                                              final boolean withRemoved) {
        return getScript(pageObject, script -> Objects.equals(script.getClassRef(), scriptRef), withRemoved);
    }

    /**
     * Matches scripts whose metadata the given class is assignable from, so both the class itself
     * and its subclasses match. Missing metadata throws inside the predicate, and getScript wraps
     * that exception.
     */
    public static Optional<Script> getScriptWithInheritedClassRef(final PageObject pageObject, final ClassRef scriptRef,
                                                                  final MetadataManager metadataManager) {
        return getScript(pageObject, script -> ScriptUtils.isInherited(script, scriptRef, metadataManager));
    }

    public static Optional<Script> getScript(final PageObject pageObject, final Predicate<Script> predicate) {
        return getScript(pageObject, predicate, false);
    }

    /**
     * With several matches, findAny may return any one of them; no match gives an empty Optional.
     */
    public static Optional<Script> getScript(final PageObject pageObject, final Predicate<Script> predicate,
                                             final boolean withRemoved) {
        try {
            return (withRemoved ? pageObject.getScripts().getAllItems() : pageObject.getScripts())
                    .stream()
                    .filter(predicate)
                    .findAny();
        } catch (Exception ex) {
            // Any failure while streaming, including an exception from the predicate, is rethrown
            // with the page object id in the message.
            throw new RuntimeException("Can't find script in object=" + pageObject.getId(), ex);
        }
    }

    /**
     * Searches getScripts() only, never getAllItems(), and appends each script's matches in script
     * order; with no matches the result is an empty list.
     */
    public static List<PropertyValue> getPropertyValuesWithExactRef(final PageObject pageObject, final ClassRef classRef) {
        List<PropertyValue> propertyValues = new ArrayList<>();
        pageObject.getScripts().stream()
                .map(script -> ScriptUtils.getPropertyValuesWithExactRef(script, classRef))
                .forEach(propertyValues::addAll);
        return propertyValues;
    }

    /**
     * Like the exact-ref version, but matches refs whose class is assignable to classRef. Metadata
     * errors from ScriptUtils are not wrapped here.
     */
    public static List<PropertyValue> getPropertyValuesWithInheritedRef(final PageObject pageObject,
                                                                        final ClassRef classRef,
                                                                        final MetadataManager metadataManager) {
        List<PropertyValue> propertyValues = new ArrayList<>();
        pageObject.getScripts().stream()
                .map(script -> ScriptUtils.getPropertyValuesWithInheritedRef(script, classRef, metadataManager))
                .forEach(propertyValues::addAll);
        return propertyValues;
    }
}
