/*
 * Configures the inherited ObjectValueToValueConverter for common.ExecuteSqlService scripts, with
 * "queryParams" returned from getNewFieldName as the target field name.
 */
package ru.cg.webbpm.packages.base.converters.v3_139;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class ExecuteSqlServiceParamsConverter extends ObjectValueToValueConverter {

    public ExecuteSqlServiceParamsConverter(MetadataManager metadataManager) {
        super(ClassRef.ts("common", "ExecuteSqlService"), metadataManager);
    }

    @Override
    protected String getNewFieldName() {
        return "queryParams";
    }
}
