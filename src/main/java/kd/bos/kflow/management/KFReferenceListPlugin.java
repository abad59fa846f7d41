/*
 * Sets up two filter behaviours for a list view. When the form is opened with a "filter" custom
 * parameter, its text becomes the default value of the common filter on kfid.number. For
 * resourceid.modeltype, the comparison combo items are cut down to BillFormModel and BaseFormModel
 * before the base class handles the event.
 */
package kd.bos.kflow.management;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class KFReferenceListPlugin extends AbstractListPlugin {

	private static final String KFID_NUMBER = "kfid.number";
	
	private static final String OBJECT_MODEL_TYPE = "resourceid.modeltype";

	/**
	 * 过滤面板初始化，按传入的 filter 参数设置编码过滤默认值
	 */
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 得到常用过滤条获取所有过滤条件
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// When "filter" is absent, it is null and no default is set, though the loop still walks
		// the columns.
		FormShowParameter para = this.getView().getFormShowParameter();
		Object filter = para.getCustomParam("filter");
		for (FilterColumn filterColumn : commonFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			// 过滤编码字段
			if (KFID_NUMBER.equals(fieldName)&&filter!=null) {
				List<Object> defaultValues = new ArrayList<Object>();
				// String.valueOf turns any parameter type into text, so an Integer 42 becomes
				// "42".
				defaultValues.add(String.valueOf(filter));
				filterColumn.setDefaultValues(defaultValues);
				// The loop stops at the first match, so only one kfid.number column gets the
				// default.
				break;
			}
		}
	}
	
	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		// 过滤主模型类型，只保留基础模型、单据模型
		if (args != null && OBJECT_MODEL_TYPE.equals(args.getListFieldKey())) {
			List<ValueMapItem> comboItems = args.getComboItems(); 
			if (!CollectionUtils.isEmpty(comboItems)) {
				// Items are removed through the iterator so the list can shrink while it is being
				// walked.
				for (Iterator<ValueMapItem> iterator = comboItems.iterator(); iterator.hasNext();) {
					ValueMapItem comboItem = iterator.next();
					String value = comboItem.getValue();
					//过滤掉其他模型类型
					if (!"BillFormModel".equals(value) && !"BaseFormModel".equals(value)) {
						iterator.remove();
					}
				}
			}
		}
		// The superclass runs after the pruning, so its handling sees only the two remaining model
		// types.
		super.listColumnCompareTypesSet(args);
	}
}
