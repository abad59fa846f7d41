package kd.bos.kflow.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

/**
 * The K functions the expression designer offers besides the platform's: one group with the
 * base-data functions. Each takes a base-data id and the base-data type's number, and each has a
 * setting form (kf_getbasedata*) where the user picks the record. A description's lines are
 * separated by the two characters backslash and n, as the designer's tip expects.
 */
public final class KFunctions {
    public static final String GROUP_ID = "kfunction";

    private KFunctions() {
    }

    /**
     * A new catalogue each call, since callers sort and clear its lists. The catalogue has no
     * hidden functions, so includeHidden changes nothing; callers pass false.
     */
    public static FunctionTypes getKFunctions(boolean includeHidden) {
        List<FunctionGroup> groups = new ArrayList<>();
        groups.add(new FunctionGroup(GROUP_ID, new LocaleString("K函数"), 1, true));
        List<FunctionType> types = new ArrayList<>();
        types.add(function("GetBaseData", "获取基础资料", "DynamicObject", 1, "kf_getbasedata",
                "根据内码取得基础资料对象。\\n参数：id 基础资料内码，type 基础资料类型编码。"));
        types.add(function("GetBaseDataName", "获取基础资料名称", "String", 2, "kf_getbasedataname",
                "根据内码取得基础资料的名称。\\n参数：id 基础资料内码，type 基础资料类型编码。"));
        types.add(function("GetBaseDataNumber", "获取基础资料编码", "String", 3, "kf_getbasedatanumber",
                "根据内码取得基础资料的编码。\\n参数：id 基础资料内码，type 基础资料类型编码。"));
        return new FunctionTypes(types, groups);
    }

    private static FunctionType function(String id, String name, String returnType, int seq, String settingFormId,
                                         String desc) {
        return new FunctionType(id, new LocaleString(name), id + "(id,type)", desc, returnType, seq, GROUP_ID,
                settingFormId);
    }
}
