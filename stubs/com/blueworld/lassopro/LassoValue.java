/*
   Stand-in for the Lasso Professional server's Java API (not the real
   server): a tag parameter, a name with its value, or a bare keyword
   whose data() is null.
*/

package com.blueworld.lassopro;

public class LassoValue {

   String name;
   String data;

   public String name() {
      return name;
   }

   public String data() {
      return data;
   }
}
