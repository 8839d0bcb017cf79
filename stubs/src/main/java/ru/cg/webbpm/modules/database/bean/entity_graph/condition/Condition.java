// Stand-in for WebBPM Studio's database module: a condition on a column of an entity graph.
package ru.cg.webbpm.modules.database.bean.entity_graph.condition;

import java.util.ArrayList;
import java.util.List;

import ru.cg.webbpm.modules.database.bean.entity_graph.EntityColumn;

public class Condition {
    private EntityColumn column;
    private final String typeCode;
    private final List<String> values;

    public Condition(EntityColumn column, String typeCode, List<String> values) {
        this.column = column;
        this.typeCode = typeCode;
        this.values = new ArrayList<>(values);
    }

    public EntityColumn getColumn() {
        return column;
    }

    public void setColumn(EntityColumn column) {
        this.column = column;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public List<String> getValues() {
        return values;
    }
}
