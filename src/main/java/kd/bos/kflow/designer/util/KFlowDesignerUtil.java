/*
 * Computes the entry choices a flow designer offers at a given node for variables that point at an
 * entity. buildComboItems and buildEntryComboItems both read entity metadata by the number at the
 * start of each variable's entity path. Both then walk the node's enclosing iterator loops, which
 * getOrderlyParentLoop returns outermost first, and take away entries that a loop already
 * iterates. isParentIteratorLoop works on raw element maps, and deserializeFromItems wraps such
 * maps in a KFlowMetadata root to rebuild the elements. Every cache is created inside a call, so
 * calls share no state.
 */
package kd.bos.kflow.designer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IteratorLoopAp;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;

public class KFlowDesignerUtil {
    private static final Log LOG = LogFactory.getLog(KFlowDesignerUtil.class);

    /**
     * Compared with an element map's _Type_ value; only an exact string match counts as a loop.
     */
    private static final String ITERATOR_LOOP_AP = "IteratorLoopAp";

    private static final String VALUESPLITMARK = "$";
    /**
     * %parameterName%$%features%，变量名$属性字段名
     */
    private static final String FMT_COMBOVALUE = "%s$%s";

    /**
     * 指定节点的父节点是不是循环节点
     */
    public static boolean isParentIteratorLoop(List<Map<String, Object>> context, String itemId) {
        // A null or empty element list, or a blank id, returns false without searching.
        boolean isLoop = false;
        if (context == null || context.isEmpty() || StringUtils.isBlank(itemId)){
            LOG.debug("parameter is null");
            return isLoop;
        }
        String parentId = "";
        // First pass takes the ParentId of the element with the given Id; if several maps share
        // that Id, the last one wins.
        for (Map<String, Object> item : context){
            if (itemId.equals(item.get("Id"))) {
                parentId = (String)item.get("ParentId");
            }
        }
        // Second pass checks whether the element carrying that parent id has the loop type.
        for (Map<String, Object> item : context){
            if (parentId.equals(item.get("Id"))) {
                String itemType = (String)item.get("_Type_");
                if (ITERATOR_LOOP_AP.equals(itemType)) {
                    isLoop = true;
                }
            }
        }
        return isLoop;
    }

    /**
     * 构造下拉标题
     */
    public static String buildEntityComboTitle(String variableName, String entityName, String entryName){
        // For example, variable "order", entity "Sales Order" and entry "Lines" give "order(Sales
        // Order.Lines)".
        return String.format("%s(%s.%s)", variableName, entityName, entryName);
    }

