/*
 * Labels an object type as formName(EntityPath) by loading the name from bos_formmeta where the
 * number equals EntityPath. Non-Map input gives an empty string. Any exception during the lookup
 * is logged and also yields an empty string.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ObjectTypeConverter extends AbstractKFPropertyConverter {

  private static Log log = LogFactory.getLog(ObjectTypeConverter.class);

  @Override
  public Object convert(Object value) {
    String alias = "";
    try {
        if (value instanceof Map) {
            Map<String, Object> data = (Map) value;
            String entityNum = (String) data.get("EntityPath");
            QFilter[] filters = { new QFilter("number", "=", entityNum) };
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "name", filters);
            String formName = dynamicObject.get("name").toString();
            // Example: EntityPath orderbill with name Order gives Order(orderbill).
            alias = formName + "(" +entityNum + ")";
        }
    } catch (Exception e) {
        log.error(e);
    }

    return alias;
  }
}
