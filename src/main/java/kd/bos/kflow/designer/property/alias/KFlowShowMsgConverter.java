/*
 * Shows a message action as the display form of its Message expression. Null input gives null, and
 * other non-Map input gives an empty StringBuilder.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.kflow.expr.KExprUtils;

public class KFlowShowMsgConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
        if(value==null){
            return null;
        }
        StringBuilder alias = new StringBuilder();
        if (value instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) value;
            String msg = KExprUtils.getDisplayValue((String) data.get("Message"));
            alias.append(msg);
        }
		return alias;
	}
}
