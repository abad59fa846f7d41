// Stand-in for the host platform: the field tree of a business object's entity. The root (the main
// entity's key) holds "_headNode_" with the header fields and, when the current entity (by id or
// key) is an entry, that entry's node with its fields ("entry.field", text "Entry.Field");
// with child entities, the entries below the current one too. A base-data field holds its
// referenced properties (number and name, and id with the primary key). A form's field and control
// trees are built from its design maps.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;

public class FormTreeBuilder {
    public static TreeNode buildEntityFieldsTree(EntityMetadata meta, EntityFieldTreeBuildOption option) {
        MainEntity main = meta.getRootEntity();
        TreeNode root = new TreeNode("", main.getKey(), main.getName().toString(), true);
        TreeNode head = new TreeNode(main.getKey(), "_headNode_", main.getName().toString(), true);
        addFields(head, meta, main, "", "", option);
        root.addChild(head);
        Entity<?, ?> current = meta.getEntitys().stream().filter(e -> e.getId().equals(option.getCurrentEntity())
                || e.getKey().equals(option.getCurrentEntity())).findFirst().orElse(null);
        if (current != null && !(current instanceof MainEntity)) {
            root.addChild(entryNode(meta, current, option));
        }
        if (option.isIncludeChildEntity()) {
            String parentId = current == null || current instanceof MainEntity ? null : current.getId();
            for (Entity<?, ?> entity : meta.getEntitys()) {
                boolean child = parentId == null ? !(entity instanceof MainEntity) && !(entity instanceof SubEntryEntity)
                        : entity instanceof SubEntryEntity && parentId.equals(((SubEntryEntity) entity).getParentEntryId());
                if (child) {
                    root.addChild(entryNode(meta, entity, option));
                }
            }
        }
        return root;
    }

    /** The fields of the current entity that the layout shows: node id the field's key, text its name. */
    public static TreeNode buildFormFieldTree(List<Map<String, Object>> formContext, List<Map<String, Object>> entityContext,
            FormFieldTreeBuildOption option) {
        String current = option.getCurrentEntityId();
        Map<String, Object> entity = entityContext.stream().filter(i -> String.valueOf(i.get("_Type_")).endsWith("Entity")
                && (current == null ? "MainEntity".equals(i.get("_Type_")) : current.equals(i.get("Id")))).findFirst().orElseThrow();
        TreeNode root = new TreeNode("", (String) entity.get("Key"), (String) entity.get("Name"), true);
        for (Map<String, Object> field : entityContext) {
            boolean shown = formContext.stream().anyMatch(ap -> Objects.equals(ap.get("FieldId"), field.get("Id"))
                    && !option.isInvalid((String) ap.get("_Type_")));
            if (Objects.equals(field.get("ParentId"), entity.get("Id")) && shown) {
                root.addChild(new TreeNode(root.getId(), (String) field.get("Key"), (String) field.get("Name")));
            }
        }
        return root;
    }

    /** The layout's controls under its root, by parent id, leaving out the option's classes. */
    public static TreeNode buildControlsTree(List<Map<String, Object>> formContext, ControlsTreeBuildOption option) {
        Map<String, Object> first = formContext.get(0);
        TreeNode root = new TreeNode("", (String) first.get("Id"), String.valueOf(first.get("Name")), true);
        addControls(root, formContext, option);
        return root;
    }

    private static void addControls(TreeNode parent, List<Map<String, Object>> formContext, ControlsTreeBuildOption option) {
        for (Map<String, Object> item : formContext) {
            if (parent.getId().equals(item.get("ParentId")) && !option.isInvalid((String) item.get("_Type_"))) {
                TreeNode node = new TreeNode(parent.getId(), (String) item.get("Id"), String.valueOf(item.get("Name")));
                addControls(node, formContext, option);
                parent.addChild(node);
            }
        }
    }

    private static TreeNode entryNode(EntityMetadata meta, Entity<?, ?> entry, EntityFieldTreeBuildOption option) {
        TreeNode node = new TreeNode(meta.getRootEntity().getKey(), entry.getKey(), entry.getName().toString(), true);
        addFields(node, meta, entry, entry.getKey() + ".", entry.getName() + ".", option);
        return node;
    }

    private static void addFields(TreeNode parent, EntityMetadata meta, Entity<?, ?> entity, String idPrefix, String textPrefix,
            EntityFieldTreeBuildOption option) {
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof Field && entity.getId().equals(item.getParentId())) {
                Field<?> field = (Field<?>) item;
                TreeNode node = node(parent.getId(), idPrefix + field.getKey(), textPrefix + field.getName(), option);
                if (field.getBaseEntityId() != null && option.isIncludeBDRefProp()) {
                    if (option.isIncludeBDPropPK()) {
                        node.addChild(node(node.getId(), node.getId() + ".id", node.getText() + ".内码", option));
                    }
                    node.addChild(node(node.getId(), node.getId() + ".number", node.getText() + ".编码", option));
                    node.addChild(node(node.getId(), node.getId() + ".name", node.getText() + ".名称", option));
                }
                parent.addChild(node);
            }
        }
    }

    private static TreeNode node(String parentId, String id, String text, EntityFieldTreeBuildOption option) {
        return new TreeNode(parentId, id, option.isOutTextWithKey() ? text + "(" + id + ")" : text);
    }
}
