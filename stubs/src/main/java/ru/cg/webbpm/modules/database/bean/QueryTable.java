// Stand-in for WebBPM Studio's database module: a table of a query under its alias.
package ru.cg.webbpm.modules.database.bean;

public class QueryTable {
    private final String schemaName;
    private final String name;
    private final String alias;

    public QueryTable(String schemaName, String name, String alias) {
        this.schemaName = schemaName;
        this.name = name;
        this.alias = alias;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
