/*
 * Base for migrations that move a script's params array into a field named by the subclass,
 * wrapping each element in a complex value under the key objectValue. convert handles only scripts
 * of the configured class. The new array is typed from that field's metadata, fetched through
 * MetadataManager.
 */
package ru.cg.webbpm.packages.base.converters.v3_139;

import java.util.List;
import java.util.stream.Collectors;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.util.MetadataUtil;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public abstract class ObjectValueToValueConverter implements ScriptConverter {
    private final ClassRef scriptRef;
    private final MetadataManager metadataManager;
    private static final String PARAMS = "params";

    public ObjectValueToValueConverter(ClassRef scriptRef, MetadataManager metadataManager) {
        this.scriptRef = scriptRef;
        this.metadataManager = metadataManager;
    }

    @Override
    public void convert(final Script script) {
        // Scripts of any other class are ignored.
        if(!scriptRef.equals(script.getClassRef())) return;
        if (script.getProperties().containsKey(PARAMS)) {
            PropertyValue params = script.getProperty(PARAMS);
            // A params value equal to the prototype's params is treated as inherited and left
            // untouched. Otherwise, or when there is no prototype, it is converted and params is
            // removed.
            if(script.getPrototype() == null || !params.equals(script.getPrototype().getProperty(PARAMS))){
                script.getProperties().put(getNewFieldName(), objectValueToValue(params));
                script.getProperties().remove(PARAMS);
            }
        }
    }

    /**
     * Uses the new field's metadata for the outer array and its non-array element type for each
     * item. For example, params [a, b] becomes [{objectValue: a}, {objectValue: b}], and an empty
     * params array yields an empty array.
     */
    private PropertyValue objectValueToValue(PropertyValue objectValue) {
        FieldMetadata params = metadataManager.getMetadata(scriptRef).getField(getNewFieldName());
        PropertyValue array = PropertyValue.array(params, null);
        List<ArrayItem> items = objectValue.getArray().stream().map(ArrayItem::getValue)
                .map(pv -> {
                    PropertyValue newItem = PropertyValue.complex(MetadataUtil.getNonArray(params), null);
                    newItem.getComplex().put("objectValue",pv);
                    return new ArrayItem(newItem);
                })
                .collect(Collectors.toList());
        array.setArray(items);
        return array;
    }

    /**
     * Name of the field that receives the converted params; it is also the key used to look up
     * that field's metadata.
     */
    protected abstract String getNewFieldName();
}
