// Stand-in for the host platform: creates instances of classes by their no-argument constructor.
package kd.bos.dataentity;

public class TypesContainer {
    public static Object createInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }
}
