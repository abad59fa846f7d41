/*
 * Shows a gateway condition as the display form of its ExprValue expression; non-Map input gives
 * an empty string.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.kflow.expr.KExprUtils;

public class GatewayConfigConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		String alias = "";
		if(value instanceof Map) {
			alias = KExprUtils.getDisplayValue((String)((Map)value).get("ExprValue"));
		}
		return alias;
	}
}
