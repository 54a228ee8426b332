package com.eltelor.modules.dts.editor.graphicviewer;

import java.io.InputStreamReader;

/**
 * Utility class that generates permutations.
 */

public class Permuter {
  /**
   * Produces every ordering of 0..size-1 in lexicographic order. Sizes outside 1 to 9 produce
   * nothing, because each entry has to fit in one decimal digit for the hash.
   */
  private int[] result;
  private boolean[] avail;
  private int count;
  boolean complete;

  public Permuter(int size) {
    count = size;

    if (size <= 0 || size > 9)
      complete = true;

    else {
      complete = false;
      avail = new boolean[count];
      for (int i = 0; i < count; ++i) {
        avail[i] = true;
      }
    }
  }

  /**
   * Packs the current permutation as decimal digits; for example {2,0,1} becomes 201. It requires
   * nextPermutation to have been called at least once.
   */
  public int getPermutationHash() {
    int i, ret = 0;

    for (i = 0; i < count; ++i) {
      ret = ret * 10 + result[i];
    }

    return (ret);
  }

  /**
   * Inverse of getPermutationHash. Leading zeros come back because exactly count digits are
   * unpacked, so 12 with count 3 gives {0,1,2}.
   */
  public int[] getPermutation(int hash) {
    int i;
    int[] res = new int[count];

    for (i = count - 1; i >= 0; --i) {
      res[i] = hash % 10;
      hash /= 10;
    }

    return (resCopy(res));
  }

  public int[] nextPermutation() {

    if (complete)  /* no permutations left*/
      return null;

    /* initialization */

    if (result == null) {
      result = new int[count];
      fill(0);
      return (resCopy(result));
    }

    /* clear the last usage in the "result" */

    avail[result[count - 1]] = true;

    int i = count - 1;
    while( --i >= 0 ){    /* step back one at a time moving the position*/
      int pos = result[i];
      avail[pos] = true;     // since this position is being replaced
      ++pos;         // to make sure we get a larger value than before

      while (pos < count) {    // try the larger values for this position

        /* this bubbles through all choices in the lower position, before
         * it moves on to a larger (just enough larger) value for that position
         */
        if (avail[pos]) {
          result[i] = pos;
          avail[pos] = false;
          // Filling the remaining positions in ascending order gives the smallest suffix, which
          // keeps the output lexicographic.
          fill(i + 1);  // set up the lower order places ( lowest set)
          return (resCopy(result));
        }

        ++pos;
      }

    }

    /* we're all done */

    complete = true;
    return null;
  }

  /**
   * completes the filling of "result" from "start", once we hit a position
   * bump on it, the rest get filled from the available values (unordered)
   *
   * @param start int index at which to start
   */

  private void fill(int start) {
    int j, k;

    for (j = start; j < count; ++j) {
      for (k = 0; k < count; ++k) {
        if (avail[k]) {
          result[j] = k;
          avail[k] = false;
          break;
        }
      }
    }
  }

  private int[] resCopy(int[] res) {
    int[] ret = new int[res.length];

    System.arraycopy(res, 0, ret, 0, count);
    return (ret);
  }

  public static void main(String[] s) {
    int[] perm, perm2;
    int i;
    int count, hash;
    int j = 1;

    // Non-numeric input returns -1 and ends the demo. Zero or sizes above 9 print nothing.
    count = getInt("Count: ");
    if (count < 0)
      return;
    Permuter p = new Permuter(count);

    System.out.println();

    while ( (perm = p.nextPermutation()) != null) {
      System.out.print (j++ + ": ");

      for (i = 0; i < count; ++i)
        System.out.print(perm[i]);

      hash = p.getPermutationHash();
      perm2 = p.getPermutation(hash);
      System.out.print("  " + hash);

      for (i = 0; i < count; ++i)
        if (perm[i] != perm2[i])
          System.out.println("Error!");

      System.out.println();
    }
  }

  private static String getString(String prompt) {
    char[] ca = new char[80];

    try {
      System.out.print(prompt);
      InputStreamReader in = new InputStreamReader(System.in);
      in.read(ca, 0, 80);
    }
    catch (Exception ex) {
      System.out.println("Error: " + ex);
      return ("");
    }

    String str = new String(ca);
    // Carriage return is tried first, then newline, to find the end of the typed line.

    int end = str.indexOf('\r');
    if (end < 0)
      end = str.indexOf('\n');

    return (end < 0 ? str.trim() : str.substring(0, end));
  }

  private static int getInt(String prompt) {
    String s = getString(prompt);
    int i;

    try {
      i = Integer.parseInt(s);
    }
    catch (NumberFormatException ex) {
      return (-1);
    }

    return (i);
  }
}
