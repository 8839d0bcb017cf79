/*
 * Repoints page-object property values that reference an Autocomplete script so they reference the
 * OneToManyAutocomplete script on the same target object, when that target carries both. The
 * constructor runs a metadata check once. Convert then resolves each matching value's target
 * object relative to the page object and swaps only the class ref, keeping the object id.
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

public class OneToManyAutocompleteRefConverter implements PageObjectConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(OneToManyAutocompleteRefConverter.class);

	private static final ClassRef AUTOCOMPLETE_CLASS_REF = ClassRef.ts("component.field", "Autocomplete");
	private static final ClassRef ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF = ClassRef.ts("component.field", "OneToManyAutocomplete");

	/**
	 * Set once from the metadata check; when true, convert returns without touching the page
	 * object.
	 */
	private final boolean outdatedClassRef;

	public OneToManyAutocompleteRefConverter(MetadataManager metadataManager) {
		ClassRef[] classRefs = {AUTOCOMPLETE_CLASS_REF, ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF};
		this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
	}

	@Override
	public void convert(PageObject pageObject) {
		if (outdatedClassRef) return;

		List<PropertyValue> propertyValues = PageObjectUtils.getPropertyValuesWithExactRef(pageObject, AUTOCOMPLETE_CLASS_REF);
		if (propertyValues.isEmpty()) {
			return;
		}

		for (PropertyValue propertyValue : propertyValues) {
			// The cast relies on every returned value holding an ObjectClassRef.
			ObjectClassRef ref = (ObjectClassRef) propertyValue.getSimple();
			Optional<PageObject> pageObjectRefOptional = PageObjectSearchUtils.findRelativeObject(pageObject, ref.getObjectId());
			if (!pageObjectRefOptional.isPresent()) {
				// One unresolved target aborts the whole page object, but values rewritten earlier
				// in the loop stay changed.
				throw new RuntimeException("Page object reference " + ref.getObjectId() + " must present. Page object " + pageObject.getId());
			}
			PageObject pageObjectRef = pageObjectRefOptional.get();
			Optional<Script> autocompleteScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObjectRef, AUTOCOMPLETE_CLASS_REF);
			Optional<Script> oneToManyAutocompleteScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObjectRef, ONE_TO_MANY_AUTOCOMPLETE_CLASS_REF);
			// Cases on the target: only OneToManyAutocomplete fails; neither script skips the
			// value; only Autocomplete falls through with no change; both lead to the rewrite
			// below.
			if (!autocompleteScriptOptional.isPresent() && oneToManyAutocompleteScriptOptional.isPresent()) {
				throw new RuntimeException("Autocomplete script must present (only not removed). Page object " + pageObject.getId());
			} else if (!autocompleteScriptOptional.isPresent()) {
				continue;
			}
			if (oneToManyAutocompleteScriptOptional.isPresent()) {
				Script oneToManyAutocompleteScript = oneToManyAutocompleteScriptOptional.get();
				// A new ref is built rather than mutating the old one, pairing the original object
				// id with the found script's class ref.
				propertyValue.setSimple(new ObjectClassRef(ref.getObjectId(), oneToManyAutocompleteScript.getClassRef()));
			}
		}
		// Logged whenever the loop finishes, even if no value was actually rewritten.
		LOGGER.info("Page object {} was successfully converted. Autocomplete script references was migrated.", pageObject.getId());
	}

}
