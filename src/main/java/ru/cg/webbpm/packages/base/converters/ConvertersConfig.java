/*
 * Builds the migration registry that ties project versions to converters for page designer beans.
 * Spring injects five manager services into fields, then the bean method creates each converter
 * with the managers it needs. It registers each converter under a Version and the bean class it
 * targets: PageObject for most, Script for some, and Page for one. Nothing is added to the
 * registry after the last put, so a new converter only takes part if it is registered inside this
 * method.
 */
package ru.cg.webbpm.packages.base.converters;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.cg.webbpm.packages.base.converters.v3_0.DummyConverter;
import ru.cg.webbpm.packages.base.converters.v3_109.ExecuteSqlBtnRefConverter;
import ru.cg.webbpm.packages.base.converters.v3_111.RemoveNavigationScriptConverter;
import ru.cg.webbpm.packages.base.converters.v3_117.AddMultipleSortColumnsConverter;
import ru.cg.webbpm.packages.base.converters.v3_117.VcAndAcV2RefConverter;
import ru.cg.webbpm.packages.base.converters.v3_125.FilterGroupStorageSettingsConverter;
import ru.cg.webbpm.packages.base.converters.v3_132.MoneyFieldToNumberFieldConverter;
import ru.cg.webbpm.packages.base.converters.v3_139.ContainerValueByEventLoaderParamsConverter;
import ru.cg.webbpm.packages.base.converters.v3_139.ExecuteSqlServiceParamsConverter;
import ru.cg.webbpm.packages.base.converters.v3_151.MultiUniqueByValueValidatorV2Converter;
import ru.cg.webbpm.packages.base.converters.v3_176.DefaultValueByEntityGraphServiceV2Converter;
import ru.cg.webbpm.packages.base.converters.v3_176.DefaultValueLoaderServiceConverter;
import ru.cg.webbpm.packages.base.converters.v3_177.RuntimeVariableCurrentDateConverter;
import ru.cg.webbpm.packages.base.converters.v3_192.ClickEventToSuccessActionEventConverter;
import ru.cg.webbpm.packages.base.converters.v3_21.ReportParametersConverter;
import ru.cg.webbpm.packages.base.converters.v3_21.SelectableGridConverter;
import ru.cg.webbpm.packages.base.converters.v3_21.SelectableGridRefConverter;
import ru.cg.webbpm.packages.base.converters.v3_21.SelectableGridRemoveConverter;
import ru.cg.webbpm.packages.base.converters.v3_25.EditableGridColumnHeaderConverter;
import ru.cg.webbpm.packages.base.converters.v3_32.CustomSqlLoadDaoConverter;
import ru.cg.webbpm.packages.base.converters.v3_40.ActionControllerPageObjectConverter;
import ru.cg.webbpm.packages.base.converters.v3_45.PersistentComponentPageConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.OneToManyAutocompleteConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.OneToManyAutocompleteGridEditorConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.OneToManyAutocompleteGridEditorRefConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.OneToManyAutocompleteRefConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.RowClickSelectionTypeInitialValueConverter;
import ru.cg.webbpm.packages.base.converters.v3_47.RowEditionTypeInitialValueConverter;
import ru.cg.webbpm.packages.base.converters.v3_55.LoadingOverlayTypeInitialValueConverter;
import ru.cg.webbpm.packages.base.converters.v3_76.EntityColumnValueInEditorConverter;
import ru.cg.webbpm.packages.base.converters.v3_76.EntityColumnValueInGraphConverter;
import ru.cg.webbpm.packages.base.converters.v3_89.FilterGroupReferenceConverter;
import ru.cg.webbpm.packages.base.converters.v3_93.ValueToInitialValueConverter;
import ru.cg.webbpm.packages.base.converters.v3_94.SetStaticToDateTypeConverter;
import ru.cg.webbpm.packages.base.converters.v4_2.SignButtonConverter;
import ru.cg.webbpm.packages.base.converters.v4_2.SignVerificationConverter;
import ru.cg.webbpm.packages.base.converters.v5_4.ChartBorderConverter;
import ru.cg.webbpm.studio.core.api.migrations.MigrationRegistry;
import ru.cg.webbpm.studio.core.api.migrations.Version;
import ru.cg.webbpm.studio.core.api.project.ProjectManager;
import ru.cg.webbpm.studio.database.api.EntityAccessorManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.ComponentManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.PageManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Spring treats this class as a source of bean definitions. Its fields are injected before
 * packageMigrationRegistry is called, so every converter built there receives the managers that
 * were injected; a missing required bean stops startup instead of passing null.
 */
