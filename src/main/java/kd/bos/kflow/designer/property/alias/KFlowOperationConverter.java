/*
 * Labels an operation as ObjectName(operation name), choosing the name for the current locale from
 * the OperateName map. Null input gives null, and a missing OperateName leaves the builder empty.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.lang.Lang;

public class KFlowOperationConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
        if(value==null){
            return null;
        }
        StringBuilder alias = new StringBuilder();
        if (value instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) value;
            String view = (String)data.get("ObjectName");
            Map<String,String> operateName = (Map<String,String>) data.get("OperateName");
            if(operateName!=null){
              // The map is keyed by the Locale.toString form, such as en_US.
              String operate = operateName.get(Lang.get().getLocale().toString());
              alias.append(view).append("(").append(operate).append(")");
            }
        }
		return alias;
	}
}
