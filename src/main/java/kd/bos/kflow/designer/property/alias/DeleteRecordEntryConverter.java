/*
 * Turns a delete-record-entry setting into display text shaped variable(entity.entry). The Map
 * value becomes a DeleteRecordEntryConfig, and its entry expression is parsed into a variable name
 * and an entry key. The variable is looked up among the objects available to itemId in the flow
 * items held in context. Its entity metadata then supplies the names. A non-Map value, or a Map
 * that does not resolve, is returned unchanged, with null shown as a single space.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.expr.generator.DataEntityPropTagGenerator;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.DeleteRecordEntryConfig;
import kd.bos.kflow.meta.activity.ExprInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;

public class DeleteRecordEntryConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		Object display = value == null? " ": value;
		if(value instanceof Map) {
			DeleteRecordEntryConfig config = (DeleteRecordEntryConfig)getSerializer().deserializeFromMap((Map)value, null);
			ExprInfo entryExpr = config.getEntry();
			// Without a non-blank entry expression and a set context, the raw value is returned.
			if(entryExpr !=null && StringUtils.isNotBlank(entryExpr.getValue()) && context !=null) {
				List<AbstractKFlowElement> items = KFlowDesignerUtil.deserializeFromItems((List)context);
				List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, items, null);
				// The expression is read as a data-entity property tag: its variable part names
				// the object and its property part is used as the entry key.
				DataEntityPropTagGenerator propTag = KExprTagGeneratorLib.dataEntityPropGenerator().fromValue(entryExpr.getValue());
				String variableName = propTag.getVariable();
				String entryKey = propTag.getProp();
				// The first available object with a matching variable name is used, and only
				// DataEntity or DataEntityList variables are resolved to entity names.
				VariableDescription variable = availableObjectNames.stream().filter(t->StringUtils.equals(t.getVariableName(), variableName)).findFirst().orElse(null);
				if(variable!=null && (variable.getType() == ValueType.DataEntityList || variable.getType() == ValueType.DataEntity) ) {
					String number = variable.getObjectType().getEntityNumber();
					EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
					// Example: main entity Order, sub-entry Lines under entry Items gives
					// Order.Items.Lines. An ordinary entry Items gives Order.Items, and an
					// unmatched key leaves only Order.
					List<String> pathNames = new ArrayList<String>(3);
					//主实体名称
					pathNames.add(entityMetadata.getName().toString());
					for(Entity entity:entityMetadata.getEntitys()) {
						if(!StringUtils.equals(entity.getKey(), entryKey)) {
							continue;
						}
						pathNames.add(entity.getName().toString());
						if(entity instanceof SubEntryEntity) {
							pathNames.add(1,entityMetadata.getEntryById(((SubEntryEntity)entity).getParentEntryId()).getName().toString());
						}
						break;
					}
					display = String.format("%s(%s)",variableName, String.join(".", pathNames));
				}
			}
		}
		return display;
	}

	/**
	 * Builds a new serializer that knows only the DeleteRecordEntryConfig type, on every call.
	 */
	private DcJsonSerializer getSerializer() {
		List<IDataEntityType> list = new ArrayList<IDataEntityType>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DeleteRecordEntryConfig.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}
}
