// Stand-in for the host platform: a control that raises its own events on the user's command
// ("event KEY NAME JSON" in the start).
package kd.bos.host;

import java.util.Map;

public interface UserEvents {
    void fire(String name, Map<String, Object> data);
}
