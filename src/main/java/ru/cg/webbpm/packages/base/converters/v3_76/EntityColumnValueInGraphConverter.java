/*
 * Rewrites the column references inside entity graph properties of a script so that each column
 * carries the schema and table of the graph node its entity name maps to. convert finds the graph
 * values, then walks the graph's condition group, nodes and binding matrix. Each path ends in
 * convertEntityColumn, and the new columns are set back onto the graph objects in place.
 */
package ru.cg.webbpm.packages.base.converters.v3_76;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultEntityGraph;
import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultGraphBinding;
import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultGraphNode;
import ru.cg.webbpm.modules.database.bean.entity_graph.EntityColumn;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.Condition;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.ScriptConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

/**
 * Миграция для таблиц/колонок в Entity Graph
 * @see ru.cg.webbpm.modules.database.bean.entity_graph.DefaultEntityGraph
 */
public class EntityColumnValueInGraphConverter implements ScriptConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityColumnValueInGraphConverter.class);
	/**
	 * Matched against each property's declared field type to pick out the graph-valued properties.
	 */
	private static final ClassRef GRAPH_CLASS_REF = ClassRef.java("ru.cg.webbpm.modules.database.bean.entity_graph", "DefaultEntityGraph");

	@Override
	public void convert(Script script) {
		List<PropertyValue> propertyValues = ScriptUtils.getPropertyValues(script,
				candidate -> {
					ClassRef classRef = candidate.getFieldMetadata() != null && candidate.getFieldMetadata().getType() != null
							? candidate.getFieldMetadata().getType().getClassRef() : null;
					return Objects.equals(classRef, GRAPH_CLASS_REF);
				});
		if (propertyValues.isEmpty()) {
			return;
		}

		for (PropertyValue propertyValue : propertyValues) {
			DefaultEntityGraph graph = (DefaultEntityGraph) propertyValue.getSimple();

			convertConditionGroup(graph.getConditionGroup(), graph.getNodesByEntityNames());

			// Converting the same node more than once does no harm: each column is rebuilt from
			// the node looked up by its entity name, so a later pass yields the same schema and
			// table again.
			for (DefaultGraphNode node : graph.getNodes()) {
				convertNode(node, graph.getNodesByEntityNames());
			}
			for (DefaultGraphNode node : graph.getNodesByEntityNames().values()) {
				convertNode(node, graph.getNodesByEntityNames());
			}
			// The matrix is read as square, with one row and one column per node. A null cell
			// means there is no binding between nodes i and j.
			for (int i = 0; i < graph.getNodes().size(); i++) {
				convertNode(graph.getNodeByIndex(i), graph.getNodesByEntityNames());
				for (int j = 0; j < graph.getNodes().size(); j++) {
					convertBinding(graph.getMatrix()[i][j], graph.getNodesByEntityNames());
				}
			}
		}

		LOGGER.info("Graph on script {} was successfully converted. ", script.getId());
	}

	private void convertBinding(DefaultGraphBinding binding, Map<String, DefaultGraphNode> mapping) {
		if (binding == null) {
			return;
		}

		// Both column arrays are replaced by new arrays rather than edited element by element.
		EntityColumn[] refOnColumns = Arrays.stream(binding.getRefOnColumns())
				.map(entityColumn -> convertEntityColumn(entityColumn, mapping))
				.toArray(EntityColumn[]::new);
		binding.setRefOnColumns(refOnColumns);

		EntityColumn[] refToColumns = Arrays.stream(binding.getRefToColumns())
				.map(entityColumn -> convertEntityColumn(entityColumn, mapping))
				.toArray(EntityColumn[]::new);
		binding.setRefToColumns(refToColumns);

		convertConditionGroup(binding.getConditionGroup(), mapping);
	}

	private void convertNode(DefaultGraphNode node, Map<String, DefaultGraphNode> mapping) {
		if (node == null) {
			return;
		}

		convertConditionGroup(node.getConditionGroup(), mapping);
	}

	private void convertConditionGroup(ConditionGroup conditionGroup, Map<String, DefaultGraphNode> mapping) {
		if (conditionGroup == null) {
			return;
		}

		// Nested groups are walked recursively before this group's own conditions, so every
		// condition at any depth is reached.
		conditionGroup.getGroups().forEach(group -> convertConditionGroup(group, mapping));
		conditionGroup.getConditions().forEach(condition -> convertCondition(condition, mapping));
	}

	private void convertCondition(Condition condition, Map<String, DefaultGraphNode> mapping) {
		if (condition == null) {
			return;
		}

		EntityColumn entityColumn = convertEntityColumn(condition.getColumn(), mapping);
		condition.setColumn(entityColumn);
	}

	/**
	 * Looks up the node by the column's entity name and copies every other field unchanged. For
	 * example, entity order mapped to a node with schema public and table orders gives a column in
	 * public.orders with the same name, enum type and provider fields.
	 */
	private EntityColumn convertEntityColumn(EntityColumn entityColumn, Map<String, DefaultGraphNode> mapping) {
		DefaultGraphNode node = mapping.get(entityColumn.getEntity());
		return new EntityColumn(node.getSchemaName(), node.getTableName(), entityColumn.getEntity(), entityColumn.getName(),
				entityColumn.getEnumTypeName(), entityColumn.getGraphProviderId(), entityColumn.getGraphProviderName());
	}
}
