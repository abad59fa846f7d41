/*
 * Lets a user pick one base data record for the GetBaseData expression function and turns the
 * choice into a function tag. initialize registers a click on the name field; click opens a modal
 * single-select list for the type chosen in the form; closedCallBack writes the picked record's
 * id, number and name back into the model; getSetting then reads the id and type to build the tag.
 */
package kd.bos.kflow.designer.expression.func;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.kflow.expr.generator.KFUDFTagGenerator;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 获取基础资料
 */
public class GetBaseDataPlugin extends AbstractFuncParamPlugIn {

    /**
     * Keys of the model fields shared by the picker, the callback and the getSetting methods here
     * and in subclasses.
     */
    protected static final String BASEDATANAME = "basedataname";
    protected static final String BASEDATAID = "basedataid";
    protected static final String BASEDATANUMBER = "basedatanumber";
    private static final String BASEDATATYPE = "basedatatype";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(BASEDATANAME);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();

        if (StringUtils.equalsIgnoreCase(source.getKey(), BASEDATANAME)) {
            Object basedataType = this.getView().getModel().getValue(BASEDATATYPE);
            // Without a chosen type there is no list to open, so the user is told to pick one
            // first.
            if (basedataType == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择基础资料类型。", "GetBaseDataFunc_0", "bos-kflow-plugin"), "", MessageTypes.Image_m);
                return;
            }
            // The type's number serves as the form id of the list shown.
            showBaseDataForm(((DynamicObject)basedataType).get("number").toString());
        }
    }

    protected String getBasedataType() {
        // Expects a type to be set in the model before it is called.
        DynamicObject basedataType = (DynamicObject)this.getView().getModel().getValue(BASEDATATYPE);
        return basedataType.get("number").toString();
    }

    private void showBaseDataForm(String basedataType) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(basedataType);
        listShowParameter.setF7Style(0);
        // Single select, so the callback reads only the first returned row.
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.setShowQuickFilter(false);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("450px");
        styleCss.setHeight("400px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setLookUp(true);
        // The action id BASEDATANAME lets closedCallBack tell this list's result apart from other
        // callbacks.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BASEDATANAME));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if ((closedCallBackEvent.getReturnData() != null) && (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), BASEDATANAME))) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Closing with nothing picked leaves the stored id, number and name unchanged.
            if (collection.isEmpty()) {
                return;
            }
            ListSelectedRow row = collection.get(0);
            getModel().setValue(BASEDATAID, row.getPrimaryKeyValue());

            // The record is loaded only to check whether its type defines number and name
            // properties.
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), getBasedataType());
            BasedataEntityType entityType = (BasedataEntityType)baseData.getDataEntityType();
            // If either property is missing, the primary key is stored in both fields; e.g. key
            // 1001 shows as number 1001 and name 1001.
            if (StringUtils.isBlank(entityType.getNumberProperty()) || StringUtils.isBlank(entityType.getNameProperty())) {
                getModel().setValue(BASEDATANUMBER, row.getPrimaryKeyValue());
                getModel().setValue(BASEDATANAME, row.getPrimaryKeyValue());
            } else {
                getModel().setValue(BASEDATANUMBER, row.getNumber());
                getModel().setValue(BASEDATANAME, row.getName());
            }
        }
    }

    /**
     * Passes id and type as quoted strings, e.g. id 1001 and type bd_x become "1001" and "bd_x".
     */
    public String getSetting() {
        String bdId = (String)getModel().getValue(BASEDATAID);
        String bdType = getBasedataType();
        KFUDFTagGenerator kfudfTagGenerator = new KFUDFTagGenerator();
        kfudfTagGenerator.setFuncName("GetBaseData").setTitle("GetBaseData");
        List<String> list = new ArrayList<>(2);
        list.add(String.format("\"%s\"", bdId));
        list.add(String.format("\"%s\"", bdType));
        kfudfTagGenerator.setParams(list);

        return kfudfTagGenerator.build();
    }

}
