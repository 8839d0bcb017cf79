package ru.cg.webbpm.packages.base.converters.v3_192;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.util.PageObjectSearchUtils;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Renames ActionControllerV2 bindings from clickEvent to successActionEvent when the bound object
 * has an AbstractButton script.
 */
public class ClickEventToSuccessActionEventConverter implements PageObjectConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClickEventToSuccessActionEventConverter.class);

  private static final ClassRef ABSTRACT_BUTTON_CLASS_REF = ClassRef.ts("component.button", "AbstractButton");
  private static final ClassRef ACV2_CLASS_REF = ClassRef.ts("webbpm.ui_scripting.v2", "ActionControllerV2");
  private static final String SUCCESS_ACTION_EVENT = "successActionEvent";
  private static final String CLICK_EVENT = "clickEvent";

  private final MetadataManager metadataManager;
  private final boolean outdatedClassRef;

  /**
   * The flag is computed once per converter instance. When it is set, convert leaves every page
   * object untouched.
   */
  public ClickEventToSuccessActionEventConverter(final MetadataManager metadataManager) {
    this.metadataManager = metadataManager;
    ClassRef[] classRefs = {ABSTRACT_BUTTON_CLASS_REF};
    outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
  }

  @Override
  public void convert(PageObject pageObject) {
    if (outdatedClassRef) {
      return;
    }

    // Objects without an ActionControllerV2 script, as resolved through metadata, are left
    // unchanged.
    Optional<Script> acV2Optional = PageObjectUtils.getScriptWithInheritedClassRef(pageObject, ACV2_CLASS_REF, metadataManager);
    if (acV2Optional.isEmpty()) {
      return;
    }

    // Each null check guards the next get call. The instanceof test is what lets
    // objectRefInheritedFromAbstractButton cast behavior to ObjectClassRef. Only entries whose
    // propertyName is exactly clickEvent and whose behavior points at a button are collected.
    List<PropertyValue> propertyValues = ScriptUtils.getComplexPropertyValues(acV2Optional.get(),
        propertyValue -> propertyValue.getComplex() != null
            && propertyValue.getComplex().get("behavior") != null
            && propertyValue.getComplex().get("behavior").getSimple() instanceof ObjectClassRef
            && propertyValue.getComplex().get("propertyName") != null
            && propertyValue.getComplex().get("propertyName").getSimple() != null
            && propertyValue.getComplex().get("propertyName").getSimple().equals(CLICK_EVENT)
            && objectRefInheritedFromAbstractButton(pageObject, propertyValue));

    if (!propertyValues.isEmpty()) {
      propertyValues.forEach(propertyValue -> {
        PropertyValue propertyNameValue = propertyValue.getComplex().get("propertyName");
        // Only the property name changes. The behavior reference and other keys of the entry stay
        // as they are.
        if (propertyNameValue.getSimple().equals(CLICK_EVENT)) {
          propertyNameValue.setSimple(SUCCESS_ACTION_EVENT);
        }
      });
    }
  }

  /**
   * Looks up the behavior's object id relative to pageObject. It returns false when that object is
   * not found or has no AbstractButton script. The cast assumes the caller already checked the
   * type.
   */
  @SuppressWarnings("ConstantConditions")
  private boolean objectRefInheritedFromAbstractButton(PageObject pageObject, PropertyValue propertyValue) {
    Optional<PageObject> pageObjectRefOptional = PageObjectSearchUtils
        .findRelativeObject(pageObject, ((ObjectClassRef) propertyValue
            .getComplex().get("behavior").getSimple()).getObjectId());
    if (pageObjectRefOptional.isEmpty()) {
      return false;
    }
    PageObject pageObjectRef = pageObjectRefOptional.get();
    Optional<Script> abstractButtonScriptOptional = PageObjectUtils
        .getScriptWithInheritedClassRef(pageObjectRef, ABSTRACT_BUTTON_CLASS_REF, metadataManager);
    return abstractButtonScriptOptional.isPresent();
  }
}
