/*
 * Repoints the service property of every script on a page object from the
 * DefaultValueByEntityGraphServiceV2 implementation to BpmnDefaultValueByEntityGraphServiceV2, in
 * place.
 */
package ru.cg.webbpm.packages.base.converters.v3_176;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;

public class DefaultValueByEntityGraphServiceV2Converter implements PageObjectConverter {
  private final ClassRef IMPL_REF = ClassRef.java(
          "service.loading",
          "DefaultValueByEntityGraphServiceV2"
  );

  private final ClassRef BPMN_IMPL_REF = ClassRef.java(
          "service.loading",
          "BpmnDefaultValueByEntityGraphServiceV2"
  );

  private final String PROP_NAME = "service";

  @Override
  public void convert(PageObject object) {
    // Scripts with no service property, with a service that has no implementation ref, or with any
    // other implementation are skipped, so a second run changes nothing more; only the impl ref of
    // a matching property is replaced.
    object.getScripts().stream()
            .filter(s -> s.getProperty(PROP_NAME) != null
                    && s.getProperty(PROP_NAME).getImplRef() != null
                    && s.getProperty(PROP_NAME).getImplRef().equals(IMPL_REF))
            .forEach(s -> {
              s.getProperty(PROP_NAME).setImplRef(BPMN_IMPL_REF);
            });
  }
}
