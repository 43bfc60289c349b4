/*
   Stand-in for the Lasso Professional server's Java API (not the real
   server): one tag call, with its parameters in order, the web root
   folder that its paths resolve under, and what the tag hands back.
*/

package com.blueworld.lassopro;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LassoCall {

   private String root;
   private ArrayList params = new ArrayList();
   private HashMap vars = new HashMap();
   private String message;
   private String header;
   private LassoTypeRef result;

   public LassoCall(String root) {
      this.root = root;
   }

   /*
      Adds a parameter; data is null for a bare keyword.
   */

   public void addTagParam(String name, String data) {
      LassoValue v = new LassoValue();
      v.name = name;
      v.data = data;
      params.add(v);
   }

   public int findTagParam(String name, LassoValue value) {
      for(int k=0; k < params.size(); k++) {
         if(((LassoValue) params.get(k)).name.equalsIgnoreCase(name))
            return getTagParam(k, value);
      }
      return -1;
   }

   public int tagParamIsDefined(String name) {
      return findTagParam(name, new LassoValue());
   }

   public int getTagParamCount(IntValue count) {
      count.value = params.size();
      return 0;
   }

   public int getTagParam(int index, LassoValue value) {
      if(index < 0  ||  index >= params.size())  return -1;
      LassoValue v = (LassoValue) params.get(index);
      value.name = v.name;
      value.data = v.data;
      return 0;
   }

   /*
      A relative path becomes a web path from the site's root, where
      the page stands.
   */

   public String fullyQualifyPath(String path) {
      if(path.startsWith("/"))  return path;
      return "/" + path;
   }

   /*
      A web path becomes the file under the web root folder.
   */

   public String resolvePath(String path) {
      return root + path;
   }

   public static String getPlatformSpecificPath(String path) {
      return path.replace('/', File.separatorChar);
   }

   public void setResultMessage(String msg) {
      message = msg;
   }

   public String getResultMessage() {
      return message;
   }

   public void setResultHeader(String head) {
      header = head;
   }

   public String getResultHeader() {
      return header;
   }

   public int typeAllocString(LassoTypeRef ref, String s) {
      ref.value = s;
      return 0;
   }

   /*
      The array holds key, value, key, value, ... in order.
   */

   public int typeAllocMap(LassoTypeRef ref, LassoTypeRef [] pairs) {
      LinkedHashMap map = new LinkedHashMap();
      for(int k=0; k+1 < pairs.length; k += 2)
         map.put(pairs[k].value, pairs[k+1].value);
      ref.value = map;
      return 0;
   }

   public int setVariable2(String name, LassoTypeRef ref) {
      vars.put(name, ref);
      return 0;
   }

   public LassoTypeRef getVariable(String name) {
      return (LassoTypeRef) vars.get(name);
   }

   public int returnTagValue(LassoTypeRef ref) {
      result = ref;
      return 0;
   }

   public LassoTypeRef getReturnValue() {
      return result;
   }
}
