// Stand-in for the editor host program's beans (not available here): a dragged object the editor can open for editing, with its namespace.
package com.eltelor.beans.dts.dnd;

import com.eltelor.dts.client.namespace.Namespace;

/** A drag-and-drop payload that names the namespace it is edited in. */
public interface DtsEditable {

	Namespace getNamespace();
}
