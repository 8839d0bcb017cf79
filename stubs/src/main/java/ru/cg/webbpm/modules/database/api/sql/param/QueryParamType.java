// Stand-in for WebBPM Studio's database module: where the value of a query parameter comes from.
package ru.cg.webbpm.modules.database.api.sql.param;

public enum QueryParamType {
    BPMN_VARIABLE
}
