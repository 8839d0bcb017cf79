/*
 * Checks the converters that fill schema and table into entity columns held by page scripts, and
 * the one that rewrites runtime CURRENT_DATE condition values. Each test builds a fresh
 * TestProject and places scripts on its page with the object and script helpers. It then runs
 * project.migrate with a three-part version and asserts on the very objects it built, since the
 * run changes columns and conditions in place or replaces property values. A column takes its
 * schema and table from the graph node whose key equals its entity name, and a column on a script
 * with no graph holding its entity makes the run throw.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultEntityGraph;
import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultGraphBinding;
import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultGraphNode;
import ru.cg.webbpm.modules.database.bean.entity_graph.EntityColumn;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.Condition;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.cg.webbpm.packages.base.converters.TestProject.array;
import static ru.cg.webbpm.packages.base.converters.TestProject.complex;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;

class EntityGraphConvertersTest {
    private final TestProject project = new TestProject();
    /**
     * Metadata of the one script type every test here uses; the third test also adds a graph field
     * to it.
     */
    private final ClassMetadata service = project.meta(java("service", "FormService"));

    /**
     * Leaves the first two constructor arguments null. The assertions show these are the schema
     * and table the converter fills, giving toString values such as "crm.clients client.name".
     */
    private static EntityColumn column(String entity, String name) {
        return new EntityColumn(null, null, entity, name);
    }

    /**
     * List.of copies the varargs conditions and throws on a null one, so every group built here
     * holds only non-null conditions.
     */
    private static ConditionGroup group(List<ConditionGroup> groups, Condition... conditions) {
        return new ConditionGroup(groups, List.of(conditions));
    }

    /**
     * An editor column inside the "columns" array takes its schema and table from the script's own
     * "graph" property.
     */
    @Test
    void editorEntityColumnGetsSchemaAndTableFromTheObjectsGraph() {
        // One node keyed "client", in schema crm and table clients, with no node condition.
        DefaultEntityGraph graph = new DefaultEntityGraph(Map.of("client", new DefaultGraphNode("crm", "clients", null)), null);
        // Already has schema and table and sits in the plain "key" property, not in an array; the
        // last assertion checks "key" still equals this column afterwards.
        EntityColumn set = new EntityColumn("old", "people", "client", "id");
        Script form = script("form-service", service, "graph", graph,
                "columns", array(PropertyValue.simple(column("client", "name"), null, null)), "key", set);
        object(project.page, "form", form);

        project.migrate(3, 77, 1);

        // Trace: entity client finds node crm/clients and the column name stays, so toString gives
        // "crm.clients client.name".
        assertEquals("crm.clients client.name", form.getProperty("columns").getArray().get(0).getValue().getSimple().toString());
        assertEquals(set, form.getProperties().getSimple("key"));
    }

    /**
     * No graph property is set, so the "order" column has no node to take schema and table from,
     * and the run must throw.
     */
    @Test
    void editorEntityColumnOfAnEntityThatNoGraphHasThrows() {
        object(project.page, "form", script("form-service", service, "column", column("order", "date")));

        assertThrows(RuntimeException.class, () -> project.migrate(3, 77, 1));
    }

    /**
     * Columns inside the graph itself, in its condition groups, node conditions and bindings, each
     * get the schema and table of the node their entity names.
     */
    @Test
    void graphConditionAndBindingColumnsGetTheirNodesSchemaAndTable() {
        // The seven-argument form also sets an enum type name and a graph provider id and name,
        // which must survive the conversion unchanged.
        Condition graphCondition = new Condition(new EntityColumn(null, null, "client", "name", "Gender", "genders", "Genders"),
                "STATIC", List.of("Ivanov"));
        Condition nodeCondition = new Condition(column("order", "state"), "STATIC", List.of("NEW"));
        // A LinkedHashMap keeps the nodes in insertion order, client first and order second.
        Map<String, DefaultGraphNode> nodes = new LinkedHashMap<>();
        nodes.put("client", new DefaultGraphNode("crm", "clients", null));
        nodes.put("order", new DefaultGraphNode("sales", "orders", group(List.of(), nodeCondition)));
        // The graph condition sits in a nested group, one level below the graph's top group.
        DefaultEntityGraph graph = new DefaultEntityGraph(nodes, group(List.of(group(List.of(), graphCondition))));
        DefaultGraphBinding binding = new DefaultGraphBinding(
                new EntityColumn[] {column("order", "client_id")}, new EntityColumn[] {column("client", "id")}, null);
        // The binding is written straight into the graph's matrix. Its two sides name different
        // entities, so each side must get its own node's schema and table.
        graph.getMatrix()[1][0] = binding;
        // Built directly rather than through project.meta, and attached below as the field
        // metadata of the "graph" value.
        ClassMetadata graphType = new ClassMetadata(java("ru.cg.webbpm.modules.database.bean.entity_graph", "DefaultEntityGraph"));
        object(project.page, "form", script("form-service", service,
                "graph", PropertyValue.simple(graph, service.addField("graph", graphType), null)));

        project.migrate(3, 77, 1);

        assertEquals("crm.clients client.name", graphCondition.getColumn().toString());
        EntityColumn kept = graphCondition.getColumn();
        // Order of the list: enum type name, provider id, provider name, as passed to the
        // constructor.
        assertEquals(List.of("Gender", "genders", "Genders"),
                Arrays.asList(kept.getEnumTypeName(), kept.getGraphProviderId(), kept.getGraphProviderName()));
        // The order node's own condition takes sales/orders from that node.
        assertEquals("sales.orders order.state", nodeCondition.getColumn().toString());
        // The order side of the binding gets sales/orders, and the client side gets crm/clients.
        assertEquals("sales.orders order.client_id", binding.getRefOnColumns()[0].toString());
        assertEquals("crm.clients client.id", binding.getRefToColumns()[0].toString());
    }

    /**
     * Only RUNTIME_VARIABLE conditions whose value is the quoted CURRENT_DATE are rewritten, at
     * whatever depth they sit in the graph.
     */
    @Test
    void runtimeCurrentDateInGraphConditionsBecomesCurrentTimestamp() {
        // The quotes are part of the stored value, both on input and in the expected result.
        Condition graphCondition = new Condition(column("order", "date"), "RUNTIME_VARIABLE", List.of("\"CURRENT_DATE\""));
        Condition nestedCondition = new Condition(column("order", "created"), "RUNTIME_VARIABLE", List.of("\"CURRENT_DATE\""));
        Condition nodeCondition = new Condition(column("order", "updated"), "RUNTIME_VARIABLE", List.of("\"CURRENT_DATE\""));
        Condition staticCondition = new Condition(column("order", "note"), "STATIC", List.of("\"CURRENT_DATE\""));
        // Conditions sit at three levels: the graph's top group (with a STATIC one beside it), a
        // group nested in it, and the order node's own group.
        DefaultEntityGraph graph = new DefaultEntityGraph(Map.of("order", new DefaultGraphNode("sales", "orders", group(List.of(), nodeCondition))),
                group(List.of(group(List.of(), nestedCondition)), graphCondition, staticCondition));
        // The graph lies inside the complex "loader" property rather than at the top of the
        // script, so the conversion must search nested values.
        object(project.page, "orders", script("orders-service", service, "loader", complex("graph", graph)));

        project.migrate(3, 177, 3);

        for (Condition runtime : List.of(graphCondition, nestedCondition, nodeCondition)) {
            assertEquals(List.of("\"CURRENT_TIMESTAMP\""), runtime.getValues());
        }
        // Same text as the others but STATIC, so it stays as it was.
        assertEquals(List.of("\"CURRENT_DATE\""), staticCondition.getValues());
    }
}
