// Stand-in for the host platform: makes the view class that a form's data file asks for ("view").
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

final class ViewFactory {
    private ViewFactory() {
    }

    static FormView create(Host host, FormSpec spec, FormShowParameter parameter) {
        String viewClass = spec.getJson().getString("view");
        if (viewClass == null) {
            return new FormView(host, spec, parameter);
        }
        try {
            return (FormView) Class.forName(viewClass).getConstructor(Host.class, FormSpec.class, FormShowParameter.class)
                    .newInstance(host, spec, parameter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(viewClass, e);
        }
    }
}
