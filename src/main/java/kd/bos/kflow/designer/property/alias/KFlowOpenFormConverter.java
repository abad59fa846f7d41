/*
 * Labels an open-form setting as formName(FormName). The name comes from the map's name entry when
 * present; otherwise it is loaded from bos_formmeta by number. Null input gives null, and other
 * non-Map input gives an empty StringBuilder.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KFlowOpenFormConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
        if(value==null){
            return null;
        }
		StringBuilder alias = new StringBuilder();
        if (value instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) value;
            String entityNum = (String)data.get("FormName");
            String formName;
            // Example: FormName orderbill with name Order gives Order(orderbill) without a lookup.
            if(data.get("name")!=null){
                formName = data.get("name").toString();
            }else {
                QFilter[] filters = { new QFilter("number", "=", entityNum) };
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "name", filters);
                formName = dynamicObject.getString("name");
            }
            alias.append(formName).append("(").append(entityNum).append(")");
        }
		return alias;
	}
}
