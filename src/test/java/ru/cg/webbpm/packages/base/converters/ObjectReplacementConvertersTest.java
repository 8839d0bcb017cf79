/*
 * Checks converters that replace whole page objects. At 3.45.0 a field object built from one
 * registered component is swapped for one built from another component. At 3.132.0 a MoneyField
 * object gets a NumberField script with renamed settings. In both cases the replaced object keeps
 * its id and its place among its parent's children, so tests surround it with "before" and "after"
 * siblings and check the order.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.cg.webbpm.packages.base.converters.TestProject.attach;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class ObjectReplacementConvertersTest {
    /**
     * Component ids, used both to register the components and as the prototype id expected after
     * conversion.
     */
    private static final String TEXT_FIELD_COMPONENT = "b3f946b3-4aff-4025-bdc8-66ad1006f498";
    private static final String PERSISTENT_TEXT_FIELD_COMPONENT = "133ca212-09a6-413a-ac66-e2f6ce188f1f";

    private final TestProject project = new TestProject();

    /**
     * Uses the id as the name too, and registers the built object with the studio's component
     * manager; the persistent component is reached only that way, since no page object uses it.
     */
    private PageObject component(String id, Script... scripts) {
        PageObject component = new PageObject.PageObjectBuilder().id(id).name(id).scripts(List.of(scripts)).build();
        project.studio.getComponentManager().register(component);
        return component;
    }

    @Test
    void fieldObjectIsReplacedInPlaceByThePersistentComponentsObject() {
        ClassMetadata textField = project.meta(ts("component.field", "TextField"));
        ClassMetadata persist = project.meta(java("component.field.persist", "TextField"));
        PageObject fieldComponent = component(TEXT_FIELD_COMPONENT, script("text-field", textField));
        component(PERSISTENT_TEXT_FIELD_COMPONENT, script("text-field", textField), script("persist", persist));
        PageObject form = object(project.page, "form");
        object(form, "before");
        PageObject field = attach(form, new PageObject.PageObjectBuilder()
                .id("field").name("Name").prototype(fieldComponent).build());
        // A property set on the field before the run; it must reappear on the TextField script of
        // the replacement.
        field.getScripts().get(0).getProperties().put("label", "Client name");
        object(form, "after");

        project.migrate(3, 45, 0);

        // Index 1 is the slot between "before" and "after".
        PageObject converted = form.getChildren().get(1);
        assertEquals(List.of("before", "field", "after"), form.getChildren().stream().map(PageObject::getId).toList());
        assertEquals("Name", converted.getName());
        assertEquals(PERSISTENT_TEXT_FIELD_COMPONENT, converted.getPrototypeId());
        assertEquals(form, converted.getParent());
        Script textFieldScript = converted.getScript(textField.getClassRef()).orElseThrow();
        assertEquals("Client name", textFieldScript.getProperties().getSimple("label"));
        // In the replacement the TextField script is enabled, while the persist script is
        // disabled.
        assertEquals(true, textFieldScript.isEnabled());
        assertEquals(false, converted.getScript(persist.getClassRef()).orElseThrow().isEnabled());
    }

    @Test
    void moneyFieldObjectIsReplacedInPlaceByANumberFieldObject() {
        ClassMetadata numberField = project.meta(ts("component.field", "NumberField"));
        ClassMetadata label = project.meta(ts("component", "Label"));
        PageObject form = object(project.page, "form");
        object(form, "before");
        ClassMetadata money = project.meta(ts("component.field", "MoneyField"));
        object(form, "price", script("money", money,
                "prefix", "₽", "thousandsSeparator", " ", "centsSeparator", ",", "fractionalSize", 2), script("label", label));
        object(form, "cost", script("cost-money", money, "centsSeparator", "."));

        project.migrate(3, 132, 0);

        PageObject converted = form.getChildren().get(1);
        assertEquals("price", converted.getId());
        assertEquals("312c9663-86b4-4672-97bd-67d313585c00", converted.getPrototypeId());
        // The NumberField script comes after the label script, though the money script stood
        // before it.
        assertEquals(List.of(label.getClassRef(), numberField.getClassRef()),
                converted.getScripts().stream().map(Script::getClassRef).toList());
        ComplexValue number = converted.getScript(numberField.getClassRef()).orElseThrow().getProperties();
        // List.copyOf over the key set checks the order of the keys as well as their names.
        assertEquals(List.of("currencySymbol", "currencySymbolIsPrefix", "decimalSeparator", "decimalSeparatorAlternative"),
                List.copyOf(number.keySet()));
        // Trace: "₽" comes from prefix, true because a prefix was set, "," from centsSeparator,
        // and " " from thousandsSeparator.
        assertEquals(Arrays.asList("₽", true, ",", " "), number.keySet().stream().map(number::getSimple).toList());
        ComplexValue cost = form.getChildren().get(2).getScript(numberField.getClassRef()).orElseThrow().getProperties();
        // With only centsSeparator set, the cost field gets just decimalSeparator, and no
        // currencySymbolIsPrefix since it had no prefix.
        assertEquals(List.of("decimalSeparator"), List.copyOf(cost.keySet()));
        assertEquals(".", cost.getSimple("decimalSeparator"));
    }
}
