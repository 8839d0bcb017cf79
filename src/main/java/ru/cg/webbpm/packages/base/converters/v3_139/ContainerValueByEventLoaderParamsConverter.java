/*
 * Configures the inherited ObjectValueToValueConverter for custom.ContainerValueByEventLoader
 * scripts, with "loadParams" returned from getNewFieldName as the target field name.
 */
package ru.cg.webbpm.packages.base.converters.v3_139;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class ContainerValueByEventLoaderParamsConverter extends ObjectValueToValueConverter {

    public ContainerValueByEventLoaderParamsConverter(MetadataManager metadataManager) {
        super(ClassRef.ts("custom", "ContainerValueByEventLoader"), metadataManager);
    }

    @Override
    protected String getNewFieldName() {
        return "loadParams";
    }
}
