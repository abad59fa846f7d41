/*
 * Turns a delete-page-entry setting into display text shaped view(entity.entry). The Map value is
 * deserialized into a DeletePageEntryConfig. The flow items held in context are then scanned for
 * the view parameter of that name. The entity metadata read through that parameter's entity number
 * supplies the names. A non-Map value, or a Map whose lookup cannot complete, is returned as it
 * came, with null shown as a single space.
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
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.activity.DeletePageEntryConfig;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;

public class DeletePageEntryConverter extends AbstractKFPropertyConverter {

	@Override
	public Object convert(Object value) {
		// The value itself is the fallback result, so any failed condition below leaves the input
		// unchanged.
		Object display = value == null? " ": value;
		if(value instanceof Map) {
			DeletePageEntryConfig config = (DeletePageEntryConfig)getSerializer().deserializeFromMap((Map)value, null);
			String entryKey = config.getEntry();
			String viewVariable = config.getView();
			if(StringUtils.isNotBlank(entryKey) && StringUtils.isNotBlank(viewVariable) && context !=null) {
				// Context must be the list of serialized flow items set through setContext. The
				// first ParameterAp whose variable name equals the view and whose value type is
				// View is kept.
				List<AbstractKFlowElement> items = KFlowDesignerUtil.deserializeFromItems((List)context);
				ParameterAp parameterAp = null;
				for(AbstractKFlowElement it:items) {
					if(!(it instanceof ParameterAp)) {
						continue;
					}
					ParameterAp ap = (ParameterAp)it;
					if(StringUtils.equals(viewVariable, ap.getVariableName()) && ap.getValueType() == ValueType.View) {
						parameterAp = ap;
						break;
					}
				}
				
				if(parameterAp!=null && parameterAp.getObjectType() !=null 
						&& StringUtils.isNotBlank(parameterAp.getObjectType().getEntityNumber())) {
					String number = parameterAp.getObjectType().getEntityNumber();
					EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
					// Example: main entity Order, sub-entry Lines whose parent entry is Items
					// gives Order, then Lines, then Items inserted at index 1, joined as
					// Order.Items.Lines. If no entity key matches, only Order remains.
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
					display = String.format("%s(%s)",viewVariable, String.join(".", pathNames));
				}
			}
		}
		return display;
	}

	/**
	 * Builds a new serializer that knows only the DeletePageEntryConfig type, on every call.
	 */
	private DcJsonSerializer getSerializer() {
		List<IDataEntityType> list = new ArrayList<IDataEntityType>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DeletePageEntryConfig.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}
}
