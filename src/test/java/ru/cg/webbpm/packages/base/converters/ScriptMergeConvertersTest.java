/*
 * Checks migrations that merge one script's properties into another on the same page object,
 * remove the leftover scripts, and repoint references to the merged class. Each test builds
 * metadata and page objects through TestProject and migrates to one version. It then reads the
 * isRemoved flags, property maps and references of the very objects it built, or expects a
 * RuntimeException when a script the merge needs is missing. The two sign tests first call
 * signPlugins to fill the shared plugin metadata.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class ScriptMergeConvertersTest {
    private final TestProject project = new TestProject();

    @Test
    void reportParametersGetTheMappingAndTemplateTheyLack() {
        // The service script of each object carries mapping and template, and the second object's
        // mapping script already has its own template.
        ClassMetadata service = project.meta(java("service.button.reporting", "FormReportingButtonServiceImpl"));
        ClassMetadata mapping = project.meta(java("property.reporting", "ReportParametersToFormMapping"));
        Script emptyMapping = script("mapping", mapping);
        object(project.page, "report", script("service", service, "mapping", "fields", "template", "invoice"), emptyMapping);
        Script ownTemplate = script("own-mapping", mapping, "template", "own");
        object(project.page, "other-report", script("other-service", service, "mapping", "rows", "template", "act"), ownTemplate);

        // Migrates from 3.20.0 to 3.21.0-SNAPSHOT.
        project.migrate(3, 21, 0);

        // The empty mapping script takes both values from the service, fields and invoice.
        assertEquals("fields", emptyMapping.getProperties().getSimple("mapping"));
        assertEquals("invoice", emptyMapping.getProperties().getSimple("template"));
        // The mapping script that already had template own takes only the missing mapping, rows;
        // its template is kept and not overwritten by act.
        assertEquals("rows", ownTemplate.getProperties().getSimple("mapping"));
        assertEquals("own", ownTemplate.getProperties().getSimple("template"));
    }

    @Test
    void reportButtonWithoutTheMappingScriptThrows() {
        ClassMetadata service = project.meta(java("service.button.reporting", "FormReportingButtonServiceImpl"));
        // The mapping class is registered, but the report object has no script of it, so the
        // expected exception arises with the metadata present.
        project.meta(java("property.reporting", "ReportParametersToFormMapping"));
        object(project.page, "report", script("service", service, "mapping", "fields"));

        assertThrows(RuntimeException.class, () -> project.migrate(3, 21, 0));
    }

    @Test
    void emptyActionControllerIsRemovedUnlessFilledOrAlone() {
        // Three objects cover three cases: a has an empty controller beside a button, b has a
        // controller with actions, and c has an empty controller alone.
        ClassMetadata controller = project.meta(ts("webbpm.ui_scripting", "ActionController"));
        ClassMetadata button = project.meta(ts("component.button", "Button"));
        Script empty = script("empty", controller);
        object(project.page, "a", empty, script("button-a", button));
        Script filled = script("filled", controller, "actions", "submit");
        object(project.page, "b", filled, script("button-b", button));
        Script alone = script("alone", controller);
        object(project.page, "c", alone);

        // Migrates from 3.39.0 to 3.40.0-SNAPSHOT.
        project.migrate(3, 40, 0);

        // Only the empty controller that shares its object with another script is expected to be
        // removed; a filled controller, or one that is the only script of its object, stays.
        assertTrue(empty.isRemoved());
        assertFalse(filled.isRemoved());
        assertFalse(alone.isRemoved());
    }

    @Test
    void autocompleteMovesIntoOneToManyAndReferencesFollow() {
        ClassMetadata autocomplete = project.meta(ts("component.field", "Autocomplete"));
        ClassMetadata oneToMany = project.meta(ts("component.field", "OneToManyAutocomplete"));
        ClassMetadata editor = project.meta(ts("component.editablegrid.editors", "AutocompleteGridEditor"));
        ClassMetadata oneToManyEditor = project.meta(ts("component.editablegrid.editors", "OneToManyAutocompleteGridEditor"));
        // Each object pairs an old script holding entity with an empty one-to-many script, and the
        // old value is expected to move into the new script.
        Script field = script("field-old", autocomplete, "entity", "client");
        Script oneToManyField = script("field-new", oneToMany);
        object(project.page, "field", field, oneToManyField);
        Script gridEditor = script("editor-old", editor, "entity", "order");
        Script oneToManyGridEditor = script("editor-new", oneToManyEditor);
        object(project.page, "editor", gridEditor, oneToManyGridEditor);
        // The stale object has no scripts. The button's references to it are never asserted, so
        // the test only requires that migrating with them does not throw.
        object(project.page, "stale");
        Script button = script("button", project.meta(ts("component.button", "Button")),
                "stale-field", new ObjectClassRef("stale", autocomplete.getClassRef()),
                "stale-editor", new ObjectClassRef("stale", editor.getClassRef()),
                "field", new ObjectClassRef("field", autocomplete.getClassRef()),
                "editor", new ObjectClassRef("editor", editor.getClassRef()));
        object(project.page, "button", button);

        // Migrates from 3.46.0 to 3.47.0-SNAPSHOT.
        project.migrate(3, 47, 0);

        assertEquals("client", oneToManyField.getProperties().getSimple("entity"));
        assertTrue(field.isRemoved());
        assertEquals("order", oneToManyGridEditor.getProperties().getSimple("entity"));
        assertTrue(gridEditor.isRemoved());
        // References keep their object id and switch class from the old class to the one-to-many
        // class; for example, field with Autocomplete becomes field with OneToManyAutocomplete.
        assertEquals(new ObjectClassRef("field", oneToMany.getClassRef()), button.getProperties().getSimple("field"));
        assertEquals(new ObjectClassRef("editor", oneToManyEditor.getClassRef()), button.getProperties().getSimple("editor"));
    }

    @Test
    void oneToManyAutocompleteWithoutAutocompleteThrows() {
        // Autocomplete metadata is registered, but no Autocomplete script sits beside the
        // one-to-many script, which is the case expected to throw.
        project.meta(ts("component.field", "Autocomplete"));
        object(project.page, "field", script("field-new", project.meta(ts("component.field", "OneToManyAutocomplete"))));

        assertThrows(RuntimeException.class, () -> project.migrate(3, 47, 0));
    }

    @Test
    void navigationScriptMovesIntoTheButton() {
        ClassMetadata navigation = project.meta(ts("component.navigation", "Navigation"));
        Script cancel = script("cancel", project.meta(ts("component.button", "CancelButton")));
        Script cancelNavigation = script("cancel-navigation", navigation, "navigateTo", "clients");
        object(project.page, "cancel", cancel, cancelNavigation);
        Script select = script("select", project.meta(ts("component.button", "SelectButton")));
        // The select navigation script is not kept in a variable, so only the property it hands to
        // the button is checked.
        object(project.page, "select", select, script("select-navigation", navigation, "navigateTo", "orders"));
        Script save = script("save", project.meta(ts("component.button", "SaveButton")));
        // The save object has two navigation scripts, and neither has navigateTo.
        object(project.page, "save", save, script("first", navigation), script("second", navigation));

        // Migrates from 3.110.0 to 3.111.0-SNAPSHOT.
        project.migrate(3, 111, 0);

        assertEquals("clients", cancel.getProperties().getSimple("navigateTo"));
        assertTrue(cancelNavigation.isRemoved());
        assertEquals("orders", select.getProperties().getSimple("navigateTo"));
        // With no navigateTo on either navigation script, the save button is expected not to gain
        // the key at all, not even with a null value.
        assertFalse(save.getProperties().containsKey("navigateTo"));
    }

    /**
     * These fields are filled only by signPlugins, which registers CadesPluginApi as a child of
     * SignPlugin.
     */
    private ClassMetadata signPlugin;
    private ClassMetadata cadesPlugin;

    private void signPlugins() {
        signPlugin = project.meta(ts("webbpm.electronic_sign.plugin_api", "SignPlugin"));
        cadesPlugin = project.meta(ts("webbpm.electronic_sign.plugin_api.crypto_pro", "CadesPluginApi"), signPlugin);
    }

    @Test
    void signButtonTakesItsPluginAndGivesAllowResignToTheRpc() {
        signPlugins();
        ClassMetadata signButton = project.meta(ts("webbpm.electronic_sign", "SignButton"));
        // The plugin field is typed by the base SignPlugin, while the page holds a script of the
        // subclass CadesPluginApi.
        signButton.addField("plugin", signPlugin);
        Script button = script("button", signButton, "allowResign", true);
        Script rpc = script("rpc", project.meta(java("ru.micord.webbpm.electronic_sign.rpc", "SignButtonRpcService")));
        Script plugin = script("plugin", cadesPlugin, "timeout", 30);
        object(project.page, "sign", button, rpc, plugin);

        // Migrates from 4.2.0 to 4.3.0-SNAPSHOT.
        project.migrate(4, 3, 0);

        // The rpc script is expected to hold exactly allowResign, moved from the button, and the
        // button in turn keeps only plugin.
        assertEquals(Set.of("allowResign"), rpc.getProperties().keySet());
        assertEquals(true, rpc.getProperties().getSimple("allowResign"));
        PropertyValue pluginValue = button.getProperty("plugin");
        // The plugin property is expected to name the concrete CadesPluginApi class and to carry
        // the old script's timeout of 30, an Integer, as complex content.
        assertEquals(cadesPlugin.getClassRef(), pluginValue.getImplRef());
        assertEquals(30, pluginValue.getComplex().getSimple("timeout"));
        // A hashAlgorithm is expected to appear even though the plugin script had only timeout.
        assertEquals("CP_GOST_3411_2012_256", pluginValue.getComplex().getSimple("hashAlgorithm"));
        assertEquals(Set.of("plugin"), button.getProperties().keySet());
        assertTrue(plugin.isRemoved());
    }

    @Test
    void signVerificationTakesItsPlugin() {
        signPlugins();
        ClassMetadata verification = project.meta(ts("webbpm.electronic_sign", "SignVerification"));
        verification.addField("plugin", signPlugin);
        Script check = script("check", verification);
        ClassMetadata jacarta = project.meta(ts("webbpm.electronic_sign.plugin_api.jacarta", "JacartaPluginApi"), signPlugin);
        Script plugin = script("plugin", jacarta, "timeout", 30);
        object(project.page, "verify", check, plugin);

        project.migrate(4, 3, 0);

        PropertyValue pluginValue = check.getProperty("plugin");
        assertEquals(jacarta.getClassRef(), pluginValue.getImplRef());
        // Unlike the CadesPluginApi case, the JacartaPluginApi value is expected not to be
        // complex, so the property is not expected to carry the script's timeout as complex
        // content.
        assertFalse(pluginValue.isComplex());
        assertTrue(plugin.isRemoved());
    }
}
