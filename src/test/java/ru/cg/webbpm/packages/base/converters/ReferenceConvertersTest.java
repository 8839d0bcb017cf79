package ru.cg.webbpm.packages.base.converters;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class ReferenceConvertersTest {
    private final TestProject project = new TestProject();

    private ClassMetadata filterGroup;
    private ClassMetadata filterGroupReference;
    private ClassMetadata filterableReference;

    private void filterClasses() {
        filterableReference = project.meta(java("model.filter", "FilterableReference"));
        filterGroupReference = project.meta(java("model.filter", "FilterGroupReference"));
        filterGroupReference.addField("filterable", filterableReference);
        filterGroup = project.meta(ts("component.container", "FilterGroup"));
    }

    @Test
    void filterGroupValueMovesToTheReferenceOfTheFilterableObject() {
        filterClasses();
        ClassMetadata grid = project.meta(ts("component", "BaseGrid"), project.meta(ts("common", "Filterable")));
        ClassMetadata gridReference = project.meta(java("model.filter", "GridReference"), filterableReference);
        object(project.page, "grid", script("grid-script", grid), script("grid-reference", gridReference));
        Script group = script("group", filterGroup, "value", new ObjectClassRef("grid", grid.getClassRef()));
        Script reference = script("reference", filterGroupReference);
        object(project.page, "filters", group, reference);

        project.migrate(3, 89, 0);

        assertEquals(new ObjectClassRef("grid", gridReference.getClassRef()), reference.getProperties().getSimple("filterable"));
        assertNull(group.getProperties().getSimple("value"));
    }

    @Test
    void filterGroupWithoutItsReferenceScriptThrows() {
        filterClasses();
        project.meta(ts("common", "Filterable"));
        object(project.page, "filters", script("group", filterGroup));

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> project.migrate(3, 89, 0));
        assertEquals("FilterGroupReference script must present. Page object id = filters", thrown.getMessage());
    }
}
