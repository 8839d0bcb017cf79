/*
 * Checks migrations that rewrite references and condition values between scripts of one test page.
 * Each test registers class metadata and page objects through TestProject and runs project.migrate
 * to one target version. It then either inspects the same Script and PropertyValue objects it
 * built or expects a RuntimeException. The filter tests first call filterClasses, which fills the
 * three shared metadata fields.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.cg.webbpm.packages.base.converters.TestProject.array;
import static ru.cg.webbpm.packages.base.converters.TestProject.complex;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class ReferenceConvertersTest {
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * its own TestProject, Studio and empty page, and no metadata carries over between tests.
     */
    private final TestProject project = new TestProject();

    /**
     * These three fields are filled only by filterClasses and stay null in any test that does not
     * call it first.
     */
    private ClassMetadata filterGroup;
    private ClassMetadata filterGroupReference;
    private ClassMetadata filterableReference;

    /**
     * Registers the two Java reference classes and the TypeScript FilterGroup. The filterable
     * field declared on FilterGroupReference has type FilterableReference, so in the first test a
     * reference to GridReference, a subclass of it, fits that field.
     */
    private void filterClasses() {
        filterableReference = project.meta(java("model.filter", "FilterableReference"));
        filterGroupReference = project.meta(java("model.filter", "FilterGroupReference"));
        filterGroupReference.addField("filterable", filterableReference);
        filterGroup = project.meta(ts("component.container", "FilterGroup"));
    }

    @Test
    void filterGroupValueMovesToTheReferenceOfTheFilterableObject() {
        filterClasses();
        // BaseGrid is registered as a child of Filterable, and GridReference as a child of
        // FilterableReference; the grid object carries a script of each.
        ClassMetadata grid = project.meta(ts("component", "BaseGrid"), project.meta(ts("common", "Filterable")));
        ClassMetadata gridReference = project.meta(java("model.filter", "GridReference"), filterableReference);
        object(project.page, "grid", script("grid-script", grid), script("grid-reference", gridReference));
        // The group's value points at the grid object by its BaseGrid class; migration is expected
        // to move that pointer onto the reference script with a different class.
        Script group = script("group", filterGroup, "value", new ObjectClassRef("grid", grid.getClassRef()));
        Script reference = script("reference", filterGroupReference);
        object(project.page, "filters", group, reference);

        // Migrates from 3.88.0 to 3.89.0-SNAPSHOT, since TestProject.migrate takes the minor
        // number minus one as the starting version.
        project.migrate(3, 89, 0);

        // The expected reference keeps the object id grid but swaps the class to GridReference,
        // the class of the grid object's other script; the group's value is expected to be gone.
        assertEquals(new ObjectClassRef("grid", gridReference.getClassRef()), reference.getProperties().getSimple("filterable"));
        assertNull(group.getProperties().getSimple("value"));
    }

    @Test
    void filterGroupWithoutItsReferenceScriptThrows() {
        filterClasses();
        // Filterable metadata is present, but the filters object holds only the group script with
        // no FilterGroupReference script beside it, which is the case that must fail.
        project.meta(ts("common", "Filterable"));
        object(project.page, "filters", script("group", filterGroup));

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> project.migrate(3, 89, 0));
        // The message is compared in full, including the page object id, so any change in its
        // wording breaks this test.
        assertEquals("FilterGroupReference script must present. Page object id = filters", thrown.getMessage());
    }

    @Test
    void executeSqlButtonResultConditionsGetTypedStaticValues() {
        ClassMetadata sqlButton = project.meta(ts("component.button", "ExecuteSqlButton"));
        ClassMetadata controller = project.meta(ts("webbpm.ui_scripting.v2", "ActionControllerV2"));
        object(project.page, "run", script("run-script", sqlButton));
        // Each condition's behavior points at the run object by its ExecuteSqlButton class.
        ObjectClassRef result = new ObjectClassRef("run", sqlButton.getClassRef());
        // The three conditions differ only in the string held as staticValue, one per expected
        // outcome: a boolean, a number and plain text.
        PropertyValue[] conditions = Stream.of("true", "12.5", "abc")
                .map(value -> complex("behavior", result, "method", "getResult", "operation", "EQUALS",
                        "value", complex("staticValue", value)))
                .toArray(PropertyValue[]::new);
        object(project.page, "controller", script("label", project.meta(ts("component", "Label"))),
                script("controller-script", controller, "conditions", array(conditions)));

        project.migrate(3, 109, 3);

        // The assertions read the original condition objects, so they pass only if migration edits
        // those property values in place.
        List<PropertyValue> values = Stream.of(conditions)
                .map(condition -> condition.getComplex().get("value").getComplex().get("staticValue")).toList();
        // Arrays.asList autoboxes true and 12.5 to Boolean and Double, so the migrated values must
        // be of those types; the string "true" or a Float 12.5 would not be equal.
        assertEquals(Arrays.asList(true, 12.5, "abc"), values.stream().map(PropertyValue::getSimple).toList());
        // Arrays.asList is needed here because List.of rejects null elements, and the plain text
        // value is expected to have no implRef.
        assertEquals(Arrays.asList(ts("", "boolean"), ts("", "number"), null), values.stream().map(PropertyValue::getImplRef).toList());
    }

    @Test
    void oldConditionsTakeTheFirstAndSecondPartShape() {
        // These three service classes are registered as metadata only; no page object holds a
        // script of them.
        project.classes(java("rpc.field", "ComboBoxRpcService"), java("rpc.field", "RadioButtonRpcService"),
                java("service.field", "SearchRpcService"));
        ObjectClassRef field = new ObjectClassRef("field", ts("component.field", "TextField"));
        PropertyValue one = complex("method", "getValue", "behavior", field, "argValue", "trimmed", "value", complex("staticValue", "abc"));
        PropertyValue nested = complex("method", "isEmpty", "behavior", field, "value", complex("bpmnValue", "clientName"));
        // The condition holds one at the top level and nested inside a group's own conditions
        // array, so the assertions on nested show that migration reaches conditions inside groups.
        PropertyValue condition = complex("conditions",
                array(complex("one", one), complex("group", complex("conditions", array(complex("one", nested))))));
        // This condition sits under the ifCondition of an ActionControllerV2 script and is checked
        // at the end, which shows that conditions of that controller class are migrated too.
        PropertyValue action = complex("method", "isEmpty", "behavior", field, "value", complex("staticValue", "x"));
        object(project.page, "form", script("validation", project.meta(ts("webbpm.ui_scripting", "ValidationController")),
                "condition", condition), script("action", project.meta(ts("webbpm.ui_scripting.v2", "ActionControllerV2")),
                "ifCondition", complex("conditions", array(complex("one", action)))));

        // Migrates from 3.116.0 to 3.117.0-SNAPSHOT.
        project.migrate(3, 117, 0);

        // Every old key of one is expected to be replaced, leaving exactly the two part keys.
        assertEquals(Set.of("conditionFirstPart", "conditionSecondPart"), one.getComplex().keySet());
        ComplexValue objectValue = one.getComplex().get("conditionFirstPart").getComplex().get("objectValue").getComplex();
        // The first part's objectValue is expected to hold the old method and behavior, and the
        // old argValue under the name argument.
        assertEquals(List.of("getValue", field, "trimmed"),
                Stream.of("method", "behavior", "argument").map(objectValue::getSimple).toList());
        // The old value complex is expected to become the second part, keeping its staticValue
        // key.
        assertEquals("abc", one.getComplex().get("conditionSecondPart").getComplex().getSimple("staticValue"));
        ComplexValue nestedFirstPart = nested.getComplex().get("conditionFirstPart").getComplex();
        assertEquals("isEmpty", nestedFirstPart.get("objectValue").getComplex().getSimple("method"));
        assertEquals("clientName", nested.getComplex().get("conditionSecondPart").getComplex().getSimple("bpmnValue"));
        assertEquals(Set.of("conditionFirstPart", "conditionSecondPart"), action.getComplex().keySet());
    }

    @Test
    void clickEventOfAButtonBecomesSuccessActionEvent() {
        // SaveButton is registered as a child of AbstractButton, while BaseGrid has no parent;
        // both events start as clickEvent.
        ClassMetadata saveButton = project.meta(ts("component.button", "SaveButton"), project.meta(ts("component.button", "AbstractButton")));
        ClassMetadata grid = project.meta(ts("component", "BaseGrid"));
        object(project.page, "save", script("save-script", saveButton));
        object(project.page, "grid", script("grid-script", grid));
        PropertyValue onButton = complex("behavior", new ObjectClassRef("save", saveButton.getClassRef()), "propertyName", "clickEvent");
        PropertyValue onGrid = complex("behavior", new ObjectClassRef("grid", grid.getClassRef()), "propertyName", "clickEvent");
        object(project.page, "controller", script("label", project.meta(ts("component", "Label"))),
                script("controller-script", project.meta(ts("webbpm.ui_scripting.v2", "ActionControllerV2")), "events", array(onButton, onGrid)));

        // Migrates from 3.191.0 to 3.192.0-SNAPSHOT.
        project.migrate(3, 192, 0);

        assertEquals("successActionEvent", onButton.getComplex().getSimple("propertyName"));
        // The grid's event is the control case: only the button's clickEvent is expected to be
        // renamed.
        assertEquals("clickEvent", onGrid.getComplex().getSimple("propertyName"));
    }
}
