/*
   Stand-in for the Lasso Professional server's Java API (not the real
   server): an int filled in by a call.
*/

package com.blueworld.lassopro;

public class IntValue {

   int value;

   public int intValue() {
      return value;
   }
}