@Configuration
public class ConvertersConfig {
    /**
     * Used only by the 3.0.3 converter.
     */
    @Autowired
    private ProjectManager projectManager;

    /**
     * Shared by most converters, which take it as their only constructor argument.
     */
    @Autowired
    private MetadataManager metadataManager;

    /**
     * Used, together with pageManager, only by the 3.45.0 converter, which is also the only
     * registration keyed on Page.
     */
    @Autowired
    private ComponentManager componentManager;

    @Autowired
    private PageManager pageManager;

    /**
     * Needed only by the 3.77.1 PageObject converter; the Script converter at the same version
     * takes no arguments.
     */
    @Autowired
    private EntityAccessorManager entityAccessorManager;

    /**
     * Spring calls this once to create the registry bean, whose name comes from the method name.
     * Each put passes three things: a Version, the class of bean the converter is registered for,
     * and a converter instance created for this registry. Entries are written in ascending version
     * order. Where one version has several converters they are put one after another, in the order
     * listed here.
     */
    @Bean
    public MigrationRegistry packageMigrationRegistry() {
        // Starts empty and is filled only by the puts below.
        MigrationRegistry registry = new MigrationRegistry();

        // The only registration whose Version has no qualifier argument; every later one passes
        // SNAPSHOT as a fourth argument.
        registry.put(new Version(3, 0, 3), PageObject.class,
                new DummyConverter(projectManager));

        // Version 3.21.0 has four PageObject converters, each built with the metadata manager.
        registry.put(new Version(3, 21, 0, "SNAPSHOT"), PageObject.class,
                new SelectableGridConverter(metadataManager));
        registry.put(new Version(3, 21, 0, "SNAPSHOT"), PageObject.class,
                new SelectableGridRefConverter(metadataManager));
        registry.put(new Version(3, 21, 0, "SNAPSHOT"), PageObject.class,
                new SelectableGridRemoveConverter(metadataManager));
        registry.put(new Version(3, 21, 0, "SNAPSHOT"), PageObject.class,
                new ReportParametersConverter(metadataManager));
        // First registration keyed on Script.class rather than PageObject.class.
        registry.put(new Version(3, 25, 0, "SNAPSHOT"), Script.class,
                new EditableGridColumnHeaderConverter(metadataManager));
        registry.put(new Version(3, 32, 0, "SNAPSHOT"), Script.class,
                new CustomSqlLoadDaoConverter(metadataManager));
        registry.put(new Version(3, 40, 0, "SNAPSHOT"), PageObject.class,
                new ActionControllerPageObjectConverter(metadataManager));
        // The only converter that needs two managers, and the only entry for the Page class.
        registry.put(new Version(3, 45, 0, "SNAPSHOT"), Page.class,
                new PersistentComponentPageConverter(componentManager, pageManager));
        // Version 3.47.0 has six entries: two for Script followed by four for PageObject, all
        // built with the metadata manager.
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), Script.class,
                new RowClickSelectionTypeInitialValueConverter(metadataManager));
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), Script.class,
                new RowEditionTypeInitialValueConverter(metadataManager));
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), PageObject.class,
                new OneToManyAutocompleteRefConverter(metadataManager));
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), PageObject.class,
                new OneToManyAutocompleteGridEditorRefConverter(metadataManager));
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), PageObject.class,
                new OneToManyAutocompleteConverter(metadataManager));
        registry.put(new Version(3, 47, 0, "SNAPSHOT"), PageObject.class,
                new OneToManyAutocompleteGridEditorConverter(metadataManager));
        registry.put(new Version(3, 55, 2, "SNAPSHOT"), Script.class,
                new LoadingOverlayTypeInitialValueConverter(metadataManager));
        // Version 3.77.1 pairs a PageObject converter that uses the entity accessor manager with a
        // Script converter that has no dependencies.
        registry.put(new Version(3, 77, 1, "SNAPSHOT"), PageObject.class,
                new EntityColumnValueInEditorConverter(entityAccessorManager));
        registry.put(new Version(3, 77, 1, "SNAPSHOT"), Script.class,
                new EntityColumnValueInGraphConverter());
        registry.put(new Version(3, 89, 0, "SNAPSHOT"), PageObject.class,
                new FilterGroupReferenceConverter(metadataManager));
        registry.put(new Version(3, 93, 0, "SNAPSHOT"), Script.class,
                new ValueToInitialValueConverter(metadataManager));
        registry.put(new Version(3, 94, 0, "SNAPSHOT"), Script.class,
                new SetStaticToDateTypeConverter(metadataManager));
        registry.put(new Version(3, 109, 3, "SNAPSHOT"), PageObject.class,
                new ExecuteSqlBtnRefConverter(metadataManager));
        // Built with no constructor arguments, so this converter can use none of the injected
        // managers; several later converters are built the same way.
        registry.put(new Version(3, 111, 0, "SNAPSHOT"), PageObject.class,
                new RemoveNavigationScriptConverter());
        // Version 3.117.0 has two PageObject converters, and only the second one gets the metadata
        // manager.
        registry.put(new Version(3, 117, 0, "SNAPSHOT"), PageObject.class,
                new VcAndAcV2RefConverter());
        registry.put(new Version(3, 117, 0, "SNAPSHOT"), PageObject.class,
                new AddMultipleSortColumnsConverter(metadataManager));
        registry.put(new Version(3, 125, 1, "SNAPSHOT"), PageObject.class,
                new FilterGroupStorageSettingsConverter(metadataManager));
        registry.put(new Version(3, 132, 0, "SNAPSHOT"), PageObject.class,
                new MoneyFieldToNumberFieldConverter(metadataManager));
        // Two Script converters share 3.139.0.
        registry.put(new Version(3, 139, 0, "SNAPSHOT"), Script.class,
                new ExecuteSqlServiceParamsConverter(metadataManager));
        registry.put(new Version(3, 139, 0, "SNAPSHOT"), Script.class,
                new ContainerValueByEventLoaderParamsConverter(metadataManager));
        registry.put(new Version(3, 151, 6, "SNAPSHOT"), PageObject.class,
                new MultiUniqueByValueValidatorV2Converter());
        // Both 3.176.0 converters take no arguments.
        registry.put(new Version(3, 176, 0, "SNAPSHOT"), PageObject.class,
                new DefaultValueLoaderServiceConverter());
        registry.put(new Version(3, 176, 0, "SNAPSHOT"), PageObject.class,
                new DefaultValueByEntityGraphServiceV2Converter());
        registry.put(new Version(3, 177, 3, "SNAPSHOT"), PageObject.class,
                new RuntimeVariableCurrentDateConverter());
        registry.put(new Version(3, 192, 0, "SNAPSHOT"), PageObject.class,
                new ClickEventToSuccessActionEventConverter(metadataManager));
        // The two 4.3.0 converters are the first registrations beyond major version 3.
        registry.put(new Version(4, 3, 0, "SNAPSHOT"), PageObject.class,
                new SignButtonConverter(metadataManager));
        registry.put(new Version(4, 3, 0, "SNAPSHOT"), PageObject.class,
                new SignVerificationConverter(metadataManager));
        // Highest version registered here.
        registry.put(new Version(5, 4, 0, "SNAPSHOT"), PageObject.class,
                new ChartBorderConverter(metadataManager));
        // Spring keeps this instance as the bean.
        return registry;
    }
}
