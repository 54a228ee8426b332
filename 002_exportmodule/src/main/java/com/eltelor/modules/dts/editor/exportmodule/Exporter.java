/*
 * Writes the concepts of a DropList as rows to an Excel workbook, a delimited text file or an
 * in-memory buffer. The constructor fixes the delimiter and the column count from the ExportBean.
 * export chooses the output kind from the file name and writes an optional title and header. It
 * then gets each concept's rows from AttributeValuator and sends them through exportRow, and
 * finally saves the workbook or closes the writer. abort() stops the loop between concepts, and
 * getExportBuffer returns the text of print exports.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.dts.client.concept.DTSConcept;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Exporter {
	static final String LOGICAL_TAB = "(tab)";
	private static final boolean debug = false;

	private ExportBean bean; 
	private ArrayList<ExportField> fieldList;
	private PrintWriter outWriter;
	private StringWriter stringWriter;
	private Type type;
	private Workbook wb;
	private Sheet sheet;
	private String delim;
	/**
	 * Every row array passed to exportRow must hold at least this many values.
	 */
	private int fieldCnt;
	private AttributeValuator valuator;
	private boolean abort;
	/**
	 * Reset and set by exportConcept for each concept.
	 */
	private int errors;

	Exporter(ExportBean bean)  throws Exception {
		this.bean = bean;
		delim = bean.getDelimiter();
		fieldList = bean.getFields();
		fieldCnt = fieldList.size();

		if (delim.equals(LOGICAL_TAB)) {
			delim = "\t";
		}
		valuator = new AttributeValuator(bean);
		stringWriter = new StringWriter();
	}

	void abort() {
		abort = true;
	}

	StringBuffer getExportBuffer() {
		return this.stringWriter.getBuffer();
	}

	/**
	 * A null file gives PRINT. A file ending in xls or xlsx, in any case, gives EXCEL, and any
	 * other file gives TEXT. With useExisting, text is appended or the workbook is reopened, and
	 * no title or header is written. When aborted, the concept count comes back negated.
	 */
	ExportStatus export(DropList list, String title, String file, boolean useExisting) throws Exception {
		File fout = null;
		abort = false;
		int conCount = 0;
		int rowCount = 0;
		int errCount = 0;
		type = Type.PRINT;

		if (file != null) {
			fout = new File(file);
			String ext = getFileExtension(file);
			type = (ext.equals("xls") || ext.equals("xlsx"))? Type.EXCEL : Type.TEXT;
		}
		// Write header        
		switch(type) {
			case EXCEL:
				this.wb = getWorkbook(file, useExisting);
				this.sheet = getSheet(wb, "");
				// A null outWriter is how the final step recognises EXCEL and saves the workbook
				// instead.
				this.outWriter = null;

				if (!useExisting) {
					// Cell 1 is the title
					if (!title.equals("")) {
						// The title row fills all fieldCnt cells, with the title in the first cell
						// and empty strings in the rest.
						String[] row = new String[fieldCnt];
						for (int i = 0; i < fieldList.size(); i++) {
							row[i] = (i == 0)? title : "";
						}
						exportRow(row);
						rowCount++;
					}
					if (bean.isShowHeader()) {
						exportRow(getHeader());
						rowCount++;
					}
				}
				break;
			case TEXT:
				try {
					this.outWriter = new PrintWriter(new BufferedWriter(new FileWriter(fout, useExisting)));
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("Error opening file '" + fout.getName() + "'.");
				}
				if (!useExisting) {
					if (!title.equals("")) {
						outWriter.println(title);
						rowCount++;
					}
					if (bean.isShowHeader()) {
						exportRow(getHeader());
						rowCount++;
					}
				}
				break;
			case PRINT:
				try {
					// stringWriter is created once per Exporter, so repeated print exports add to
					// the same buffer. Print output gets no title line.
					this.outWriter = new PrintWriter(new BufferedWriter(stringWriter));
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("Error creating print writer.");
				}
				if (bean.isShowHeader()) {
					exportRow(getHeader());
					rowCount++;
				}
			}
		Iterator<DTSConcept> iter = list.getConceptIterator();
		// Write concepts
		while (iter.hasNext()) {
			DTSConcept con = iter.next();
			// A null concept ends the export like the end of the iterator.
			if (con == null) break;
			if (abort) break;
			int exported = exportConcept(con);
			// A negative result or a nonzero error count flags an error, and the magnitude of
			// the result is still the number of rows written.
			if (exported < 0 || errors > 0) {
				errCount++;
				exported = -exported;
			}
			rowCount += exported;
			conCount++;
		}

		if (outWriter == null) {
			// The whole workbook, including any rows read from an existing file, is written over
			// the file in one step.
			FileOutputStream out = new FileOutputStream(file);
			wb.write(out);
			out.close();
		} else {
			outWriter.close();
		}
		return abort? new ExportStatus(-conCount, rowCount, errCount, debug) :
			new ExportStatus(conCount, rowCount, errCount, debug);
	}

	/**
	 * Returns the number of rows written, negated if evaluation or writing throws. For example, a
	 * failure while writing the third row returns -2. isFirstOnly limits each concept to one row.
	 */
	private int exportConcept(DTSConcept con) {
		abort = false;
		errors = 0;
		int rowCount = 0;

		try {
			ArrayList<String[]> values = valuator.evaluate(con);
			for (int idx = 0; idx < values.size(); idx++) {
				exportRow(values.get(idx));
				rowCount++;
				if (bean.isFirstOnly()) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errors++;
			return -rowCount;
		}
		return rowCount;
	}

	private void exportRow(String[] values) {
		if (type == Type.EXCEL) {
			// Open a new row
			int rn = sheet.getLastRowNum();
			// getLastRowNum gives 0 both for an empty sheet and for a sheet whose only row is 0.
			// The physical row count tells them apart, so an empty sheet starts at row 0.
			if ((rn == 0) && (sheet.getPhysicalNumberOfRows() == 0)) rn = -1; // Special case of an existing but empty sheet
			Row row = sheet.createRow(rn + 1);
			// Fill in the cells
			for (int i = 0; i < fieldCnt; i++) {
				row.createCell(i).setCellValue(values[i]);
			}
		} else {
			// For example, values {"a","b"} with a tab delimiter give the line "a\tb".
			String line = values[0];
			for (int i = 1; i < fieldCnt; i++) {
				line += (delim + values[i]);
			}
			outWriter.println(line);
		}
	}

	private String[] getHeader() {
		ArrayList<ExportField> fields = bean.getFields();
		String[] ret = new String[fieldCnt];

		for (int i = 0; i < fieldCnt; i++) {
			ret[i] = fields.get(i).getFieldLabel();
		}
		return ret;
	}

	private boolean fileExists(String name) {
		File f = new File(name);
		return f.exists();
	}

	/**
	 * @return the lower-case file extension, or an empty string if there is none
	 */
	private String getFileExtension(String f) {
		String ext = "";
		// Look for the last period of the file name, since the path itself may contain periods
		int i = f.lastIndexOf('.');
		// The period must come after the first character of the last path segment and must not be
		// the last character. So "Out.XLSX" gives "xlsx", while "dir.v2/out", ".xls" and "out."
		// all give "".
		if (i > Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1 &&  i < f.length() - 1) { // Extension cannot be empty
			ext = f.substring(i + 1).toLowerCase();        
		}
		return ext;

	}

	/**
	 * An existing file is only read when useExisting is set, and its format is detected by
	 * WorkbookFactory. Otherwise an xlsx name gets an XSSF workbook, any other name gets HSSF, and
	 * either one gets one sheet named "Sheet 1".
	 */
	Workbook getWorkbook(String file, boolean useExisting) throws Exception {
		Workbook wb;

		try {
			if (fileExists(file) && useExisting) {
				wb = WorkbookFactory.create(new FileInputStream(file));
			} else {
				wb = getFileExtension(file).equals("xlsx")?
				         new XSSFWorkbook() : new HSSFWorkbook(); // default
				wb.createSheet("Sheet 1");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error accessing file '" + file + "'.");
		}
		return wb;
	}

	/**
	 * An empty name selects the first sheet. If no sheet has the given name, the inner exception
	 * is replaced by a generic message.
	 */
	Sheet getSheet(Workbook wb, String sheet) throws Exception {       
		try {
			if (sheet.equals("")) {
				return wb.getSheetAt(0);
			} else {
				int nsheets = wb.getNumberOfSheets();
				for (int i = 0; i < nsheets; i++) {
					if (wb.getSheetName(i).equals(sheet)) return wb.getSheetAt(i);
				}
			}
			throw new Exception("No such sheet '" + sheet + "'.");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception((sheet.equals("")? "Error accessing default sheet." :
			                    "Error accessing sheet '" + sheet + "'."));
		}
	}

	private enum Type {
		EXCEL,
		TEXT,
		PRINT
	}
}
