/*
 * Maps designer form ids to converter classes in a static table and instantiates the mapped class
 * through TypesContainer on each create call. An unknown id yields null. Some ids share one class,
 * such as kf_addpageentry and kf_adddataentry, and kf_objchangecontent and kf_changepagedata.
 */
package kd.bos.kflow.designer.property.alias;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class KFPropertyConverterFactory {

	/**
	 * This table is filled once by the static block, and create only reads from it.
	 */
	private static Map<String, Class<?>> types = new HashMap<String, Class<?>>();

	static {
		types.put("kf_objecttype", ObjectTypeConverter.class);
		types.put("kf_openformconfig", KFlowOpenFormConverter.class);
		types.put("kf_showmessage", KFlowShowMsgConverter.class);
		types.put("kf_deletepageentry", DeletePageEntryConverter.class);
		types.put("kf_deletedataentry", DeleteRecordEntryConverter.class);
		types.put("kf_operate", KFlowOperationConverter.class);
		types.put("kf_openexprdesign", GatewayConfigConverter.class);
		types.put("kf_addpageentry",EntryActionConverter.class);
		types.put("kf_adddataentry",EntryActionConverter.class);
		types.put("kf_retrievecontent",RetrieveContentConverter.class);
		types.put("kf_objchangecontent",ObjectChangeContentConverter.class);
		types.put("kf_changepagedata",ObjectChangeContentConverter.class);
		types.put("kf_formchangecontent",FormChangeContentConverter.class);
		types.put("kf_cusparamtypesetting",CusParamTypeSettingConverter.class);
	}

	/**
	 * 根据formId实例化对应的转换器
	 */
	public static IKFPropertyConverter create(String formId) {
		Class<?> converterClass = types.get(formId);
		if (converterClass == null) {
			return null;
		} else {
			// Converters that read context or itemId need setContext called on the returned object
			// before convert.
			return (IKFPropertyConverter) TypesContainer.createInstance(converterClass);
		}

	}
}
