/*
 * Rewrites property values on a page object that point to an AutocompleteGridEditor script on a
 * related page object, so they point to that object's OneToManyAutocompleteGridEditor script
 * instead. The constructor runs the metadata check once, and its result decides whether convert
 * does any work. For each matching property, convert resolves the target object and looks up both
 * scripts by class ref. Only when the target carries both scripts is the reference replaced.
 */
package ru.cg.webbpm.packages.base.converters.v3_47;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.util.PageObjectSearchUtils;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class OneToManyAutocompleteGridEditorRefConverter implements PageObjectConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OneToManyAutocompleteGridEditorRefConverter.class);

    private static final ClassRef AUTOCOMPLETE_GRID_EDITOR_CLASS_REF = ClassRef.ts("component.editablegrid.editors", "AutocompleteGridEditor");
    private static final ClassRef ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF = ClassRef.ts("component.editablegrid.editors", "OneToManyAutocompleteGridEditor");

    /**
     * Fixed at construction. When true, convert returns at once for every page object.
     */
    private final boolean outdatedClassRef;

    public OneToManyAutocompleteGridEditorRefConverter(MetadataManager metadataManager) {
        ClassRef[] classRefs = new ClassRef[]{AUTOCOMPLETE_GRID_EDITOR_CLASS_REF, ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF};
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) return;
        // If no property refers to the old editor class, the method returns here and nothing is
        // logged.
        List<PropertyValue> propertyValues = PageObjectUtils.getPropertyValuesWithExactRef(pageObject, AUTOCOMPLETE_GRID_EDITOR_CLASS_REF);
        if (propertyValues.isEmpty()) return;

        for (PropertyValue propertyValue : propertyValues) {
            // Assumes each collected value's simple part is an ObjectClassRef; any other type
            // fails the cast.
            ObjectClassRef ref = (ObjectClassRef) propertyValue.getSimple();
            Optional<PageObject> pageObjectRefOptional = PageObjectSearchUtils.findRelativeObject(pageObject, ref.getObjectId());
            if (!pageObjectRefOptional.isPresent()) {
                // A dangling object id stops the whole conversion. References rewritten in earlier
                // iterations stay rewritten.
                throw new RuntimeException("Page object reference " + ref.getObjectId() + " must present. Page object " + pageObject.getId());
            }
            PageObject pageObjectRef = pageObjectRefOptional.get();
            Optional<Script> autocompleteGridEditorScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObjectRef, AUTOCOMPLETE_GRID_EDITOR_CLASS_REF);
            Optional<Script> oneToManyAutocompleteGridEditorScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObjectRef, ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF);

            // The one-to-many script without the base AutocompleteGridEditor script is treated as
            // an inconsistent page and aborts.
            if (!autocompleteGridEditorScriptOptional.isPresent() && oneToManyAutocompleteGridEditorScriptOptional.isPresent()) {
                throw new RuntimeException("AutocompleteGridEditor script must present (only not removed). Page object " + pageObject.getId());
            }
            // A target with neither script leaves this reference untouched.
            if (!autocompleteGridEditorScriptOptional.isPresent()) continue;

            if (oneToManyAutocompleteGridEditorScriptOptional.isPresent()) {
                Script oneToManyAutocompleteGridEditorScript = oneToManyAutocompleteGridEditorScriptOptional.get();
                // Keeps the same object id and swaps only the class ref. A target with only the
                // base script falls through here unchanged.
                propertyValue.setSimple(new ObjectClassRef(ref.getObjectId(), oneToManyAutocompleteGridEditorScript.getClassRef()));
            }
        }
        // Logged whenever the list was non-empty, even if no reference was actually replaced.
        LOGGER.info("Page object {} was successfully converted. AutocompleteGridEditor script references was migrated.", pageObject.getId());
    }
}
