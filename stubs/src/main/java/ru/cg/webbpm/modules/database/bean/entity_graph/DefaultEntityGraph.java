// Stand-in for WebBPM Studio's database module: tables joined by bindings, each under its entity name.
package ru.cg.webbpm.modules.database.bean.entity_graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;

public class DefaultEntityGraph {
    private final Map<String, DefaultGraphNode> nodesByEntityNames;
    private final List<DefaultGraphNode> nodes;
    private final DefaultGraphBinding[][] matrix;
    private final ConditionGroup conditionGroup;

    /** A graph of those nodes with no binding yet: {@code getMatrix()[i][j]} joins node i to node j. */
    public DefaultEntityGraph(Map<String, DefaultGraphNode> nodesByEntityNames, ConditionGroup conditionGroup) {
        this.nodesByEntityNames = new LinkedHashMap<>(nodesByEntityNames);
        this.nodes = new ArrayList<>(this.nodesByEntityNames.values());
        this.matrix = new DefaultGraphBinding[nodes.size()][nodes.size()];
        this.conditionGroup = conditionGroup;
    }

    public List<DefaultGraphNode> getNodes() {
        return nodes;
    }

    public DefaultGraphNode getNodeByIndex(int index) {
        return nodes.get(index);
    }

    public Map<String, DefaultGraphNode> getNodesByEntityNames() {
        return nodesByEntityNames;
    }

    public DefaultGraphBinding[][] getMatrix() {
        return matrix;
    }

    public ConditionGroup getConditionGroup() {
        return conditionGroup;
    }
}
