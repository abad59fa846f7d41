/*
 * Builds the label for a form-change setting from its VariableName, which may carry a key after a
 * $. It first treats that key as a main entity number and shows variable(entityName). If that
 * lookup throws, it falls back to resolving the variable among the flow objects available to
 * itemId. It then shows the key as an entry, as variable(entity.entry) or
 * variable(entity.parent.entry). Non-Map input gives an empty string.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;

public class FormChangeContentConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		String alias = "";
		if(value instanceof Map) {
			String qualifiedName = (String)((Map)value).get("VariableName");
			// Example: view$order splits into variable view and key order, while plain view leaves
			// the key empty.
			String[] nameParts = qualifiedName.split("\\$");  //如果是默认视图，则分割结果只有一个
			String variableName = nameParts[0];
			String entityNum="";
			if(nameParts.length>1) {
				entityNum = nameParts[1];
				
			}
			//根据实体编码查询实体名称
			try {
				// Any exception from this lookup or the formatting sends control to the
				// entry-based fallback below.
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
				String entityName = mainEntityType.getDisplayName().toString();
				alias = String.format("%1$s(%2$s)", variableName, entityName);
				return alias;
			} catch (Exception e) {
				Map<String, Object> kflowData = new HashMap<String,Object>(4);
			    kflowData.put("ParentId", "");
			    kflowData.put("_Type_", "KFlowMetadata");
			    kflowData.put("InheritPath", "");
			    // The map mimics a KFlowMetadata root so the serializer can rebuild the flow items
			    // from the context list.
			    kflowData.put("Items", context);
			    KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
			    KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
			    List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(),
			            null);	 
			    String entityPath="";
			    if (!availableObjectNames.isEmpty()) {
			    	// There is no break, so when variable names repeat, the last match's entity
			    	// path is used.
			    	for(VariableDescription variable : availableObjectNames) {
			    		if(variableName.equals(variable.getVariableName())) {
			    				 entityPath = variable.getObjectType().getEntityPath();
								 }
			    		}
			    	}
				if (StringUtils.isNotBlank(entityPath)) {
					// The first dot-separated segment of the entity path is the main entity
					// number.
					String entityNumber = entityPath.split("\\.")[0];
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
					String entityName =  mainEntityType.getDisplayName().toString();
					// The entry key after "$" in the variable name picks the target entity.
					EntityType curEntityType = mainEntityType.getAllEntities().get(entityNum);
					String entryName = curEntityType.getDisplayName().toString();
					String parentEntryName = "";
					IDataEntityType parent = curEntityType.getParent();
					if (parent instanceof EntryType) {
						parentEntryName =  parent.getDisplayName().toString();
					}
					if (StringUtils.isNotBlank(parentEntryName)) {
						alias = String.format("%1$s(%2$s.%3$s.%4$s)", variableName, entityName, parentEntryName, entryName);
					} else {
						alias = String.format("%1$s(%2$s.%3$s)", variableName, entityName, entryName);					
					}				
				}
			    // The fallback returns its alias even when it stays empty because no entity path
			    // was found.
			    return alias;
			}
		}
		return alias;
	}
}
