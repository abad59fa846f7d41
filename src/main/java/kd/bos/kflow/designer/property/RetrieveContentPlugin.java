/*
 * Edits one "retrieve content" step of a flow diagram: a business object, a retrieval range with
 * start and count expressions, advanced filter rows, sort entries and an output name. On creation,
 * a "value" custom parameter, given as a JSON string or a map, is restored into the form. Line
 * expressions and filter values are edited in a modal expression form, and sort fields in a field
 * picker; both answer through closedCallBack, matched by action id. The row each dialog applies to
 * is kept in the page cache between the click and the callback. The OK button validates the form,
 * builds one map, returns it to the parent under "value" and closes.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.filter.SortType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.control.events.FilterGridValueClickEvent;
import kd.bos.form.control.events.FilterGridValueClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * <p>获取内容信息表单</p>
 *
 */
public class RetrieveContentPlugin extends AbstractFormPlugin implements RowClickEventListener, FilterGridValueClickListener, FilterGridF7ClickListener
{
	/*服务及参数定义 begin*/

	private static final String KEY_OBJECT_TYPE = "objecttype";
	
	/**
	 * Range value "2" selects a line range; only then are the line fields shown and their
	 * expressions required.
	 */
	private static final String KEY_RETRIEVE_RANGE = "retrieverange";
	
	/**
	 * Holds only the display text from KExprUtils.getDisplayValue; the raw expression lives in the
	 * companion "true" field.
	 */
	private static final String KEY_START_LINE_NUM = "startlinenum";
	
	/**
	 * Raw start expression that gets saved; propertyChanged clears it whenever the display field
	 * is edited, so only editor results are kept.
	 */
	private static final String KEY_TRUE_START_LINE_NUM = "truestartlinenum";
	
	/**
	 * Display text of the line-count expression, paired with the "true" field below in the same
	 * way as the start line.
	 */
	private static final String KEY_RETRIEVE_LINE_NUM = "retrievelinenum";
	
	/**
	 * Raw line-count expression that returnData saves.
	 */
	private static final String KEY_TRUE_RETRIEVE_LINE_NUM = "trueretrievelinenum";
	
	/**
	 * Sort entry column showing the picked field as "name(number)"; clicking it opens the field
	 * picker.
	 */
	private static final String KEY_FIELD = "field";
	
	/**
	 * Receives the picked field's database type, read from the picker's fielddbtype key.
	 */
	private static final String KEY_FIELD_TYPE = "fieldtype";
	
	/**
	 * Field number of the sort row; returnData saves it as FieldNum.
	 */
	private static final String KEY_FIELD_NUM = "fieldnum";
	
	/**
	 * Key of the field name in the picker's return map.
	 */
	private static final String KEY_NAME = "name";
	
	/**
	 * Key of the field number in the picker's return map, used both in the display text and in the
	 * field number column.
	 */
	private static final String KEY_NUMBER = "number";
	
	/**
	 * Stored as a string and turned into a SortType constant with valueOf on save, so it must
	 * match a constant name.
	 */
	private static final String KEY_SORT_TYPE = "sorttype";
	
	/**
	 * Must be non-blank, letters, digits or underscore only, and must not start with a digit.
	 */
	private static final String KEY_OUTPUT_NAME = "outputname";
	
	/**
	 * Key of the database type in the picker's return map.
	 */
	private static final String KEY_FIELD_DB_TYPE = "fielddbtype";
	
	/**
	 * Advanced filter grid, whose columns come from the chosen object's metadata.
	 */
	private static final String FILTER_GRID_AP = "filtergridap";
	
	/**
	 * Sort entry; rows are dropped whenever the object type changes.
	 */
	private static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * Page cache key for the last clicked sort row, read when the field picker returns.
	 */
	private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
	
	/**
	 * OK button that triggers returnData.
	 */
	private static final String BTN_OK = "ok";
	
