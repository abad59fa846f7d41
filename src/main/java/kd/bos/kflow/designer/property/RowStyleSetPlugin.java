/*
 * Edits a single row display style made of background colour, fore colour and font size. On open,
 * the "value" parameter is unpacked through three JSON layers (outer map, "truevalue" string,
 * "DisplayStyles" list string), and only the first style is loaded. Stored colours are appended to
 * the colour combos so the fields can hold them. OK packs the three fields into one DisplayStyle
 * map and returns it to the parent as a JSON string. That string has the same shape as the
 * "truevalue" layer read on open.
 */
package kd.bos.kflow.designer.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 行样式设置插件
 */
public class RowStyleSetPlugin extends AbstractFormPlugin {

    private static final String BACKGROUND_COLOR = "BackgroundColor";
    private static final String FORE_COLOR = "ForeColor";
    private static final String FONT_SIZE = "FontSize";
    private static final String FIELD_FONT_SIZE = "fontsize";
    private static final String FIELD_FONT_COLOR = "forecolor";
    private static final String FIELD_BACK_COLOR = "backgroudcolor";
    private static final String BTN_OK = "ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        // A missing or blank value leaves every field at its default.
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class);
            Map<String, Object> trueValue = (Map<String, Object>)SerializationUtils.fromJsonString((String) valueMap.get("truevalue"), Map.class);
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) trueValue.get("DisplayStyles"), List.class);
            // A null or empty style list also leaves the fields at their defaults.
            if (list == null || list.isEmpty()) {
                return;
            }
            // Only the first style is read. Since OK writes back a single style, any further
            // styles are not carried through this dialog.
            Map<String, Object> style = list.get(0);
            if (style.get(BACKGROUND_COLOR) != null) {
                List<ComboItem> backCombolist = new ArrayList<>(10);
                // The extra combo item uses the stored colour string as both its caption and its
                // value. This lets the setValue that follows select a colour that may not be among
                // the predefined items.
                backCombolist.add(new ComboItem(new LocaleString(style.get(BACKGROUND_COLOR).toString()), style.get(BACKGROUND_COLOR).toString()));
                resetComboItems(FIELD_BACK_COLOR, backCombolist);
                this.getModel().setValue(FIELD_BACK_COLOR, style.get(BACKGROUND_COLOR));
            }
            if (style.get(FORE_COLOR) != null) {
                List<ComboItem> foreCombolist = new ArrayList<>(10);
                foreCombolist.add(new ComboItem(new LocaleString(style.get(FORE_COLOR).toString()), style.get(FORE_COLOR).toString()));
                resetComboItems(FIELD_FONT_COLOR, foreCombolist);
                this.getModel().setValue(FIELD_FONT_COLOR, style.get(FORE_COLOR));
            }
            // Font size is set even when the style has no FontSize entry, in which case the field
            // receives null.
            this.getModel().setValue(FIELD_FONT_SIZE, style.get(FONT_SIZE));
        }

    }

    /**
     * 设置下拉框Items
     *
     * @param key        字段标识
     * @param combolist  需设置的Combo值
     */
    private void resetComboItems(String key, List<ComboItem> combolist) {
        // Builds the control's item list from the property's predefined items first, then appends
        // the extras.
        ComboProp comboProp = (ComboProp) this.getModel().getProperty(key);
        List<ValueMapItem> items = comboProp.getComboItems();

        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> newCombolist = new ArrayList<>();
        items.forEach(obj -> {
            ComboItem comboItem = new ComboItem(obj.getName(), obj.getValue());
            newCombolist.add(comboItem);
        });
        combolist.forEach(obj -> {
            // An extra is skipped when the list already contains an item equal to one built from
            // its value with an empty caption. Whether that happens depends on ComboItem's
            // equality.
            if (newCombolist.contains(new ComboItem(new LocaleString(""), obj.getValue()))) {
                return;
            }
            ComboItem comboItem = new ComboItem(obj.getCaption(), obj.getValue());
            newCombolist.add(comboItem);
        });
        comboEdit.setComboItems(newCombolist);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            Map<String, Object> result = new HashMap<>();
            // The font size is read as a BigDecimal and both colours as Strings, so the casts
            // assume these field types.
            BigDecimal fontSize = (BigDecimal) this.getModel().getValue(FIELD_FONT_SIZE);
            String foreColor = (String) this.getModel().getValue(FIELD_FONT_COLOR);
            String backColor = (String) this.getModel().getValue(FIELD_BACK_COLOR);
            Map<String, Object> map = new HashMap<>(8);
            map.put(BACKGROUND_COLOR, backColor);
            map.put(FORE_COLOR, foreColor);
            map.put(FONT_SIZE, fontSize);
            map.put("_Type_", "DisplayStyle");
            // The fixed Id "RowFormatSet" tags the single style that this dialog produces.
            map.put("Id", "RowFormatSet");

            List<Map<String, Object>> list = new ArrayList<>(3);
            list.add(map);

            // DisplayStyles is stored as a JSON string inside the result, not as a nested list,
            // which is the nesting that afterCreateNewData unpacks.
            result.put("DisplayStyles", SerializationUtils.toJsonString(list));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(result));
            this.getView().close();
        }
    }

}
