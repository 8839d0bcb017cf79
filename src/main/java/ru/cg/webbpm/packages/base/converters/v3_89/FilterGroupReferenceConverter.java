/*
 * Moves the Filterable references held by a page object's FilterGroup script into the
 * FilterableReference field of its FilterGroupReference script. The constructor stores a flag from
 * MetadataUtils over the four class refs, and when it is set convert does nothing. Otherwise
 * convert finds both scripts and resolves each referenced page object to its FilterableReference
 * script. It then writes an ObjectClassRef to that object into the reference field and clears the
 * source value. A missing required script or referenced object stops the migration with a
 * RuntimeException.
 */
package ru.cg.webbpm.packages.base.converters.v3_89;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property.ObjectClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.util.PageObjectSearchUtils;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Миграция для FilterGroupReference
 */
public class FilterGroupReferenceConverter implements PageObjectConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterGroupReferenceConverter.class);
	private static final ClassRef FILTER_GROUP_CLASS_REF = ClassRef.ts("component.container", "FilterGroup");
	private static final ClassRef FILTER_GROUP_REFERENCE_CLASS_REF = ClassRef.java("model.filter", "FilterGroupReference");
	private static final ClassRef FILTERABLE_CLASS_REF = ClassRef.ts("common", "Filterable");
	private static final ClassRef FILTERABLE_REFERENCE_CLASS_REF = ClassRef.java("model.filter", "FilterableReference");

	private final MetadataManager metadataManager;
	/**
	 * Set once in the constructor; when true, convert returns at once for every page object.
	 */
	private final boolean outdatedClassRef;

	public FilterGroupReferenceConverter(MetadataManager metadataManager) {
		this.metadataManager = metadataManager;
		ClassRef[] classRefs = {FILTER_GROUP_CLASS_REF, FILTER_GROUP_REFERENCE_CLASS_REF, FILTERABLE_CLASS_REF, FILTERABLE_REFERENCE_CLASS_REF};
		this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
	}

	@Override
	public void convert(PageObject pageObject) {
		if (outdatedClassRef) {
			// нужных скриптов нет в метаданных, мигрировать нечего
			return;
		}
		// Exact class-ref match: only a script whose class is exactly FilterGroup or
		// FilterGroupReference is found, unlike the inherited lookups used below.
		Optional<Script> filterGroupScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, FILTER_GROUP_CLASS_REF);
		Optional<Script> filterGroupReferenceScriptOptional = PageObjectUtils.getScriptWithExactClassRef(pageObject, FILTER_GROUP_REFERENCE_CLASS_REF);

		if (!filterGroupScriptOptional.isPresent()) {
			// не используется FilterGroup, мигрировать не нужно
			return;
		}
		Script filterGroupScript = filterGroupScriptOptional.get();
		// A page with FilterGroup but no FilterGroupReference script counts as broken and aborts
		// the conversion.
		if (!filterGroupReferenceScriptOptional.isPresent()) {
			throw new RuntimeException("FilterGroupReference script must present. Page object id = " + pageObject.getId());
		}
		Script filterGroupReferenceScript = filterGroupReferenceScriptOptional.get();

		// нужно получить все value объекта FilterGroup, имплементящие интерфейс Filterable
		List<PropertyValue> propertyValues = ScriptUtils.getPropertyValuesWithInheritedRef(filterGroupScript, FILTERABLE_CLASS_REF, metadataManager);
		if (propertyValues.isEmpty()) {
			// не нужно мигрировать FilterGroup
			return;
		}

		for (PropertyValue fromPropertyValue : propertyValues) {
			// перебираем все value объекта FilterGroup, имплементящие интерфейс Filterable
			ObjectClassRef ref = (ObjectClassRef) fromPropertyValue.getSimple();
			if (ref == null) {
				continue;
			}
			// The stored object id is resolved relative to this page object, and the referenced
			// object must exist.
			Optional<PageObject> pageObjectRefOptional = PageObjectSearchUtils.findRelativeObject(pageObject, ref.getObjectId());
			if (!pageObjectRefOptional.isPresent()) {
				throw new RuntimeException("Page object reference " + ref.getObjectId() + "must present. Page object " + pageObject.getId());
			}
			PageObject pageObjectRef = pageObjectRefOptional.get();

			// получаем скрипт FilterableReference объекта value
			Optional<Script> filterableReferenceScriptOptional = PageObjectUtils.getScriptWithInheritedClassRef(pageObjectRef, FILTERABLE_REFERENCE_CLASS_REF, metadataManager);
			if (!filterableReferenceScriptOptional.isPresent()) {
				throw new RuntimeException("FilterableReference script must present. Page object ref id = " + pageObjectRef.getId());
			}
			Script filterableReferenceScript = filterableReferenceScriptOptional.get();

			// The target is any field of FilterGroupReference whose type is FilterableReference or
			// a subtype. It is looked up anew on every iteration.
			FieldMetadata referenceFieldMetadata = metadataManager
					.getMetadata(FILTER_GROUP_REFERENCE_CLASS_REF)
					.getFields()
					.stream()
					.filter(fieldMetadata -> fieldMetadata.getType().isMeOrParent(FILTERABLE_REFERENCE_CLASS_REF))
					.findAny().orElseThrow(() -> new RuntimeException("FilterableReference field metadata must present on script " + FILTER_GROUP_REFERENCE_CLASS_REF));

			PropertyValue toPropertyValue = filterGroupReferenceScript
					.getProperties()
					.getOrEmpty(referenceFieldMetadata);
			// If the target field already holds a reference, this source value is left in place on
			// FilterGroup. So once one value has been moved, later values with the same target
			// stay where they are.
			if (toPropertyValue.getSimple() != null) {
				continue;
			}
			// The new reference points to the same object id but takes the class ref of that
			// object's FilterableReference script in place of the Filterable one.
			toPropertyValue.setSimple(new ObjectClassRef(ref.getObjectId(), filterableReferenceScript.getClassRef()));
			filterGroupReferenceScript.getProperties().put(referenceFieldMetadata.getName(), toPropertyValue);

			// удаляем value из объекта FilterGroup
			fromPropertyValue.setSimple(null);

		}

		// Logged after the loop even when every value was skipped.
		LOGGER.info("Page object {} was successfully converted. FilterGroup references was migrated.", pageObject.getId());
	}
}
