// Stand-in for WebBPM Studio's database module: conditions and nested groups of conditions.
package ru.cg.webbpm.modules.database.bean.entity_graph.condition;

import java.util.List;

public class ConditionGroup {
    private final List<ConditionGroup> groups;
    private final List<Condition> conditions;

    public ConditionGroup(List<ConditionGroup> groups, List<Condition> conditions) {
        this.groups = groups;
        this.conditions = conditions;
    }

    public List<ConditionGroup> getGroups() {
        return groups;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
