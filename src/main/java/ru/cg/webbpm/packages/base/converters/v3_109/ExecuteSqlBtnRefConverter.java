/*
 * Converts string static values into booleans or numbers in ActionControllerV2 conditions that
 * compare an ExecuteSqlButton's getResult. The constructor runs a metadata check on the
 * ExecuteSqlButton reference once and stores the result. When that flag is false, convert finds
 * the page's script that inherits from ActionControllerV2. It selects the condition values that
 * match, and rewrites each staticValue in place, together with its implementation reference.
 */
package ru.cg.webbpm.packages.base.converters.v3_109;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * This converter replaces string values that contain numbers or boolean values with concrete simple type.
 */
public class ExecuteSqlBtnRefConverter implements PageObjectConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteSqlBtnRefConverter.class);
    private static final ClassRef EXECUTE_SQL_BTN_CLASS_REF = ClassRef.ts("component.button", "ExecuteSqlButton");
    private static final ClassRef BOOLEAN_CLASS_REF = ClassRef.ts("", "boolean");
    private static final ClassRef NUMBER_CLASS_REF = ClassRef.ts("", "number");
    private static final ClassRef ACV2_SCRIPT_REF = ClassRef.ts("webbpm.ui_scripting.v2", "ActionControllerV2");

    private final MetadataManager metadataManager;
    /**
     * Set once in the constructor from the metadata check. When true, convert leaves every page
     * object unchanged.
     */
    private final boolean outdatedClassRef;

    public ExecuteSqlBtnRefConverter(final MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        ClassRef[] classRefs = {EXECUTE_SQL_BTN_CLASS_REF};
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(
                classRefs,
                metadataManager,
                LOGGER
        );
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) {
            return;
        }

        // Only the single script returned here is examined. A page with no
        // ActionControllerV2-derived script is skipped.
        Optional<Script> acV2Optional = PageObjectUtils.getScriptWithInheritedClassRef(
                pageObject, ACV2_SCRIPT_REF, metadataManager
        );

        if (!acV2Optional.isPresent()) {
            return;
        }

        // Each key is tested for null before it is read again further along the chain. The
        // behavior's package and class names are compared as strings, not against
        // EXECUTE_SQL_BTN_CLASS_REF. Only entries whose staticValue is still a String qualify, so
        // values that were already converted are not touched again.
        List<PropertyValue> propertyValues  = ScriptUtils.getComplexPropertyValues(
                acV2Optional.get(),
                propertyValue ->
                        propertyValue.getComplex() != null
                        && propertyValue.getComplex().get("behavior") != null
                        && propertyValue.getComplex().get("behavior").getSimple() instanceof ObjectClassRef
                        && ((ObjectClassRef)propertyValue.getComplex().get("behavior").getSimple()).getClassRef().getClassName().equals("ExecuteSqlButton")
                        && ((ObjectClassRef)propertyValue.getComplex().get("behavior").getSimple()).getClassRef().getPackageName().equals("component.button")
                        && propertyValue.getComplex().get("method") != null
                        && propertyValue.getComplex().get("method").getSimple().equals("getResult")
                        && propertyValue.getComplex().get("operation") != null
                        && propertyValue.getComplex().get("value") != null
                        && propertyValue.getComplex().get("value").getComplex().get("staticValue") != null
                        && propertyValue.getComplex().get("value").getComplex().get("staticValue").getSimple() instanceof String
        );
        if (!propertyValues.isEmpty()) {
            propertyValues.forEach(propertyValue -> {
                PropertyValue staticPropVal = propertyValue.getComplex().get("value").getComplex().get("staticValue");
                String value = (String) staticPropVal.getSimple();
                // Only the exact lowercase words match here. For example, "true" becomes Boolean
                // true with the boolean ref, while "TRUE" falls through to number parsing, fails,
                // and stays a string.
                if (value.equals("true") || value.equals("false")) {
                    staticPropVal.setSimple(Boolean.parseBoolean(value));
                    staticPropVal.setImplRef(BOOLEAN_CLASS_REF);
                } else {
                    try {
                        // Double.parseDouble also accepts forms such as "1e3" (giving 1000.0),
                        // "NaN", and surrounding whitespace. For example, "42" becomes 42.0 with
                        // the number ref, and "abc" throws and is left as it was.
                        double numVal = Double.parseDouble(value);
                        staticPropVal.setSimple(numVal);
                        staticPropVal.setImplRef(NUMBER_CLASS_REF);
                    } catch (NumberFormatException ignored) {
                        // Oops, no number presented as a string... skipping
                    }
                }
            });
        }
    }
}