    /**
     * 构建实体选项
     */
    public static List<ComboItem> buildComboItems(KFlowMetadata kFlowMetadata, String itemId, List<VariableDescription> viewVariables){
        // The per-variable maps are keyed by variable name, while entityItemsCache and
        // numMetaIndex are keyed by entity number, so variables on the same entity share one
        // metadata load.
        List<ComboItem> comboItems = new ArrayList<>(10);
        Map<String, Map<String, EntityItem>> viewItemsIndex = new HashMap<>(10);
        // key=number
        Map<String, Map<String, EntityItem>> entityItemsCache = new HashMap<>(10);
        Map<String, EntityMetadata> viewMeta = new HashMap<>(viewVariables.size());
        //变量名，视图
        Set<String> viewScope = new HashSet<>(viewVariables.size());
        //允许选择的实体key
        Map<String, Set<String>> enables = new HashMap<>(10);
        //不允许选择的实体key
        Map<String, Set<String>> excludes = new HashMap<>(10);
        //number到实体定义的缓存
        Map<String, EntityMetadata> numMetaIndex = new HashMap<>(10);
        // First pass: keep variables that have an entity path and take the entity number before
        // the first dot ("bill.entry" gives "bill"). Each variable's selectable set starts with
        // every Entity item except the main entity and sub-entries.
        for (VariableDescription variable : viewVariables) {
            if (variable.getObjectType() == null || StringUtils.isBlank(variable.getObjectType().getEntityPath())) {
                continue;
            }
            String entityNumber = variable.getObjectType().getEntityPath().split("\\.")[0];
            viewScope.add(variable.getVariableName());
            //提前加载选项数据
            Map<String, EntityItem> data = entityItemsCache.getOrDefault(entityNumber, new HashMap<>(10));
            // An empty map means this number is not loaded yet, so the runtime metadata is read
            // and its Entity items are indexed by key.
            if (data.isEmpty()) {
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
                numMetaIndex.put(entityNumber, entityMetadata);
                Set<String> entryKeys = enables.getOrDefault(variable.getVariableName(), new HashSet<>(10));
                for (EntityItem item : entityMetadata.getItems()) {
                    if (item instanceof Entity) {
                        data.put(item.getKey(), item);
                        //主实体不能为可选的节点
                        if (!(item instanceof SubEntryEntity) && !(item instanceof MainEntity)) {
                            entryKeys.add(item.getKey());
                        }
                    }
                }
                enables.put(variable.getVariableName(), entryKeys);
                entityItemsCache.put(entityNumber, data);
            } else {
                // A further variable on the same number gets its own selectable entries from the
                // cached items.
                Set<String> entryKeys = enables.getOrDefault(variable.getVariableName(), new HashSet<>(10));
                data.values().stream().filter(t -> !(t instanceof SubEntryEntity) && !(t instanceof MainEntity)).forEach(t -> entryKeys.add(t.getKey()));
                enables.put(variable.getVariableName(), entryKeys);
            }
            // Both indexes point at the metadata and item map loaded for this number, whether this
            // variable loaded them or an earlier one did.
            viewMeta.put(variable.getVariableName(), numMetaIndex.get(entityNumber));
            viewItemsIndex.put(variable.getVariableName(), data);
        }

        // Loops come outermost first, so an outer loop's item name is already recorded when a
        // nested loop refers to it.
        List<IteratorLoopAp> loopAps = getOrderlyParentLoop(kFlowMetadata, itemId);
        Map<String, String> loopItemSrc = new HashMap<>(10);
        for(IteratorLoopAp loopAp : loopAps) {
            String name = loopAp.getIteratorObjectName();
            if (StringUtils.isBlank(name)) {
                continue;
            }
            // The iterator name is split on dots: the first segment names a variable or a loop
            // item, and the last segment is the entity key.
            String[] props = name.split("\\.");
            String viewVarName = props[0];
            // A first segment that is not a view variable is looked up through an earlier loop
            // whose item bears that name; with no match the loop is ignored.
            if (!viewScope.contains(viewVarName)) {
                viewVarName = loopItemSrc.get(viewVarName);
                if (viewVarName == null || !viewScope.contains(viewVarName)) {
                    continue;
                }
            }
            // For example, loop item "row" over "order.entry" maps row to order, and a nested loop
            // over "row.sub" then resolves to order as well.
            loopItemSrc.put(loopAp.getItemName(), viewVarName);
            String entryKey = props[props.length - 1];
            EntityItem entityItem = viewItemsIndex.get(viewVarName).get(entryKey);
            // A loop over the view variable itself names no entity of that view and is ignored.
            if (entityItem == null) {
                continue;
            }
            //被选择过，就不能再选择了，根据类型分开处理
            Set<String> disables = excludes.getOrDefault(viewVarName, new HashSet<>(10));
            disables.add(entityItem.getKey());
            // Looping the main entity makes every Entity item of the view selectable except the
            // main entity, sub-entries included.
            if (entityItem instanceof MainEntity) {
                Set<String> entryKeys = enables.getOrDefault(viewVarName, new HashSet<>(10));
                entryKeys.addAll(viewItemsIndex.get(viewVarName).keySet());
                entryKeys.remove(entityItem.getKey());
                enables.put(viewVarName, entryKeys);
            } else if (entityItem instanceof SubEntryEntity) {
                EntityMetadata entityMetadata = viewMeta.get(viewVarName);
                String pid = ((SubEntryEntity) entityItem).getParentEntryId();
                disables.add(entityMetadata.getEntryById(pid).getKey());
                List<Entity> sub = entityMetadata.getEntitys().stream().filter(t -> t instanceof SubEntryEntity && StringUtils.equals(pid, ((SubEntryEntity) t).getParentEntryId())).collect(Collectors.toList());
                Set<String> entryKeys = enables.getOrDefault(viewVarName, new HashSet<>(10));
                sub.forEach(t->{
                    if (!StringUtils.equals(entityItem.getId(), t.getId())) {
                        entryKeys.add(t.getKey());
                    }
                });
                entityMetadata.getEntitys().forEach(t -> {
                    if (t instanceof EntryEntity && !(t instanceof SubEntryEntity) && !StringUtils.equals(pid, t.getId())) {
                        entryKeys.add(t.getKey());
                    }
                });
                enables.put(viewVarName, entryKeys);
            } else if (entityItem instanceof EntryEntity) {
                String pid = entityItem.getId();
                String currentKey = entityItem.getKey();
                EntityMetadata entityMetadata = viewMeta.get(viewVarName);
                Set<String> entryKeys = enables.getOrDefault(viewVarName, new HashSet<>(10));
                Function<Entity, Boolean> select = (Entity entity) -> {
                    boolean subEntry = entity instanceof SubEntryEntity;
                    boolean isMain = entity instanceof MainEntity;
                    if (subEntry && StringUtils.equals(pid, ((SubEntryEntity) entity).getParentEntryId())){
                        return true;
                    } else if (!subEntry && !isMain && !StringUtils.equals(entity.getKey(), currentKey)) {
                        //其他单据体
                        return true;
                    }
                    return false;
                };
                List<Entity> sub = entityMetadata.getEntitys().stream().filter(t->select.apply(t)).collect(Collectors.toList());
                sub.forEach(t -> entryKeys.add(t.getKey()));
                enables.put(viewVarName, entryKeys);
            } else {
                excludes.put(viewVarName, disables);
                continue;
            }
            excludes.put(viewVarName, disables);
        }

        // Last pass: each variable's exclusions are removed from its selectable keys, and each
        // remaining key becomes one item. The caption comes from buildEntityComboTitle and the
        // value from FMT_COMBOVALUE; for example, variable "order" with key "entry" gives
        // "order$entry".
        for (Map.Entry<String, Set<String>> entry : enables.entrySet()) {
            Set<String> disable =  excludes.getOrDefault(entry.getKey(), Collections.emptySet());
            String varName = entry.getKey();
            if (!disable.isEmpty()) {
                entry.getValue().removeAll(disable);
            }
            Function<String, String> captionFunc = (String s) -> buildEntityComboTitle(varName, viewMeta.get(varName).getName().toString(), viewItemsIndex.get(varName).get(s).getName().toString());
            // Items are added in hash-set order, so their order does not follow the metadata.
            entry.getValue().forEach((String t) -> comboItems.add(new ComboItem(new LocaleString(captionFunc.apply(t)), String.format(FMT_COMBOVALUE, varName, t))));
        }
        return comboItems;
    }


