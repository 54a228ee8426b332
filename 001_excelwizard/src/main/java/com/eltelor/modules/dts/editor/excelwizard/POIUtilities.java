package com.eltelor.modules.dts.editor.excelwizard;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Utilities for POI library operations to modify an excel spreadsheet directly.
 */
public class POIUtilities {
   private final static boolean debug = false;
        
   /**
    * Delete a given columnToDelete (0-based) from the specified input sheet
    * @param sheet
    * @param columnToDelete
    */
   public static void deleteColumn(Sheet sheet, int columnToDelete) {
       Cell oldCell = null;
       int maxColumn = 0;
       
       //For all rows in the spreadsheet (if the cell doesn't exist in this row, then don't do anything here)
       for (int rn=0; rn<sheet.getLastRowNum()+1; rn++) {
           Row row = sheet.getRow(rn);
           if (row != null) {
               // getLastCellNum is one past the last index, so the loop reads one slot past the
               // end. moveCell then sees a null source and returns null there.
               int lastColumn = row.getLastCellNum();
               if (lastColumn > maxColumn) {
                   maxColumn = lastColumn;
               }
               if (lastColumn >= columnToDelete) {
                   for (int cn=columnToDelete+1; cn<lastColumn+1; cn++) {
                       oldCell = moveCell(row, cn, cn-1); //lastColumn is one higher than the actual max column
                   }
                   // oldCell is returned by the final moveCell, which reads an empty slot and
                   // returns null, so whether this runs depends on that slot.
                   if (oldCell != null) {
                       row.removeCell(oldCell);  //Always remove last cell    
                   }
               }
           }

       }
       //Adjust column widths
       for (int cn=columnToDelete;cn<maxColumn;cn++) {
           sheet.setColumnWidth(cn, sheet.getColumnWidth((cn+1)));
       }
   }

   /**
    * Insert a given column
    * @param sheet
    * @param columnToInsert
    */
   public static void insertColumn(Sheet sheet, int columnToInsert) {
       Cell oldCell = null;
       int maxColumn = 0;
       
       //For all rows in the spreadsheet (if the cell doesn't exist in this row, then don't do anything here)
       for (int rn=0; rn<sheet.getLastRowNum()+1; rn++) {
           Row row = sheet.getRow(rn);
           if (row != null) {
              // This converts to the last used index, unlike deleteColumn, which uses the one-past
              // value.
              int lastColumn = row.getLastCellNum()-1;
              if (lastColumn > maxColumn) {
                  maxColumn = lastColumn;
              }
              if (lastColumn >= columnToInsert) {
                  for (int cn=lastColumn;cn>=columnToInsert;cn--) {
                      oldCell = moveCell(row, cn, cn+1);
                  }
                  // The final move comes from columnToInsert, so that source cell is removed and
                  // the inserted column is left empty.
                  if (oldCell != null) {
                      row.removeCell(oldCell);  //Clear the vacated cell
                  }
              }
           }
       }
       
       //Adjust column widths
       for (int cn=maxColumn;cn>=columnToInsert;cn--) {
           sheet.setColumnWidth(cn+1, sheet.getColumnWidth(cn));
       }
   }

   /**
    * Replaces any row already at rn rather than shifting rows down. It copies only the cells that
    * exist in baseRow.
    */
   public static void insertAndCopyRow(Sheet sheet, Row baseRow, int rn) {
       Row newRow = sheet.createRow(rn);
       for (Cell c: baseRow) {
           Cell cell = newRow.createCell(c.getColumnIndex());
           POIUtilities.copyCell(cell, c);
       }
   }
   
   /**
    * Copies the cell, or clears the target if the source is absent. The source is left in place
    * and returned so callers can remove it.
    */
   public static Cell moveCell(Row row, int from, int to) {
       Cell fromCell = row.getCell(from);
       Cell toCell = row.getCell(to);
       if (fromCell == null) {
          //If there is nothing to move, then perform delete
           if (toCell != null) {
               row.removeCell(toCell);  //Get rid of existing data in cell
           }
       } else {
           if (toCell == null) {
              toCell = row.createCell(to);
           }
           copyCell(toCell, fromCell);
       }
       return fromCell;
   }
   
   /**
    * The comment and style objects are copied as they are, not cloned. Blank cells get only the
    * type and style set.
    */
   public static void copyCell(Cell newCell, Cell oldCell) {
       // Cleared first: POI cannot turn a string, boolean or error cell into a formula cell.
       newCell.setCellType(Cell.CELL_TYPE_BLANK);
       newCell.setCellType(oldCell.getCellType());
       newCell.setCellComment(oldCell.getCellComment());
       newCell.setCellStyle(oldCell.getCellStyle());
       switch(oldCell.getCellType()) {
          case (Cell.CELL_TYPE_BOOLEAN):
             newCell.setCellValue(oldCell.getBooleanCellValue());  
             break;
          case (Cell.CELL_TYPE_ERROR):
             newCell.setCellErrorValue(oldCell.getErrorCellValue());  
             break;
          case (Cell.CELL_TYPE_FORMULA):
             newCell.setCellFormula(oldCell.getCellFormula());
             break;
          case (Cell.CELL_TYPE_NUMERIC): 
             newCell.setCellValue(oldCell.getNumericCellValue());
             break;
          case (Cell.CELL_TYPE_STRING): 
             newCell.setCellValue(oldCell.getStringCellValue());
             break;
          default:
             break;
       }
   }

   private static String decodeCellType(int type) {
       switch(type) {
          case Cell.CELL_TYPE_BLANK:
             return "Blank";
          case Cell.CELL_TYPE_BOOLEAN:
             return "Boolean";
          case Cell.CELL_TYPE_ERROR:
             return"Error";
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
