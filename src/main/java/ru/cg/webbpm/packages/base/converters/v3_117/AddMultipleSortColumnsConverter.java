/*
 * Moves a field service's single sort setting (columnForSort plus sortOrder) into the columnSorts
 * array. It does this on an enabled script that inherits from the combo box, search or radio
 * button RPC service. The convert method picks one such script and then the one property whose
 * type derives from the search, combo box or radio button service. If columnSorts already has
 * items, the old values are copied into its first item. Otherwise a one-item array is built from
 * the columnSorts field metadata, and the old keys are removed. More than one matching property
 * stops conversion with an exception.
 */
package ru.cg.webbpm.packages.base.converters.v3_117;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PrototypedList;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.util.MetadataUtil;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class AddMultipleSortColumnsConverter implements PageObjectConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddMultipleSortColumnsConverter.class);
    /**
     * Used both for the inheritance and assignability checks and to look up the columnSorts field
     * metadata.
     */
    private final MetadataManager metaMgr;

    public AddMultipleSortColumnsConverter(MetadataManager metadataManager) {
        metaMgr = metadataManager;
    }

    private static final ClassRef COMBO_RPC_REF = ClassRef.java("rpc.field", "ComboBoxRpcService");
    private static final ClassRef RADIO_BTN_RPC_REF = ClassRef.java("rpc.field", "RadioButtonRpcService");
    private static final ClassRef RADIO_BTN_SERVICE_REF = ClassRef.java("service.field", "RadioButtonService");
    private static final ClassRef COMBO_SERVICE_REF = ClassRef.java("service.field", "ComboBoxService");

    private static final ClassRef SEARCH_RPC_REF = ClassRef.java("service.field", "SearchRpcService");
    private static final ClassRef SEARCH_SERVICE_REF = ClassRef.java("service.field", "SearchService");

    @Override
    public void convert(PageObject pageObject) {
        if (pageObject.isRemoved()) {
            return;
        }

        // If several enabled scripts match, only the one returned by findAny is converted on this
        // call.
        Optional<Script> scriptOptional = pageObject.getScripts().stream()
                .filter(candidate -> candidate.isEnabled() &&
                        (ScriptUtils.isInherited(candidate, COMBO_RPC_REF, metaMgr)
                                || ScriptUtils.isInherited(candidate, SEARCH_RPC_REF, metaMgr)
                                || ScriptUtils.isInherited(candidate, RADIO_BTN_RPC_REF, metaMgr)
                        )).findAny();

        if (!scriptOptional.isPresent()) {
            return;
        }

        Script script = scriptOptional.get();

        List<PropertyValue> propertyValues = script.getProperties().values().stream()
                .filter(propVal -> {
                    // When no implementation ref is set, the property's declared field type
                    // decides whether it counts as a service.
                    ClassRef implRef = propVal.getImplRef() != null
                            ? propVal.getImplRef()
                            : propVal.getFieldMetadata().getType().getClassRef();

                    return metaMgr.getMetadata(SEARCH_SERVICE_REF).isAssignableFrom(metaMgr.getMetadata(implRef))
                            || metaMgr.getMetadata(COMBO_SERVICE_REF).isAssignableFrom(metaMgr.getMetadata(implRef))
                            || metaMgr.getMetadata(RADIO_BTN_SERVICE_REF).isAssignableFrom(metaMgr.getMetadata(implRef));
                })
                .collect(Collectors.toList());

        // An ambiguous match aborts the page. For example, two service properties give "More than
        // one field candidate to convert: refA,refB", each ref built with the same fallback as the
        // filter.
        if (propertyValues.size() > 1) {
            String implRefs = propertyValues.stream()
                    .map(propertyValue -> String.valueOf(propertyValue.getImplRef() != null ? propertyValue.getImplRef()
                            : propertyValue.getFieldMetadata().getType().getClassRef())).collect(Collectors.joining(","));
            throw new RuntimeException("More than one field candidate to convert: " + implRefs);
        }

        if (propertyValues.size() == 1) {
            PropertyValue serviceValue = propertyValues.get(0);
            // Either of these may be absent (null). The new sort entry then simply lacks that key.
            PropertyValue columnForSort = serviceValue.getProperties().get("columnForSort");
            PropertyValue sortOrder = serviceValue.getProperties().get("sortOrder");

            // A non-empty columnSorts array means the target already exists. Only its first item
            // is filled, later items are untouched, and columnForSort and sortOrder are kept in
            // this branch.
            if (serviceValue.getProperties().containsKey("columnSorts")
                    && !serviceValue.getProperties().get("columnSorts").getArray().isEmpty()) {
                PropertyValue columnSorts = serviceValue.getProperties().get("columnSorts").getArray().get(0).getValue();
                if (columnForSort != null) {
                    // A fresh simple value is built from the old value and its field metadata,
                    // rather than reusing the old PropertyValue object.
                    columnSorts.getProperties().put("field",
                            PropertyValue.simple(columnForSort.getSimple(), columnForSort.getFieldMetadata(), null));

                }
                if (sortOrder != null) {
                    columnSorts.getProperties().put("sortOrder",
                            PropertyValue.simple(sortOrder.getSimple(), sortOrder.getFieldMetadata(), null));
                }
            } else {
                HashMap<String, PropertyValue> arrayItemProps = new HashMap<>();
                if (columnForSort != null) {
                    arrayItemProps.put("field",
                            PropertyValue.simple(columnForSort.getSimple(), columnForSort.getFieldMetadata(), null));

                }
                if (sortOrder != null) {
                    arrayItemProps.put("sortOrder",
                            PropertyValue.simple(sortOrder.getSimple(), sortOrder.getFieldMetadata(), null));
                }

                ClassRef serviceImplRef = serviceValue.getImplRef() != null
                        ? serviceValue.getImplRef()
                        : serviceValue.getFieldMetadata().getType().getClassRef();

                // The array's field metadata comes from the concrete service type. If that type
                // has no columnSorts field, the script is left unchanged.
                FieldMetadata newArrayMetadata = metaMgr
                        .getMetadata(serviceImplRef)
                        .getField("columnSorts");
                if (newArrayMetadata == null) {
                    return;
                }

                // The item's metadata is the element type derived from the array field, so the
                // single ArrayItem carries the sort entry's own metadata.
                FieldMetadata newPropertyMetadata = MetadataUtil.getNonArray(newArrayMetadata);
                List<ArrayItem> newArrayList = new ArrayList<>();
                PropertyValue newPropertyValue = PropertyValue.complex(newPropertyMetadata, null);
                newPropertyValue.setComplex(arrayItemProps);
                ArrayItem newArrayItem = new ArrayItem(newPropertyValue);
                newArrayList.add(newArrayItem);

                PrototypedList<ArrayItem> newPropertiesArray = new PrototypedList<>(newArrayList, false);

                PropertyValue newArrayProperty = PropertyValue.array(newArrayMetadata, null);
                newArrayProperty.setArray(newPropertiesArray);

                // If an equal columnSorts is already present, the method returns before removing
                // the old keys.
                if (serviceValue.getProperties().containsKey("columnSorts")
                        && serviceValue.getProperties().get("columnSorts").equals(newArrayProperty)) {
                    return;
                }
                // The old keys are removed only after their values have been copied into the new
                // item.
                serviceValue.getProperties().put("columnSorts", newArrayProperty);
                serviceValue.getProperties().remove("columnForSort");
                serviceValue.getProperties().remove("sortOrder");
                LOGGER.debug("Script {} was successfully converted.", script.getId());
            }
        }
    }
}
