/*
 * Folds a page object's Autocomplete script into its OneToManyAutocomplete script: when both are
 * found by exact class ref, all Autocomplete properties are copied onto the other script,
 * overwriting equal keys, and the Autocomplete script is flagged removed. If the metadata check in
 * the constructor returns true, every convert call does nothing. A OneToManyAutocomplete script
 * without an Autocomplete script is an error; having neither, or only Autocomplete, leaves the
 * object unchanged.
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

public class OneToManyAutocompleteConverter implements PageObjectConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OneToManyAutocompleteConverter.class);

    private static final ClassRef AUTOCOMPLETE_CLASS_REF = ClassRef.ts("component.field", "Autocomplete");
    private static final ClassRef ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF = ClassRef.ts("component.field", "OneToManyAutocomplete");

    private final boolean outdatedClassRef;

    public OneToManyAutocompleteConverter(MetadataManager metadataManager) {
        ClassRef[] classRefs = new ClassRef[]{AUTOCOMPLETE_CLASS_REF, ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF};
        // Computed once per converter from both class refs, so every later convert call reuses the
        // same decision.
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) return;
        Optional<Script> autocompleteScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, AUTOCOMPLETE_CLASS_REF);
        Optional<Script> oneToManyAutocompleteScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF);

        // Checked before the early return below, so a lone OneToManyAutocomplete script fails the
        // migration instead of being skipped.
        if (!autocompleteScriptOptional.isPresent() && oneToManyAutocompleteScriptOptional.isPresent()) {
            throw new RuntimeException("Autocomplete script must present (only not removed). Page object " + pageObject.getId());
        }
        if (!autocompleteScriptOptional.isPresent()) return;

        if (oneToManyAutocompleteScriptOptional.isPresent()) {
            Script autocompleteScript = autocompleteScriptOptional.get();
            Script oneToManyAutocompleteScript = oneToManyAutocompleteScriptOptional.get();

            oneToManyAutocompleteScript.getProperties().putAll(autocompleteScript.getProperties());
            // Flagged rather than deleted from the object's scripts.
            autocompleteScript.setRemoved(true);
            LOGGER.info("Page object {} was successfully converted. " +
                    "Autocomplete script properties was migrated to OneToManyAutocomplete script.", pageObject.getId());
        }
    }
}
