package com.eltelor.modules.dts.editor.exportmodule;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** 
 * Convenience methods for manipulating POI Worksheets.
 */
public class POIUtilities {
	private static final boolean debug = false;

	/**
	 * Shifts each row's cells right of the column one place left, then drops the leftover last
	 * cell. Column widths follow the same shift.
	 */
	public static void deleteColumn(Sheet sheet, int columnToDelete) {
		Cell oldCell = null;
		int maxColumn = 0;
		// Shift all following columns left and then delete the last one.
		for (int rn = 0; rn < sheet.getLastRowNum() + 1; rn++) {
			Row row = sheet.getRow(rn);
			if (row == null) continue; // Some rows might be empty
			// For each cell in the column...
			int lastColumn = row.getLastCellNum();
			if (lastColumn > maxColumn) maxColumn = lastColumn;
			if (lastColumn >= columnToDelete) {
				for (int cn = columnToDelete + 1; cn < lastColumn + 1; cn++) {
					oldCell = moveCell(row, cn, cn - 1);
				}
				if (oldCell != null) row.removeCell(oldCell);
			}
		}
		// Shift all upper widths left
		for (int cn = columnToDelete; cn < maxColumn; cn++) {
			sheet.setColumnWidth(cn, sheet.getColumnWidth(cn + 1));
		}
	}

	public static void insertColumn(Sheet sheet, int columnToInsert) {
		Cell oldCell = null;
		int maxColumn = 0;
		// Shift all columns from the insert point right and then delete the one at the insert point.
		for (int rn = 0; rn < sheet.getLastRowNum() + 1; rn++) {
			Row row = sheet.getRow(rn);
			if (row == null) continue; // Some rows might be empty
			// For each cell in the column...
			int lastColumn = row.getLastCellNum() - 1;
			if (lastColumn > maxColumn) maxColumn = lastColumn;
			if (lastColumn >= columnToInsert) {
				// This goes right to left so each cell is copied before its slot is overwritten.
				for (int cn = lastColumn; cn >= columnToInsert; cn--) {
					oldCell = moveCell(row, cn, cn + 1);
				}
				// The cell left at the insert point is removed, leaving an empty column.
				if (oldCell != null) row.removeCell(oldCell);
			}
		}
		// Shift all upper widths right
		for (int cn = maxColumn; cn >= columnToInsert; cn--) {
			sheet.setColumnWidth(cn + 1, sheet.getColumnWidth(cn));
		}
	}

	/**
	 * Creates the row at rn, replacing any existing row there, and copies every cell of baseRow at
	 * the same column indexes.
	 */
	public static void insertAndCopyRow(Sheet sheet, Row baseRow, int rn) {
		Row newRow = sheet.createRow(rn);
		for (Cell c : baseRow) {
			Cell n = newRow.createCell(c.getColumnIndex());
			copyCell(n, c);
		}
	}

	/**
	 * Copies the cell at from into to without removing it, and returns the old cell or null. If
	 * from is empty, the target is cleared.
	 */
	public static Cell moveCell(Row row, int from, int to) {
		Cell oc = row.getCell(from);
		Cell nc = row.getCell(to);
		if (oc == null) {
			if (nc != null) row.removeCell(nc);
		} else {
			if (nc == null) nc = row.createCell(to);
			copyCell(nc, oc);
		}
		return oc;
	}

	public static void copyCell(Cell nc, Cell oc) {
			// The type is set first so the value setter that follows matches it. Blank cells keep
			// only their type, comment and style.
			nc.setCellType(oc.getCellType());
			nc.setCellComment(oc.getCellComment());
			nc.setCellStyle(oc.getCellStyle());
			switch (oc.getCellType()) {
				case Cell.CELL_TYPE_NUMERIC:
					nc.setCellValue(oc.getNumericCellValue());
					break;
				case Cell.CELL_TYPE_STRING:
					nc.setCellValue(oc.getStringCellValue());
					break;
				case Cell.CELL_TYPE_BOOLEAN:
					nc.setCellValue(oc.getBooleanCellValue());
					break;
				case Cell.CELL_TYPE_FORMULA:
					nc.setCellFormula(oc.getCellFormula());
					break;
				case Cell.CELL_TYPE_ERROR:
					nc.setCellValue(oc.getErrorCellValue());
			}
	}

	private static String decodeCellType(int cellType) {
		switch (cellType) {
		case Cell.CELL_TYPE_BLANK:
			return "Blank";
		case Cell.CELL_TYPE_BOOLEAN:
			return "Boolean";
		case Cell.CELL_TYPE_ERROR:
			return "Error";
		case Cell.CELL_TYPE_FORMULA:
			return "Formula";
		case Cell.CELL_TYPE_NUMERIC:
			return "Numeric";
		case Cell.CELL_TYPE_STRING:
			return "String";
		}
		return "unknown";
	}
}
