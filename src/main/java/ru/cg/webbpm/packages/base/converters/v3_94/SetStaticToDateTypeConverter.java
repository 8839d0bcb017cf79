/*
 * Marks the minimum and maximum dates of a DateTimePicker-derived script as static: for each of
 * "minDate" and "maxDate" that is present, it adds the matching "minDateType" or "maxDateType"
 * entry with the string "STATIC".
 */
package ru.cg.webbpm.packages.base.converters.v3_94;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class SetStaticToDateTypeConverter implements ScriptConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(SetStaticToDateTypeConverter.class);

	private final MetadataManager metadataManager;
	public SetStaticToDateTypeConverter(MetadataManager metadataManager) {
		this.metadataManager = metadataManager;
	}

	private static final ClassRef DATE_TIME_PICKER_CLASS_REF = ClassRef.ts("component.field", "DateTimePicker");

	@Override
	public void convert(Script script) {
		if (!ScriptUtils.isInherited(script, DATE_TIME_PICKER_CLASS_REF, metadataManager)) {
			return;
		}

		// Only presence is tested and the date values themselves are kept as they are; a script
		// with only maxDate gets only maxDateType.
		PropertyValue minDateValue = script.getProperty("minDate");
		PropertyValue maxDateValue = script.getProperty("maxDate");
		ComplexValue properties = script.getProperties();
		if (minDateValue != null) {
			properties.put("minDateType", "STATIC");
		}
		if (maxDateValue != null) {
			properties.put("maxDateType", "STATIC");
		}
		// Logged for every DateTimePicker script that passes the check, even when neither date was
		// set and nothing changed.
		LOGGER.info("Script {} was successfully converted. minDateType/maxDateType = STATIC.", script.getId());
	}
}
