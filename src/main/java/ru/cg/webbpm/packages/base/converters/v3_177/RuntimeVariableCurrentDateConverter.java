/*
 * convert searches the properties of every non-removed script breadth-first for entries keyed
 * "graph", at any depth of nested complex values. Each one is handed to convertGraphPropertyValue,
 * which walks the graph's condition groups and edits the value lists of runtime-variable
 * conditions in place.
 */
package ru.cg.webbpm.packages.base.converters.v3_177;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultEntityGraph;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.Condition;
import ru.cg.webbpm.modules.database.bean.entity_graph.condition.ConditionGroup;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

/**
 * Replaces the runtime variable "CURRENT_DATE" with "CURRENT_TIMESTAMP"
 * in the conditions of entity graphs.
 */
public class RuntimeVariableCurrentDateConverter implements PageObjectConverter {

  @Override
  public void convert(PageObject object) {
    List<Script> scripts = object.getScripts().stream()
        .filter(script -> !script.isRemoved())
        .toList();
    // The queue starts with each script's top-level property map, and complex values found while
    // polling are appended, so nested maps are visited level by level.
    Queue<ComplexValue> queue = new LinkedList<>(scripts.stream()
        .map(Script::getProperties)
        .toList()
    );
    while (!queue.isEmpty()) {
      ComplexValue complexValue = queue.poll();
      complexValue.forEach((key, propertyValue) -> {
        // The key match ignores case, and a graph entry is never descended into as a complex
        // value, even when it is one.
        if (key.equalsIgnoreCase("graph")) {
          convertGraphPropertyValue(propertyValue);
        } else if (propertyValue.isComplex()) {
          queue.add(propertyValue.getComplex());
        }
      });
    }
  }

  private void convertGraphPropertyValue(PropertyValue propertyValue) {
    // Anything other than a simple DefaultEntityGraph value under a graph key is left as is.
    if (!propertyValue.isSimple() || !(propertyValue.getSimple() instanceof DefaultEntityGraph)) {
      return;
    }
    DefaultEntityGraph graph = (DefaultEntityGraph) propertyValue.getSimple();
    Queue<ConditionGroup> queue = new LinkedList<>();
    ConditionGroup graphConditionGroup = graph.getConditionGroup();
    if (graphConditionGroup != null) {
      queue.add(graphConditionGroup);
    }
    graph.getNodes().forEach(node -> {
          ConditionGroup nodeConditionGroup = node.getConditionGroup();
          if (nodeConditionGroup != null) {
            queue.add(nodeConditionGroup);
          }
        }
    );
    while (!queue.isEmpty()) {
      ConditionGroup conditionGroup = queue.poll();
      // Child groups are queued before this group's conditions are handled, so groups nested at
      // any depth are reached.
      queue.addAll(conditionGroup.getGroups());
      List<Condition> conditions = conditionGroup.getConditions();
      for (Condition condition : conditions) {
        if (condition.getTypeCode().equalsIgnoreCase("RUNTIME_VARIABLE")) {
          List<String> values = condition.getValues();
          // Values are matched with their surrounding double quotes included, so an unquoted
          // CURRENT_DATE does not match.
          String currentDateName = "\"CURRENT_DATE\"";
          String currentTimestampName = "\"CURRENT_TIMESTAMP\"";
          if (values.contains(currentDateName)) {
            // remove drops only the first occurrence and add appends, so a list holding the date
            // twice keeps one copy of it, and the new value always lands at the end of the list.
            values.remove(currentDateName);
            values.add(currentTimestampName);
          }
        }
      }
    }
  }
}
