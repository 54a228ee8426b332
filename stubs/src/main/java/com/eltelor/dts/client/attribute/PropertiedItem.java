// Stand-in for the terminology server's client library (not available here): an item that carries properties (concept, term, namespace, version, subset).
package com.eltelor.dts.client.attribute;

public interface PropertiedItem extends java.io.Serializable {
}
