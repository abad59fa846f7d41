/*
 * Builds the label for add-entry settings, shaped variable(entity.entry) or
 * variable(entity.parentEntry.entry). It wraps the context items in a KFlowMetadata map,
 * deserializes it, and asks VariableContextHelper for the objects available to itemId. The entity
 * path of the variable named by ViewVariable then leads to the entity and entry display names.
 * Non-Map input, or a variable with no entity path, yields an empty string.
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

public class EntryActionConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		String alias = "";
		if(value instanceof Map) {
			Map<String, Object> data = (Map) value;
			String variableName = (String)data.get("ViewVariable");
			// The entry key is the second $-separated part of TargetEntry; for example, view$items
			// gives items.
			String entryNum = ((String)data.get("TargetEntry")).split("\\$")[1];
			//根据ViewVariable 查 object.entitypath
			//根据EntryPath分割后的第一个，查实体名称
				Map<String, Object> kflowData = new HashMap<String,Object>(4);
			    // The map mimics a KFlowMetadata root so the serializer can rebuild the flow items
			    // from the context list.
			    kflowData.put("ParentId", "");
			    kflowData.put("_Type_", "KFlowMetadata");
			    kflowData.put("InheritPath", "");
			    kflowData.put("Items", context);
			    KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
			    KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
			    List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(),
			            null);	 
			    String entityPath="";
			    if (!availableObjectNames.isEmpty()) {
			    	// There is no break, so if several available objects share the name, the last
			    	// one's entity path is used.
			    	for(VariableDescription variable : availableObjectNames) {
			    		if(variableName.equals(variable.getVariableName())) {
			    				 entityPath = variable.getObjectType().getEntityPath();
								 }
			    		}
			    	}
				if (StringUtils.isNotBlank(entityPath)) {
					// Only the first dot-separated segment names the main entity; for example,
					// path order.items gives order.
					String entityNum = entityPath.split("\\.")[0];
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
					String entityName =  mainEntityType.getDisplayName().toString();
					EntityType curEntityType = mainEntityType.getAllEntities().get(entryNum);
					String entryName = curEntityType.getDisplayName().toString();
					String parentEntryName = "";
					// A parent of type EntryType marks the target as a sub-entry, which puts the
					// parent entry's name in the middle of the label.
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
		}
		return alias;
	}
}
