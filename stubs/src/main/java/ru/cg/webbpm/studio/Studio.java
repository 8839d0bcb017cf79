// Stand-in for WebBPM Studio: the host's part, which loads a package of migrations and runs it on a page.
package ru.cg.webbpm.studio;

import java.nio.file.Path;
import java.util.ArrayList;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cg.webbpm.studio.core.api.migrations.Converter;
import ru.cg.webbpm.studio.core.api.migrations.MigrationRegistry;
import ru.cg.webbpm.studio.core.api.migrations.Version;
import ru.cg.webbpm.studio.core.api.project.ProjectContext;
import ru.cg.webbpm.studio.core.api.project.ProjectManager;
import ru.cg.webbpm.studio.database.api.EntityAccessorManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.ComponentManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.PageManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObjectParent;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class Studio {
    private final ProjectManager projectManager;
    private final MetadataManager metadataManager = new MetadataManager();
    private final ComponentManager componentManager = new ComponentManager();
    private final PageManager pageManager = new PageManager();
    private final EntityAccessorManager entityAccessorManager = new EntityAccessorManager();
    private MigrationRegistry registry;

    /** Opens the project in that folder. */
    public Studio(Path baseDir) {
        projectManager = new ProjectManager(new ProjectContext(baseDir));
    }

    public MetadataManager getMetadataManager() {
        return metadataManager;
    }

    public ComponentManager getComponentManager() {
        return componentManager;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /** Loads a package's configuration beside the studio's managers and keeps its migration registry. */
    public void loadPackage(Class<?> configuration) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getBeanFactory().registerSingleton("projectManager", projectManager);
            context.getBeanFactory().registerSingleton("metadataManager", metadataManager);
            context.getBeanFactory().registerSingleton("componentManager", componentManager);
            context.getBeanFactory().registerSingleton("pageManager", pageManager);
            context.getBeanFactory().registerSingleton("entityAccessorManager", entityAccessorManager);
            context.register(configuration);
            context.refresh();
            registry = context.getBean(MigrationRegistry.class);
        }
    }

    /** Runs on the page, in turn, each converter of the package above one version and not above another. */
    @SuppressWarnings("unchecked")
    public void migrate(Page page, Version from, Version to) {
        for (MigrationRegistry.Migration migration : registry.getMigrations(from, to)) {
            if (migration.type() == Page.class) {
                ((Converter<Page>) migration.converter()).convert(page);
            } else {
                migrateObjects(page, migration);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void migrateObjects(PageObjectParent parent, MigrationRegistry.Migration migration) {
        for (PageObject object : new ArrayList<>(parent.getChildren())) {
            if (migration.type() == PageObject.class) {
                ((Converter<PageObject>) migration.converter()).convert(object);
            } else if (migration.type() == Script.class) {
                new ArrayList<>(object.getScripts()).forEach(((Converter<Script>) migration.converter())::convert);
            }
            migrateObjects(object, migration);
        }
    }
}
