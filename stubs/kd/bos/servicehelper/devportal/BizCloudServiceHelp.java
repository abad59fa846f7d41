// Stand-in for the host platform: the business clouds (bos_devportal_bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id, number, name", null, "sequence");
    }

    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id, name",
                new QFilter[] {new QFilter("id", "=", app.getDynamicObject("bizcloud").getPkValue())});
    }
}
