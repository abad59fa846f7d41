// Stand-in for the host platform: the business apps (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizAppsByCloudID(List<String> cloudIds) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id, number, name, bizcloud",
                new QFilter[] {new QFilter("bizcloud", "in", cloudIds)}, "sequence");
    }
}