    /**
     *
     * 根据元素列表反序列化成KFlowMetadata
     */
    public static List<AbstractKFlowElement> deserializeFromItems(List<Map<String, Object>> items){
        // Wraps the element maps as the Items of a root map typed KFlowMetadata, with empty
        // ParentId and InheritPath. After deserializing, only the rebuilt items are returned, not
        // the wrapper.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", items);
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        return kFlowMetadata.getItems();
    }

    /**
     * 获取父级集合循环实体，由远至近
     */
    private static List<IteratorLoopAp> getOrderlyParentLoop(KFlowMetadata kFlowMetadata, String itemId){
        // Walks ParentId links upward from the item, and inserting at index 0 puts the outermost
        // loop first. For example, an item inside loopB, inside a group, inside loopA gives
        // [loopA, loopB].
        AbstractElement current = kFlowMetadata.getElement(itemId);
        String pid = current.getParentId();
        List<IteratorLoopAp> list = new ArrayList<>(10);
        AbstractElement parent;
        while (StringUtils.isNotBlank(pid)){
            parent = kFlowMetadata.getElement(pid);
            // An id that is not found in the metadata ends the walk with the loops found so far.
            if (parent == null) {
                // 防止出现异常
                break;
            }
            if (parent instanceof IteratorLoopAp) {
                list.add(0, (IteratorLoopAp) parent);
            }
            pid = parent.getParentId();
        }
        return list;
    }

