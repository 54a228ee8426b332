/*
 * Runs one modification job on a workbook. modify opens the file and picks a sheet.
 * AttributeValuator, built from the bean, supplies the columns to insert, the key column and, for
 * each row's key text, the rows of values to write into the modification columns. Rows are
 * optionally duplicated to fit several value rows, and the workbook is saved over the same file.
 * Every message goes through log, which prints to the console, writes to the log file while a job
 * runs, notifies listeners and counts errors. The abort flag and the error count are reset at the
 * start of each modify call.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Driver class that applies modifications to an Excel sheet.
 */
public class ExcelProcessor {

  /**
   * Relative to the working directory; FileWriter is opened without append, so each job replaces
   * the previous log.
   */
  public static final String logfile = "ExcelWizard.log";
  //status values that can be sent via ActionListener.
  public static final int PROGRESS = 1;
  public static final int COMPLETED = 2;
  public static final int INTERRUPTED = 3;
  public static final int ERROR = 4;
  public static final int FATAL_ERROR = 5;
  
  private static final boolean debug=true;
  
  private PrintWriter logWriter = null;
  private AttributeValuator valuator;
  private DataFormatter formatter;

  /**
   * Checked before each row; set by abort() or by logging a FATAL_ERROR.
   */
  private boolean abort; //should be reset at the beginning of processing
  private int errors;

  /**
   * getCellValue uses this formatter so numeric keys are read as the text the cell format shows.
   */
  ExcelProcessor() {
    formatter = new DataFormatter();
  }

  public void abort() {
    abort = true;
  }

  public int getErrorCount() {
    return errors;
  }
  
  /**
   * Never throws: all failures are logged. The file is read and then rewritten in place, an empty
   * sheetname selects the first sheet, and header "Y" marks row 0 as a header row.
   */
  void modify(ExcelBean bean, 
      String filename, String sheetname, String header) { 
    abort = false;
    errors = 0;
    int rowcount=0;
    
    try {
      // Opened first so that every later message also reaches the file; the label reads like
      // "data.xls:Sheet2", or just "data.xls" for the default sheet.
      logInit(filename+(sheetname.equals("") ? "" : ":"+sheetname));
      Workbook wb = getWorkbook(filename);
      Sheet sheet = getSheet(wb, sheetname);
      ArrayList<ExportField> mods = bean.getModifications();
      
      valuator = new AttributeValuator(bean);            
      int keyCol = valuator.getResolvedKeyColumn();        

      // Columns are inserted before any row is read or written, so every row is shifted the same
      // way before values are placed.
      int[] inserts = valuator.getInserts();
      for(int i=0;i<inserts.length;i++) {
        POIUtilities.insertColumn(sheet, inserts[i]);
      }
      
      Row row;
      Cell cell;     
      String value;
      int rn = 0;
      int count;


      // Only modifications from index 1 get a header label. rn++ leaves rn at 1, so the data loop
      // skips the header row.
      if(header.equals("Y")) {
        row = sheet.getRow(0);
        for(int i=1;i<mods.size();i++) {          
          cell = row.getCell(mods.get(i).getColumnNumber(),Row.CREATE_NULL_AS_BLANK);
          cell.setCellValue( (mods.get(i)).getModLabel() );
        }
        log(getPrefix(rn++)+"header updated",PROGRESS);
      }

      // getLastRowNum is read again on each pass, so rows added by duplicateRows stay inside the
      // bound.
      for(;rn<=sheet.getLastRowNum() && !abort; rn++) {
        row = sheet.getRow(rn);
        if (row == null) {
          continue;
          }
        // A row with no key cell, or whose key renders as "", is skipped silently and is not
        // counted.
        cell = row.getCell(keyCol);
        if (cell == null) {
          continue;
        }
        value = getCellValue(cell);
        if(value.equals("")) {
          continue;
        }
        
        //get the row values
        try {
          ArrayList<String[]> valueList = valuator.evaluate(value);
          System.out.println("valuator returned "+valueList.size()+ " rows");
          //inserting bean duplicates rows
          count = bean.getInsertRows() ? valueList.size() : 1;
          duplicateRows(sheet,rn,count);


          for(int idx=0;idx<count;idx++) {
            // idx > 0 moves rn onto the inserted copies, so the loop's rn++ steps past all of
            // them.
            if(idx > 0) { //don't process at current row until first added row.
              log(getPrefix(++rn) + "added",PROGRESS);
              row = sheet.getRow(rn);
            }
            String[] values = valueList.get(idx);
            for(int i=1;i<mods.size();i++) {          
              cell = row.getCell(mods.get(i).getColumnNumber(),Row.CREATE_NULL_AS_BLANK);
              // values is offset by one from mods: values[0] goes to the column of mods[1].
              cell.setCellValue( values[i-1] );
            }
           
            log(getPrefix(rn)+"updated",PROGRESS);
            rowcount++;
          }
          
        }           
        catch(Exception e) {
          e.printStackTrace();
          log(getPrefix(rn)+(e.getMessage()==null ? e.toString() : e.getMessage()),ERROR);
        }       
      }
      
      // The file is written even after an abort, so rows finished before the abort are kept.
      FileOutputStream fileOut = new FileOutputStream(filename);
      wb.write(fileOut);
      fileOut.close();
      String str = abort ? "Modification terminated" : "Modification completed";
      log(str + ". " + rowcount + " record" + (rowcount==1 ? "" : "s") + " processed, " + errors + " error" + ( errors==1 ? "." : "s."),COMPLETED);
    }
    catch (Exception e) {
      e.printStackTrace();
      log(e.getMessage()==null ? e.toString() : e.getMessage(),FATAL_ERROR);
      log("Job terminated.",COMPLETED);
    } finally {
      // Cleared so that later log calls go only to the console and listeners.
      if (logWriter != null) {
        logWriter.close();
      }
      logWriter = null;
    }

  }
  
