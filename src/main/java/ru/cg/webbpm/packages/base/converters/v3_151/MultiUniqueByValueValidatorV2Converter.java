/*
 * Migrates a page object's MultiUniqueByValueValidatorV2 script by filling its logicalOperation
 * property with "AND" when that property is null.
 */
package ru.cg.webbpm.packages.base.converters.v3_151;

import java.util.Optional;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;

public class MultiUniqueByValueValidatorV2Converter implements PageObjectConverter {
  private static final ClassRef CLASS_REF = ClassRef.ts(
      "component.complex.editableonetomany.validation", "MultiUniqueByValueValidatorV2");
  private static final String LOGIC_OPERATION = "logicalOperation";

  @Override
  public void convert(PageObject object) {
    Optional<Script> scriptOptional = object.getScript(CLASS_REF);
    // Both conditions must hold, so a page object without the script, or a script whose
    // logicalOperation is already set to any operation, is left unchanged.
    if (scriptOptional.isPresent() && scriptOptional.get().getProperty(LOGIC_OPERATION) == null) {
      scriptOptional.get().getProperties().put(LOGIC_OPERATION, "AND");
      return;
    }
  }
}
