/*
 * Migration step that gives editable grid scripts a default row edition type. When the flag
 * computed at construction from the metadata manager is true, convert does nothing. Otherwise, for
 * scripts that ScriptUtils.isInherited matches to the editable grid reference, rowEditionType is
 * set to DOUBLE_CLICK only if reading it yields null. Existing values, even empty strings, stay as
 * they are.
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

public class RowEditionTypeInitialValueConverter implements ScriptConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RowEditionTypeInitialValueConverter.class);

    private static final ClassRef EDITABLE_GRID_CLASS_REF = ClassRef.ts("component.editablegrid", "EditableGrid");

    private static final String ROW_EDITION_TYPE_KEY = "rowEditionType";
    private static final String ROW_EDITION_TYPE_VALUE = "DOUBLE_CLICK";

    private final MetadataManager metadataManager;
    /**
     * Evaluated once in the constructor and never changed afterwards.
     */
    private final boolean outdatedClassRef;

    public RowEditionTypeInitialValueConverter(final MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(new ClassRef[]{ EDITABLE_GRID_CLASS_REF }, metadataManager, LOGGER);
    }

    @Override
    public void convert(Script script) {
        // While this flag is true, scripts pass through untouched.
        if (outdatedClassRef) return;

        if (ScriptUtils.isInherited(script, EDITABLE_GRID_CLASS_REF, metadataManager)) {
            // A non-String value under the key makes this cast throw ClassCastException.
            String value = (String) script.getProperties().getSimple(ROW_EDITION_TYPE_KEY);
            // Only a null read counts as missing, so running the converter again leaves the stored
            // value alone and just logs it.
            if (value != null) {
                LOGGER.info("EditableGrid script {} was successfully converted. Value has already been set to {}", script.getId(), value);
            } else {
                script.getProperties().put(ROW_EDITION_TYPE_KEY, ROW_EDITION_TYPE_VALUE);
                LOGGER.info("EditableGrid script {} was successfully converted. Value was set to {}", script.getId(), ROW_EDITION_TYPE_VALUE);
            }
        }
    }
}
