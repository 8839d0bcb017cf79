/*
 * Checks converters that change the shape or name of single properties. An editable grid column's
 * header type and value fields become one typed header complex, and a field's value becomes
 * initialValue. Date pickers and filter groups gain type and strategy properties, a validator gets
 * a default logical operation, and chart scale grid border settings move into a border complex.
 * Each test registers the classes involved, runs one migration step and checks the scripts' keys
 * and values, including that old keys are gone.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.cg.webbpm.packages.base.converters.TestProject.array;
import static ru.cg.webbpm.packages.base.converters.TestProject.complex;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class PropertyShapeConvertersTest {
    private final TestProject project = new TestProject();

    /**
     * Registers StaticStringValue metadata before the column class; BpmnStringValue, also expected
     * as an implementation, is not registered here.
     */
    private ClassMetadata editableGridColumn() {
        project.meta(java("ru.cg.webbpm.packages.base.property", "StaticStringValue"));
        return project.meta(java("component.editablegrid.columns", "EditableGridColumn"));
    }

    /**
     * CONSTANT moves headerFromConstant into a StaticStringValue's value, and BPMN_VARIABLE moves
     * headerFromVariable into a BpmnStringValue's variable.
     */
    @Test
    void editableGridColumnHeaderBecomesAComplexByItsType() {
        ClassMetadata column = editableGridColumn();
        Script constant = script("constant", column, "headerType", "CONSTANT", "headerFromConstant", "Name");
        Script variable = script("variable", column, "headerType", "BPMN_VARIABLE", "headerFromVariable", "title");
        object(project.page, "grid", constant, variable);

        project.migrate(3, 25, 0);

        PropertyValue constantHeader = constant.getProperty("header");
        assertEquals(java("ru.cg.webbpm.packages.base.property", "StaticStringValue"), constantHeader.getImplRef());
        assertEquals("Name", constantHeader.getComplex().getSimple("value"));
        PropertyValue variableHeader = variable.getProperty("header");
        assertEquals(java("ru.cg.webbpm.packages.base.property", "BpmnStringValue"), variableHeader.getImplRef());
        assertEquals("title", variableHeader.getComplex().getSimple("variable"));
        // headerType and the source field are removed, leaving only header.
        assertEquals(Set.of("header"), constant.getProperties().keySet());
        assertEquals(Set.of("header"), variable.getProperties().keySet());
    }

    /**
     * Any header type other than those two makes the run throw IllegalStateException naming it.
     */
    @Test
    void unknownHeaderTypeThrows() {
        object(project.page, "grid", script("column", editableGridColumn(), "headerType", "FORMULA"));

        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> project.migrate(3, 25, 0));
        assertEquals("Unknown header type: FORMULA", thrown.getMessage());
    }

    @Test
    void fieldValueIsRenamedInitialValue() {
        // Registers further field classes; only TextField, NumberField and Button scripts are
        // placed below.
        project.classes(ts("component", "ComboBoxBase"), ts("component", "Text"), ts("component.field", "CheckBox"),
                ts("component.field", "TimePicker"), ts("component.field", "StaticRadioButtonGroup"), ts("component.field", "DateTimePicker"));
        ClassMetadata textBase = project.meta(ts("component.field", "TextBase"));
        // TextField is registered with TextBase as second argument.
        Script text = script("text", project.meta(ts("component.field", "TextField"), textBase), "value", "Ivanov");
        Script number = script("number", project.meta(ts("component.field", "NumberField")), "value", 42);
        Script button = script("button", project.meta(ts("component.button", "Button")), "value", "Save");
        object(project.page, "form", text, number, button);

        project.migrate(3, 93, 0);

        assertEquals(Set.of("initialValue"), text.getProperties().keySet());
        assertEquals("Ivanov", text.getProperties().getSimple("initialValue"));
        assertEquals(42, number.getProperties().getSimple("initialValue"));
        // Button is not among the converted types, so its value keeps its name.
        assertEquals(Set.of("value"), button.getProperties().keySet());
    }

    @Test
    void dateTimePickerGetsStaticTypesForTheDatesThatAreSet() {
        ClassMetadata picker = project.meta(ts("component.field", "DateTimePicker"));
        Script both = script("both", picker, "minDate", "2026-01-01", "maxDate", "2026-12-31");
        Script min = script("min", picker, "minDate", "2026-01-01");
        object(project.page, "dates", both, min);

        project.migrate(3, 94, 0);

        assertEquals("STATIC", both.getProperties().getSimple("minDateType"));
        assertEquals("STATIC", both.getProperties().getSimple("maxDateType"));
        // A picker with only minDate gets only minDateType.
        assertEquals(Set.of("minDate", "minDateType"), min.getProperties().keySet());
    }

    @Test
    void filterGroupCachedInStorageGetsPageObjectStrategies() {
        ClassMetadata filterGroup = project.meta(ts("component.container", "FilterGroup"));
        // Only a true cacheValueInStorage is replaced, by load and save strategies set to
        // BY_PAGE_OBJECT_ID; a false one stays.
        Script cached = script("cached", filterGroup, "cacheValueInStorage", true);
        Script notCached = script("not-cached", filterGroup, "cacheValueInStorage", false);
        object(project.page, "cached-filters", cached);
        object(project.page, "filters", notCached);

        project.migrate(3, 125, 1);

        assertEquals(Set.of("filterValuesLoadStrategy", "filterValuesSaveStrategy"), cached.getProperties().keySet());
        assertEquals("BY_PAGE_OBJECT_ID", cached.getProperties().getSimple("filterValuesLoadStrategy"));
        assertEquals("BY_PAGE_OBJECT_ID", cached.getProperties().getSimple("filterValuesSaveStrategy"));
        assertEquals(Set.of("cacheValueInStorage"), notCached.getProperties().keySet());
    }

    @Test
    void uniqueValidatorGetsAndWhereLogicalOperationIsUnset() {
        ClassMetadata validator = project.meta(ts("component.complex.editableonetomany.validation", "MultiUniqueByValueValidatorV2"));
        // No logicalOperation is set here, so it gets AND, while the preset OR below is kept.
        Script unset = script("unset", validator);
        Script set = script("set", validator, "logicalOperation", "OR");
        object(project.page, "rows", unset);
        object(project.page, "other-rows", set);

        project.migrate(3, 151, 6);

        assertEquals("AND", unset.getProperties().getSimple("logicalOperation"));
        assertEquals("OR", set.getProperties().getSimple("logicalOperation"));
    }

    @Test
    void chartScaleGridBorderSettingsMoveToTheScalesBorder() {
        // ChartScaleSettings gets an untyped border field as the target.
        project.meta(ts("component.chart.settings.scale", "ChartScaleSettings")).addField("border", null);
        // Trace: drawBorder false becomes the border's display false and borderColor "#ccc"
        // becomes its color, while the grid keeps only color "#eee".
        PropertyValue grid = complex("drawBorder", false, "borderColor", "#ccc", "color", "#eee");
        PropertyValue withBorder = complex("grid", grid);
        // A grid with no border settings gains no border.
        PropertyValue withoutBorder = complex("grid", complex("color", "#eee"));
        object(project.page, "chart", script("chart-script", project.meta(ts("component.chart", "ChartV2")),
                "scales", array(withBorder, withoutBorder)));

        // This step is under major version 5.
        project.migrate(5, 4, 0);

        assertEquals(Set.of("color"), grid.getComplex().keySet());
        ComplexValue border = withBorder.getComplex().get("border").getComplex();
        assertEquals(false, border.getSimple("display"));
        assertEquals("#ccc", border.getSimple("color"));
        assertEquals(Set.of("grid"), withoutBorder.getComplex().keySet());
    }
}
