// Stand-in for the host platform: the platform's services; the languages service answers zh_CN,
// zh_TW and en_US.
package kd.bos.service;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            IInteService service = () -> List.of(new EnabledLang("zh_CN"), new EnabledLang("zh_TW"), new EnabledLang("en_US"));
            return (T) service;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
