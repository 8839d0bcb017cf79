// Stand-in for WebBPM Studio's database module: a table of an entity graph.
package ru.cg.webbpm.modules.database.bean.entity_graph;

import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;

public class DefaultGraphNode {
    private final String schemaName;
    private final String tableName;
    private final ConditionGroup conditionGroup;

    public DefaultGraphNode(String schemaName, String tableName, ConditionGroup conditionGroup) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.conditionGroup = conditionGroup;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public ConditionGroup getConditionGroup() {
        return conditionGroup;
    }
}
