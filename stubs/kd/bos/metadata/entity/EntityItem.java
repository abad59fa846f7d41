// Stand-in for the host platform: an item of an entity's design metadata (an entity or a field).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
}
