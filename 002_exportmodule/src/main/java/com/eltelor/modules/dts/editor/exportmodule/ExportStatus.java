/*
 * Holds the concept, row and error counts of one export, with a print-error flag and a message
 * that neither constructor sets, so it stays null.
 */
package com.eltelor.modules.dts.editor.exportmodule;

/**
 * Simple class for storing export status information.
 */
 public class ExportStatus {
     int concepts;
     int rows;
     int errors;
     boolean printError;
     String error;
     
     ExportStatus() {
         this.concepts = 0;
         this.rows = 0;
         this.errors = 0;
         this.printError = false;
     }
     
     /**
      * The fourth argument goes into printError.
      */
     ExportStatus(int concepts, int rows, int errs, boolean err) {
         this.concepts = concepts;
         this.rows = rows;
         this.errors = errs;
         this.printError = err;
     }
 }
