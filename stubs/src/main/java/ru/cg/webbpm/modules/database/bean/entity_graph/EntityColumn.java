// Stand-in for WebBPM Studio's database module: a column of an entity of an entity graph.
package ru.cg.webbpm.modules.database.bean.entity_graph;

public class EntityColumn {
    private final String schema;
    private final String table;
    private final String entity;
    private final String name;
    private final String enumTypeName;
    private final String graphProviderId;
    private final String graphProviderName;

    public EntityColumn(String schema, String table, String entity, String name) {
        this(schema, table, entity, name, null, null, null);
    }

    public EntityColumn(String schema, String table, String entity, String name, String enumTypeName,
                        String graphProviderId, String graphProviderName) {
        this.schema = schema;
        this.table = table;
        this.entity = entity;
        this.name = name;
        this.enumTypeName = enumTypeName;
        this.graphProviderId = graphProviderId;
        this.graphProviderName = graphProviderName;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getEnumTypeName() {
        return enumTypeName;
    }

    public String getGraphProviderId() {
        return graphProviderId;
    }

    public String getGraphProviderName() {
        return graphProviderName;
    }

    @Override
    public String toString() {
        return schema + "." + table + " " + entity + "." + name;
    }
}