  /**
   * Any failure is replaced with a message naming the file; the stack trace is still printed.
   */
  Workbook getWorkbook(String filename) throws Exception {
    try {
      return WorkbookFactory.create(new FileInputStream(filename));
    } catch(Exception e) {
      e.printStackTrace();
      throw new Exception("Error accessing file '" + filename + "'.");
    }
  }

  /**
   * Names are matched exactly, case included. The inner "No such sheet" exception is caught by
   * this same catch and re-thrown as "Error accessing sheet".
   */
  Sheet getSheet(Workbook wb, String sheetname) throws Exception {
    try { 
      if(sheetname.equals("")) {
        return wb.getSheetAt(0);
      }
      int nsheets = wb.getNumberOfSheets();
      for(int i=0;i<nsheets;i++) {
        if( wb.getSheetName(i).equals(sheetname) ) {
          return wb.getSheetAt(i);
        }
      }
      throw new Exception("No such sheet '" + sheetname + "'.");
    } catch(Exception e) {
      e.printStackTrace();
      if(sheetname.equals("")) {
        throw new Exception("Error accessing default sheet.");
      } else {
        throw new Exception("Error accessing sheet '" + sheetname + "'.");
      }
    }
  }

  /**
   * Row numbers are 1-based for the user: rn 0 gives "Row 1: ".
   */
  private String getPrefix(int row) {    
    return "Row "+(row+1)+": ";
  }

  /**
   * Example: size 3 at rn 5 with last row 10. Rows 6..10 shift down to 8..12, then copies of row 5
   * fill rows 6 and 7. If rn is the last row, nothing needs shifting.
   */
  private void duplicateRows(Sheet sheet ,int rn, int size) {
    if(size == 1) { 
      return; 
    } //do nothing


    System.out.println("duplicating "+size+" rows at "+rn);
    Row baserow = sheet.getRow(rn);
    
    int last = sheet.getLastRowNum();
    if(rn<last) {
      sheet.shiftRows(rn+1,last,size-1);
    }
    for(int n = 1; n<size; n++) {
      System.out.println("inserting new row "+(rn+n));
      POIUtilities.insertAndCopyRow(sheet, baserow, rn+n);

    }
  }

