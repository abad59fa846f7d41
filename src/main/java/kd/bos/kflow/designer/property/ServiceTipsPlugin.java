/*
 * Fills a grid on a new form with six services and the client ranges each one supports, all as
 * localized text from ResManager. afterCreateNewData builds the ordered service list and a map
 * from each service label to its range text. It then creates one entry row per service and writes
 * the service and its range into that row.
 */
package kd.bos.kflow.designer.property;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ServiceTipsPlugin extends AbstractFormPlugin {
    private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order of this list sets the row order: lock, unlock, hide, show, set field display
        // style, set row style.
        List<String> tips = Arrays.asList(
                ResManager.loadKDString("锁定", "ServiceTipsPlugin_0", BOS_KFLOW_PLUGIN),
                ResManager.loadKDString("解锁", "ServiceTipsPlugin_1", BOS_KFLOW_PLUGIN),
                ResManager.loadKDString("隐藏", "ServiceTipsPlugin_2", BOS_KFLOW_PLUGIN),
                ResManager.loadKDString("显示", "ServiceTipsPlugin_3", BOS_KFLOW_PLUGIN),
                ResManager.loadKDString("设置字段显示样式", "ServiceTipsPlugin_4", BOS_KFLOW_PLUGIN),
                ResManager.loadKDString("设置行样式", "ServiceTipsPlugin_5", BOS_KFLOW_PLUGIN));
        // Keys are built with the same loadKDString calls as the tips list. A label changed in
        // only one place makes supportRanges.get return null and leaves that range empty.
        Map<String, String> supportRanges = new HashMap<>(6);
        // Lock, unlock, hide and show share range resource ServiceTipsPlugin_6; field display
        // style uses _7 and row style uses _8.
        supportRanges.put(ResManager.loadKDString("锁定", "ServiceTipsPlugin_0", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、移动端表单、移动端列表", "ServiceTipsPlugin_6", BOS_KFLOW_PLUGIN));
        supportRanges.put(ResManager.loadKDString("解锁", "ServiceTipsPlugin_1", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、移动端表单、移动端列表", "ServiceTipsPlugin_6", BOS_KFLOW_PLUGIN));
        supportRanges.put(ResManager.loadKDString("隐藏", "ServiceTipsPlugin_2", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、移动端表单、移动端列表", "ServiceTipsPlugin_6", BOS_KFLOW_PLUGIN));
        supportRanges.put(ResManager.loadKDString("显示", "ServiceTipsPlugin_3", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、移动端表单、移动端列表", "ServiceTipsPlugin_6", BOS_KFLOW_PLUGIN));
        supportRanges.put(ResManager.loadKDString("设置字段显示样式", "ServiceTipsPlugin_4", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、PC端列表、移动端表单、移动端列表", "ServiceTipsPlugin_7", BOS_KFLOW_PLUGIN));
        supportRanges.put(ResManager.loadKDString("设置行样式", "ServiceTipsPlugin_5", BOS_KFLOW_PLUGIN), ResManager.loadKDString("PC端表单、PC端列表", "ServiceTipsPlugin_8", BOS_KFLOW_PLUGIN));

        // All six rows exist before the loop, so each row index from 0 to 5 is valid when setValue
        // writes to it.
        this.getModel().batchCreateNewEntryRow("entryentity", tips.size());
        int row = 0;
        for (String service : tips) {
            // Each row's two writes get their own beginInit/endInit pair.
            this.getModel().beginInit();
            this.getModel().setValue("service", service, row);
            this.getModel().setValue("supportrange", supportRanges.get(service), row);
            this.getModel().endInit();
            row++;
        }
    }
}
