// Stand-in for the terminology server's client library (not available here): a type object (property or qualifier type) a validator can be assigned to.
package com.eltelor.dts.client.attribute;

public interface ValidatedItem extends java.io.Serializable {
}
