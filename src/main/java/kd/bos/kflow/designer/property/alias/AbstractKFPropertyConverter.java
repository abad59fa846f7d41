/*
 * Base converter that keeps the context, item id and model type passed to its setters for
 * subclasses to read; its own convert returns null.
 */
package kd.bos.kflow.designer.property.alias;

public class AbstractKFPropertyConverter implements IKFPropertyConverter {

	protected Object context;
	protected String itemId;
	protected String modelType;
	
	@Override
	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	
	@Override
	public Object convert(Object value) {
		return null;
	}

	@Override
	public void setContext(Object context,String itemId) {
		this.context = context;
		this.itemId = itemId;
	}

}
