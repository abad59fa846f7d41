/*
 * Backs the designer dialog that configures a flow step for deleting rows from one entry of a page
 * view, under either a custom filter expression or a row expression. It reads the step's saved
 * configuration and the flow items from the show parameters, and rebuilds flow metadata from those
 * items. From that metadata it offers only the entries that may be deleted at this step, given the
 * loops that enclose it. Raw expressions live in the page cache, while the form fields show their
 * display text. Expression edits go through a modal editor and a close callback, and OK hands both
 * the serialized configuration and a converted alias back to the parent.
 */
package kd.bos.kflow.designer.property;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.designer.property.alias.DeletePageEntryConverter;
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.kflow.meta.IteratorLoopAp;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.DeletePageEntryConfig;
import kd.bos.kflow.meta.activity.ExprInfo;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;

public class DeletePageEntryPlugin extends AbstractFormPlugin {

	private final static String FIELDKEY_TYPE = "type";

	private final static String FIELDKEY_ENTRYCOMBO = "entrycombo";

	private final static String FIELDKEY_ROWEXPR = "rowexpr";

	private final static String FIELDKEY_FILTEREXPR = "filterexpr";

	private final static String CTLKEY_CANCEL = "btncancel";

	private final static String CTLKEY_OK = "btnok";

	private final static String FMT_COMBOTITLE = "%s.%s";

	/**
	 * Joins a view variable name and an entry key into one combo value, as in
	 * "view1##entryentity", which getCurrentPageData splits apart again.
	 */
	private final static String VALUESPLITMARK = "##";

	private final static String FMT_COMBOVALUE = "%s" + VALUESPLITMARK + "%s";

	private final static String FILTERACTIONID = "filteraction";

	private final static String ROWACTIONID = "rowaction";

	private final static String CACHEKEY_FOCUSITEMS = "availableObjectElments";

	private final static String CACHEKEY_ALLITEMS = "allElments";

	/**
	 * Cache key for the raw row expression. The row field only holds the text from
	 * KExprUtils.getDisplayValue, so the raw value needed for saving is kept here. The filter
	 * expression key below works the same way.
	 */
	private final static String CACHEKEY_REALROWEXPR = "realrowexpr";

	private final static String CACHEKEY_REALFILTEREXPR = "realfilterexpr";

