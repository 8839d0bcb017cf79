/*
 * Renames a script's "value" property to "initialValue" when the script inherits from any of eight
 * listed component classes, such as ComboBoxBase, CheckBox or DateTimePicker. convert first checks
 * the class list through ScriptUtils.isInherited with the injected MetadataManager. It then moves
 * the same PropertyValue object to the new key and drops the old one. Scripts of other classes, or
 * with no "value", are left untouched.
 */
package ru.cg.webbpm.packages.base.converters.v3_93;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class ValueToInitialValueConverter implements ScriptConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ValueToInitialValueConverter.class);
	private final MetadataManager metadataManager;

	/**
	 * Fixed-size list built once in the constructor; convert needs only one entry to match, so the
	 * order of entries does not change the result.
	 */
	private final List<ClassRef> classRefList;

	private static final ClassRef COMBOBOX_BASE_CLASS_REF = ClassRef.ts("component", "ComboBoxBase");
	private static final ClassRef CHECKBOX_CLASS_REF = ClassRef.ts("component.field", "CheckBox");
	private static final ClassRef TEXT_CLASS_REF = ClassRef.ts("component", "Text");
	private static final ClassRef NUMBER_FIELD_CLASS_REF = ClassRef.ts("component.field", "NumberField");
	private static final ClassRef TEXT_BASE_CLASS_REF = ClassRef.ts("component.field", "TextBase");
	private static final ClassRef TIME_PICKER_CLASS_REF = ClassRef.ts("component.field", "TimePicker");
	private static final ClassRef STATIC_RADIO_BUTTON_GROUP_CLASS_REF = ClassRef.ts("component.field", "StaticRadioButtonGroup");
	private static final ClassRef DATE_TIME_PICKER_CLASS_REF = ClassRef.ts("component.field", "DateTimePicker");

	public ValueToInitialValueConverter(MetadataManager metadataManager) {
		this.metadataManager = metadataManager;

		ClassRef[] classRefs = new ClassRef[] {
				COMBOBOX_BASE_CLASS_REF,
				CHECKBOX_CLASS_REF,
				TEXT_CLASS_REF,
				NUMBER_FIELD_CLASS_REF,
				TEXT_BASE_CLASS_REF,
				TIME_PICKER_CLASS_REF,
				STATIC_RADIO_BUTTON_GROUP_CLASS_REF,
				DATE_TIME_PICKER_CLASS_REF
		};
		classRefList = Arrays.asList(classRefs);
	}

	@Override
	public void convert(Script script) {
		boolean converted = false;
		// The loop does not stop at the first match; a script inheriting both TextBase and
		// NumberField, for example, just sets the flag twice.
		for (ClassRef ref : classRefList) {
			if (ScriptUtils.isInherited(script, ref, metadataManager)) {
				converted = true;
			}
		}
		if (!converted) {
			return;
		}

		PropertyValue propertyValue = script.getProperty("value");
		if (propertyValue == null) {
			return;
		}

		ComplexValue properties = script.getProperties();
		// The new key is written before the old one is removed, so the value is never held under
		// neither name; e.g. a CheckBox with value=true ends with initialValue=true and no value
		// entry.
		properties.put("initialValue", propertyValue);
		properties.remove("value");

		LOGGER.info("Script {} was successfully converted. value field renamed to initialValue field.", script.getId());
	}
}
