// Stand-in for WebBPM Studio: gives the project that the studio has open.
package ru.cg.webbpm.studio.core.api.project;

public class ProjectManager {
    private final ProjectContext projectContext;

    public ProjectManager(ProjectContext projectContext) {
        this.projectContext = projectContext;
    }

    public ProjectContext getProjectContext() {
        return projectContext;
    }
}
