/*
 * Migrates page objects that use the default value loader. When the object's prototype id or
 * prototype name is in the fixed sets, it enables the loader script and the RPC service script, if
 * they are present. Then, for every object that has the RPC service script, it points that
 * script's service property at the BPMN loader implementation.
 */
package ru.cg.webbpm.packages.base.converters.v3_176;

import java.util.Set;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;

public class DefaultValueLoaderServiceConverter implements PageObjectConverter {
  private static final ClassRef CONTAINER_LOADER_REF = ClassRef.ts("common.defaultvalue", "DefaultValueLoaderV2");
  private static final ClassRef CONTAINER_DEF_VAL_RPC_CLASS_REF = ClassRef.java("rpc.loading", "DefaultValueLoaderRpcServiceV2");
  private final ClassRef BPMN_IMPL_REF = ClassRef.java("service.loading", "BpmnDefaultValueLoaderServiceImpl");
  private final Set<String> PROTOTYPE_NAMES = Set.of("Form", "FilterGroup");
  private final Set<String> PROTOTYPE_IDS = Set.of(
          "5a326846-16ae-42c1-bad7-cb8c89c5339f",
          "5f9c58f8-9ee1-4df3-b93c-e48534e798db"
  );
  private final String PROP_NAME = "service";

  @Override
  public void convert(PageObject object) {
    // Each null check runs before contains because sets built by Set.of throw NullPointerException
    // on contains(null); an object with no matching id or name skips enabling.
    if (
        (object.getPrototypeId() != null && PROTOTYPE_IDS.contains(object.getPrototypeId())) ||
        (object.getPrototype() != null && PROTOTYPE_NAMES.contains(object.getPrototype().getName()))
    ) {
      object.getScript(CONTAINER_LOADER_REF).ifPresent(s -> s.setEnabled(true));
      object.getScript(CONTAINER_DEF_VAL_RPC_CLASS_REF).ifPresent(s -> s.setEnabled(true));
    }
    // This runs whether or not the prototype matched above, so every object with the RPC script
    // gets its service implementation rebound.
    object.getScript(CONTAINER_DEF_VAL_RPC_CLASS_REF).ifPresent(s -> {
      s.getProperty(PROP_NAME).setImplRef(BPMN_IMPL_REF);
    });
  }
}
