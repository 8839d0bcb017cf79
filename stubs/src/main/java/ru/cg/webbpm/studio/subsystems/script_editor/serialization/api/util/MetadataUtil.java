// Stand-in for WebBPM Studio: helpers over field metadata.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.util;

import ru.cg.webbpm.script_metadata.models.FieldMetadata;

public final class MetadataUtil {
    private MetadataUtil() {
    }

    /** The metadata of one element of that array field. */
    public static FieldMetadata getNonArray(FieldMetadata arrayField) {
        FieldMetadata element = new FieldMetadata();
        element.setName(arrayField.getName());
        element.setDeclaringClass(arrayField.getDeclaringClass());
        element.setType(arrayField.getType().getComponentType());
        return element;
    }
}