	/**
	 * Resource project name passed to ResManager for every message on this form.
	 */
	private static final String BOS_KFLOW_DESIGNER  = "bos-kflow-designer" ;

	/*服务及参数定义 end*/
	
	/*表单事件监听 begin*/
	
	@Override
	public void registerListener(EventObject e) {
		
		// Both line fields open the expression editor on click rather than being typed into
		// directly.
		this.addClickListeners(KEY_START_LINE_NUM,KEY_RETRIEVE_LINE_NUM,KEY_FIELD,BTN_OK);
		// Row clicks are tracked so the picked field lands on the row the user clicked.
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.addRowClickListener(this);		
		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
		// A click on a filter value cell opens the expression editor for that row.
		filterGrid.addFilterGridValueClickListener(this);
	}
	
	/**
	 * F7 listeners are attached here; filterGridF7Click cancels each one, so filter values are set
	 * only through the expression editor.
	 */
	@Override
	public void initialize() {
		
		super.initialize();
		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
		//为高级条件注册f7点击事件
		filterGrid.addFilterGridF7ClickEvents(this);
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
        
        // A blank or missing value leaves the new form empty.
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
        	
        	// A string is parsed as JSON; anything else is cast to a map unchecked.
        	Map<String, Object> map = (value instanceof String)? SerializationUtils.fromJsonString(value.toString(), Map.class): (Map<String, Object>)value;        	
        	//回显数据
        	showRetrieveContent(map);
        }
    }

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		// Dispatches on the changed property; only the object type, range and the two line display
		// fields are handled.
		super.propertyChanged(e);		
		
		String propertyName = e.getProperty().getName();
		//业务对象选择
		if(KEY_OBJECT_TYPE.equals(propertyName)) {
			
			// Entry deletion runs in init mode so it raises no further change events; the sort
			// rows name fields of the old object.
			this.getModel().beginInit();
			this.getModel().deleteEntryData(ENTRY_ENTITY);
			this.getModel().endInit();
			
			//业务对象变动，重新加载高级过滤
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			
			//删除业务对象，清空过滤条件
			if(newValue == null) {
				
				// With no object, the grid loses its entity, columns and conditions.
				FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
				filterGrid.setEntityNumber("");
				filterGrid.setFilterColumns(new ArrayList<>());
				// 清空FilterGrid的过滤条件
				filterGrid.SetValue(null);
				this.getView().updateView(FILTER_GRID_AP);
			}
			//更换业务对象
			else {
				
				// Rebuilds the columns for the new object and clears the old conditions.
				initFilterGrid();
			}
		}
		//获取范围
		else if(KEY_RETRIEVE_RANGE.equals(propertyName)) {
			
			// Range "2" shows the line fields; any other value hides them and clears both display
			// and raw values.
			String value = (String)this.getModel().getValue(KEY_RETRIEVE_RANGE);
			
			//行数范围
			if("2".equals(value))
			{
				this.getView().setVisible(Boolean.TRUE,KEY_START_LINE_NUM,KEY_RETRIEVE_LINE_NUM);
			}
			//非行数范围
			else {
				
				// Clearing both values means switching back to "2" starts with empty expressions.
				this.getModel().setValue(KEY_START_LINE_NUM, "");
				this.getModel().setValue(KEY_TRUE_START_LINE_NUM, "");
				this.getModel().setValue(KEY_RETRIEVE_LINE_NUM, "");
				this.getModel().setValue(KEY_TRUE_RETRIEVE_LINE_NUM, "");
				this.getView().setVisible(Boolean.FALSE,KEY_START_LINE_NUM,KEY_RETRIEVE_LINE_NUM);					
			}
		}
		//开始行
		else if(KEY_START_LINE_NUM.equals(propertyName)) { 
			
			//前台输入则清空
			this.getModel().setValue(KEY_TRUE_START_LINE_NUM, "");
		}
		
		//获取行
		else if(KEY_RETRIEVE_LINE_NUM.equals(propertyName)) {
			
			//前台输入则清空
			this.getModel().setValue(KEY_TRUE_RETRIEVE_LINE_NUM, "");
		}
	}

	/*表单事件监听 end*/
	
	/*设置相关方法 begin*/
	
	/**
	 * <p>初始化高级过滤</p>
	 */
	private void initFilterGrid() {
		
		// Returns silently when no object is chosen.
		Object value = this.getModel().getValue(KEY_OBJECT_TYPE);
		String entityId = "";
		if(value == null) {
			return;
		}else {
			
			// The object's dentityid is the id used for the metadata cache lookup.
			entityId = (String)((DynamicObject)value).get("dentityid");
		}
		//用主对象的元数据来构建高级条件字段
		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
		
		// Column setup uses the main entity type, so its name becomes the grid's entity number.
		MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(entityId);
		filterGrid.setEntityNumber(entityType.getName());
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
		// 是否加载多选基础资料字段
		getFilterFieldsParameter.setNeedMulBasedataField(true);
		// 是否需要字段比较类型
		getFilterFieldsParameter.setNeedFieldCompareType(true);
		// 是否兼容产品模式
        getFilterFieldsParameter.setbCompatibleProductMode(false);
		// 生产提供过滤字段的List，可直接用于FilterBuilder
		List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
		//去掉枚举值
		for(Map<String, Object> filterColumn:filterColumns) {
			
			// Drops the option list of each column that has one, so no column offers fixed
			// choices.
			Object items = filterColumn.get("items");
			if(items != null) {
				
				filterColumn.remove("items");
			}
		}
		// Old conditions are cleared because they name fields of the previous column set.
		filterGrid.setFilterColumns(filterColumns);
		// 清空FilterGrid的过滤条件
		filterGrid.SetValue(null);
		this.getView().updateView(FILTER_GRID_AP);
	}
	
    /**
     * <p>回显内容</p>
     *
     * @param value
     *           流程框图上的获取数据内容
     */
	@SuppressWarnings("unchecked")
	private void showRetrieveContent(Map<String, Object> value) {
		
		// Init mode keeps propertyChanged from firing, so setting the object type does not wipe
		// entries or reset the grid, and the range does not clear the line fields.
		this.getModel().beginInit();
		
		//对象类型
		this.getModel().setValue(KEY_OBJECT_TYPE, value.get("EntityNum"));
		
		//输出参数名
		this.getModel().setValue(KEY_OUTPUT_NAME, value.get("OutputName"));

		//获取方式
		this.getModel().setValue(KEY_RETRIEVE_RANGE, value.get("RetrieveRange"));
		
		this.getModel().endInit();
		
		//行数范围
		String retrieveRange = (String)value.get("RetrieveRange");
		// Visibility is set by hand because the range change handler was suppressed.
		if("2".equals(retrieveRange))
		{
			this.getView().setVisible(Boolean.TRUE,KEY_START_LINE_NUM,KEY_RETRIEVE_LINE_NUM);
		}
		
		//起始行号
		Map<String,Object> startLine = (Map<String,Object>)value.get("StartLineNum");
		// StartLineNum is expected as a map; a blank ExprValue leaves both fields empty.
		String startLineExpr = (String)startLine.get("ExprValue");
		if(StringUtils.isNotBlank(startLineExpr))
		{
			// The display field is set first because its change handler clears the raw field;
			// setting the raw expression afterwards keeps it.
			this.getModel().setValue(KEY_START_LINE_NUM, KExprUtils.getDisplayValue(startLineExpr));
			this.getModel().setValue(KEY_TRUE_START_LINE_NUM, startLineExpr);
		}
		
		//获取行数
		Map<String,Object> retrieveLine = (Map<String,Object>)value.get("RetrieveLineNum");
		// Same order as the start line: display text first, raw expression second.
		String retrieveLineExpr = (String)retrieveLine.get("ExprValue");
		if(StringUtils.isNotBlank(retrieveLineExpr))
		{
			this.getModel().setValue(KEY_RETRIEVE_LINE_NUM, KExprUtils.getDisplayValue(retrieveLineExpr));
			this.getModel().setValue(KEY_TRUE_RETRIEVE_LINE_NUM, retrieveLineExpr);
		}
		
		//高级过滤
		Object storedFilters = value.get("Filters");
		// Stored filter rows are mapped back into the serializer's FilterCondition shape.
		if(storedFilters != null) {
			
			// Both types are registered so the _Type_ tags "FilterCondition" and "SimpleFilterRow"
			// resolve when deserialized.
			List<IDataEntityType> dataEntityTypes = new ArrayList<>();
			dataEntityTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
			dataEntityTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
			DcJsonSerializer serializer = new DcJsonSerializer(dataEntityTypes);
			// Filter is left empty; only the rows are restored, not a compiled filter text.
			Map<String,Object> condition = new HashMap<>(3);
			condition.put("_Type_", "FilterCondition");
			condition.put("Filter","");
			List<Map<String,Object>> filterRows = new ArrayList<>(10);
			
			List<Map<String,Object>> filterRowList = (List<Map<String,Object>>)storedFilters;
			for(Map<String,Object> storedFilter:filterRowList) {
				
				// Stored keys map as Left→LeftBracket, Right→RightBracket, CP→CompareType; Logic
				// and FieldName keep their names.
				Map<String,Object> filterRow = new HashMap<>(16);
				filterRow.put("_Type_", "SimpleFilterRow");
				filterRow.put("RightBracket", storedFilter.get("Right"));	
				filterRow.put("LeftBracket", storedFilter.get("Left"));

				Object expr = storedFilter.get("Expr");
				List<Map<String,Object>> filterValues = new ArrayList<>(10);
				// A row with Expr gets one FilterValue holding its ExprValue; a row without Expr
				// gets an empty value list, matching how returnData writes it.
				if(expr != null) {
					
					Map<String,Object> filterValue = new HashMap<>(3);
					filterValue.put("_Type_", "FilterValue");
					filterValue.put("Value", ((Map<String,Object>)expr).get("ExprValue"));
					filterValue.put("Id", "");
					filterValues.add(filterValue);										
				}
				filterRow.put("Value", filterValues);
				
				filterRow.put("CompareType", storedFilter.get("CP"));	
				filterRow.put("Id", "");		
				filterRow.put("Logic", storedFilter.get("Logic"));	
				filterRow.put("FieldName",storedFilter.get("FieldName"));
				filterRows.add(filterRow);
			}
			
			condition.put("FilterRow", filterRows);
			
			// The rebuilt map, with its type tags, is turned into a FilterCondition object.
			FilterCondition filterCondition = (FilterCondition)serializer.deserializeFromMap(condition, null);
			
			FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
			// initFilterGrid clears the grid value, so it must run before SetValue, or the
			// restored rows would be wiped.
			initFilterGrid();
			filterGrid.SetValue(filterCondition);
		}
		
		//结果排序
		List<Map<String,Object>> fieldSettingList = (List<Map<String,Object>>)value.get("SortSets");
		if(fieldSettingList != null && !fieldSettingList.isEmpty()) {
			
			// Creates all rows first; each stored entry is then placed by its Seq, not by list
			// order.
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fieldSettingList.size());
			
			for(Map<String,Object> fieldProp:fieldSettingList) {
				
				// Seq is 1-based and may be a String (returnData writes it that way) or an
				// Integer; Seq "1" goes to row 0.
				int row = fieldProp.get("Seq") instanceof String?Integer.parseInt((String) fieldProp.get("Seq"))-1:((Integer) fieldProp.get("Seq"))-1;				
				String fieldNumber = (String)fieldProp.get("FieldNum");
				String fieldText = (String)fieldProp.get("FieldText");
				String fieldType = (String)fieldProp.get("FieldType");
				String sortType = (String)fieldProp.get("SortType");

				// FieldText is shown as stored, already in "name(number)" form.
				this.getModel().setValue(KEY_FIELD, fieldText, row);
				this.getModel().setValue(KEY_FIELD_NUM, fieldNumber, row);
				this.getModel().setValue(KEY_FIELD_TYPE, fieldType, row);
				this.getModel().setValue(KEY_SORT_TYPE, sortType, row);
			}			
		}
	}
		
	/*设置相关方法 end*/
	

	/*按钮方法 begin*/
	
    public void click(EventObject evt) {
    	
        // Routes by the clicked control's key; other keys do nothing.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
 
        switch (key) {
        	case KEY_FIELD:
        		selectField();
        		break;
            // The key is passed on so the editor's close action id names the field to fill.
            case KEY_START_LINE_NUM: 
            case KEY_RETRIEVE_LINE_NUM:
            	openExpression(key);
            	break;
            case BTN_OK:
            	returnData();
            	break;
            default:
                break;
        }
    }
    
    /**
     * <p>关闭：返回数据</p>
     *
     */
    private void returnData() {
    	
    	// Checks run in order; the first failure shows a notification and returns without closing.
    	DynamicObject objectType = (DynamicObject)this.getModel().getValue(KEY_OBJECT_TYPE);
    	if(objectType == null) {
    		
    		this.getView().showErrorNotification(ResManager.loadKDString("业务对象不允许为空。","RetrieveContentPlugin_0",BOS_KFLOW_DESIGNER));
    		return;
    	}
    	
    	//获取范围
    	String range = (String)this.getModel().getValue(KEY_RETRIEVE_RANGE);
    	//行数范围
    	String startLine = "";
    	String retrieveLine = "";
    	// Only range "2" needs line expressions; otherwise both stay "" and are saved as empty
    	// ExprValue.
    	if("2".equals(range)) {
    		
    		// Reads the raw field, so text that only reached the display field is not saved.
    		startLine = (String)this.getModel().getValue(KEY_TRUE_START_LINE_NUM);
        	if(StringUtils.isBlank(startLine)) {
        		
        		this.getView().showErrorNotification(ResManager.loadKDString("起始行号不允许为空。","RetrieveContentPlugin_1",BOS_KFLOW_DESIGNER));
        		return;
        	}
        	
        	retrieveLine = (String)this.getModel().getValue(KEY_TRUE_RETRIEVE_LINE_NUM);
        	if(StringUtils.isBlank(retrieveLine)) {
        		
        		this.getView().showErrorNotification(ResManager.loadKDString("获取行号不允许为空。","RetrieveContentPlugin_2",BOS_KFLOW_DESIGNER));
        		return;
        	}
    	}
    	
    	//输出参数名
    	String outputName = (String)this.getModel().getValue(KEY_OUTPUT_NAME);
    	if(StringUtils.isBlank(outputName)) {
    		
    		this.getView().showErrorNotification(ResManager.loadKDString("对象名不允许为空。","RetrieveContentPlugin_3",BOS_KFLOW_DESIGNER));
    		return;
    	}
    	//输出参数名的校验
    	String regex = "[a-z0-9A-Z_]+";
    	// The pattern must match the whole name: "order_1" passes; "1order" passes here but fails
    	// the next check; "order-1" fails here.
    	if (!Pattern.matches(regex, outputName)) {
    		
    		this.getView().showErrorNotification(ResManager.loadKDString("对象名必须由字母、数字或下划线构成。","RetrieveContentPlugin_4",BOS_KFLOW_DESIGNER));
            return;
        }
    	if (Character.isDigit(outputName.charAt(0))) {
    		
    		this.getView().showErrorNotification(ResManager.loadKDString("对象名必须以字母开头。","RetrieveContentPlugin_5",BOS_KFLOW_DESIGNER));
            return;
        }
    	
    	Map<String,Object> value = new HashMap<>(16);
    	// Saves the object's id, which afterCreateNewData passes back to setValue on reopen.
    	value.put("EntityNum", objectType.getString("id"));
    	value.put("RetrieveRange", range);
    	
    	// Both line expressions use the {ExprValue, ExprType} shape that showRetrieveContent reads
    	// back.
    	Map<String,Object> startLineExpr = new HashMap<>(2);
    	startLineExpr.put("ExprValue", startLine);
    	startLineExpr.put("ExprType", ExprType.Expr.toString());
    	value.put("StartLineNum", startLineExpr);
    	Map<String,Object> retrieveLineExpr = new HashMap<>(2);
    	retrieveLineExpr.put("ExprValue", retrieveLine);
    	retrieveLineExpr.put("ExprType", ExprType.Expr.toString());
    	value.put("RetrieveLineNum", retrieveLineExpr);
    	
    	//高级过滤
		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
		// Reads the current rows from the grid's client state, not from the data model.
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		List<Map<String, Object>> filterConditionMetaDataList = filterCondition.createMetaData();		
		List<Map<String,Object>> filters = new ArrayList<>(filterConditionMetaDataList.size());
		// Filter Seq starts at 0; the restore builds rows in list order and does not read it.
		int seq = 0;
		for(Map<String,Object> filterConditionMetaData: filterConditionMetaDataList) {
			
			Map<String,Object> filter = new HashMap<>(16);
			filter.put("Seq", seq);
			filter.put("Left", filterConditionMetaData.get("leftBracket"));
			filter.put("FieldName", filterConditionMetaData.get("fieldName"));
			filter.put("CP", filterConditionMetaData.get("compareType"));
			List<String> values = (List<String>)filterConditionMetaData.get("value");
			// Only the first value is kept as the expression. A comparison without operand has no
			// value, and its row goes without Expr, as the restore reads it.
			if (!values.isEmpty()) {
				Map<String,Object> expr = new HashMap<>(2);
				expr.put("ExprValue", values.get(0));
				expr.put("ExprType", ExprType.Expr.toString());
				filter.put("Expr",expr);
			}
			filter.put("Right", filterConditionMetaData.get("rightBracket"));
			filter.put("Logic", filterConditionMetaData.get("logic"));
			filters.add(filter);
			seq++;
		}
		value.put("Filters", filters);
		
		// Empty when the entry has no rows; each row becomes one SortSets map.
		List<Map<String,Object>> sortSets = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		if(entryEntity != null) {
			
			for(DynamicObject sortRow:entryEntity) {
				
				Map<String,Object> fieldProp = new HashMap<>(4);
				// Seq is saved as a string, which the restore parses.
				fieldProp.put("Seq", sortRow.getString("seq"));
				fieldProp.put("FieldNum",sortRow.getString(KEY_FIELD_NUM));
				fieldProp.put("FieldText",sortRow.getString(KEY_FIELD));
				fieldProp.put("FieldType",sortRow.getString(KEY_FIELD_TYPE));
				// Stores the SortType constant itself rather than the string.
				fieldProp.put("SortType",SortType.valueOf(sortRow.getString(KEY_SORT_TYPE)));
				sortSets.add(fieldProp);
			}
		}
		value.put("SortSets", sortSets);
		
		//输出参数名
		value.put("OutputName", outputName);
		//返回给父页面
		Map<String,Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
		saveValue.put("value",value);
		// Returns the data, then closes the form.
		this.getView().returnDataToParent(saveValue);
		//关闭页面
		this.getView().close();
    	
    }
    
    /**
     * <p>打开表达式设置页面</p>
     *
     * @param key
     *           控件的唯一标识，为空时表示高级过滤
     */
    private void openExpression(String key) {
    	
    	// A blank key means the filter grid; a key not matched below leaves the value "".
    	String value = "";
    	//非高级过滤
    	if(StringUtils.isNotBlank(key)) {
	    	
	    	//起始表达式
	    	if(KEY_START_LINE_NUM.equals(key)) {
	    		
	    		value = (String)this.getModel().getValue(KEY_TRUE_START_LINE_NUM);	
	        }
	    	//获取行表达式
	        else if(KEY_RETRIEVE_LINE_NUM.equals(key)) {
	        	
	        	value = (String)this.getModel().getValue(KEY_TRUE_RETRIEVE_LINE_NUM);
	        }
    	}
    	//高级过滤
    	else {
    		
    		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
    		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
    		// The row comes from filterGridValueClick; only the first value of that row is edited.
    		int row = Integer.parseInt(this.getPageCache().get("filterGridValueClick_row"));
    		value = (String)filterGridState.getFilterCondition().getFilterRow().get(row).getValue().get(0).getValue();
    	}
    	
        // itemId and context come from this form's parameters and are passed to the expression
        // form builder.
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> items = this.getView().getFormShowParameter().getCustomParam("context");
        FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("编辑值","RetrieveContentPlugin_6",BOS_KFLOW_DESIGNER));
        // The action id becomes "openExpressionClose" plus the key; for the filter grid it is
        // plain "openExpressionClose".
        CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose" + key);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }
	
	
    /**
     * <p>选择字段</p>
     */
    private void selectField() {
    	
    	// Needs a chosen object; its dentityid is passed to the picker as formId.
    	Object value = this.getModel().getValue(KEY_OBJECT_TYPE);
    	String entityId = "";
    	if(value == null) {
    		
    		this.getView().showTipNotification(ResManager.loadKDString("请先选择一个对象类型。","RetrieveContentPlugin_7",BOS_KFLOW_DESIGNER));
    		return;
    	}else {
    		
    		entityId = (String)((DynamicObject)value).get("dentityid");
    	}
    	
    	FormShowParameter parameter = new FormShowParameter();
    	parameter.setFormId("kf_selectfield");
    	parameter.setCustomParam("formId",entityId);
    	parameter.getOpenStyle().setShowType(ShowType.Modal);
    	// Results arrive in closedCallBack under "selectFieldClose".
    	CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
    	parameter.setCloseCallBack(callBack);
    	this.getView().showForm(parameter);
    }
    
	/*按钮方法 end*/
    
    
    /*行选监听器 begin*/
     
    public void entryRowClick(RowClickEvent evt) {
    	
        // Caches the clicked row index only for the sort entry grid.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (ENTRY_ENTITY.equalsIgnoreCase(entryGrid.getKey())) {
        	
        	int row = evt.getRow();
            this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
        }
    
    }
    
	/*行选监听器 end*/
        
    /*事件监听 begin*/

    public void closedCallBack(ClosedCallBackEvent e) {
    	
        // A dialog closed without data changes nothing.
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId(); 
        //字段选择完成
        if("selectFieldClose".equalsIgnoreCase(actionId)) {
        	
        	// Targets the row cached by entryRowClick.
        	int entryRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
        	
        	Map<String,Object> value = (Map<String,Object>)e.getReturnData();
        	//带编码的字段显示值
        	String field = (String)value.get(KEY_NAME) + "(" + (String)value.get(KEY_NUMBER) + ")";
        	// For name "Bill No" and number "billno" the row shows "Bill No(billno)" and stores
        	// "billno".
        	String number = (String)value.get(KEY_NUMBER);
        	this.getModel().setValue(KEY_FIELD, field, entryRow);
        	this.getModel().setValue(KEY_FIELD_NUM, number, entryRow);
        	String fieldDbType = (String)value.get(KEY_FIELD_DB_TYPE);
        	this.getModel().setValue(KEY_FIELD_TYPE, fieldDbType, entryRow);
        }
    	//开始行
    	else if("openExpressionClose".concat(KEY_START_LINE_NUM).equalsIgnoreCase(actionId)) {
    		
    		// Init mode stops the display change from clearing the raw field; both are then
    		// refreshed on the client explicitly.
    		String expStr = (String) e.getReturnData();  
    		this.getModel().beginInit();
            this.getModel().setValue(KEY_START_LINE_NUM, KExprUtils.getDisplayValue(expStr));
            this.getModel().setValue(KEY_TRUE_START_LINE_NUM, expStr);
            this.getModel().endInit();
            this.getView().updateView(KEY_START_LINE_NUM);
            this.getView().updateView(KEY_TRUE_START_LINE_NUM);
    	}
    	//获取行
    	else if("openExpressionClose".concat(KEY_RETRIEVE_LINE_NUM).equalsIgnoreCase(actionId)) {
    		
    		// Same handling as the start line for the line-count expression.
    		String expStr = (String) e.getReturnData();  
    		this.getModel().beginInit();
            this.getModel().setValue(KEY_RETRIEVE_LINE_NUM, KExprUtils.getDisplayValue(expStr));
            this.getModel().setValue(KEY_TRUE_RETRIEVE_LINE_NUM, expStr);
            this.getModel().endInit();
            this.getView().updateView(KEY_RETRIEVE_LINE_NUM);
            this.getView().updateView(KEY_TRUE_RETRIEVE_LINE_NUM);
    	}
    	//高级过滤
    	else if ("openExpressionClose".equalsIgnoreCase(actionId)) {
    		
    		// Filter value edit: writes the expression into the clicked row and rebuilds the
    		// compiled filter.
    		String expStr = (String) e.getReturnData();  

    		// Expects an object type to be chosen, since the grid columns came from it.
    		String entityId = (String)((DynamicObject)this.getModel().getValue(KEY_OBJECT_TYPE)).get("dentityid");
    		MainEntityType dataType = EntityMetadataCache.getDataEntityTypeById(entityId);
    		//高级过滤
    		FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
    		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
    		//表达式赋值
    		int row = Integer.parseInt(this.getPageCache().get("filterGridValueClick_row"));
    		filterGridState.getFilterCondition().getFilterRow().get(row).getValue().get(0).setValue(expStr);
    		// FilterBuilder recompiles the condition with time and user services; field-to-field
    		// compare fields from the entity metadata are added before building.
    		FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
			filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
		    filterBuilder.setUserService(this.getView().getService(IUserService.class));
		    EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
		    EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
		    List<FilterField> compareFields = entityMetadataUtil.getFilterFields(entityMetadata);
		    filterBuilder.getFilterObject().addCompareFileds(compareFields);
		    
		    boolean isFilterCondition = false;
		    // Builds with false, and the resulting filter text is stored back into the condition.
		    filterBuilder.buildFilter(isFilterCondition);
		    filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
    		
        	// 设置FilterCondition对象给FilterGrid
        	filterGrid.SetValue(filterGridState.getFilterCondition());
        	// The grid value is reset and refreshed so the client shows the new expression.
        	this.getView().updateView(FILTER_GRID_AP);
    	} 
    }
    /**
     * <p>新增顺序规则前先选业务类型</p>
     *
     * 
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels "newentry" when no object type is chosen, since sort fields come from that
        // object.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if("newentry".equals(operate.getOperateKey())) {
        	
        	DynamicObject value = (DynamicObject)this.getModel().getValue(KEY_OBJECT_TYPE);
        	if(value == null) {
        		
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择一个对象类型。","RetrieveContentPlugin_8",BOS_KFLOW_DESIGNER));
        		args.setCancel(true);
        	}
        }
    }
    
    
    /**
     * Records the clicked filter row, then opens the editor in filter mode with a blank key.
     */
    @Override
    public void filterGridValueClick(FilterGridValueClickEvent event) {
    	
    	//记录点击行并打开表达式设置
        int row = event.getRow();
        this.getPageCache().put("filterGridValueClick_row", String.valueOf(row));
        openExpression("");
    }
    
	/*事件监听 end*/


	@Override
	public void filterGridF7Click(FilterGridF7ClickEvent evt) {
		
		
		// Every F7 click in the filter grid is cancelled.
		evt.setCancel(true);
		
	}

}
