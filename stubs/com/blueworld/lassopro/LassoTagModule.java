/*
   Stand-in for the Lasso Professional server's Java API (not the real
   server): the abstract base of a tag module.  It records which Java
   method runs each registered tag.
*/

package com.blueworld.lassopro;

import java.util.HashMap;

public abstract class LassoTagModule {

   private HashMap tags = new HashMap();

   public abstract void registerLassoModule();

   public void registerTagModule(String module, String tag, String method,
                                 int flags, String description) {
      tags.put(tag.toLowerCase(), method);
   }

   /*
      The name of the method registered for a tag, or null.
   */

   public String getTagMethod(String tag) {
      return (String) tags.get(tag.toLowerCase());
   }
}
