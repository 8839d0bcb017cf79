/*
 * Rewrites each reference to a SelectableBaseGrid-derived script on a page object so that it names
 * the class of the referenced object's BaseGrid-derived script instead. Properties are gathered
 * with inheritance resolved through the metadata manager. Each referenced object is looked up
 * relative to this page object, and its grid script supplies the new class ref. A missing object
 * or grid script aborts the conversion with a RuntimeException.
 */
package ru.cg.webbpm.packages.base.converters.v3_21;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.util.PageObjectSearchUtils;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class SelectableGridRefConverter implements PageObjectConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SelectableGridRefConverter.class);
  private static final ClassRef SELECTABLE_CLASS_REF = ClassRef.ts("component", "SelectableBaseGrid");
  private static final ClassRef GRID_CLASS_REF = ClassRef.ts("component", "BaseGrid");

  private final MetadataManager metadataManager;
  /**
   * Set once in the constructor; when true, convert does nothing.
   */
  private final boolean outdatedClassRef;

  public SelectableGridRefConverter(final MetadataManager metadataManager) {
    this.metadataManager = metadataManager;
    ClassRef[] classRefs = {GRID_CLASS_REF, SELECTABLE_CLASS_REF};
    outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
  }

  @Override
  public void convert(PageObject pageObject) {
    if (outdatedClassRef) {
      return;
    }
    List<PropertyValue> propertyValues = PageObjectUtils
        .getPropertyValuesWithInheritedRef(pageObject, SELECTABLE_CLASS_REF, metadataManager);

    if (propertyValues.isEmpty()) {
      return;
    }

    for (PropertyValue propertyValue : propertyValues) {
      // The cast expects every collected value to hold an ObjectClassRef as its simple value.
      ObjectClassRef ref = (ObjectClassRef) propertyValue.getSimple();

      Optional<PageObject> pageObjectRefOptional = PageObjectSearchUtils.findRelativeObject(pageObject, ref.getObjectId());
      if (!pageObjectRefOptional.isPresent()) {
        // Conversion stops at the first unresolved reference, and values already rewritten earlier
        // in the loop stay changed.
        throw new RuntimeException("Page object reference " + ref.getObjectId() + " must present. Page object " + pageObject.getId());
      }

      PageObject pageObjectRef = pageObjectRefOptional.get();

      Optional<Script> gridScriptOptional = PageObjectUtils
          .getScriptWithInheritedClassRef(pageObjectRef, GRID_CLASS_REF, metadataManager);
      if (!gridScriptOptional.isPresent()) {
        throw new RuntimeException("Grid script must present. Page object " + pageObjectRef.getId());
      }

      Script gridScript = gridScriptOptional.get();

      // The object id is kept and only the class ref changes: a ref to object X typed as
      // SelectableBaseGrid becomes a ref to X typed with the class ref of X's grid script.
      propertyValue.setSimple(new ObjectClassRef(ref.getObjectId(), gridScript.getClassRef()));
    }

    // This is logged only when at least one value was found, since an empty list returns earlier.
    LOGGER.info("Page object {} was successfully converted. Selectable script references was migrated.", pageObject.getId());
  }
}
