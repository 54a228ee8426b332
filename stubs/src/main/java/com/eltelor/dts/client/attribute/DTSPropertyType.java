// Stand-in for the terminology server's client library (not available here): a property type (what items it attaches to, value size, content it belongs to).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;

public class DTSPropertyType extends DTSObject implements ValidatedItem {
	private static final long serialVersionUID = 1L;

	private ModifiesItemType attachesTo = ModifiesItemType.CONCEPT;
	private PropertyValueSize valueSize = PropertyValueSize.INDEXABLE;
	private boolean wordIndexed;

	public DTSPropertyType(String name, int id, String code, int contentId, ModifiesItemType attachesTo) {
		super(name, id, code, contentId);
		this.attachesTo = attachesTo;
	}

	public DTSPropertyType(String name, int contentId, PropertyValueSize valueSize, ModifiesItemType attachesTo, boolean wordIndexed) {
		super(name, -1, null, contentId);
		this.valueSize = valueSize;
		this.attachesTo = attachesTo;
		this.wordIndexed = wordIndexed;
	}

	public ModifiesItemType getAttachesTo() { return attachesTo; }
	public PropertyValueSize getValueSize() { return valueSize; }
	public void setValueSize(PropertyValueSize valueSize) { this.valueSize = valueSize; }

	@Override
	public int getContentType() {
		if (attachesTo == ModifiesItemType.SUBSET || attachesTo == ModifiesItemType.SUBSET_VERSION)
			return ContentType.SUBSET.getValue();
		if (attachesTo == ModifiesItemType.AUTHORITY)
			return ContentType.AUTHORITY.getValue();
		return ContentType.NAMESPACE.getValue();
	}
}
