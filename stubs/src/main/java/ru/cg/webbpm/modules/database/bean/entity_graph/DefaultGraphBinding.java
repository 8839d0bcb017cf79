// Stand-in for WebBPM Studio's database module: the join between two tables of an entity graph.
package ru.cg.webbpm.modules.database.bean.entity_graph;

import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;

public class DefaultGraphBinding {
    private EntityColumn[] refOnColumns;
    private EntityColumn[] refToColumns;
    private final ConditionGroup conditionGroup;

    public DefaultGraphBinding(EntityColumn[] refOnColumns, EntityColumn[] refToColumns, ConditionGroup conditionGroup) {
        this.refOnColumns = refOnColumns;
        this.refToColumns = refToColumns;
        this.conditionGroup = conditionGroup;
    }

    public EntityColumn[] getRefOnColumns() {
        return refOnColumns;
    }

    public void setRefOnColumns(EntityColumn[] refOnColumns) {
        this.refOnColumns = refOnColumns;
    }

    public EntityColumn[] getRefToColumns() {
        return refToColumns;
    }

    public void setRefToColumns(EntityColumn[] refToColumns) {
        this.refToColumns = refToColumns;
    }

    public ConditionGroup getConditionGroup() {
        return conditionGroup;
    }
}
