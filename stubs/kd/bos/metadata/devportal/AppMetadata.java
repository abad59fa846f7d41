// Stand-in for the host platform: an app's metadata (its name).
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadata {
    private final LocaleString name;

    public AppMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
