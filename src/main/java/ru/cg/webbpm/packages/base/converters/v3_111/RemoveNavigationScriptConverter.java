/*
 * Migrates a page that has exactly one Navigation script by copying its navigateTo property onto a
 * button script and marking the Navigation script as removed. Buttons are checked in the order
 * CancelButton, SaveButton, SelectButton. Pages with zero or several Navigation scripts, or with
 * none of these buttons, are left untouched.
 */
package ru.cg.webbpm.packages.base.converters.v3_111;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;

public class RemoveNavigationScriptConverter implements PageObjectConverter {
    private static final ClassRef NAVIGATION_SCRIPT_REF = ClassRef.ts("component.navigation", "Navigation");
    private static final ClassRef CANCEL_BUTTON_SCRIPT_REF = ClassRef.ts("component.button", "CancelButton");
    private static final ClassRef SAVE_BUTTON_SCRIPT_REF = ClassRef.ts("component.button", "SaveButton");
    private static final ClassRef SELECT_BUTTON_SCRIPT_REF = ClassRef.ts("component.button", "SelectButton");

    @Override
    public void convert(PageObject pageObject) {
        List<Script> scripts = pageObject.getScripts().stream()
                .filter(script -> script.getClassRef().equals(NAVIGATION_SCRIPT_REF))
                .collect(Collectors.toList());
        if (scripts.size() != 1) {
            return;
        }

        // Only the first matching button receives the target: a page with both CancelButton and
        // SaveButton gets navigateTo on CancelButton alone.
        if (pageObject.getScript(CANCEL_BUTTON_SCRIPT_REF).isPresent()) {
            setNavigateToAndDeleteNavigation(pageObject.getScript(CANCEL_BUTTON_SCRIPT_REF), scripts.get(0));
        } else if (pageObject.getScript(SAVE_BUTTON_SCRIPT_REF).isPresent()) {
            setNavigateToAndDeleteNavigation(pageObject.getScript(SAVE_BUTTON_SCRIPT_REF), scripts.get(0));
        } else if (pageObject.getScript(SELECT_BUTTON_SCRIPT_REF).isPresent()) {
            setNavigateToAndDeleteNavigation(pageObject.getScript(SELECT_BUTTON_SCRIPT_REF), scripts.get(0));
        }
    }

    /**
     * Callers pass an Optional already checked as present, so get() does not throw here. The
     * navigation script is flagged as removed rather than taken out of the page's script list.
     */
    private void setNavigateToAndDeleteNavigation(Optional<Script> buttonScript, Script navigationScript) {
        buttonScript.get().getProperties().put("navigateTo", navigationScript.getProperty("navigateTo"));
        navigationScript.setRemoved(true);
    }
}