	@Override
	public void registerListener(EventObject e) {
		// The two expression fields are registered as clickable so that a click opens the
		// expression editor rather than editing text in place.
		this.addClickListeners(CTLKEY_CANCEL, CTLKEY_OK, FIELDKEY_ROWEXPR, FIELDKEY_FILTEREXPR);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object value = this.getView().getFormShowParameter().getCustomParam("value");
		// With no saved value the fields keep their defaults, and no expression is put in the
		// cache.
		if (StringUtils.isBlank(value)) {
			return;
		}
		Map<String, Object> map = new HashMap<>(3);
		if (value instanceof String) {
			// 文本配置直接打开
			map = SerializationUtils.fromJsonString((String) value, Map.class);
		} else {
			// 已经初始化字符串以新建的方式打开
			map = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value), Map.class);
		}
		// The serializer only knows DeletePageEntryConfig, so the map has to describe that type.
		DeletePageEntryConfig config = (DeletePageEntryConfig) this.getSerializer().deserializeFromMap(map, null);
		// Builds the same "view##entry" form used for the combo item values in buildComboItems, so
		// the saved entry can match one of them.
		this.getModel().setValue(FIELDKEY_ENTRYCOMBO, String.format(FMT_COMBOVALUE, config.getView(), config.getEntry()));

		this.getModel().setValue(FIELDKEY_TYPE, config.getType());
		// A missing expression becomes an empty string, so the field display and the cache both
		// get a value.
		String filter= config.getFilter() == null ? "" : config.getFilter().getValue();
		String row= config.getRowExpr() == null ? "" : config.getRowExpr().getValue();
		this.getModel().setValue(FIELDKEY_ROWEXPR, KExprUtils.getDisplayValue(row));
		this.getPageCache().put(CACHEKEY_REALROWEXPR, row);
		this.getModel().setValue(FIELDKEY_FILTEREXPR, KExprUtils.getDisplayValue(filter));
		this.getPageCache().put(CACHEKEY_REALFILTEREXPR, filter);
	}

	/**
	 * Returns one combo item per deletable entry of each view variable. The rules are: the main
	 * entity and sub entries are hidden by default; an entry being looped over by an enclosing
	 * loop is hidden; and, inside such a loop, its sub entries or sibling entries become
	 * selectable. Each item value has the form "var##key".
	 */
	private List<ComboItem> buildComboItems(KFlowMetadata kFlowMetadata, String itemId,
			List<VariableDescription> viewVariables) {

		List<ComboItem> comboItems = new ArrayList<>(10);
		// viewItemsIndex maps a variable to its entity's Entity items by key, and entityItemsCache
		// holds the same data by entity number, so each entity's metadata is read once.
		Map<String, Map<String, EntityItem>> viewItemsIndex = new HashMap<>(10);
		Map<String, Map<String, EntityItem>> entityItemsCache = new HashMap<>(10);
		Map<String, EntityMetadata> viewMeta = new HashMap<String, EntityMetadata>(viewVariables.size());
		Set<String> viewScope = new HashSet<>(viewVariables.size());

		// enables collects, per variable, the entry keys to offer, and excludes collects the keys
		// to drop. Exclusions are applied only at the end, so a key excluded by an outer loop
		// stays excluded even if an inner loop adds it again.
		Map<String, Set<String>> enables = new HashMap<>(10);
		Map<String, Set<String>> excludes = new HashMap<>(10);

		Map<String, EntityMetadata> numMetaIndex = new HashMap<>(10);

		// 初始化视图元数据
		for (VariableDescription var : viewVariables) {
			if (var.getObjectType() != null
					&& !StringUtils.isBlank(var.getObjectType().getEntityPath())) {
				// Only the first segment of the entity path names the entity, so "bill.entry"
				// reads metadata for "bill".
				String entityNumber = var.getObjectType().getEntityPath().split("\\.")[0];
				viewScope.add(var.getVariableName());
				Map<String, EntityItem> entityItems = entityItemsCache.getOrDefault(entityNumber, new HashMap<>(10));
				if (entityItems.isEmpty()) {
					EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
							MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
					numMetaIndex.put(entityNumber, entityMetadata);
					// 更新可用分录项
					Set<String> entries = enables.getOrDefault(var.getVariableName(), new HashSet<>(10));

					// All Entity items are indexed, including the main entity and sub entries,
					// because loop paths may name any of them. Only plain entries are enabled at
					// this stage.
					for (EntityItem item : entityMetadata.getItems()) {
						if (item instanceof Entity) {
							entityItems.put(item.getKey(), item);
							if (item instanceof SubEntryEntity || item instanceof MainEntity) {
								continue;
							}
							entries.add(item.getKey());
						}

					}

					enables.put(var.getVariableName(), entries);

					entityItemsCache.put(entityNumber, entityItems);
				} else {
					// A further variable of the same entity gets its own selectable entries from
					// the cached items.
					Set<String> entries = enables.getOrDefault(var.getVariableName(), new HashSet<>(10));
					entityItems.values().stream().filter(t -> !(t instanceof SubEntryEntity) && !(t instanceof MainEntity))
							.forEach(t -> entries.add(t.getKey()));
					enables.put(var.getVariableName(), entries);
				}
				// numMetaIndex was filled when this entity number was first seen, so a later
				// variable of the same entity gets the same metadata.
				viewMeta.put(var.getVariableName(), numMetaIndex.get(entityNumber));
				viewItemsIndex.put(var.getVariableName(), entityItems);
			}
		}

		// 当前位置向上获取有序的父级循环节点列表
		List<IteratorLoopAp> loopAps = getOrderlyParentLoop(kFlowMetadata, itemId);

		// Maps a loop's item variable to the view variable it came from. This lets an inner loop
		// path such as "row.subentry" resolve "row" to "view1". It only works because the loops
		// arrive outermost first.
		Map<String, String> loopItemSrc = new HashMap<>(10);

		// 遍历列表
		for (IteratorLoopAp loopAp : loopAps) {
			// 获取循环对象
			String name = loopAp.getIteratorObjectName();
			if (StringUtils.isBlank(name)) {
				// 禁止加入，排除掉
				this.getView()
						.showTipNotification(MessageFormat
								.format(ResManager.loadKDString("循环元素{0}未设置循环对象", "DeletePageEntryPlugin_2",
										"bos-kflow-plugin"), String.valueOf(loopAp.getName())));
				continue;
			}
			// For "view1.entryentity", props[0] is the variable and the last segment is the entity
			// key. Any middle segments are not used.
			String[] props = name.split("\\.");
			String viewVarName = props[0];
			// 获取当前循环设置的循环变量是否为变量
			if (!viewScope.contains(viewVarName)) {
				// 从记录的别名中获取
				viewVarName = loopItemSrc.get(viewVarName);
				// Loops over variables that are not views, or over items of such loops, do not
				// affect the offered entries.
				if (viewVarName == null || !viewScope.contains(viewVarName)) {
					continue;
				}
			}

			// Records which view variable this loop's item variable belongs to, for the loops
			// nested inside it.
			loopItemSrc.put(loopAp.getItemName(), viewVarName);
			// 获取循环对象最后一节的key
			String entryKey = props[props.length - 1];
			// 获取当前关联循环的分录
			EntityItem entityItem = viewItemsIndex.get(viewVarName).get(entryKey);
			// A loop over the view variable itself names no entity of that view and is ignored.
			if (entityItem == null) {
				continue;
			}
			// 添加到排除项中
			Set<String> disables = excludes.getOrDefault(viewVarName, new HashSet<>(10));
			// The looped entity itself can never be chosen from inside its own loop.
			disables.add(entityItem.getKey());// 新增时为本身，立即生效
			// 分为如下类型
			if (entityItem instanceof MainEntity) {
				// 主实体
				// 主实体循环
				// 获取主实体数据
				// 获取所有实体，删除掉主实体
				Set<String> entries = enables.getOrDefault(viewVarName, new HashSet<>(10));
				// Inside a loop over the main entity, every other Entity of the view becomes
				// selectable, including sub entries.
				entries.addAll(viewItemsIndex.get(viewVarName).keySet());
				entries.remove(entityItem.getKey());

				enables.put(viewVarName, entries);

			} else if (entityItem instanceof SubEntryEntity) {
				// 子单据体
				// 排除父单据体
				EntityMetadata entityMetadata = viewMeta.get(viewVarName);

				String pid = ((SubEntryEntity) entityItem).getParentEntryId();

				// Inside a loop over a sub entry, the parent entry is excluded as well.
				disables.add(entityMetadata.getEntryById(pid).getKey());

				// Example: with entries e1 and e2, and sub entries s1 and s2 under e1, a loop over
				// s1 enables s2 here and e2 below, and excludes s1 and e1.
				List<Entity> sub = entityMetadata.getEntitys().stream()
						.filter(t -> (t instanceof SubEntryEntity)
								&& StringUtils.equals(pid, ((SubEntryEntity) t).getParentEntryId()))
						.collect(Collectors.toList());

				Set<String> entries = enables.getOrDefault(viewVarName, new HashSet<>(10));

				sub.forEach(t -> {
					if (StringUtils.equals(entityItem.getId(), t.getId())) {
						// 保留当前项
						return;
					}
					entries.add(t.getKey());
				});

				// Plain entries other than the parent stay selectable.
				entityMetadata.getEntitys().forEach(t -> {
					if (t instanceof EntryEntity && !(t instanceof SubEntryEntity)
							&& !StringUtils.equals(pid, t.getId())) {
						entries.add(t.getKey());
					}

				});

				enables.put(viewVarName, entries);


			} else if (entityItem instanceof EntryEntity) {
				// 分录实体
				String pid = entityItem.getId();

				String currentKey = entityItem.getKey();

				EntityMetadata entityMetadata = viewMeta.get(viewVarName);

				Set<String> entries = enables.getOrDefault(viewVarName, new HashSet<>(10));

				// Example: inside a loop over e1, the sub entries of e1 and every other non-main,
				// non-sub entity are enabled, and e1 itself is left out.
				Function<Entity, Boolean> select = t -> {
					boolean subEntry = t instanceof SubEntryEntity;
					boolean isMain = t instanceof MainEntity;
					if (subEntry && StringUtils.equals(pid, ((SubEntryEntity) t).getParentEntryId())) {
						// 子项，且父项对应
						return true;
					}
					if (!subEntry && !isMain && !StringUtils.equals(t.getKey(), currentKey)) {
						// 非子项非主,且不为当前项
						return true;
					}
					return false;
				};

				List<Entity> sub = entityMetadata.getEntitys().stream().filter(t -> select.apply(t))
						.collect(Collectors.toList());

				sub.forEach(t -> entries.add(t.getKey()));

				enables.put(viewVarName, entries);

			} else {
				// 其它类型
				excludes.put(viewVarName, disables);
				// Other Entity kinds only record their exclusion and enable nothing.
				continue;
			}

			excludes.put(viewVarName, disables);
		}

		// Only variables present in enables produce items, and every variable with an entity path
		// has a key there.
		for (Map.Entry<String, Set<String>> it : enables.entrySet()) {
			Set<String> disable = excludes.getOrDefault(it.getKey(), Collections.emptySet());
			String var = it.getKey();// 变量名
			if (!disable.isEmpty()) {
				// removeAll changes the set held in enables, and that set is then used for the
				// captions.
				it.getValue().removeAll(disable);
			}

			// The caption combines the variable, the view's name and the entry's name. Every
			// enabled key comes from viewItemsIndex, so the lookup finds it.
			Function<String, String> captionFunc = s -> KFlowDesignerUtil.buildEntityComboTitle(var,
					viewMeta.get(var).getName().toString(), viewItemsIndex.get(var).get(s).getName().toString());

			it.getValue().forEach(t -> {
				comboItems.add(new ComboItem(new LocaleString(captionFunc.apply(t)),
						String.format(FMT_COMBOVALUE, var, t)));
			});

		}

		return comboItems;
	}

	/**
	 * Walks the parent chain from itemId up to the root. Each loop is inserted at the front, so
	 * the list runs from the outermost loop to the innermost. The walk ends at a blank parent id
	 * or an id with no element.
	 */
	private List<IteratorLoopAp> getOrderlyParentLoop(KFlowMetadata kFlowMetadata, String itemId) {
		AbstractElement current = kFlowMetadata.getElement(itemId);
		String pid = current.getParentId();
		List<IteratorLoopAp> list = new ArrayList<>(10);
		AbstractElement parent = null;
		while (StringUtils.isNotBlank(pid)) {
			parent = kFlowMetadata.getElement(pid);
			if (parent == null) {
				break;
			}
			if (parent instanceof IteratorLoopAp) {
				list.add(0, (IteratorLoopAp) parent);
			}
			pid = parent.getParentId();

		}

		return list;
	}

	@Override
	public void afterBindData(EventObject e) {
		// afterCreateNewData has already filled the model, so the type value read below is the
		// saved one or the form default.
		List<Map<String, Object>> context = this.getView().getFormShowParameter()
				.getCustomParam("context");
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		Map<String, Object> kflowData = new HashMap<>(4);
		kflowData.put("ParentId", "");
		kflowData.put("_Type_", KFlowMetadata.class.getSimpleName());
		kflowData.put("InheritPath", "");
		kflowData.put("Items", context);
		// Wraps the flat item list in a root map with the fields KFlowMetaSerializer expects, so
		// that parent ids and loop elements can be looked up.
		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

		//valueTypes过滤类型可用变量
		List<ValueType> valueTypes = new ArrayList<>();
		// 只允许视图选取
		valueTypes.add(ValueType.View);
		// Only variables of type View that are available at this item are offered as delete
		// targets.
		List<VariableDescription> viewVariables = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
		List<String> availableElementIds = new ArrayList<>(viewVariables.size());
		for (VariableDescription var : viewVariables) {
			availableElementIds.add(var.getSource().getId());
		}
		ComboEdit comboEdit = this.getControl(FIELDKEY_ENTRYCOMBO);
		comboEdit.setComboItems(this.buildComboItems(kFlowMetadata, itemId, viewVariables));

		String type = (String) this.getModel().getValue(FIELDKEY_TYPE);
		// The type field must hold an integer string that DeleteEntryCondition.forValue accepts.
		DeleteEntryCondition condition = DeleteEntryCondition.forValue(Integer.parseInt(type));
		refreshViewByType(condition);
		this.getPageCache().put(CACHEKEY_FOCUSITEMS, SerializationUtils.toJsonString(availableElementIds));

	}

	// 多分录过滤
	@SuppressWarnings("unused")
	private Map<String, List<String>> filter(KFlowMetadata metadata, String currentId,
			Map<String, List<String>> entities, Map<String, Map<String, List<String>>> subEntries) {
		if (entities.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> result = new HashMap<>();
		result.putAll(entities);

		AbstractElement element = metadata.getElement(currentId);

		String rootId = metadata.getRoot().getId();

		List<String> parents = new ArrayList<>(10);

		String pid = element.getParentId();

		while (StringUtils.isNotBlank(pid) && !StringUtils.equals(rootId, pid)) {
			parents.add(0, pid);
			element = metadata.getElement(pid);
			pid = element.getParentId();
		}

		if (parents.isEmpty()) {
			return result;
		}

		Map<String, String> mapping = new HashMap<>(parents.size());

		entities.forEach((k, v) -> {
			mapping.put(k, k);
		});

		for (String p : parents) {
			AbstractElement e = metadata.getElement(p);
			if (!(e instanceof IteratorLoopAp)) {
				continue;
			}
			IteratorLoopAp loop = (IteratorLoopAp) e;
			String path = loop.getIteratorObjectName();
			if (StringUtils.isBlank(path)) {
				continue;
			}
			String[] props = path.split("\\.");// 实体变量.实体xxx
			String variable = props[0];
			String view = mapping.get(variable);
			if (StringUtils.isBlank(view)) {
				continue;
			}

			String entityKey = props[props.length - 1];
			mapping.put(loop.getItemName(), view);
			result.get(view).remove(entityKey);// 删除
			List<String> subEntryKeys = subEntries.getOrDefault(view, Collections.emptyMap()).getOrDefault(entityKey,
					Collections.<String>emptyList());
			if (!subEntryKeys.isEmpty()) {
				result.get(view).addAll(subEntryKeys);// 追加子级
			}

		}

		return result;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only a change of the condition type affects which expression field is visible.
		if (!FIELDKEY_TYPE.equals(e.getProperty().getName())) {
			return;
		}

		DeleteEntryCondition condition = DeleteEntryCondition
				.forValue(Integer.parseInt(this.getModel().getValue(FIELDKEY_TYPE).toString()));

		refreshViewByType(condition);
	}

	private void refreshViewByType(DeleteEntryCondition condition) {
		// Exactly one expression field is shown for the two expression-based conditions, and
		// neither is shown for any other condition.
		switch (condition) {
		case CUSFILTER:
			this.getView().setVisible(false, FIELDKEY_ROWEXPR);
			this.getView().setVisible(true, FIELDKEY_FILTEREXPR);
			break;
		case ROWS:
			this.getView().setVisible(false, FIELDKEY_FILTEREXPR);
			this.getView().setVisible(true, FIELDKEY_ROWEXPR);
			break;
		default:
			this.getView().setVisible(false, FIELDKEY_FILTEREXPR, FIELDKEY_ROWEXPR);
			break;

		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		switch (ctl.getKey()) {
		case FIELDKEY_ROWEXPR:
		case FIELDKEY_FILTEREXPR:
			// The expression editor needs to know which entry is targeted, so an entry must be
			// chosen first.
			if (StringUtils.isBlank(this.getModel().getValue(FIELDKEY_ENTRYCOMBO))) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("请选择分录。", "DeletePageEntryPlugin_0", "bos-kflow-plugin"));
				return;
			}
			this.openExprEditor();
			break;
		case CTLKEY_OK:
			this.returnData();
			break;
		case CTLKEY_CANCEL:
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the modal editor for the expression that matches the current condition. Any other
	 * condition returns without opening anything.
	 */
	private void openExprEditor() {
		DeleteEntryCondition condition = DeleteEntryCondition
				.forValue(Integer.parseInt(this.getModel().getValue(FIELDKEY_TYPE).toString()));
		String value = "";
		String actionId = "";

		if (condition == DeleteEntryCondition.CUSFILTER) {
			value = this.getPageCache().get(CACHEKEY_REALFILTEREXPR);
			actionId = FILTERACTIONID;
		} else if (condition == DeleteEntryCondition.ROWS) {
			value = this.getPageCache().get(CACHEKEY_REALROWEXPR);
			actionId = ROWACTIONID;
		} else {
			return;
		}

		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		List<Map<String, Object>> items = this.getView().getFormShowParameter()
				.getCustomParam("context");
		// 构造配置
		Map<String, Object> currentPageData = getCurrentPageData();
		// Writes the unsaved page state into the matching flow item, found by a case-insensitive
		// Id match. This way the editor sees the current entry choice and not only the saved one.
		for (Map<String, Object> itemData : items) {
			if (StringUtils.equalsIgnoreCase(itemId, String.valueOf(itemData.get("Id")))) {
				itemData.put("PageEntryConfig", currentPageData);
			}
		}
		// The current item is placed first in the list of element ids given to the editor.
		List<String> availableElementIds = this.getAllVariableItems();
		availableElementIds.add(0, itemId);

		FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value,
				availableElementIds);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id tells closedCallBack which expression field and which cache key receive
		// the result.
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);

	}

	/**
	 * Builds the ids of the source elements of all variables available at this item, passing an
	 * empty type list. The result is cached as JSON, so later calls read the cache instead of
	 * rebuilding the metadata. Duplicate ids are removed.
	 */
	private List<String> getAllVariableItems() {
		List<String> itemIds = null;
		String cacheStr = this.getPageCache().get(CACHEKEY_ALLITEMS);
		if (StringUtils.isBlank(cacheStr)) {
			String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
			List<Map<String, Object>> context = this.getView().getFormShowParameter()
					.getCustomParam("context");
			Map<String, Object> kflowData = new HashMap<>(4);
			kflowData.put("ParentId", "");
			kflowData.put("_Type_", KFlowMetadata.class.getSimpleName());
			kflowData.put("InheritPath", "");
			kflowData.put("Items", context);
			KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
			KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
			List<ValueType> valueTypes = new ArrayList<>();
			List<VariableDescription> variables = VariableContextHelper.getAvailableObjectNames(itemId,
					kFlowMetadata.getItems(), valueTypes);
			itemIds = variables.stream().map(t -> t.getSource().getId()).distinct().collect(Collectors.toList());
			// The cache is written before the caller inserts the current item id, so that id is
			// not stored in it.
			this.getPageCache().put(CACHEKEY_ALLITEMS, SerializationUtils.toJsonString(itemIds));
		} else {
			itemIds = SerializationUtils.fromJsonStringToList(cacheStr, String.class);
		}
		return itemIds;
	}

	private void returnData() {
		if (StringUtils.isBlank(this.getModel().getValue(FIELDKEY_ENTRYCOMBO))) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择分录。", "DeletePageEntryPlugin_0",
					"bos-kflow-plugin"));
			return;
		}

		// The customParams map itself is filled and returned, so the parent also gets the context
		// and itemId it passed in.
		Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
		saveValue.put("value", this.getCurrentPageData());

		DeletePageEntryConverter converter = new DeletePageEntryConverter();

		List<Map<String, Object>> context = this.getView().getFormShowParameter()
				.getCustomParam("context");
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		converter.setContext(context, itemId);
		converter.setModelType("KFlowModel");
		// The converter works out the alias from the same context and item the dialog was opened
		// with.
		Object alias = converter.convert(saveValue.get("value"));
		saveValue.put("alias", alias);
		this.getView().returnDataToParent(saveValue);
		this.getView().close();
	}

	/**
	 * Builds a DeletePageEntryConfig from the form and returns it as a map. It stores only the
	 * expression that matches the selected condition, and takes it from the cache rather than from
	 * the displayed field.
	 */
	private Map<String, Object> getCurrentPageData() {

		DeletePageEntryConfig config = new DeletePageEntryConfig();
		// Like the other type reads, this needs the type field to hold an integer string.
		config.setType(Integer.parseInt(this.getModel().getValue(FIELDKEY_TYPE).toString()));
		String comboValue = (String) this.getModel().getValue(FIELDKEY_ENTRYCOMBO);
		// For "view1##entryentity", parts[0] is the view variable and parts[1] the entry key. A
		// value without the mark has no parts[1].
		String[] parts = comboValue.split(VALUESPLITMARK);
		config.setEntry(parts[1]);
		config.setView(parts[0]);
		// getConfigType is read after setType so that it reflects the type just set.
		switch (config.getConfigType()) {
		case CUSFILTER:
			config.setFilter(new ExprInfo(ExprType.Expr, this.getPageCache().get(CACHEKEY_REALFILTEREXPR)));
			break;
		case ROWS:
			config.setRowExpr(new ExprInfo(ExprType.Expr, this.getPageCache().get(CACHEKEY_REALROWEXPR)));
			break;
		default:
			break;
		}

		return this.getSerializer().serializeToMap(config, null);
	}

	/**
	 * A new serializer registered only for DeletePageEntryConfig, used both to read the saved
	 * value and to write the page data.
	 */
	private DcJsonSerializer getSerializer() {
		List<IDataEntityType> list = new ArrayList<>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DeletePageEntryConfig.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		// An editor closed without confirming returns nothing and leaves the expression as it was.
		if (cb.getReturnData() == null) {
			return;
		}
		// FILTERACTIONID and ROWACTIONID come from openExprEditor. Each updates its visible field
		// with display text and the cache with the raw expression, keeping the two in step.
		String actionId = cb.getActionId();
		switch (actionId) {
		case FILTERACTIONID:
			this.getModel().setValue(FIELDKEY_FILTEREXPR, KExprUtils.getDisplayValue((String) cb.getReturnData()));
			// 回收真实的表达式
			this.getPageCache().put(CACHEKEY_REALFILTEREXPR,
					cb.getReturnData() == null ? "" : (String) cb.getReturnData());
			break;
		case ROWACTIONID:
			this.getModel().setValue(FIELDKEY_ROWEXPR, KExprUtils.getDisplayValue((String) cb.getReturnData()));
			// 回收真实的表达式
			this.getPageCache().put(CACHEKEY_REALROWEXPR,
					cb.getReturnData() == null ? "" : (String) cb.getReturnData());
			break;
		default:
			break;

		}

	}
}
