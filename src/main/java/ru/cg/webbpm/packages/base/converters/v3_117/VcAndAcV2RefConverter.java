/*
 * Rewrites the condition structure of scripts whose class ref equals ValidationController or
 * ActionControllerV2 exactly. Derived classes do not match. For each condition, top-level method
 * and behavior move into conditionFirstPart.objectValue. The chosen inner part of value moves into
 * conditionSecondPart, and argValue moves to objectValue.argument. The conditions list comes from
 * "condition" for ValidationController and from "ifCondition" for ActionControllerV2. Group
 * entries are walked recursively so that nested conditions are converted too.
 */
package ru.cg.webbpm.packages.base.converters.v3_117;

import java.util.List;
import java.util.stream.Collectors;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

public class VcAndAcV2RefConverter implements PageObjectConverter {
    private static final ClassRef VALIDATION_CONTROLLER_REF = ClassRef.ts("webbpm.ui_scripting", "ValidationController");
    private static final ClassRef AC_V2_REF = ClassRef.ts("webbpm.ui_scripting.v2", "ActionControllerV2");
    private static final String METHOD = "method";
    private static final String BEHAVIOR = "behavior";
    private static final String CONDITION_FIRST_PART = "conditionFirstPart";
    private static final String OBJECT_VALUE = "objectValue";
    private static final String VALUE = "value";
    private static final String ARG_VALUE = "argValue";
    private static final String ARGUMENT_VALUE = "argument";
    private static final String BPMN_VALUE = "bpmnValue";
    private static final String STATIC_VALUE = "staticValue";
    private static final String CONDITION = "condition";
    private static final String CONDITIONS = "conditions";
    private static final String IF_CONDITION = "ifCondition";
    private static final String CONDITION_SECOND_PART = "conditionSecondPart";
    private static final String ONE = "one";
    private static final String GROUP = "group";

    @Override
    public void convert(PageObject pageObject) {
        List<Script> scripts = pageObject.getScripts().stream()
                .filter(script -> (script.getClassRef().equals(VALIDATION_CONTROLLER_REF) ||
                        script.getClassRef().equals(AC_V2_REF)))
                .collect(Collectors.toList());

        if (scripts.isEmpty()) {
            return;
        }

        scripts.forEach(this::oldConditionValueStructureToNew);
    }

    /**
     * initConditions returns null when the script has no condition property or no conditions key,
     * and the script is then skipped.
     */
    private void oldConditionValueStructureToNew(Script script) {
        List<ComplexValue> conditions = initConditions(script);

        if (conditions != null && !conditions.isEmpty()) {
            conditions.forEach(this::convertConditionValues);
        }
    }

    /**
     * When both method and behavior sit at the top level, they are moved under
     * conditionFirstPart.objectValue. getOrEmpty with makeComplex reuses an existing
     * conditionFirstPart or objectValue, or creates them. Keys already there are overwritten.
     */
    private void convertConditionFirstPartStructure(ComplexValue conditionOne) {
        if (conditionOne.containsKey(METHOD) && conditionOne.containsKey(BEHAVIOR)) {
            PropertyValue methodValue = conditionOne.get(METHOD);
            PropertyValue behaviorValue = conditionOne.get(BEHAVIOR);
            conditionOne.getOrEmpty(CONDITION_FIRST_PART).makeComplex();
            ComplexValue conditionFirstPart = conditionOne.get(CONDITION_FIRST_PART).getComplex();
            conditionFirstPart.getOrEmpty(OBJECT_VALUE).makeComplex();
            ComplexValue objectValue = conditionFirstPart.get(OBJECT_VALUE).getComplex();
            objectValue.put(METHOD, methodValue);
            objectValue.put(BEHAVIOR, behaviorValue);
            conditionOne.remove(METHOD);
            conditionOne.remove(BEHAVIOR);
        }

        // Handles a condition that already has conditionFirstPart but still has a leftover
        // top-level behavior, which replaces the nested one. This needs objectValue to exist
        // already. After the first block, behavior has been removed, so this block never fires for
        // the same move.
        if (conditionOne.containsKey(CONDITION_FIRST_PART) && conditionOne.containsKey(BEHAVIOR)) {
            PropertyValue behavior = conditionOne.get(BEHAVIOR);
            conditionOne.get(CONDITION_FIRST_PART).getComplex()
                    .get(OBJECT_VALUE).getComplex().remove(BEHAVIOR);
            conditionOne.get(CONDITION_FIRST_PART).getComplex()
                    .get(OBJECT_VALUE).getComplex().put(BEHAVIOR, behavior);
            conditionOne.remove(BEHAVIOR);
        }
    }

