// Stand-in for the editor host program's beans (not available here): the listener the host calls when its server connection opens, is about to close, closes.
package com.eltelor.beans.dts.plugin.connection;

import java.util.EventListener;

/**
 * Registered with DTSEditorModuleMgr.registerConnectionListener. The host calls, in order:
 * connectionOpened after a connection is made; on disconnect connectionWillClose (a listener may
 * veto), then connectionClosing while the connection is still usable, then connectionClosed.
 */
public interface DtsConnectionListener extends EventListener {

	void connectionOpened(DtsConnectionEvent event);

	void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto);

	void connectionClosing(DtsConnectionEvent event);

	void connectionClosed(DtsConnectionEvent event);
}
