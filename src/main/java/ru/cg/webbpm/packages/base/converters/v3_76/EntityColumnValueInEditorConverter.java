/*
 * Fills in the missing schema and table names on the entity columns stored in a page object's
 * script properties. It walks each script's property values recursively, passing along the
 * enclosing value as the context. For each entity column with neither schema nor table, it asks
 * the entity accessor manager for the tables visible in that context and picks the one whose alias
 * equals the column's entity. It then swaps the value for a new column that carries that table's
 * schema and name.
 */
package ru.cg.webbpm.packages.base.converters.v3_76;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.modules.database.bean.QueryTable;
import ru.cg.webbpm.modules.database.bean.entity_graph.EntityColumn;
import ru.cg.webbpm.studio.database.api.EntityAccessorManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyContext;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

/**
 * Миграция для таблиц/колонок в редакторах
 * @see EntityColumn
 * @see EntityAccessorManager
 */
public class EntityColumnValueInEditorConverter implements PageObjectConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityColumnValueInEditorConverter.class);

	/**
	 * Supplies the candidate tables for a given page object, property context and value.
	 */
	private final EntityAccessorManager entityAccessorManager;

	public EntityColumnValueInEditorConverter(EntityAccessorManager entityAccessorManager) {
		this.entityAccessorManager = entityAccessorManager;
	}

	@Override
	public void convert(PageObject pageObject) {
		pageObject.getScripts().forEach(script -> convert(script, pageObject));
	}

	private void convert(Script script, PageObject pageObject) {
		// At top level the script itself serves as the property context.
		script.getProperties().values()
				.forEach(propertyValue -> convert(propertyValue, script, script, pageObject));
	}

	private void convert(PropertyValue propertyValue, PropertyContext propertyContext, Script script, PageObject pageObject) {
		if (propertyValue.isSimple() && propertyValue.getSimple() instanceof EntityColumn) {
			EntityColumn entityColumn = (EntityColumn) propertyValue.getSimple();

			// Skips the column if either part is already set. For example, schema "s" with a null
			// table is left unchanged.
			if (entityColumn.getSchema() != null || entityColumn.getTable() != null) {
				LOGGER.info("Entity column {} on script {} in page object {} was successfully converted. " +
								"Schema or table has already been set (schema = {}, table = {})",
						entityColumn.toString(), script.getId(), pageObject.getId(), entityColumn.getSchema(),
						entityColumn.getTable());
				return;
			}

			// If several tables share the alias, findAny may return any one of them.
			Optional<QueryTable> tableOptional = this.entityAccessorManager.getEntities(pageObject, propertyContext, propertyValue).stream()
					.filter(entity -> Objects.equals(entityColumn.getEntity(), entity.getAlias()))
					.findAny();

			// An unmatched alias aborts the whole conversion with an unchecked exception rather
			// than skipping the value.
			if (!tableOptional.isPresent()) {
				String error = String.format("Entity column %s on script %s in page object %s is impossible to convert. " +
								"There are no table with alias %s",
						entityColumn.toString(),
						script.getId(),
						pageObject.getId(),
						entityColumn.getEntity());
				throw new RuntimeException(error);
			}

			QueryTable table = tableOptional.get();
			// Keeps every other field of the old column and replaces only the schema and table.
			propertyValue.setSimple(new EntityColumn(table.getSchemaName(), table.getName(), entityColumn.getEntity(),
					entityColumn.getName(), entityColumn.getEnumTypeName(), entityColumn.getGraphProviderId(),
					entityColumn.getGraphProviderName()));
		}
		// Not an else branch, so every value is also checked for nested complex and array
		// children.
		if (propertyValue.isComplex()) {
			// Each child uses its parent value as its context.
			propertyValue.getComplex().values().forEach(childProperty -> convert(childProperty, propertyValue, script, pageObject));
		}
		if (propertyValue.isArray()) {
			propertyValue.getArray().forEach(arrayItem -> convert(arrayItem.getValue(), propertyValue, script, pageObject));
		}
	}
}
