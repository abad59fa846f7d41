/*
 * Labels an entity reference as displayName(EntityNum), for example Order(orderbill), reading the
 * name from EntityMetadataCache. Non-Map input gives an empty string.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class RetrieveContentConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		String alias = "";
		if(value instanceof Map) {
			String entityNum = (String)((Map)value).get("EntityNum");
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			String entityName =  mainEntityType.getDisplayName().toString();
			alias = String.format("%1$s(%2$s)", entityName,entityNum);
		}
		return alias;
	}
}
