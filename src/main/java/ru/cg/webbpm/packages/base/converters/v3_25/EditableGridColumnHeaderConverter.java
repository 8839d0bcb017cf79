package ru.cg.webbpm.packages.base.converters.v3_25;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * В скрипте EditableGridColumn у заголовка были свойства headerType (enum),
 * headerFromConstant (string), headerFromVariable (bpmn variable),
 * они заменяются свойством complex 'header' с классом StaticStringValue
 * со свойством "value" и BpmnStringValue со свойством "variable" соответственно.
 */
public class EditableGridColumnHeaderConverter implements ScriptConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final ClassRef CLASS_REF = ClassRef.java("component.editablegrid.columns", "EditableGridColumn");
    private static final ClassRef STATIC_VALUE = ClassRef.java("ru.cg.webbpm.packages.base.property", "StaticStringValue");
    private static final ClassRef BPMN_VALUE = ClassRef.java("ru.cg.webbpm.packages.base.property", "BpmnStringValue");
    private final MetadataManager metadataManager;
    private final boolean outdatedClassRef;

    public EditableGridColumnHeaderConverter(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        ClassRef[] classRefs = new ClassRef[] {CLASS_REF, STATIC_VALUE};
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(Script script) {
        if (outdatedClassRef) {
            return;
        }
        if (!script.getMetadata().isMeOrParent(CLASS_REF)) {
            return;
        }
        if (script.getProperties().containsKey("header")) { // скрипт уже сконвертирован
            return;
        }
        PropertyValue headerType = script.getProperties().getOrEmpty("headerType");
        PropertyValue headerConstant = script.getProperty("headerFromConstant");
        PropertyValue headerVariable = script.getProperty("headerFromVariable");
        PropertyValue headerNew = script.getProperties().getAsComplex("header");

        if (headerType.getSimple() == null) { // если не указан тип заголовка, скрипт не трогаем
            return;
        }
        switch ((String) headerType.getSimple()) {
            case "CONSTANT": // для этого значения headerType добавляем комплекс StaticStringValue
                headerNew.setImplRef(STATIC_VALUE);
                if (headerConstant != null) {
                    headerNew.getComplex().put("value", headerConstant); // добавляем в новый хедер его содержимое свойство - значение
                }
                break;
            case "BPMN_VARIABLE": // иначе добавляем комплекс BpmnStringValue
                headerNew.setImplRef(BPMN_VALUE);
                if (headerVariable != null) {
                    headerNew.getComplex().put("variable", headerVariable);
                }
                break;
            default: // неизвестный тип заголовка
                throw new IllegalStateException("Unknown header type: " + headerType.getSimple());
        }
        script.getProperties().remove("headerType"); // удаляем больше не актуальные свойства
        script.getProperties().remove("headerFromConstant");
        script.getProperties().remove("headerFromVariable");
    }
}
