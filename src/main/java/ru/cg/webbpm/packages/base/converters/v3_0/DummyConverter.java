/*
 * Page object converter that leaves every page unchanged: building it prints the open project's
 * base directory, and each convert call prints the id of the page it receives.
 */
package ru.cg.webbpm.packages.base.converters.v3_0;

import ru.cg.webbpm.studio.core.api.project.ProjectManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;

/**
 * Dummy converter. Does nothing, just demonstrates project context accessibility.
 */
public class DummyConverter implements PageObjectConverter {
    private final ProjectManager projectManager;

    public DummyConverter(ProjectManager projectManager) {
        this.projectManager = projectManager;
        // This runs in the constructor, so a project context with a base directory must be
        // available when the converter is created.
        System.out.println("Open project is " + projectManager.getProjectContext().getBaseDir().toString());
    }

    @Override
    public void convert(PageObject pageObject) {
        System.out.println(String.format("Converting %s", pageObject.getId()));
    }
}
