/*
 * Migrates chart page objects so that each scale's border settings move out of its grid object
 * into a separate border object. A flag computed once in the constructor from the metadata manager
 * can turn convert into a no-op for every page object. Otherwise convert finds the script whose
 * class ref inherits from ChartV2 and rewrites its scales array in place, building each new border
 * value from the border field metadata of ChartScaleSettings.
 */
package ru.cg.webbpm.packages.base.converters.v5_4;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PrototypedList;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Переносит настройки рамки шкал ChartV2 из grid (drawBorder, borderColor) в отдельное свойство border.
 */
@SuppressWarnings("java:S1192")
public class ChartBorderConverter
	implements PageObjectConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final ClassRef CHART_V2_CLASS_REF = ClassRef.ts("component.chart", "ChartV2");
	private static final ClassRef CHART_SCALE_SETTINGS_CLASS_REF = ClassRef.ts("component.chart.settings.scale", "ChartScaleSettings");
	private static final String SCALES = "scales";
	private static final String GRID = "grid";
	private static final String DRAW_BORDER = "drawBorder";
	private static final String BORDER_COLOR = "borderColor";
	private static final String BORDER = "border";
	private static final String DISPLAY = "display";
	private static final String COLOR = "color";
	private final MetadataManager metadataManager;
	/**
	 * Set once at construction; when true, convert returns immediately, so later metadata changes
	 * are not seen by this instance.
	 */
	private final boolean outdatedClassRef;

	public ChartBorderConverter(final MetadataManager metadataManager){
		this.metadataManager = metadataManager;
		outdatedClassRef =
			MetadataUtils.checkAbsenceOfScriptFromMetadata(new ClassRef[]{CHART_V2_CLASS_REF}, metadataManager, LOGGER);
	}

	@Override
	public void convert(final PageObject pageObject){
		// Removed page objects are never migrated.
		if (pageObject.isRemoved() || outdatedClassRef)
			return;
		// If no script inherits from ChartV2, the optional is empty and nothing changes.
		PageObjectUtils.getScriptWithInheritedClassRef(pageObject, CHART_V2_CLASS_REF, metadataManager)
			.ifPresent(this::convertChartV2Script);
	}

	private void convertChartV2Script(final Script chartV2Script){
		PropertyValue scales = chartV2Script.getProperty(SCALES);
		if (scales == null)
			return;
		PrototypedList<ArrayItem> scalesArray = scales.getArray();
		if (scalesArray.isEmpty())
			return;
		// Items with no value or no grid are skipped, so the loop tolerates partial scale
		// definitions.
		scalesArray.forEach(arrayItem -> {
			PropertyValue scalePropertyValue = arrayItem.getValue();
			if (scalePropertyValue != null) {
				PropertyValue grid = scalePropertyValue.getProperties().get(GRID);
				if (grid != null) {
					PropertyValue drawBorder = grid.getProperties().get(DRAW_BORDER);
					PropertyValue borderColor = grid.getProperties().get(BORDER_COLOR);
					// A grid with neither setting gets no border property, so a scale that already
					// has a border keeps it.
					if (drawBorder != null || borderColor != null) {
						ClassMetadata chartScaleSettingsClassMetadata = metadataManager.getMetadata(CHART_SCALE_SETTINGS_CLASS_REF);
						FieldMetadata borderFieldMetadata = chartScaleSettingsClassMetadata.getField(BORDER);
						// A fresh border is built per scale. For example, grid {drawBorder: false,
						// borderColor: red} becomes grid {} and border {display: false, color:
						// red}. With only borderColor, border holds just color.
						PropertyValue borderPropertyValue = PropertyValue.complex(borderFieldMetadata, null);
						if (drawBorder != null) {
							// The same PropertyValue instance is moved, then removed from grid, so
							// the old key disappears.
							borderPropertyValue.getProperties().put(DISPLAY, drawBorder);
							grid.getProperties().remove(DRAW_BORDER);
						}
						if (borderColor != null) {
							borderPropertyValue.getProperties().put(COLOR, borderColor);
							grid.getProperties().remove(BORDER_COLOR);
						}
						// put replaces any border already on the scale.
						scalePropertyValue.getProperties().put(BORDER, borderPropertyValue);
					}
				}
			}
		});
	}

}
