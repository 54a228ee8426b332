// Stand-in for the server's XML digester helper (not available here): commons-digester3 Digester with the rule shorthands the code uses.
package com.eltelor.dts.xmldigester;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.Rule;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A Digester (commons-digester3) with:
 * <ul>
 * <li>addCreateObject(pattern, className): addObjectCreate;</li>
 * <li>addSetProperties(pattern): each XML attribute sets the bean property of that name on the
 * top object, through a set&lt;Name&gt;(String) method when the bean has one (so beans whose
 * getter returns an enum still take the text), else through a one-argument setter whose type
 * the text converts to (BeanUtils ConvertUtils); attributes without a setter are ignored;</li>
 * <li>addCallMethod(pattern, methodName): calls methodName with the element's body text (a
 * String argument), as digester 1.x and 2.x did; digester3's own two-argument form calls a
 * method without arguments;</li>
 * <li>parse(String): a file name when such a file exists, else a URI.</li>
 * </ul>
 * addSetNext, push and the rest are Digester's own.
 */
public class XMLDigester extends Digester {

	public XMLDigester(boolean validating) {
		super();
		setValidating(validating);
		setNamespaceAware(false);
	}

	/** An object of class className is created and pushed at pattern, popped at its end. */
	public void addCreateObject(String pattern, String className) {
		addObjectCreate(pattern, className);
	}

	@Override
	public void addSetProperties(String pattern) {
		addRule(pattern, new StringSetPropertiesRule());
	}

	@Override
	public void addCallMethod(String pattern, String methodName) {
		addCallMethod(pattern, methodName, 0);
	}

	@Override
	public <T> T parse(String fileOrUri) throws IOException, SAXException {
		File file = new File(fileOrUri);
		if (file.isFile())
			return parse(file);
		return super.parse(fileOrUri);
	}

	/** Sets the top object's properties from the element's attributes, preferring String setters. */
	static class StringSetPropertiesRule extends Rule {

		@Override
		public void begin(String namespace, String name, Attributes attributes) throws Exception {
			Object top = getDigester().peek();
			if (top == null)
				return;
			for (int i = 0; i < attributes.getLength(); i++) {
				String attr = attributes.getLocalName(i);
				if (attr == null || attr.length() == 0)
					attr = attributes.getQName(i);
				setProperty(top, attr, attributes.getValue(i));
			}
		}

		static void setProperty(Object bean, String attr, String value) throws Exception {
			Method setter = findSetter(bean.getClass(), setterName(attr));
			if (setter == null && (attr.indexOf('-') >= 0 || attr.indexOf('_') >= 0))
				setter = findSetter(bean.getClass(), setterName(camelCase(attr)));
			if (setter == null)
				return; // no such property: ignored, as Digester's SetPropertiesRule does
			Class<?> type = setter.getParameterTypes()[0];
			Object arg = type == String.class ? value : ConvertUtils.convert(value, type);
			setter.invoke(bean, arg);
		}

		private static String setterName(String property) {
			return "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		}

		private static String camelCase(String attr) {
			StringBuilder sb = new StringBuilder();
			boolean upper = false;
			for (char c : attr.toCharArray()) {
				if (c == '-' || c == '_') {
					upper = true;
				} else {
					sb.append(upper ? Character.toUpperCase(c) : c);
					upper = false;
				}
			}
			return sb.toString();
		}

		/** The public one-argument setter of that name: the String one when there is one. */
		private static Method findSetter(Class<?> cls, String methodName) {
			Method other = null;
			for (Method m : cls.getMethods()) {
				if (!m.getName().equals(methodName) || m.getParameterTypes().length != 1
						|| Modifier.isStatic(m.getModifiers()))
					continue;
				Class<?> type = m.getParameterTypes()[0];
				if (type == String.class)
					return m;
				if (other == null && isConvertible(type))
					other = m;
			}
			return other;
		}

		private static boolean isConvertible(Class<?> type) {
			return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
					|| type == Character.class;
		}
	}
}
