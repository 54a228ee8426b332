/*
 * For each line, the field at index n is taken after splitting on the field delimiter, giving one
 * entry per line, and the has* checks compare that column with a regex or with expected strings.
 * The group delimiter is stored by the constructors.
 */
package com.eltelor.modules.dts.editor.tql.test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks lines of query output against expected field values.
 */
public class TQLTester {

  private String[] output;
  private String fld_delim;
  private String grp_delim;
  
  TQLTester(String[] output)
  {
    // With one argument, "|" separates fields and ":" separates groups.
    this(output, "|", ":");
  }
  TQLTester(String[] output, String fdelim)
  {
    // With two arguments, the group delimiter defaults to "|", not ":".
    this(output, fdelim, "|");
  }
  TQLTester(String[] output, String fdelim, String gdelim)
  {
    this.output=output;
    fld_delim=fdelim;
    grp_delim=gdelim;
  }
  
  boolean hasLength(int n)
  {
    // A negative n turns the length check off, so it passes for any output.
    if(n>=0){
      if(output.length==n) return true;
      return false;
    }
    return true;
  }
  
  boolean hasFieldPattern(int n, String regex, String sortstr)
  {
    Pattern pat;
    if(!regex.equals("")){
      pat=Pattern.compile(regex);
    } else {
      pat=null;
    }
    List<String> results = getFieldList(n);
    for(String result: results){
      if(! pat.matcher(result).matches())
        return false;
    }
    return true;
  }

  boolean hasField(int n, String nregex, int m, String mregex)
  {
    return true;
  }
  
  /**
   * Order does not matter, but duplicates count: each matched entry is set to null so it cannot
   * match again. Values {"a","a"} against the column ["a","b"] fail on the second "a".
   */
  boolean hasFieldValues(int n, String[] values)
  {
    List<String> results = getFieldList(n);
    if(values.length!=results.size()) return false;
    for(String value: values){
      int i = results.indexOf(value);
      if(i<0) return false;
      results.set(i, null);
    }
    return true;
  }
  
  /**
   * Position i of the column must equal values[i] exactly, and the sizes must match.
   */
  boolean hasFieldsInOrder(int n, String[] values)
  {
    List<String> results = getFieldList(n);
    if(values.length!=results.size()) return false;
    
    for(int i=0;i<values.length;i++){
      if(!values[i].equals(results.get(i))) return false;
      results.set(i,null);
    }
    return true;

  }
  
  private List<String> getFieldList(int n)
  {
    ArrayList<String> results = new ArrayList<String>();
    
    for(String line: output){
      // Pattern.quote makes the delimiter literal, since "|" is alternation in a regex. A line
      // with too few fields adds "", so the line "a|b" with n=2 yields "".
      String[] values = line.split(Pattern.quote(fld_delim));
      if(n>=values.length)
        results.add("");
      else
        results.add(values[n]);
    }
    return results;
  }
    
}
