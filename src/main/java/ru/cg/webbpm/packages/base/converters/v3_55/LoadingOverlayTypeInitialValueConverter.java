/*
 * Migration step that fills in loading-overlay defaults for scripts matched to the base grid
 * reference. When the flag computed in the constructor from the metadata manager is true, convert
 * returns at once. Otherwise, for a matching script, three properties are handled independently:
 * the overlay type, the loading message and the no-rows message. Each one gets its constant
 * default only when reading it yields null. A script that already has the type but lacks both
 * messages therefore keeps its type and receives only the two message defaults.
 */
package ru.cg.webbpm.packages.base.converters.v3_55;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class LoadingOverlayTypeInitialValueConverter implements ScriptConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoadingOverlayTypeInitialValueConverter.class);

	private static final ClassRef GRID_CLASS_REF = ClassRef.ts("component", "BaseGrid");

	private static final String LOADING_OVERLAY_TYPE_KEY = "loadingOverlayType";
	private static final String LOADING_OVERLAY_TYPE_VALUE = "TEXT_OVERLAY";

	/**
	 * The key name does not follow the constant name: this constant holds loadingOverlayMessage.
	 */
	private static final String LOADING_OVERLAY_ON_LOAD_KEY = "loadingOverlayMessage";
	/**
	 * The string is stored exactly as written, including its double trailing period; it is not
	 * looked up or translated here.
	 */
	private static final String LOADING_OVERLAY_ON_LOAD_VALUE = "Загрузка данных, пожалуйста подождите..";

	private static final String LOADING_OVERLAY_NO_DATA_KEY = "noRowsOverlayMessage";
	private static final String LOADING_OVERLAY_NO_DATA_VALUE = "Данные отсутствуют";

	private final MetadataManager metadataManager;
	/**
	 * Set once at construction, so the metadata check is not repeated for each converted script.
	 */
	private final boolean outdatedClassRef;

	public LoadingOverlayTypeInitialValueConverter(final MetadataManager metadataManager) {
		this.metadataManager = metadataManager;
		this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(new ClassRef[]{GRID_CLASS_REF}, metadataManager, LOGGER);
	}

	@Override
	public void convert(Script script) {
		// While this flag is true, none of the three properties is touched.
		if (outdatedClassRef) return;

		if (ScriptUtils.isInherited(script, GRID_CLASS_REF, metadataManager)) {
			// Each of the three reads casts to String, so a value of another type throws a
			// ClassCastException and stops the remaining defaults from being applied.
			String loadingOverlayType = (String) script.getProperties().getSimple(LOADING_OVERLAY_TYPE_KEY);
			if (loadingOverlayType != null) {
				LOGGER.info("BaseGrid script {} was successfully converted. Value has already been set to {}", script.getId(), loadingOverlayType);
			} else {
				script.getProperties().put(LOADING_OVERLAY_TYPE_KEY, LOADING_OVERLAY_TYPE_VALUE);
				LOGGER.info("BaseGrid script {} was successfully converted. Value was set to {}", script.getId(), LOADING_OVERLAY_TYPE_VALUE);
			}
			// Checked regardless of the outcome above, so a missing message is filled even when
			// the overlay type was already set.
			String loadingOverlayMessage = (String) script.getProperties().getSimple(LOADING_OVERLAY_ON_LOAD_KEY);
			if (loadingOverlayMessage != null) {
				LOGGER.info("BaseGrid script {} was successfully converted. Value has already been set to {}", script.getId(), loadingOverlayMessage);
			} else {
				script.getProperties().put(LOADING_OVERLAY_ON_LOAD_KEY, LOADING_OVERLAY_ON_LOAD_VALUE);
				LOGGER.info("BaseGrid script {} was successfully converted. Value was set to {}", script.getId(), LOADING_OVERLAY_ON_LOAD_VALUE);
			}
			// This last block follows the same null-only rule as the two before it. An empty
			// string counts as set and is logged rather than replaced.
			String noRowsOverlayMessage = (String) script.getProperties().getSimple(LOADING_OVERLAY_NO_DATA_KEY);
			if (noRowsOverlayMessage != null) {
				LOGGER.info("BaseGrid script {} was successfully converted. Value has already been set to {}", script.getId(), noRowsOverlayMessage);
			} else {
				script.getProperties().put(LOADING_OVERLAY_NO_DATA_KEY, LOADING_OVERLAY_NO_DATA_VALUE);
				LOGGER.info("BaseGrid script {} was successfully converted. Value was set to {}", script.getId(), LOADING_OVERLAY_NO_DATA_VALUE);
			}
		}
	}
}
