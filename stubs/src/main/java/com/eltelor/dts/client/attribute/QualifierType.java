// Stand-in for the terminology server's client library (not available here): a qualifier type (which kind of attribute it qualifies, content it belongs to).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;

public class QualifierType extends DTSObject implements ValidatedItem {
	private static final long serialVersionUID = 1L;

	private QualifiesItemType qualifies;

	public QualifierType(String name, int contentId, QualifiesItemType qualifies) {
		super(name, -1, null, contentId);
		this.qualifies = qualifies;
	}

	public QualifierType(String name, int id, String code, int contentId, QualifiesItemType qualifies) {
		super(name, id, code, contentId);
		this.qualifies = qualifies;
	}

	public QualifiesItemType getQualifies() { return qualifies; }

	@Override
	public int getContentType() {
		if (qualifies == QualifiesItemType.SUBSET_PROPERTY || qualifies == QualifiesItemType.SUBSET_VERSION_PROPERTY)
			return ContentType.SUBSET.getValue();
		if (qualifies == QualifiesItemType.AUTHORITY_PROPERTY)
			return ContentType.AUTHORITY.getValue();
		return ContentType.NAMESPACE.getValue();
	}
}
