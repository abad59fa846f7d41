/*
 * Labels a setting that names a flow object as objectName(entity display name). It rebuilds the
 * flow items from the context list and finds the variable named ObjectName among the objects
 * available to itemId. It then reads the display name for that variable's entity number from
 * EntityMetadataCache. Non-Map input, or a variable without an entity number, gives an empty
 * string.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;

public class ObjectChangeContentConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		String alias = "";
		if(value instanceof Map) {
			String objectName = (String)((Map)value).get("ObjectName");
			
			//查询表单标识（根据变量名从流程模型结构化参数中查询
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
			    String entityNum="";
			    if (!availableObjectNames.isEmpty()) {
			    	for(VariableDescription variable : availableObjectNames) {
			    		// There is no break, so a repeated variable name resolves to its last
			    		// match.
			    		if(objectName.equals(variable.getVariableName())) {
			    				 entityNum = variable.getObjectType().getEntityNumber();
								 }
			    		}
			    	}
				if (StringUtils.isNotBlank(entityNum)) {
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
					String entityName =  mainEntityType.getDisplayName().toString();
					alias = String.format("%1$s(%2$s)", objectName, entityName);
				}		
			    return alias;
		}
		return alias;
	}
}
