/*
 * Migrates a page object's FilterGroup settings from the old boolean flag to the separate load and
 * save strategy properties. The FilterGroup class metadata is fetched once in the constructor and
 * reused for every call to convert. Removed page objects and page objects without an enabled
 * FilterGroup-derived script are skipped. Only one matching script is handled. When its old flag
 * is true, both strategies are set to "BY_PAGE_OBJECT_ID" and the flag is dropped.
 */
package ru.cg.webbpm.packages.base.converters.v3_125;

import java.util.Objects;
import java.util.Optional;

import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Replaces the {@code cacheValueInStorage} flag of {@code component.container.FilterGroup} scripts
 * with the {@code filterValuesLoadStrategy} and {@code filterValuesSaveStrategy} settings.
 */
public class FilterGroupStorageSettingsConverter implements PageObjectConverter {
	private static final ClassRef FILTER_GROUP_REF = ClassRef.ts("component.container", "FilterGroup");
	public static final String FILTER_VALUES_SAVE_STRATEGY_NEW_FIELD_NAME = "filterValuesSaveStrategy";
	public static final String FILTER_VALUES_LOAD_STRATEGY_NEW_FIELD_NAME = "filterValuesLoadStrategy";
	public static final String OLD_FIELD_NAME = "cacheValueInStorage";

	private final MetadataManager metaMgr;
	/**
	 * Resolved once from FILTER_GROUP_REF and used to look up the metadata of the two new fields.
	 * It depends on metaMgr being able to resolve the class when the converter is constructed.
	 */
	private final ClassMetadata filterGroupMetadata;

	public FilterGroupStorageSettingsConverter(MetadataManager metaMgr) {
		this.metaMgr = metaMgr;
		this.filterGroupMetadata = metaMgr.getMetadata(FILTER_GROUP_REF);
	}

	@Override
	public void convert(PageObject pageObject) {
		if (pageObject.isRemoved()) {
			return;
		}

		// Disabled scripts are ignored, and inheritance is checked through ScriptUtils against the
		// metadata manager. findAny returns a single script, so a second matching script would
		// stay unconverted.
		Optional<Script> scriptOptional = pageObject.getScripts().stream()
				.filter(candidate -> candidate.isEnabled() && ScriptUtils.isInherited(candidate, FILTER_GROUP_REF, metaMgr))
				.findAny();

		if (!scriptOptional.isPresent()) {
			// Filter Sore settings is avaliable for filter grups only
			return;
		}

		Script script = scriptOptional.get();
		PropertyValue oldPropValue = script.getProperties().get(OLD_FIELD_NAME);

		// Comparing with the literal true autoboxes it to Boolean.TRUE. A missing property, a
		// false value or a null simple value therefore leaves the script untouched, including the
		// old flag.
		if (oldPropValue != null && Objects.equals(oldPropValue.getSimple(), true)) {

			// Set new field to "BY_PAGE_OBJECT_ID"
			FieldMetadata filterValuesLoadStrategyMeta = filterGroupMetadata.getField(FILTER_VALUES_LOAD_STRATEGY_NEW_FIELD_NAME);
			PropertyValue filterValuesLoadStrategyPropValue = PropertyValue.simple("BY_PAGE_OBJECT_ID", filterValuesLoadStrategyMeta, null);

			script.getProperties().put(FILTER_VALUES_LOAD_STRATEGY_NEW_FIELD_NAME, filterValuesLoadStrategyPropValue);

			FieldMetadata filterValuesSaveStrategyMeta = filterGroupMetadata.getField(FILTER_VALUES_SAVE_STRATEGY_NEW_FIELD_NAME);
			PropertyValue filterValuesSaveStrategyPropValue = PropertyValue.simple("BY_PAGE_OBJECT_ID", filterValuesSaveStrategyMeta, null);

			script.getProperties().put(FILTER_VALUES_SAVE_STRATEGY_NEW_FIELD_NAME, filterValuesSaveStrategyPropValue);

			// The old key is removed only after both new properties have been stored, so an
			// enabled flag always becomes a load and save strategy keyed by page object id.
			script.getProperties().remove(OLD_FIELD_NAME);
		}
	}
}
