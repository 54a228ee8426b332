package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.dts.client.common.DTSObject;

import java.io.PrintWriter;

/**
 * A customized PrintWriter that sends its output to the Query Output text area.
 */
public class TQLPrintWriter extends PrintWriter {

	private TQLDraggableOutputArea outputArea;

	/**
	 * Initializes the PrintWriter with a text area.
	 * @param area
	 */
	public TQLPrintWriter(TQLDraggableOutputArea area) {
		// Auto-flush is on, so println and format flush to the area's writer.
		super(area.getWriter(), true);
		this.outputArea = area;
	}
	
	
	/** 
	 * Sends the specified text followed by a new line to the text area, together with the given object.
	 */
	public void println(DTSObject dtsObj, String str) {
		outputArea.append(dtsObj, str + '\n');
	}
	
}
