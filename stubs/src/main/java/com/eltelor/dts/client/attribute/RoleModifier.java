// Stand-in for the terminology server's client library (not available here): role modifier (existential SOME, universal ALL).
package com.eltelor.dts.client.attribute;

public enum RoleModifier {
	SOME("some"), ALL("all");

	private final String name;

	RoleModifier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The modifier named s (constant name or display name, any case), or null if none. */
	public static RoleModifier toConstant(String s) {
		if (s == null)
			return null;
		for (RoleModifier m : values())
			if (m.name().equalsIgnoreCase(s.trim()) || m.name.equalsIgnoreCase(s.trim()))
				return m;
		return null;
	}
}
