// Stand-in for the host platform: the catalogue of formula functions and their groups, read from
// functions.json on the class path. get() gives a fresh copy each call, since callers sort and
// clear its lists.
package kd.bos.entity.function;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {
    private static final String RESOURCE = "functions.json";
    private static FunctionTypes platform;

    private final List<FunctionType> functionTypes;
    private final List<FunctionGroup> functionGroups;

    /** A catalogue holding copies of the given lists. */
    public FunctionTypes(List<FunctionType> functionTypes, List<FunctionGroup> functionGroups) {
        this.functionTypes = new ArrayList<>(functionTypes);
        this.functionGroups = new ArrayList<>(functionGroups);
    }

    /** The platform's functions, as a new catalogue whose lists the caller may change. */
    public static FunctionTypes get() {
        FunctionTypes loaded = platform();
        return new FunctionTypes(loaded.functionTypes, loaded.functionGroups);
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    private static synchronized FunctionTypes platform() {
        if (platform == null) {
            platform = load();
        }
        return platform;
    }

    private static FunctionTypes load() {
        JSONObject json;
        try (InputStream in = FunctionTypes.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("no " + RESOURCE + " on the class path");
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(RESOURCE, e);
        }
        List<FunctionGroup> groups = new ArrayList<>();
        JSONArray groupArray = json.getJSONArray("groups");
        for (int i = 0; i < groupArray.size(); i++) {
            JSONObject group = groupArray.getJSONObject(i);
            groups.add(new FunctionGroup(group.getString("id"), new LocaleString(group.getString("name")),
                    group.getIntValue("seq"), !Boolean.FALSE.equals(group.getBoolean("visible"))));
        }
        List<FunctionType> types = new ArrayList<>();
        JSONArray functionArray = json.getJSONArray("functions");
        for (int i = 0; i < functionArray.size(); i++) {
            JSONObject function = functionArray.getJSONObject(i);
            types.add(new FunctionType(function.getString("id"), new LocaleString(function.getString("name")),
                    function.getString("def"), function.getString("desc"), function.getString("returnType"),
                    function.getIntValue("seq"), function.getString("groupId"), function.getString("settingFormId")));
        }
        return new FunctionTypes(types, groups);
    }
}
