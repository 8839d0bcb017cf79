/*
 * Copies the mapping and template properties from a page object's FormReportingButtonServiceImpl
 * script into its ReportParametersToFormMapping script, filling only the properties the target
 * lacks. The constructor decides once, from the metadata manager, whether conversion runs at all.
 * convert then finds both scripts, fails when only the reporting script is present, and logs each
 * property it copies.
 */
package ru.cg.webbpm.packages.base.converters.v3_21;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

@SuppressWarnings("ALL")
public class ReportParametersConverter implements PageObjectConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(ReportParametersConverter.class);
  private static final ClassRef REPORT_PARAMETERS_TO_FORM_MAPPING = ClassRef.java(
      "property.reporting", "ReportParametersToFormMapping");

  private static final ClassRef FORM_REPORTING_BUTTON_SERVICE_IMPL = ClassRef.java(
      "service.button.reporting", "FormReportingButtonServiceImpl");

  private static final String MAPPING_FIELD_NAME = "mapping";
  private static final String TEMPLATE_FIELD_NAME = "template";

  /**
   * Computed once per converter by MetadataUtils over both class refs; when true, every convert
   * call returns immediately.
   */
  private final boolean outdatedClassRef;

  public ReportParametersConverter(MetadataManager metadataManager) {
    ClassRef[] classRefs = {
        FORM_REPORTING_BUTTON_SERVICE_IMPL,
        REPORT_PARAMETERS_TO_FORM_MAPPING
    };
    this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
  }

  @Override
  public void convert(PageObject object) {
    if (outdatedClassRef) {
      return;
    }
    // Because of findAny, an arbitrary one of several matching scripts is used as the source.
    Script reportingScript = object.getScripts().stream()
        .filter(script -> script.getClassRef().equals(FORM_REPORTING_BUTTON_SERVICE_IMPL))
        .findAny()
        .orElse(null);
    if (reportingScript == null) {
      return; // Nothing to convert without the reporting button script.
    }

    Script newMappingScript = object.getScripts().stream()
        .filter(script -> script.getClassRef().equals(REPORT_PARAMETERS_TO_FORM_MAPPING))
        .findAny()
        .orElse(null);
    if (newMappingScript == null) {
      // Having the reporting script without the mapping script is an error that aborts this page
      // object's conversion and puts the page object's name in the message.
      throw new RuntimeException(String.format(
          "Unable to convert page object id %s, %s isn't found",
          object.getName(), REPORT_PARAMETERS_TO_FORM_MAPPING
      ));
    }

    // Копирование данных из старого маппинга в новый (если нужно)

    PropertyValue oldMapping = reportingScript.getProperty(MAPPING_FIELD_NAME);
    PropertyValue newMapping = newMappingScript.getProperty(MAPPING_FIELD_NAME);
    // A mapping already set on the new script is never overwritten; otherwise the old value is put
    // exactly as getProperty returned it, with no null check.
    if (newMapping == null) {
      newMappingScript.getProperties().put(MAPPING_FIELD_NAME, oldMapping);
      LOGGER.info("Mapping has been copied in object name: {} id: {}", object.getName(), object.getId());
    }

    // Копирование данных из старого шаблона в новый (если нужно)

    PropertyValue oldTemplate = reportingScript.getProperty(TEMPLATE_FIELD_NAME);
    PropertyValue newTemplate = newMappingScript.getProperty(TEMPLATE_FIELD_NAME);
    // The template is handled independently of the mapping, so a page object can have its template
    // copied while keeping its own mapping, or the reverse.
    if (newTemplate == null) {
      newMappingScript.getProperties().put(TEMPLATE_FIELD_NAME, oldTemplate);
      LOGGER.info("Template has been copied in object name: {} id: {}", object.getName(), object.getId());
    }
  }
}
