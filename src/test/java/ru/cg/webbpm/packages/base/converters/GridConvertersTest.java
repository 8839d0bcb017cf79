/*
 * Checks the grid converters. One moves a SelectableBaseGrid script's settings into the BaseGrid
 * script of the same page object and redirects references to it; the others fill grid property
 * defaults that are unset. Tests set up scripts on the page of a fresh TestProject, run one
 * migration step and read the scripts' properties back.
 */
package ru.cg.webbpm.packages.base.converters;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class GridConvertersTest {
    private final TestProject project = new TestProject();
    private final ClassMetadata grid = project.meta(ts("component", "BaseGrid"));

    /**
     * Registers ts boolean metadata before the selectable grid class; both tests that use the
     * selectable grid call this first.
     */
    private ClassMetadata selectableGrid() {
        project.meta(ts("", "boolean"));
        return project.meta(ts("component", "SelectableBaseGrid"));
    }

    /**
     * One object holds both grid scripts. Its child button refers to that object through the
     * selectable grid's class, so after the merge the reference must name BaseGrid instead.
     */
    @Test
    void selectableGridMovesIntoTheGridScriptAndReferencesFollow() {
        ClassMetadata selectable = selectableGrid();
        ClassMetadata button = project.meta(ts("component.button", "Button"));
        Script gridScript = script("grid-script", grid);
        // These two flags are expected to end up on the grid script of the same object.
        Script selectableScript = script("selectable", selectable, "multiselectable", true, "checkboxColumn", true);
        PageObject gridObject = object(project.page, "grid", gridScript, selectableScript);
        // An object with only a BaseGrid script gets multiselectable set to false, as the last
        // assertion checks.
        Script plainGrid = script("plain-script", grid);
        object(project.page, "plain", plainGrid);
        Script buttonScript = script("button-script", button, "target", new ObjectClassRef("grid", selectable.getClassRef()));
        object(gridObject, "button", buttonScript);

        project.migrate(3, 21, 0);

        assertEquals(true, gridScript.getProperties().getSimple("multiselectable"));
        assertEquals(true, gridScript.getProperties().getSimple("checkboxColumn"));
        // The selectable script is marked removed rather than dropped from the object.
        assertTrue(selectableScript.isRemoved());
        // Same object id, with the class ref switched from the selectable grid to the grid.
        assertEquals(new ObjectClassRef("grid", grid.getClassRef()), buttonScript.getProperties().getSimple("target"));
        assertEquals(false, plainGrid.getProperties().getSimple("multiselectable"));
    }

    @Test
    void aReferenceToAnObjectThatIsNotOnThePageThrows() {
        ClassMetadata selectable = selectableGrid();
        // The reference names "elsewhere", an id no object on the page has.
        object(project.page, "grid", script("grid-script", grid),
                script("button-script", selectable, "target", new ObjectClassRef("elsewhere", selectable.getClassRef())));

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> project.migrate(3, 21, 0));
        // The message gives the missing id first and then the id of the object holding the
        // reference.
        assertEquals("Page object reference elsewhere must present. Page object grid", thrown.getMessage());
    }

    /**
     * EditableGrid is registered with grid as second argument, and the assertions show it gets the
     * same row click default as a plain grid.
     */
    @Test
    void gridsGetRowClickAndEditionTypesWhereUnset() {
        ClassMetadata editable = project.meta(ts("component.editablegrid", "EditableGrid"), grid);
        Script baseGrid = script("base", grid);
        // A preset edition type, which must be kept.
        Script editableGrid = script("editable", editable, "rowEditionType", "NONE");
        object(project.page, "grids", baseGrid, editableGrid);

        project.migrate(3, 47, 0);

        assertEquals("SINGLE_SELECT_CLICK", baseGrid.getProperties().getSimple("rowClickSelectionType"));
        // A base grid gets no edition type at all.
        assertFalse(baseGrid.getProperties().containsKey("rowEditionType"));
        assertEquals("SINGLE_SELECT_CLICK", editableGrid.getProperties().getSimple("rowClickSelectionType"));
        assertEquals("NONE", editableGrid.getProperties().getSimple("rowEditionType"));
    }

    /**
     * Only unset overlay properties get defaults; the no-rows message already set is kept.
     */
    @Test
    void gridGetsLoadingOverlayDefaultsWhereUnset() {
        Script gridScript = script("grid-script", grid, "noRowsOverlayMessage", "Пусто");
        object(project.page, "grid", gridScript);

        project.migrate(3, 55, 2);

        assertEquals("TEXT_OVERLAY", gridScript.getProperties().getSimple("loadingOverlayType"));
        assertEquals("Загрузка данных, пожалуйста подождите..", gridScript.getProperties().getSimple("loadingOverlayMessage"));
        assertEquals("Пусто", gridScript.getProperties().getSimple("noRowsOverlayMessage"));
    }
}