  /**
   * A formula is read by its cached result type. A numeric value is formatted with the cell's own
   * data format, so 42 with format "0" gives "42". Booleans give "true" or "false"; error cells
   * give their numeric code as text.
   */
  private String getCellValue(Cell cell) {
    int type = cell.getCellType();
    if(type == Cell.CELL_TYPE_FORMULA) {
      type = cell.getCachedFormulaResultType();
    }
    switch(type) {
      case Cell.CELL_TYPE_NUMERIC:
        return formatter.formatRawCellContents(cell.getNumericCellValue(), cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
      case Cell.CELL_TYPE_STRING:
        return cell.getStringCellValue();
      case Cell.CELL_TYPE_BLANK:
        return "";
      case Cell.CELL_TYPE_BOOLEAN:
        return ""+cell.getBooleanCellValue();
      case Cell.CELL_TYPE_ERROR:
        return ""+cell.getErrorCellValue();
      default:
        return "";
    }
  }

  /**
   * Prints the sheet names and then every cell of the first sheet with its type and value. It uses
   * no log or listeners.
   */
  static void dumpExcel(String filename) {
    try {
      ExcelProcessor processor = new ExcelProcessor();
      FileInputStream inp = new FileInputStream(filename);
      Workbook wb = WorkbookFactory.create(inp);
      
      int ns = wb.getNumberOfSheets();
      System.out.println("Workbook has "+ns+" sheets");
      for(int i=0;i<ns;i++) {
        System.out.println(i+": "+wb.getSheetName(i));
      }
      Sheet sheet = wb.getSheetAt(0);
      System.out.println("Sheet Rows: "+sheet.getFirstRowNum()+":"+sheet.getLastRowNum()+":"+sheet.getPhysicalNumberOfRows());

      int rn;
      Row row;
      int cn;
      Cell cell;
      for (rn = 0; rn <= sheet.getLastRowNum(); rn++) {
        row = sheet.getRow(rn);
        if (row == null) {
          System.out.println(rn + ":null");
        } else {
          // getLastCellNum is one past the last cell index, hence the -1.
          for (cn = 0; cn <= row.getLastCellNum() - 1; cn++) {
            cell = row.getCell(cn);
            if(cell == null) {
              System.out.println("  " + cn + ":null");
            } else {
              System.out.println(
                "  " + cn + ":"
                    + processor.decodeCellType(cell.getCellType()) + ":"
                    + processor.getCellValue(cell));
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String decodeCellType(int type) {
    switch (type) {
      case Cell.CELL_TYPE_NUMERIC:
        return "Numeric";
      case Cell.CELL_TYPE_STRING:
        return "String";
      case Cell.CELL_TYPE_FORMULA:
        return "Formula";
      case Cell.CELL_TYPE_BLANK:
        return "Blank";
      case Cell.CELL_TYPE_BOOLEAN:
        return "Boolean";
      case Cell.CELL_TYPE_ERROR:
        return "Error";
    }
    return "unknown";
  }


  /**
   * Month is 0-based in Calendar, hence the +1. HOUR 0 is shown as 12. Minutes are zero-padded: 7
   * becomes 107, and substring(1,3) gives "07".
   */
  private void logInit(String filename) throws IOException {
    Calendar date = Calendar.getInstance();
    
    logWriter
        = new PrintWriter(
            new BufferedWriter(new FileWriter(logfile)));
    logWriter.println(
        "ExcelWizard: "
            + (1 + date.get(Calendar.MONTH))
            + "/"
            + date.get(Calendar.DAY_OF_MONTH)
            + "/"
            + date.get(Calendar.YEAR)
            + " "
            + (date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR))
            + ":"
            + Integer.toString(100 + date.get(Calendar.MINUTE)).substring(1, 3)
            + " "
            + (date.get(Calendar.AM_PM) == 0 ? "AM" : "PM")
            + "");
    logWriter.println("Processing '" + filename + "'.");
  }

  /**
   * Writes to the log file only once logInit has run. ERROR counts one error; FATAL_ERROR also sets abort. Listeners
   * are called synchronously on the caller's thread.
   */
  void log(String mess, int code) {
    System.out.println("[" + decode(code) + "] " + mess);

    if (logWriter != null) {
      logWriter.println("[" + decode(code) + "] " + mess);
    }
    // Listeners are called before the count is updated, so getErrorCount called during an ERROR
    // event returns the previous count.
    fireActionEvent(code, mess);
    if (code == ERROR) {
      errors++;
    } else if (code == FATAL_ERROR) {
      errors++;
      abort = true;
    }
  }

  private String decode(int code) {
    switch (code) {
      case PROGRESS:
        return "Progress";
      case ERROR:
        return "Error";
      case FATAL_ERROR:
        return "Fatal Error";
      case INTERRUPTED:
        return "Interrupted";
    }
    return "Completed";
  }

  /**
   * Each listener gets its own ActionEvent whose id is the status code and whose command is the
   * message.
   */
  private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

  public void addActionListener(ActionListener al) {
    listeners.add(al);
  }

  public void removeActionListener(ActionListener al) {
    listeners.remove(al);
  }

  private void fireActionEvent(int id, String mess) {
    ActionEvent ae;
    for (ActionListener listener : listeners) {
      ae = new ActionEvent(this, id, mess);
      listener.actionPerformed(ae);
    }
  }
  /**
   * Dumps a fixed workbook name from the working directory.
   */
  public static void main(String[] args) {
    String name = "Test infarction.xls";
    dumpExcel(name);
  }
}
