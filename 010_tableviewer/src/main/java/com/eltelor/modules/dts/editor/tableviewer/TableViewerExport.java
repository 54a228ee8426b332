/*
 * Writes the rows of a TableViewerTable to a file, as XML when the extension is "xml" in any case
 * and as tab-separated text otherwise. Headers are read once from the column model, and each cell
 * is looked up through convertColumnIndexToModel, so columns come out in the order shown on
 * screen. Returns true only when the loop finishes without throwing, and the writer is closed in
 * every case.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

/**
 *  Internal Table Viewer utility class;
 *     provides implementation to export data displayed in table to XML or delimited file
 */
class TableViewerExport {
	private static final String colDelim= "\t";//TAB delimiter
	private TableViewerExport() {
	}

	public static boolean export(TableViewerTable exportTable, String exportfile) {
		PrintWriter outWriter=null;
		StringBuffer resBuf = new StringBuffer();
		boolean success = false;
		// "Out.XML" gives "xml", while "data.txt" or a name with no dot gives delimited output.
		boolean xml     = getFileExtension(exportfile).equals("xml");

		TableViewerTable table = exportTable;
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		TableColumnModel colModel = table.getColumnModel();
		int colCount = colModel.getColumnCount();
		//build header labels
		String[] headers = new String[colCount];
		Enumeration colEnum = colModel.getColumns();
		// The column model gives on-screen order, which differs from model order once columns are
		// dragged.
		for(int i=0;colEnum.hasMoreElements();i++)
			headers[i] = (String)((TableColumn)colEnum.nextElement()).getHeaderValue();
		
		try {
			outWriter = new PrintWriter(
				     new BufferedWriter(
				     new FileWriter(exportfile)));
			//print header line if delimited, else the XML root element
			if(xml) {
				outWriter.println("<DTSExport>");
			} else {
				outWriter.println( getHeaderLine(headers));
			}
			//rows of data
			for(int row=0, rowCount=model.getRowCount(); row<rowCount;row++ ) {
				resBuf.delete(0, resBuf.length());
				if(xml) resBuf.append("  <concept>\n");
				for(int col=0; col<colCount; col++ ) {
					if(xml) {
						resBuf.append("    <field name=\"");
						resBuf.append(escapeXml(String.valueOf(headers[col])));
						resBuf.append("\" value=\"");
					} else {
						if(col>0) resBuf.append(colDelim);
					}
					// col is a view index, and converting it reads the model cell shown under that
					// header.
					Object value = model.getValueAt(row, table.convertColumnIndexToModel(col));
					// In delimited output the object is appended as is, so a null cell prints as
					// "null".
					resBuf.append(xml ? escapeXml(String.valueOf(value)) : value);
					if(xml)  resBuf.append("\" />\n");
				}
				if(xml) resBuf.append("  </concept>\n");
				outWriter.println(resBuf.toString());
			}
			if(xml) outWriter.println("</DTSExport>");
			success = true;
		} catch (Exception e) {
			Category.getInstance("tableviewer").error(e);
			e.printStackTrace();
		} finally {
			if(outWriter!=null) outWriter.close();
			outWriter=null;
		}
		return success;
	}

	//escape text for use inside an XML attribute value
	private static String escapeXml(String s) {
		// & is replaced first, so the & in entities added by later replacements is not escaped
		// again; a<b becomes a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String getHeaderLine(String[] headers) {
		StringBuffer sb = new StringBuffer();
		for(int col=0; col<headers.length; col++ ) {
			if(col>0) sb.append(colDelim);
			sb.append(headers[col]);
		}
		return sb.toString();
	}

	private static String getFileExtension(String fileName) {
		String ext = "";
		int i = fileName.lastIndexOf('.');
	
		// i>0 gives "" for a name whose only dot is first, such as ".xml"; a trailing dot also
		// gives "".
		if (i>0 && i<fileName.length()-1) {
			ext = fileName.substring(i+1).toLowerCase();
		}
		return ext;
	}
}
