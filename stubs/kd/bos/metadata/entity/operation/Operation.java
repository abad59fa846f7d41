// Stand-in for the host platform: an operation of a business object (key and name).
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class Operation extends AbstractElement {
}
