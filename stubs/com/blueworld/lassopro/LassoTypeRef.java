/*
   Stand-in for the Lasso Professional server's Java API (not the real
   server): holds what was allocated into it, a String or a Map.
*/

package com.blueworld.lassopro;

public class LassoTypeRef {

   Object value;

   public Object value() {
      return value;
   }
}
