/*
 * Migrates grid page objects by moving selection settings from a script inheriting
 * SelectableBaseGrid onto the script inheriting BaseGrid. The constructor runs the metadata check
 * once, and convert does nothing when that check returned true. Both scripts are looked up through
 * the metadata manager, so subclasses also match. A grid with no selectable script gets a
 * multiselectable property set to false, and a selectable script with no grid is an error. When
 * both exist, the multiselectable and checkboxColumn values are copied across.
 */
package ru.cg.webbpm.packages.base.converters.v3_21;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class SelectableGridConverter implements PageObjectConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SelectableGridConverter.class);
  private static final ClassRef SELECTABLE_CLASS_REF = ClassRef.ts("component", "SelectableBaseGrid");
  private static final ClassRef GRID_CLASS_REF = ClassRef.ts("component", "BaseGrid");
  private static final ClassRef BOOLEAN_CLASS_REF = ClassRef.ts("", "boolean");
  private static final String MULTISELECTABLE_KEY = "multiselectable";
  private static final String CHECKBOX_COLUMN_KEY = "checkboxColumn";

  private final MetadataManager metadataManager;
  /**
   * Computed once in the constructor from the three class refs; when true, convert returns at once
   * for every page object.
   */
  private final boolean outdatedClassRef;

  public SelectableGridConverter(final MetadataManager metadataManager) {
    this.metadataManager = metadataManager;
    ClassRef[] classRefs = {BOOLEAN_CLASS_REF, GRID_CLASS_REF, SELECTABLE_CLASS_REF};
    outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
  }

  @Override
  public void convert(PageObject pageObject) {
    if (outdatedClassRef) {
      return;
    }

    Optional<Script> selectableScriptOptional = PageObjectUtils
        .getScriptWithInheritedClassRef(pageObject, SELECTABLE_CLASS_REF, metadataManager);

    Optional<Script> gridScriptOptional = PageObjectUtils
        .getScriptWithInheritedClassRef(pageObject, GRID_CLASS_REF, metadataManager);

    // Objects with neither script are left untouched.
    if (!selectableScriptOptional.isPresent() && !gridScriptOptional.isPresent()) {
      return;
    }

    if (!selectableScriptOptional.isPresent()) {
      Script gridScript = gridScriptOptional.get();

      // The grid has no selectable counterpart, so a multiselectable field is built from metadata
      // with boolean as its type and BaseGrid as its declaring class, then stored under that key
      // in the grid's properties.
      FieldMetadata multiselectableFieldMetadata = new FieldMetadata();
      multiselectableFieldMetadata.setName(MULTISELECTABLE_KEY);
      multiselectableFieldMetadata.setType(metadataManager.getMetadata(BOOLEAN_CLASS_REF));
      multiselectableFieldMetadata.setDeclaringClass(metadataManager.getMetadata(GRID_CLASS_REF));
      PropertyValue gridMultiselectableProperty = PropertyValue.simple(false, multiselectableFieldMetadata, null);
      gridScript.getProperties().put(MULTISELECTABLE_KEY, gridMultiselectableProperty);

      gridMultiselectableProperty.setSimple(false);
      LOGGER.info(
          "Page object {} was successfully converted. There wasn't any selectable script, so multiselectable property was set as false.",
          pageObject.getId());
      return;
    }

    // A selectable script with no grid is treated as a broken page object; the exception message
    // carries the object's id so the failing object can be found.
    if (!gridScriptOptional.isPresent()) {
      throw new RuntimeException("Grid script must present. Page object " + pageObject.getId());
    }

    Script selectableScript = selectableScriptOptional.get();

    PropertyValue selectableMultiselectableProperty = selectableScript.getProperties()
        .getOrEmpty(MULTISELECTABLE_KEY);

    PropertyValue selectableCheckboxColumnProperty = selectableScript.getProperties()
        .getOrEmpty(CHECKBOX_COLUMN_KEY);

    Script gridScript = gridScriptOptional.get();

    PropertyValue gridMultiselectableProperty = gridScript.getProperties()
        .getOrEmpty(MULTISELECTABLE_KEY);

    PropertyValue gridCheckboxColumnProperty = gridScript.getProperties()
        .getOrEmpty(CHECKBOX_COLUMN_KEY);

    // Only the simple values are copied: the grid's multiselectable and checkboxColumn take
    // whatever the selectable script held, so a selectable script with multiselectable true leaves
    // the grid with true.
    gridMultiselectableProperty.setSimple(selectableMultiselectableProperty.getSimple());
    gridCheckboxColumnProperty.setSimple(selectableCheckboxColumnProperty.getSimple());

    LOGGER.info(
        "Page object {} was successfully converted. Selectable script properties was migrated to grid script.",
        pageObject.getId());
  }
}
