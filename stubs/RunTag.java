/*
   Does the Lasso server's part for one tag call, so that a tag of
   EC_PDFSuite can be run from the command line:

      java -cp "target/classes:target/lib/*" RunTag TAG -param=value ...

   The web root is the current folder.
*/

import com.blueworld.lassopro.LassoCall;
import com.blueworld.lassopro.LassoTypeRef;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;


public class RunTag {

   public static void main(String [] args) throws Exception {
      System.exit(run(args, new File(".").getCanonicalPath()));
   }




   /*

      Registers the module, calls the method registered for the tag
      args[0] with the other args as parameters, and writes out what
      the tag hands back.  Returns the exit status.

   */

   public static int run(String [] args, String root) throws Exception {

      LassoCall lasso = new LassoCall(root);
      for(int k=1; k < args.length; k++) {
         int eq = args[k].indexOf('=');
         if(eq < 0)  lasso.addTagParam(args[k], null);
         else  lasso.addTagParam(args[k].substring(0, eq),
                                 args[k].substring(eq+1));
      }

      EC_PDFSuite module = new EC_PDFSuite();
      module.registerLassoModule();

      int err = -1;
      String method = module.getTagMethod(args[0]);
      if(method == null) {
         lasso.setResultMessage("No tag " + args[0] + " is registered.");
      }
      else {
         Method m = module.getClass().getMethod(method, LassoCall.class,
                                                int.class);
         err = ((Integer) m.invoke(module, lasso, 0)).intValue();
      }

      if(err != 0) {
         System.err.println(args[0] + ": error " + err + ": " +
                            lasso.getResultMessage());
         return 1;
      }

      PrintStream out = System.out;
      LassoTypeRef reply = lasso.getVariable("__html_reply__");
      if(reply != null) {
         String s = lasso.getResultHeader() + reply.value();
         for(int k=0; k < s.length(); k++)  out.write(s.charAt(k));
      }

      LassoTypeRef value = lasso.getReturnValue();
      if(value != null  &&  value.value() instanceof Map) {
         Iterator i = ((Map) value.value()).entrySet().iterator();
         while(i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            out.println(e.getKey() + " = " + e.getValue());
         }
      }
      else if(value != null) {
         out.println(value.value());
      }
      out.flush();
      return 0;
   }
}
