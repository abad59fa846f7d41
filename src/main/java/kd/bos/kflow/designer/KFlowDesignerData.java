/*
 * Loads a stored flow instance by id or number, converts it to metadata and builds the designer's
 * map for a language. The save path goes the other way. It reads the designer's "kflowmeta" map
 * and copies name, key, modifier, date and description onto the stored instance. It then writes a
 * base diff XML plus one diff XML per enabled language. The custom-type reference rows are rebuilt
 * inside one transaction: rows under the previously stored number are deleted, new rows are
 * inserted, and the instance is saved.
 */
package kd.bos.kflow.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowInstanceL;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.kflow.orm.KFlowWriter;
import kd.bos.kflow.utils.KFlowMetaUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class KFlowDesignerData {
	
	/**
	 * Name given to the transaction opened by save.
	 */
	private static final String KFLOWDESIGNERDATA_SAVE = "KFlowDesignerData_save";

	private static final Log LOG = LogFactory.getLog(KFlowDesignerData.class);
	
	/**
     * 加载中文的设计器元数据
     */
    public static Map<String, Object> loadKFlowDesignerMetadata(long kflowId) {
    	KFlowReader reader = new KFlowReader();
        KFlowInstance instance = reader.loadInstance(kflowId);
        KFlowMetadata kFlowMetadata = KFlowMetaUtil.convertInstance2Meta(instance);
        // The language is fixed to "zh_CN"; use the two-argument overload for any other language.
        return kFlowMetadata.buildDesignMeta("zh_CN");
    }

    /**
     * 加载指定语言的国际化信息
     */
    public static Map<String, Object> loadKFlowDesignerMetadata(long kflowId, String lang) {
    	KFlowReader reader = new KFlowReader();
        KFlowInstance instance = reader.loadInstance(kflowId);
        KFlowMetadata kFlowMetadata = KFlowMetaUtil.convertInstance2Meta(instance);
        return kFlowMetadata.buildDesignMeta(lang);
    }

    /**
     * Looks the instance up by its number instead of its id and always builds "zh_CN" metadata.
     */
    public static Map<String, Object> loadKFlowDesignerMetadata(String kflowNum) {
    	KFlowReader reader = new KFlowReader();
        KFlowInstance instance = reader.loadInstanceByNumber(kflowNum);
        KFlowMetadata kFlowMetadata = KFlowMetaUtil.convertInstance2Meta(instance);
        return kFlowMetadata.buildDesignMeta("zh_CN");
    }
    
    /**
     * Returns true unless the transactional writes fail. Exceptions raised earlier, while loading,
     * deserializing or building XML, are not caught here and reach the caller.
     */
    public static boolean save(Map<String,Object> currentContent,Map<String,Object> oldContent,long kFlowId){
    	boolean isSuccess = true;
    	String modelType = "KFlowModel";
    	KFlowReader reader = new KFlowReader();
    	KFlowInstance kFlowInstance =  reader.loadInstance(kFlowId);
    	// The number stored by the last save, under which its reference rows were written.
    	String oldNumber = kFlowInstance.getNumber();
    	Map<String, Object> kflowData = (Map)currentContent.get("kflowmeta");
        KFlowMetaSerializer serializer = new KFlowMetaSerializer(modelType);
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        //save name
        kFlowInstance.setName(kFlowMetadata.getRoot().getName().get("zh_CN"));
        kFlowInstance.setNumber(kFlowMetadata.getRoot().getKey());
        kFlowInstance.setModifier(RequestContext.get().getCurrUserId());
        kFlowInstance.setModifyDate(new Date());
        if (kFlowMetadata.getRoot().getDescription() != null) {
            kFlowInstance.setDesc(kFlowMetadata.getRoot().getDescription().toString());
        }
        //save custom type
        List<AbstractKFlowElement> items = kFlowMetadata.getItems();
        List<DynamicObject> cusParamTypeRefs = new ArrayList<>(5);
        // Only ParameterAp items are checked, so other element types never add reference rows.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("kf_cusparamtype_ref");
        if (items != null && !items.isEmpty()) {
            for (AbstractKFlowElement item : items) {
                if (!(item instanceof ParameterAp)) {
                    continue;
                }
                ParameterAp parameterAp = (ParameterAp) item;
                ValueType valueType = parameterAp.getValueType();
                // Clears a stale object type unless the value type is View, DataEntityList or
                // DataEntity. This keeps the serialized XML below free of leftovers from a type
                // the user switched away from.
                if (valueType != ValueType.View && valueType != ValueType.DataEntityList && valueType != ValueType.DataEntity) {
                    parameterAp.setObjectType(null);
                }
                if (valueType != ValueType.Custom) {
                    // Likewise, only a Custom parameter keeps its custom type. A Custom parameter
                    // with no type name gets no reference row.
                    parameterAp.setCusParamType(null);
                }else {
                	if(parameterAp.getCusParamType() != null && parameterAp.getCusParamType().getTypeName() != null ) {
                		DynamicObject dynamicObject = new DynamicObject(entityType);
                		dynamicObject.set("cptnumber",parameterAp.getCusParamType().getTypeName());
                		// Uses the new number set above, not oldNumber, so a renamed flow's rows
                		// follow the new key.
                		dynamicObject.set("insnumber",kFlowInstance.getNumber());
                		cusParamTypeRefs.add(dynamicObject);
                	}
                }
            }
        }
        // With a null base the diff holds the whole flow. It is parsed back as the base that each
        // language diff below is compared with.
        String newData = serializer.buildDiffXml(kFlowMetadata,null);
        kFlowInstance.setData(newData);
        KFlowMetadata base = serializer.deserializeFromXml(newData, null);
        
        List<KFlowInstanceL> localeCollection = new ArrayList(10);
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> languages = inteService.getEnabledLang();
        List<String> supportLanguages = new ArrayList<>();
        if (null != languages && !languages.isEmpty()) {
            for(EnabledLang lang: languages) {
                if(StringUtils.isNotBlank(lang.getNumber())) {
                    supportLanguages.add(lang.getNumber());
                }
            }
        }
        // Falls back to three languages when the service returns no languages or only blank
        // numbers.
        if(supportLanguages.isEmpty()) {
            supportLanguages = Arrays.asList("zh_CN","zh_TW","en_US");
        }
        for (String language : supportLanguages) {
            // Switching the binder's locale makes each diff against the base carry only that
            // language's texts. The binder is left set to the last language in the list.
            serializer.getBinder().setLCId(language);
            String langXml = serializer.buildDiffXml(kFlowMetadata,base);
            KFlowInstanceL kFlowInstanceL = new KFlowInstanceL();
            kFlowInstanceL.setData(langXml);
            if (kFlowMetadata.getRoot().getDescription() != null) {
                kFlowInstanceL.setDesc(kFlowMetadata.getRoot().getDescription().get(language));
            }
            kFlowInstanceL.setName(kFlowMetadata.getRoot().getName().get(language));
            // Each locale row carries the instance id and language, so the writer can store one
            // row per language for this flow.
            kFlowInstanceL.setId(kFlowId);
            kFlowInstanceL.setLocaleId(language);
            localeCollection.add(kFlowInstanceL);
        }
        kFlowInstance.setLocaleCollection(localeCollection);
        // The reference rows and the instance are written in one transaction. On any exception it
        // is rolled back and logged, and the method returns false instead of throwing.
        try(TXHandle tx = TX.required(KFLOWDESIGNERDATA_SAVE);){
        	try {
        		//delete custom type
        		BusinessDataWriter.delete("kf_cusparamtype_ref",new QFilter[]{new QFilter("insnumber","=",oldNumber)});
				// The save is skipped for an empty list, leaving only the delete's effect.
				if(cusParamTypeRefs.size() > 0) {
					BusinessDataWriter.save(entityType, cusParamTypeRefs.toArray());
				}
				KFlowWriter writer = new KFlowWriter();
                // Called only after the reference rows are written, inside the same transaction,
                // so a failure here also undoes the delete and insert.
                writer.save(kFlowInstance, true);
			} catch (Exception e) {
				tx.markRollback();
				LOG.error("保存k流失败", e);
				isSuccess = false;
			}
        }
    	return isSuccess;
    }
}
