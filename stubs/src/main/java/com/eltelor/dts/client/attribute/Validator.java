// Stand-in for the terminology server's client library (not available here): a value validator for property/qualifier types (regular expression or list of permitted values).
package com.eltelor.dts.client.attribute;

import java.util.ArrayList;
import java.util.List;

import com.eltelor.dts.client.common.DTSObject;

public class Validator extends DTSObject {
	private static final long serialVersionUID = 1L;

	public enum ValidatorMethod { REGEX, LIST }

	private ValidatorMethod validatorMethod = ValidatorMethod.REGEX;
	private String regex;
	private List<String> permittedValues = new ArrayList<String>();
	private String toolTipText;
	private String errorMessage;

	public Validator(String name, int id, int namespaceId) {
		super(name, id, null, namespaceId);
	}

	public ValidatorMethod getValidatorMethod() { return validatorMethod; }
	public void setValidatorMethod(ValidatorMethod validatorMethod) { this.validatorMethod = validatorMethod; }
	public String getRegex() { return regex; }
	public void setRegex(String regex) { this.regex = regex; }
	/** A copy of the permitted values (empty when none). */
	public List<String> getPermittedValues() { return new ArrayList<String>(permittedValues); }
	public void addPermittedValue(String value) { permittedValues.add(value); }
	public String getToolTipText() { return toolTipText; }
	public void setToolTipText(String toolTipText) { this.toolTipText = toolTipText; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

}
