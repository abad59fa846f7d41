/*
 * Builds the function tag for GetBaseDataName, passing the picked record id and the type number,
 * both read from the inherited model fields, as two quoted string parameters.
 */
package kd.bos.kflow.designer.expression.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kflow.expr.generator.KFUDFTagGenerator;

/**
 * @description 获取基础资料名称
 */
public class GetBaseDataNamePlugin extends GetBaseDataPlugin {

    /**
     * Same steps as the parent's getSetting; only the function name and title differ.
     */
    @Override
    public String getSetting() {
        String bdId = (String)getModel().getValue(BASEDATAID);
        String bdType = getBasedataType();
        KFUDFTagGenerator kfudfTagGenerator = new KFUDFTagGenerator();
        kfudfTagGenerator.setFuncName("GetBaseDataName").setTitle("GetBaseDataName");
        List<String> list = new ArrayList<>(2);
        list.add(String.format("\"%s\"", bdId));
        list.add(String.format("\"%s\"", bdType));
        kfudfTagGenerator.setParams(list);

        return kfudfTagGenerator.build();
    }

}
