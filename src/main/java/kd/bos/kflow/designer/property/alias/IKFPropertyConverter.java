/*
 * Converts a stored designer property value into display text, using context set beforehand.
 */
package kd.bos.kflow.designer.property.alias;

public interface IKFPropertyConverter {

	Object convert(Object value);
	
	void setContext(Object context,String itemId);
	
	void setModelType(String modelType);
}
