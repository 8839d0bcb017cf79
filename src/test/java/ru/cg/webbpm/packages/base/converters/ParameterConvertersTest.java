/*
 * Checks converters that reshape query parameter settings. At 3.32.0 CustomSqlLoadDao
 * parameterVariables become queryParameterVariables items of BPMN_VARIABLE type. At 3.117.0 a
 * combo box service's columnForSort and sortOrder become one columnSorts entry. At 3.139.0
 * ExecuteSqlService params that differ from the prototype's become queryParams. Tests add field
 * metadata by hand so converted values have typed targets, then read back the values they built.
 */
package ru.cg.webbpm.packages.base.converters;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.modules.database.api.sql.param.QueryParamType;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.util.MetadataUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.cg.webbpm.packages.base.converters.TestProject.array;
import static ru.cg.webbpm.packages.base.converters.TestProject.complex;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;
import static ru.cg.webbpm.packages.base.converters.TestProject.properties;
import static ru.cg.webbpm.packages.base.converters.TestProject.script;
import static ru.cg.webbpm.script_metadata.models.ClassRef.java;
import static ru.cg.webbpm.script_metadata.models.ClassRef.ts;

class ParameterConvertersTest {
    private final TestProject project = new TestProject();

    @Test
    void customSqlLoadDaoParameterVariablesBecomeBpmnQueryParameters() {
        // QueryParameter gets untyped type and value fields, the two keys each converted item
        // carries.
        ClassMetadata parameter = project.meta(java("database.dao", "QueryParameter"));
        parameter.addField("type", null);
        parameter.addField("value", null);
        ClassMetadata dao = project.meta(java("database.dao", "CustomSqlLoadDao"));
        dao.addField("queryParameterVariables", ClassMetadata.arrayOf(parameter));
        // getNonArray yields the element metadata of the array field, and each string variable
        // below is given it as its field.
        FieldMetadata variable = MetadataUtil.getNonArray(dao.addField("parameterVariables", ClassMetadata.arrayOf(parameter)));
        // The Java dao is nested in LoadService's "service" complex under "dao".
        PropertyValue javaDao = complex("parameterVariables",
                array(PropertyValue.simple("clientId", variable, null), PropertyValue.simple("date", variable, null)));
        javaDao.setImplRef(dao.getClassRef());
        PropertyValue loadService = complex("dao", javaDao);
        Script loader = script("loader", project.meta(java("service", "LoadService")), "service", loadService);
        PropertyValue tsDao = complex("parameterVariables", array(PropertyValue.simple("clientId", variable, null)));
        tsDao.setImplRef(dao.getClassRef());
        // A ts LoadService holds the same kind of dao directly in its "dao" property, and that dao
        // is left as it was.
        Script tsLoader = script("ts-loader", project.meta(ts("service", "LoadService")), "dao", tsDao);
        object(project.page, "form", loader, tsLoader);

        project.migrate(3, 32, 0);

        // javaDao's own complex is read back, so the conversion changed it in place.
        ComplexValue converted = javaDao.getComplex();
        assertFalse(converted.containsKey("parameterVariables"));
        List<ComplexValue> parameters = converted.get("queryParameterVariables").getArray().stream()
                .map(item -> item.getValue().getComplex()).toList();
        // Trace: "clientId" and "date" each become one complex with type BPMN_VARIABLE and the
        // string as value, in their original order.
        assertEquals(List.of(QueryParamType.BPMN_VARIABLE, QueryParamType.BPMN_VARIABLE),
                parameters.stream().map(item -> item.getSimple("type")).toList());
        assertEquals(List.of("clientId", "date"), parameters.stream().map(item -> item.getSimple("value")).toList());
        assertEquals(Set.of("parameterVariables"), tsDao.getComplex().keySet());
    }

