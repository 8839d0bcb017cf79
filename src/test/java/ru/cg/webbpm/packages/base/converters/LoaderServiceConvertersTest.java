/*
 * Checks the 3.176.0 conversion of default value loading scripts. Loader and rpc scripts on the
 * form and filters objects, which have prototypes, are enabled again, while those on an object
 * without one stay disabled. The service of every DefaultValueLoaderRpcServiceV2 script gets the
 * Bpmn loader implementation whatever object it is on. A DefaultValueRpcService whose service is
 * DefaultValueByEntityGraphServiceV2 moves to its Bpmn counterpart, and other implementations
 * stay.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cg.webbpm.packages.base.converters.TestProject.attach;
import static ru.cg.webbpm.packages.base.converters.TestProject.complex;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class LoaderServiceConvertersTest {
    private final TestProject project = new TestProject();
    private final ClassMetadata loader = project.meta(ts("common.defaultvalue", "DefaultValueLoaderV2"));
    private final ClassMetadata rpc = project.meta(java("rpc.loading", "DefaultValueLoaderRpcServiceV2"));

    /**
     * Wraps an empty complex value with the given implementation ref, the shape of the rpc
     * scripts' "service" property.
     */
    private static PropertyValue service(ClassRef implementation) {
        PropertyValue service = complex();
        service.setImplRef(implementation);
        return service;
    }

    /**
     * Returns the loader script and an rpc script with an empty "service", both disabled. Ids are
     * prefixed with the object id so each object's pair is distinct.
     */
    private Script[] disabledLoaderScripts(String objectId) {
        Script[] scripts = {script(objectId + "-loader", loader), script(objectId + "-rpc", rpc, "service", complex())};
        Stream.of(scripts).forEach(script -> script.setEnabled(false));
        return scripts;
    }

    @Test
    void formLoaderScriptsAreEnabledAndTheServiceBecomesBpmn() {
        // A prototype object built in place; the form object's prototype is set to this object.
        PageObject formComponent = new PageObject.PageObjectBuilder().id("form-component").name("Form").build();
        Script[] form = disabledLoaderScripts("form");
        attach(project.page, new PageObject.PageObjectBuilder().id("form").prototype(formComponent).scripts(List.of(form)).build());
        Script[] filters = disabledLoaderScripts("filters");
        // This object has only a prototype id and no prototype object.
        attach(project.page, new PageObject.PageObjectBuilder().id("filters")
                .prototypeId("5f9c58f8-9ee1-4df3-b93c-e48534e798db").scripts(List.of(filters)).build());
        // No prototype at all, so its scripts must stay disabled.
        Script[] other = disabledLoaderScripts("other");
        object(project.page, "other", other);

        project.migrate(3, 176, 0);

        assertTrue(Stream.of(form[0], form[1], filters[0], filters[1]).allMatch(Script::isEnabled));
        assertFalse(other[0].isEnabled() || other[1].isEnabled());
        // Even the rpc script on the object without a prototype gets the Bpmn service, though its
        // service started with no implementation ref.
        ClassRef bpmnService = java("service.loading", "BpmnDefaultValueLoaderServiceImpl");
        assertEquals(List.of(bpmnService, bpmnService, bpmnService),
                Stream.of(form[1], filters[1], other[1]).map(script -> script.getProperty("service").getImplRef()).toList());
    }

    /**
     * Only the entity graph service is swapped; the query service keeps its implementation.
     */
    @Test
    void entityGraphDefaultValueServiceBecomesBpmn() {
        ClassMetadata valueRpc = project.meta(java("rpc.loading", "DefaultValueRpcService"));
        Script byGraph = script("by-graph", valueRpc, "service", service(java("service.loading", "DefaultValueByEntityGraphServiceV2")));
        Script byQuery = script("by-query", valueRpc, "service", service(java("service.loading", "DefaultValueByQueryService")));
        object(project.page, "form", byGraph);
        object(project.page, "filters", byQuery);

        project.migrate(3, 176, 0);

        assertEquals(java("service.loading", "BpmnDefaultValueByEntityGraphServiceV2"), byGraph.getProperty("service").getImplRef());
        assertEquals(java("service.loading", "DefaultValueByQueryService"), byQuery.getProperty("service").getImplRef());
    }
}