    /**
     * If value holds none of objectValue, bpmnValue or staticValue, it stays where it is.
     * Otherwise the inner value is stored under its own field metadata name. For example, an inner
     * value whose metadata name is "staticValue" lands at conditionSecondPart.staticValue.
     */
    private void convertConditionSecondPartStructure(ComplexValue conditionOne) {
        if (conditionOne.containsKey(VALUE)){
            PropertyValue value = initPropertyValue(conditionOne, VALUE);
            if (value != null) {
                conditionOne.remove(VALUE);
                conditionOne.getOrEmpty(CONDITION_SECOND_PART).makeComplex();
                conditionOne.get(CONDITION_SECOND_PART).getComplex().put(value.getFieldMetadata().getName(), value);
            }
        }
    }

    /**
     * Expects conditionFirstPart.objectValue to exist, which is why convertConditionOne runs this
     * after the first-part conversion.
     */
    private void convertArgumentStructure(ComplexValue conditionOne) {
        if (conditionOne.containsKey(ARG_VALUE)) {
            PropertyValue argumentValue = conditionOne.get(ARG_VALUE);
            ComplexValue conditionFirstPart = conditionOne.get(CONDITION_FIRST_PART).getComplex();
            conditionFirstPart
                    .get(OBJECT_VALUE).getComplex()
                    .put(ARGUMENT_VALUE, argumentValue);
            conditionOne.remove(ARG_VALUE);
        }
    }

    private List<ComplexValue> initConditions(Script script) {
        ComplexValue condition = null;
        List<ComplexValue> conditions = null;

        if (script.getClassRef().equals(VALIDATION_CONTROLLER_REF)) {
            if (script.getProperties().containsKey(CONDITION)) {
                condition = script.getProperties().get(CONDITION).getComplex();
            }
        } else if (script.getClassRef().equals(AC_V2_REF)) {
            if (script.getProperties().containsKey(IF_CONDITION)) {
                condition = script.getProperties().get(IF_CONDITION).getComplex();
            }
        }

        if (condition != null && condition.containsKey(CONDITIONS)) {
            // Each array item's complex value is collected, so changes made later act on the
            // script's own structure.
            conditions = condition.get(CONDITIONS).getArray().stream()
                    .map(arrayItem -> arrayItem.getValue().getComplex()).collect(Collectors.toList());
        }

        return conditions;
    }

    /**
     * When more than one key is present, objectValue wins over bpmnValue, and bpmnValue wins over
     * staticValue.
     */
    private PropertyValue initPropertyValue(ComplexValue conditionOne, String valueName) {
        ComplexValue desiredValue = conditionOne.get(valueName).getComplex();
        PropertyValue value = null;

        if (desiredValue.containsKey(OBJECT_VALUE)) {
            value = desiredValue.get(OBJECT_VALUE);
        } else if (desiredValue.containsKey(BPMN_VALUE)) {
            value = desiredValue.get(BPMN_VALUE);
        } else if (desiredValue.containsKey(STATIC_VALUE)) {
            value = desiredValue.get(STATIC_VALUE);
        }

        return value;
    }

    /**
     * The order matters: argument conversion reads the objectValue that the first-part step
     * creates.
     */
    private void convertConditionOne(ComplexValue conditionOne) {
        convertConditionFirstPartStructure(conditionOne);
        convertConditionSecondPartStructure(conditionOne);
        convertArgumentStructure(conditionOne);
    }

    /**
     * A top-level entry is either a single condition ("one") or a group. Inside a group, items
     * with a null value, a null complex value, or neither key are filtered out, and the rest are
     * handled at any nesting depth.
     */
    private void convertConditionValues(ComplexValue conditionValue) {
        if (conditionValue.containsKey(ONE)) {
            ComplexValue conditionOne = conditionValue.get(ONE).getComplex();
            convertConditionOne(conditionOne);
        } else if (conditionValue.containsKey(GROUP)) {
            conditionValue.get(GROUP).getComplex()
                    .get(CONDITIONS).getArray().getAllItems()
                    .stream()
                    .filter(arrayItem ->
                            ((arrayItem.getValue() != null && arrayItem.getValue().getComplex() != null
                            && arrayItem.getValue().getComplex().containsKey(ONE)
                            && arrayItem.getValue().getComplex().get(ONE).getComplex() != null)
                                    || (arrayItem.getValue() != null && arrayItem.getValue().getComplex() != null
                            && arrayItem.getValue().getComplex().containsKey(GROUP))))
                    .forEach(arrayItem -> {
                        // An item holding both keys is treated as a group, so its "one" part is
                        // not converted directly.
                        if (arrayItem.getValue().getComplex().containsKey(GROUP)) {
                            convertConditionValues(arrayItem.getValue().getComplex());
                        } else {
                            convertConditionOne(arrayItem.getValue().getComplex()
                                    .get(ONE).getComplex());
                        }
                    });
        }
    }
}
