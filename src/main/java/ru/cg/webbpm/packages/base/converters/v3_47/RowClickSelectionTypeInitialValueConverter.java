/*
 * Migration step that gives grid scripts a default row-click selection type when they have none.
 * The flag computed in the constructor from the metadata manager gates convert, which returns at
 * once when the flag is true. Otherwise each of the two class references is tested on its own
 * through ScriptUtils.isInherited. For each match, rowClickSelectionType is filled with
 * SINGLE_SELECT_CLICK only when reading it yields null, so values already present are kept and a
 * second run changes nothing.
 */
package ru.cg.webbpm.packages.base.converters.v3_47;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class RowClickSelectionTypeInitialValueConverter implements ScriptConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RowClickSelectionTypeInitialValueConverter.class);

    /**
     * Both references go into the metadata check together, and each also drives its own branch in
     * convert.
     */
    private static final ClassRef GRID_CLASS_REF = ClassRef.ts("component", "BaseGrid");
    private static final ClassRef EDITABLE_GRID_CLASS_REF = ClassRef.ts("component.editablegrid", "EditableGrid");

    private static final String ROW_CLICK_SELECTION_TYPE_KEY = "rowClickSelectionType";
    private static final String ROW_CLICK_SELECTION_TYPE_VALUE = "SINGLE_SELECT_CLICK";

    private final MetadataManager metadataManager;
    /**
     * Fixed per instance, so the metadata check runs once at construction rather than once per
     * script.
     */
    private final boolean outdatedClassRef;

    public RowClickSelectionTypeInitialValueConverter(final MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(new ClassRef[]{GRID_CLASS_REF, EDITABLE_GRID_CLASS_REF}, metadataManager, LOGGER);
    }

    @Override
    public void convert(Script script) {
        // While the flag is true, no script is read, changed or logged.
        if (outdatedClassRef) return;

        if (ScriptUtils.isInherited(script, GRID_CLASS_REF, metadataManager)) {
            // The cast assumes a String is stored under the key; any other type fails here with a
            // ClassCastException.
            String value = (String) script.getProperties().getSimple(ROW_CLICK_SELECTION_TYPE_KEY);
            if (value != null) {
                LOGGER.info("BaseGrid script {} was successfully converted. Value has already been set to {}", script.getId(), value);
            } else {
                script.getProperties().put(ROW_CLICK_SELECTION_TYPE_KEY, ROW_CLICK_SELECTION_TYPE_VALUE);
                LOGGER.info("BaseGrid script {} was successfully converted. Value was set to {}", script.getId(), ROW_CLICK_SELECTION_TYPE_VALUE);
            }
        }
        // This is not an else branch, so a script matched by both checks passes through both. The
        // second block then reads the value the first block just put and only logs it as already
        // set.
        if (ScriptUtils.isInherited(script, EDITABLE_GRID_CLASS_REF, metadataManager)) {
            String value = (String) script.getProperties().getSimple(ROW_CLICK_SELECTION_TYPE_KEY);
            if (value != null) {
                LOGGER.info("EditableGrid script {} was successfully converted. Value has already been set to {}", script.getId(), value);
            } else {
                script.getProperties().put(ROW_CLICK_SELECTION_TYPE_KEY, ROW_CLICK_SELECTION_TYPE_VALUE);
                LOGGER.info("EditableGrid script {} was successfully converted. Value was set to {}", script.getId(), ROW_CLICK_SELECTION_TYPE_VALUE);
            }
        }
    }
}
