package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CusParamTypeSettingConverter extends AbstractKFPropertyConverter {

    private static Log log = LogFactory.getLog(CusParamTypeSettingConverter.class);

    /**
     * Renders a parameter type as "name(typeName)", e.g. name Amount and typeName amt give
     * "Amount(amt)". Returns "" for non-Map input, when no record matches, or on any exception,
     * which is only logged.
     */
    @Override
    public Object convert(Object value) {
        String alias = "";
        try {
            if (value instanceof Map) {
                Map<String, Object> data = (Map) value;
                String typeName = (String) data.get("TypeName");
                QFilter[] filters = { new QFilter("number", "=", typeName) };
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("kf_cusparamtype", "name", filters);
                if (dynamicObject != null) {
                    String name = dynamicObject.get("name").toString();
                    alias = String.format("%s(%s)", name, typeName);
                }
            }
        } catch (Exception e) {
          log.error(e);
        }

        return alias;
    }

}
