/*
 * Reads records one at a time from either a delimited text file or one sheet of a spreadsheet,
 * returning each record as a list of string fields. The constructor chooses the source from the
 * extension given by TQL.getFileExtension: 'txt' opens a line reader, and anything else is loaded
 * as a workbook through Apache POI. Callers then call nextRecord until it returns null and finish
 * with close.
 */
package com.eltelor.modules.dts.editor.tql;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class TQLFileReader {

    private String filename;
    private boolean header;
    /**
     * Only one source is used: inReader for text, or inStream with wb and sheet for spreadsheets;
     * nextRecord and close test inReader for null to decide which.
     */
    private BufferedReader inReader;
    private FileInputStream inStream;
    /**
     * Maximum number of nextRecord calls that may return data, counted in recn; zero or a negative
     * value means no limit.
     */
    private int limit;
    private int recn=0;
    private int nfields = 0;
    private String delim;
    private Workbook wb;
    private Sheet sheet;
    private int row;
    private int lastRow;

    TQLFileReader(String filename, String delim, boolean hasHeader) throws Exception {
        this(filename, delim, hasHeader, 0);
    }

    TQLFileReader(String filename, String delim, boolean hasHeader, int limit) throws Exception {
        this.filename = filename;
        this.delim=delim;
        header = hasHeader;
        this.limit=limit;
        recn=0;
        inReader=null;
        sheet=null;
        String ext = TQL.getFileExtension(filename, true);

        if ( !TQL.fileExists(filename) )
          throw new Exception("READ file '"+filename+"' does not exist.");

        try{
            if(ext.equals("txt") ){
                inReader = new BufferedReader(new FileReader(filename));
            }else{
                String sheetName = TQL.getFileSheet(filename);
                // A missing sheet name falls back to 'Sheet1'; if the workbook has no sheet of
                // that name, getSheet returns null and the next use of sheet fails inside this
                // try, surfacing as the open error.
                if(sheetName.equals(""))
                    sheetName = "Sheet1"; // default sheet when none is given

                inStream = new FileInputStream(TQL.getFileName(filename));
                wb = WorkbookFactory.create(inStream);
                sheet = wb.getSheet(sheetName);


                row = sheet.getFirstRowNum();
                lastRow = sheet.getLastRowNum();
            }
            // The header is read as an ordinary record and discarded, so it also counts toward
            // limit: with limit 2 and a header, only one data record is returned.
            if (hasHeader) nextRecord();

        }catch(Exception e){
            e.printStackTrace();
            throw new Exception("Error opening READ file '"+filename+"'.");
        }
    }

    /**
     * Closes whichever source the constructor opened, chosen by whether inReader is set, and wraps
     * any failure in an exception naming the file.
     */
    void close() throws Exception {
        try{
            if(inReader != null) {
                inReader.close();  // close the text reader
                inReader = null;
            }
            else {
                inStream.close();  // close the workbook input stream
                inStream = null;
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new Exception("Error closing file '"+filename+"'.");
        }
    }

    List<String> nextRecord() throws Exception {
        String record;
        // recn goes up once per call, including the header call, while blank lines and empty rows
        // skipped inside the loop below do not count.
        if( recn++ >= limit && limit > 0)
            return null;
        List<String> valList;
        while(true){
            if(inReader == null){
                if(row > lastRow)
                    return null;
                valList = new ArrayList<String>();
                Row rowObj = sheet.getRow( row++ );

                if( rowObj == null){
                    continue; // row is empty so go to next row
                }
                // loop to pick up all of the cells
                for(int n=0; n < rowObj.getLastCellNum(); n++)
                {
                    // Cells are visited by position up to getLastCellNum, and a missing cell still
                    // adds an empty string so columns keep their places: a row with values only in
                    // A and C gives [A, "", C].
                    Cell cellObj = rowObj.getCell(n);
                    String val = "";
                    if( cellObj  != null){
                    	switch (cellObj.getCellType()) {
                        // Numeric cells go through Double.toString, so 42 becomes '42.0'; formula,
                        // error and blank cells all become empty strings, and formulas are not
                        // evaluated.
                        case Cell.CELL_TYPE_NUMERIC: val = new Double(cellObj.getNumericCellValue()).toString(); break;
                        case Cell.CELL_TYPE_STRING: val = cellObj.getStringCellValue(); break;
                        case Cell.CELL_TYPE_BOOLEAN: val = (cellObj.getBooleanCellValue()? "true" : "false") ; break;
                        case Cell.CELL_TYPE_ERROR: val = ""; break;
                        case Cell.CELL_TYPE_BLANK: val = ""; break;
                        case Cell.CELL_TYPE_FORMULA: val = ""; break;
						default:
							break;
                    	}
                    }
                    valList.add(val );
                }
                // A row with no cells leaves the list empty, because getLastCellNum is then below
                // one, and is skipped like a null row.
                if( valList.size() == 0)
                    continue;
            }
            else {
                record = inReader.readLine();
                if( record==null )
                    return null;
                else if( record.length()==0 )
                    continue;
                valList = split(record);
            }
            break;
        }
        // When nfields is non-zero, every record is forced to that width: with nfields 3, [a]
        // becomes [a, "", ""] and [a, b, c, d] becomes [a, b, c].
        if(nfields!=0){
            // pad list with empty strings, then cut it to nfields
            for(int n=valList.size(); n<nfields; n++)
                valList.add("");
            for(int n=valList.size()-1; n>=nfields; n--)
                valList.remove(n);
            return valList;
        }
        else
            return valList;
    }

    /**
     * Splits on each literal occurrence of delim and moves one character past each match. A
     * trailing empty field is dropped, so 'a|b|' gives [a, b] while 'a||b' gives [a, "", b].
     */
    private ArrayList<String> split(String str)
    {
        ArrayList<String> strs = new ArrayList<String>();
        int lastIdx=0;
        int idx;
        while( true )
        {
            idx = str.indexOf( delim, lastIdx );
            if( idx < 0 )
            {
                // get last field
                if( lastIdx < str.length() )
                    strs.add( str.substring( lastIdx, str.length() ) );
                break;
            }
            strs.add( str.substring( lastIdx, idx ) );
            lastIdx=idx + 1;
        }
        return strs;
    }

    /**
     * Reads a fixed file name with '|' as the delimiter, no header and no limit, and prints each
     * record's fields by index.
     */
    public static void main(String[] args)
    {
            String filen = "testExcel.xlsx";


        try{
            int recn=0;
            TQLFileReader reader = new TQLFileReader(filen,"|", false, 0);
            System.out.println("Reading '"+filen);
            for(;;)
            {
                List<String> values = reader.nextRecord();
                if( values == null )
                    break;
                System.out.println("Record "+recn+":");
                for(int n=0; n<values.size(); n++)
                    System.out.println("  "+n+": '"+values.get(n)+"'");
                recn++;
            }
            System.out.println("Done");
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
