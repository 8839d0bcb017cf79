// Stand-in for WebBPM Studio's database module: the tables that a property of an object can refer to.
package ru.cg.webbpm.studio.database.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.cg.webbpm.modules.database.bean.QueryTable;
import ru.cg.webbpm.modules.database.bean.entity_graph.DefaultEntityGraph;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyContext;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

public class EntityAccessorManager {

    /** One table for each node of each entity graph held by the object's scripts, aliased by its entity name. */
    public List<QueryTable> getEntities(PageObject pageObject, PropertyContext context, PropertyValue propertyValue) {
        List<QueryTable> tables = new ArrayList<>();
        pageObject.getScripts().forEach(script -> collect(script.getProperties().values(), tables));
        return tables;
    }

    private void collect(Collection<PropertyValue> values, List<QueryTable> tables) {
        for (PropertyValue value : values) {
            if (value.isComplex()) {
                collect(value.getComplex().values(), tables);
            } else if (value.isArray()) {
                value.getArray().forEach(item -> collect(List.of(item.getValue()), tables));
            } else if (value.getSimple() instanceof DefaultEntityGraph) {
                ((DefaultEntityGraph) value.getSimple()).getNodesByEntityNames().forEach((entity, node) ->
                        tables.add(new QueryTable(node.getSchemaName(), node.getTableName(), entity)));
            }
        }
    }
}
