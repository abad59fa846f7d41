// Stand-in for the host platform: a check box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
