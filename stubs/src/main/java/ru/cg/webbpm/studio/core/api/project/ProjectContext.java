// Stand-in for WebBPM Studio: the project that the studio has open.
package ru.cg.webbpm.studio.core.api.project;

import java.nio.file.Path;

public class ProjectContext {
    private final Path baseDir;

    public ProjectContext(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }
}