    /**
     * 构建分录下拉选项
     */
    public static List<EntryComboInfo> buildEntryComboItems(KFlowMetadata kFlowMetadata, String itemId, List<VariableDescription> variables){
        // The anonymous function keeps its caches for this call only, so each entity number's
        // design metadata is read once per call.
        List<EntryComboInfo> combos = new ArrayList<>(10);
        // entityNumber -> entryKey -> listEntity
        BiFunction<String, String, List<EntryComboInfo>> filterEntityFunc =  new BiFunction<String, String, List<EntryComboInfo>>() {
            // Maps entity number to parent entity key to child entities. The root entity's key
            // lists the Entity items that are neither main entities nor sub-entries, and each
            // entry's key lists its sub-entries.
            private Map<String, Map<String, List<Entity>>> cache = new HashMap<>(10);
            private Map<String, String> entityNames = new HashMap<>(10);
            @Override
            public List<EntryComboInfo> apply(String entityNumber, String entityKey) {
                Map<String, List<Entity>> entityInfos = cache.get(entityNumber);
                if(entityInfos == null){
                    EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
                    entityInfos = new HashMap<>(10);
                    for(EntityItem<?> entityItem: meta.getItems()){
                        if (!Entity.class.isAssignableFrom(entityItem.getClass())) {
                            continue;
                        }
                        // Every Entity key, the main entity's included, gets a list, which stays
                        // empty for an entity without children.
                        entityInfos.putIfAbsent(entityItem.getKey(), new ArrayList<>(10));
                        if (entityItem instanceof MainEntity) {
                            continue;
                        }
                        if (entityItem instanceof SubEntryEntity) {
                            SubEntryEntity sub = (SubEntryEntity) entityItem;
                            String pid = sub.getParentEntryId();
                            EntryEntity pEntry = meta.getEntryById(pid);
                            // A sub-entry whose parent entry id is not found is left out.
                            if (pEntry == null) {
                                continue;
                            }
                            entityInfos.putIfAbsent(pEntry.getKey(), new ArrayList<>(10));
                            getOrDefaultValue(entityInfos, pEntry.getKey()).add(sub);
                            continue;
                        }
                        getOrDefaultValue(entityInfos, meta.getRootEntity().getKey()).add((Entity)entityItem);
                    }
                    cache.put(entityNumber, entityInfos);
                    entityNames.put(entityNumber, meta.getName() == null ? meta.getKey() : meta.getName().toString());
                }
                // The key is the last segment of the variable's entity path; a key with no list
                // yields no choices.
                List<Entity> children = entityInfos.get(entityKey);
                if (children == null) {
                    return Collections.emptyList();
                }
                List<EntryComboInfo> result = new ArrayList<>(10);
                for(Entity it : children) {
                    EntryComboInfo combo = new EntryComboInfo();
                    combo.setEntryKey(it.getKey());
                    combo.setMetaCaption(entityNames.get(entityNumber));
                    combo.setEntryCaption(it.getName() == null ? it.getKey() : it.getName().toString());
                    result.add(combo);
                }
                return result;
            }

            private List<Entity> getOrDefaultValue(Map<String, List<Entity>> map, String key) {
                map.putIfAbsent(key, new ArrayList<>(10));
                return map.get(key);
            }
        };

        //过滤出可以添加的分录信息
        for (VariableDescription variable : variables) {
            // Variables of type DataEntityList, or variables without an entity path, offer no
            // entries.
            if (variable.getObjectType() == null || StringUtils.isBlank(variable.getObjectType().getEntityPath()) || variable.getType() == ValueType.DataEntityList) {
                continue;
            }
            String[] props = variable.getObjectType().getEntityPath().split("\\.");
            String entityNumber = props[0];
            String targetEntityKey = props[props.length - 1];
            List<EntryComboInfo> entities = filterEntityFunc.apply(entityNumber, targetEntityKey);
            // The variable name is set after the lookup because the cached function knows only the
            // entity number; each call returns new EntryComboInfo objects.
            entities.forEach(t-> t.setVariableName(variable.getVariableName()));
            combos.addAll(entities);
        }

        List<IteratorLoopAp> loopAps = getOrderlyParentLoop(kFlowMetadata, itemId);
        // Indexes the choices by "variable-entryKey", such as "order-sub"; when a key repeats, the
        // later choice is kept.
        Map<String, EntryComboInfo> fastMapping = combos.stream().collect(Collectors.toMap(t->String.format("%s-%s", t.getVariableName(), t.getEntryKey()), t->t, (oldvalue, newvalue)-> newvalue));
        for (IteratorLoopAp loopAp : loopAps){
            String loopName = loopAp.getIteratorObjectName();
            if (StringUtils.isBlank(loopName)) {
                continue;
            }
            // Each enclosing loop removes the choice whose variable equals its first segment as
            // written and whose entry key equals its last segment, so an entry that is already
            // iterated is not offered again.
            String[] props = loopName.split("\\.");
            String variable = props[0];
            String part = props[props.length - 1];
            fastMapping.remove(String.format("%s-%s", variable, part));
        }
        // The result follows hash-map order.
        return new ArrayList<>(fastMapping.values());
    }

}
