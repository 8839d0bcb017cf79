/*
 * Does the same merge for editable-grid editors: a page object's AutocompleteGridEditor script
 * gives all its properties to the OneToManyAutocompleteGridEditor script, replacing values under
 * equal keys, and is then flagged removed. Both scripts are looked up by exact class ref on each
 * call. The constructor asks MetadataUtils once about both class refs; when that answer is true,
 * convert returns at once. Finding the OneToMany editor script without the plain one throws, while
 * an object with neither, or with only the plain editor script, is left as it is.
 */
package ru.cg.webbpm.packages.base.converters.v3_47;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class OneToManyAutocompleteGridEditorConverter implements PageObjectConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OneToManyAutocompleteGridEditorConverter.class);

    private static final ClassRef AUTOCOMPLETE_GRID_EDITOR_CLASS_REF = ClassRef.ts("component.editablegrid.editors", "AutocompleteGridEditor");
    private static final ClassRef ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF = ClassRef.ts("component.editablegrid.editors", "OneToManyAutocompleteGridEditor");

    private final boolean outdatedClassRef;

    public OneToManyAutocompleteGridEditorConverter(MetadataManager metadataManager) {
        ClassRef[] classRefs = new ClassRef[]{AUTOCOMPLETE_GRID_EDITOR_CLASS_REF, ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF};
        // A true result disables this converter for its whole lifetime.
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) return;
        Optional<Script> autocompleteGridEditorScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, AUTOCOMPLETE_GRID_EDITOR_CLASS_REF);
        Optional<Script> oneToManyAutocompleteGridEditorScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, ONE_TO_MANY_AUTOCOMPLETE_GRID_EDITOR_CLASS_REF);

        // The throw has to come before the early return below, or this inconsistent case would
        // pass silently.
        if (!autocompleteGridEditorScriptOptional.isPresent() && oneToManyAutocompleteGridEditorScriptOptional.isPresent()) {
            throw new RuntimeException("AutocompleteGridEditor script must present (only not removed). Page object " + pageObject.getId());
        }
        // From here on the plain editor script exists; nothing changes unless the OneToMany editor
        // script exists as well.
        if (!autocompleteGridEditorScriptOptional.isPresent()) return;

        if (oneToManyAutocompleteGridEditorScriptOptional.isPresent()) {
            Script autocompleteGridEditorScript = autocompleteGridEditorScriptOptional.get();
            Script oneToManyAutocompleteGridEditorScript = oneToManyAutocompleteGridEditorScriptOptional.get();

            // putAll copies every property of the plain editor script, so its values win wherever
            // both scripts set the same key.
            oneToManyAutocompleteGridEditorScript.getProperties().putAll(autocompleteGridEditorScript.getProperties());
            // Marks the plain editor script removed instead of taking it out of the object's
            // scripts.
            autocompleteGridEditorScript.setRemoved(true);
            LOGGER.info("Page object {} was successfully converted. " +
                    "AutocompleteGridEditor script properties was migrated to OneToManyAutocompleteGridEditor script.", pageObject.getId());
        }
    }
}
