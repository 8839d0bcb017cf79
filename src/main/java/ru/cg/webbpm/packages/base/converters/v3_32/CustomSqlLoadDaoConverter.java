/*
 * Moves a CustomSqlLoadDao complex, found anywhere in a page script, from its old
 * parameterVariables array of BPMN variable values to a queryParameterVariables array of typed
 * parameters. convert first checks the flag set by the constructor's metadata check and that the
 * script is a Java class. It then uses getProperty to walk nested complex properties depth-first
 * and find the DAO complex. Each old item becomes a complex with type BPMN_VARIABLE and the old
 * value, the new array is stored and the old field removed, so running it again finds nothing to
 * convert.
 */
package ru.cg.webbpm.packages.base.converters.v3_32;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.modules.database.api.sql.param.QueryParamType;
import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PrototypedList;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.util.MetadataUtil;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Преобразует новые параметры запроса с динамическим указанием типов
 * из старых с BPMN переменными.
 */
public class CustomSqlLoadDaoConverter implements ScriptConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final ClassRef CLASS_REF = ClassRef.java("database.dao", "CustomSqlLoadDao");
    private static final String TYPE = "type";
    private static final String VALUE_FIELD_NAME = "value";
    private static final String OLD_FIELD_NAME = "parameterVariables";
    private static final String NEW_FIELD_NAME = "queryParameterVariables";
    private final MetadataManager metadataManager;
    private final boolean outdatedClassRef;

    public CustomSqlLoadDaoConverter(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        ClassRef[] classRefs = new ClassRef[] {CLASS_REF};
        // Computed once per converter instance; when true, convert returns at once for every
        // script.
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(Script script) {
        if (outdatedClassRef) {
            return;
        }
        if (!script.getMetadata().getClassRef().isJava()) { // игнорируем скрипты, которые не являются java-классами
            return;
        }
        // Only the first matching DAO complex in depth-first order is converted; any further
        // CustomSqlLoadDao complexes in the same script stay untouched.
        ComplexValue customLoadDaoProperty = getProperty(script.getProperties());
        if (customLoadDaoProperty == null) {
            return;
        }
        PropertyValue oldFieldProperties = customLoadDaoProperty.get(OLD_FIELD_NAME);
        if (oldFieldProperties == null) {
            return;
        }
        if (oldFieldProperties.getArray().isEmpty()) { // нечего конвертировать
            return;
        }
        PropertyValue newFieldProperty = customLoadDaoProperty.get(NEW_FIELD_NAME);
        ClassMetadata customDaoClassMetadata = metadataManager.getMetadata(CLASS_REF);

        // The element class is reached through the class that declares the first old item's field,
        // so that class must also declare queryParameterVariables; its array component type
        // supplies the "type" and "value" field metadata used for every new item.
        ClassMetadata newParamClassMetadata = oldFieldProperties.getArray().get(0).getValue()
                .getFieldMetadata().getDeclaringClass().getField(NEW_FIELD_NAME).getType().getComponentType();
        FieldMetadata newParamTypeMetadata = newParamClassMetadata.getField(TYPE);
        FieldMetadata newParamBpmnMetadata = newParamClassMetadata.getField(VALUE_FIELD_NAME);

        // The old array is known to be non-empty here. If the new array already has items, nothing
        // is changed and the old field is kept, so existing typed parameters are never
        // overwritten.
        if (!oldFieldProperties.getArray().isEmpty() && (newFieldProperty == null || newFieldProperty.getArray().isEmpty())) { // если старый массив не пуст, а новый отсутствует или пуст
            FieldMetadata newArrayMetadata = customDaoClassMetadata.getField(NEW_FIELD_NAME); // получаем метадату массива
            List<ArrayItem> newArrayList = new ArrayList<>(); // готовим новый массив
            FieldMetadata newPropertyMetadata = MetadataUtil.getNonArray(newArrayMetadata); // метадата одного элемента массива
            for (ArrayItem item : oldFieldProperties.getArray()) { // поэлементно перебираем старый массив
                PropertyValue typePropertyValue = PropertyValue.simple(QueryParamType.BPMN_VARIABLE, newParamTypeMetadata, null); // тип параметра - BPMN переменная
                // Example: old items "a" and "b" become two complexes, {type: BPMN_VARIABLE,
                // value: "a"} and {type: BPMN_VARIABLE, value: "b"}, in the same order.
                PropertyValue bpmnPropertyValue = PropertyValue.simple(item.getValue().getSimple(), newParamBpmnMetadata, null); // значение из элемента старого массива
                Map<String, PropertyValue> complexMap = new HashMap<>(); // кладем его в комплекс для нового свойства
                complexMap.put(TYPE, typePropertyValue);
                complexMap.put(VALUE_FIELD_NAME, bpmnPropertyValue);
                PropertyValue newPropertyValue = PropertyValue.complex(newPropertyMetadata, null);
                newPropertyValue.setComplex(complexMap);
                ArrayItem newArrayItem = new ArrayItem(newPropertyValue);
                newArrayList.add(newArrayItem);
            }
            PrototypedList<ArrayItem> newPropertiesArray = new PrototypedList<>(newArrayList, false);
            PropertyValue newArrayProperty = PropertyValue.array(newArrayMetadata, null);
            newArrayProperty.setArray(newPropertiesArray);
            customLoadDaoProperty.put(NEW_FIELD_NAME, newArrayProperty); // добавляем новый массив в старый скрипт
            // Removing the old field makes a later call return early at the null check on
            // parameterVariables.
            customLoadDaoProperty.remove(OLD_FIELD_NAME); // удаляем старое поле в скрипте
            return;
        }
    }

    /**
     * Рекурсивно ищет комплекс CustomSqlLoadDao в свойствах страничного скрипта
     * @param properties свойства корневого скрипта
     * @return содержимое комплекса CustomSqlLoadDao; null если нет искомого комплекса
     */
    private ComplexValue getProperty(ComplexValue properties) {
        // A null map yields null. The search looks only inside complex values, not arrays, and a
        // match is returned before its own children are searched.
        if (properties != null) {
            for (PropertyValue prop : properties.values()) {
                if (prop.isComplex()) {
                    if (CLASS_REF.equals(prop.getImplRef())) return prop.getComplex();
                    ComplexValue result = getProperty(prop.getComplex());
                    if (result != null) return result;
                }
            }
        }
        return null;
    }
}