    /**
     * Registers four further field service classes, then ComboBoxServiceImpl with ComboBoxService
     * as second argument, and gives it a columnSorts array field of ColumnSort.
     */
    private ClassMetadata comboBoxService() {
        project.classes(java("rpc.field", "RadioButtonRpcService"), java("service.field", "SearchRpcService"),
                java("service.field", "SearchService"), java("service.field", "RadioButtonService"));
        ClassMetadata service = project.meta(java("service.field", "ComboBoxServiceImpl"), project.meta(java("service.field", "ComboBoxService")));
        service.addField("columnSorts", ClassMetadata.arrayOf(new ClassMetadata(java("service.field", "ColumnSort"))));
        return service;
    }

    /**
     * Builds a complex value from name/value pairs and sets the implementation's class ref on it.
     */
    private PropertyValue service(ClassMetadata implementation, Object... namesAndValues) {
        PropertyValue service = complex(namesAndValues);
        service.setImplRef(implementation.getClassRef());
        return service;
    }

    /**
     * Trace: columnForSort "name" and sortOrder "DESC" become one ColumnSort with field "name" and
     * sortOrder "DESC", and both old keys are removed.
     */
    @Test
    void sortColumnAndOrderBecomeOneColumnSort() {
        ClassMetadata comboBoxService = comboBoxService();
        PropertyValue service = service(comboBoxService, "columnForSort", "name", "sortOrder", "DESC");
        object(project.page, "clients", script("rpc", project.meta(java("rpc.field", "ComboBoxRpcService")), "service", service));

        project.migrate(3, 117, 0);

        assertEquals(Set.of("columnSorts"), service.getComplex().keySet());
        List<ComplexValue> sorts = service.getComplex().get("columnSorts").getArray().stream()
                .map(item -> item.getValue().getComplex()).toList();
        assertEquals(1, sorts.size());
        assertEquals("name", sorts.get(0).getSimple("field"));
        assertEquals("DESC", sorts.get(0).getSimple("sortOrder"));
    }

    /**
     * Two properties of one script hold ComboBoxServiceImpl values, so the converter refuses to
     * pick one.
     */
    @Test
    void twoCandidateServicesThrow() {
        ClassMetadata comboBoxService = comboBoxService();
        object(project.page, "clients", script("rpc", project.meta(java("rpc.field", "ComboBoxRpcService")),
                "service", service(comboBoxService, "columnForSort", "name"), "fallback", service(comboBoxService)));

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> project.migrate(3, 117, 0));
        // The message lists each candidate's class ref, comma-joined with no spaces.
        assertEquals("More than one field candidate to convert: java:service.field.ComboBoxServiceImpl,java:service.field.ComboBoxServiceImpl",
                thrown.getMessage());
    }

    /**
     * Scripts built with a prototype script are compared with it: "changed" has two params against
     * the prototype's one, while "same" matches it.
     */
    @Test
    void paramsThatDifferFromThePrototypesBecomeQueryParams() {
        ClassMetadata sqlService = project.meta(ts("common", "ExecuteSqlService"));
        sqlService.addField("queryParams", ClassMetadata.arrayOf(new ClassMetadata(ts("common", "QueryParam"))));
        // These param values carry no field metadata.
        PropertyValue client = PropertyValue.simple("clientId", null, null);
        PropertyValue date = PropertyValue.simple("date", null, null);
        Script prototype = script("prototype", sqlService, "params", array(client));
        Script changed = new Script("changed", sqlService.getClassRef(), prototype, sqlService, properties("params", array(client, date)));
        Script same = new Script("same", sqlService.getClassRef(), prototype, sqlService, properties("params", array(client)));
        object(project.page, "sql", changed);
        object(project.page, "other-sql", same);

        project.migrate(3, 139, 0);

        assertEquals(Set.of("queryParams"), changed.getProperties().keySet());
        // Each queryParams item is a complex holding the original param value under objectValue,
        // in the original order.
        assertEquals(List.of(client, date), changed.getProperty("queryParams").getArray().stream()
                .map(item -> item.getValue().getComplex().get("objectValue")).toList());
        // Params equal to the prototype's stay under their old key.
        assertEquals(Set.of("params"), same.getProperties().keySet());
    }
}
