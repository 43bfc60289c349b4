import com.blueworld.lassopro.IntValue;
import com.blueworld.lassopro.LassoCall;
import com.blueworld.lassopro.LassoTagModule;
import com.blueworld.lassopro.LassoTypeRef;
import com.blueworld.lassopro.LassoValue;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.FdfWriter;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;


/**
 * Lasso tag module exposing five PDF form tags. Each returns 0 or the last parameter error on
 * success, -9984 on an exception or missing -saveas, and -9956 for a malformed -field/-value
 * sequence.
 */
public class EC_PDFSuite extends LassoTagModule {

   // XXX should make all these static constants an enum
   private static final int DISK    = 0;
   /**
    * Values of -output; anything but "web" or "pipe", in any case, means DISK.
    */
   private static final int WEB     = 1;
   private static final int PIPE    = 2;



   // Permission bits, indexed by position in the -security string.
   private static final int [] permit = {

      PdfWriter.ALLOW_PRINTING,             // printing
      PdfWriter.ALLOW_MODIFY_CONTENTS,      // modify contents
      PdfWriter.ALLOW_COPY,                 // copy
      PdfWriter.ALLOW_MODIFY_ANNOTATIONS,   // modify annotations
      PdfWriter.ALLOW_FILL_IN,              // fill in form fields
      PdfWriter.ALLOW_SCREENREADERS,        // screen readers
      PdfWriter.ALLOW_ASSEMBLY,             // assembly
      PdfWriter.ALLOW_DEGRADED_PRINTING,    // degraded printing
   };




   public static String getParam(LassoCall lasso, String name) {

      LassoValue v = new LassoValue();
      int err = lasso.findTagParam(name, v);
      // Any nonzero code, including an absent parameter, becomes null.
      if(err != 0)  return null;
      return v.data();
   }




   public static String resolvePaths(LassoCall lasso, String file) {

      if(file == null)  return null;

      file = lasso.fullyQualifyPath(file);
      file = lasso.resolvePath(file);
      return LassoCall.getPlatformSpecificPath(file);
   }



   public static void checkSize(LassoCall lasso, String file)
      throws IOException
   {
      String limit = getParam(lasso, "-limit");
      if(limit == null)  return;
      // A non-numeric -limit makes parseLong throw NumberFormatException, which callers report as
      // -9984.
      long size = Long.parseLong(limit);
      File f = new File(file);

      // File.length() is 0 for a missing file, so this check passes and the read fails later.
      if(f.length() > size)
         throw new IOException("The file is too big.");
   }




   /*

      Set security if any parameters relating to it are passed.

   */

   public static void setSecurity(LassoCall lasso, PdfStamper stamp)
      throws DocumentException {

      String outPassUser  = getParam(lasso, "-outpass");
      String outPassOwner = getParam(lasso, "-outpassowner");
      String security     = getParam(lasso, "-security");
      String keylen       = getParam(lasso, "-keylen");
      if(keylen == null)  keylen = "40";


      // If there is no 'security' parameter, then the others don't count,
      // and no security will be set.

      if(security == null) return;

      // Truncation keeps k below permit.length (8); a ninth character would index past the table.
      if(security.length() > 8) security = security.substring(0,8);

      int permissions = 0;
      // Each position enables permit[k] unless its character is '0'; "10000001" yields
      // ALLOW_PRINTING | ALLOW_DEGRADED_PRINTING, and "" yields 0.
      for(int k=0; k < security.length(); k++)
         permissions |= (security.charAt(k) == '0') ? 0 : permit[k];

      // Only the exact string "128" selects 128-bit keys; any other -keylen gives 40-bit. Either
      // password may be null here.
      stamp.setEncryption(keylen.equals("128"), outPassUser,
                          outPassOwner, permissions);
   }




   /*

      Return a PdfReader object of the specified PDF document.

   */

   public static PdfReader getReader(LassoCall lasso)
      throws IOException {

      String infile = getParam(lasso, "-pdfsrc");
      if(infile == null)
         throw new IOException("File parameter -pdfsrc not found.");

      infile = resolvePaths(lasso, infile);

      // Check the size of the input file to ensure that it's not too big.

      checkSize(lasso, infile);

      // Read the whole file now, as -saveas may be the same file.

      RandomAccessFileOrArray in =
            new RandomAccessFileOrArray(infile, true, false);
      String inpassword = getParam(lasso, "-inpass");
      if (inpassword == null) return new PdfReader(in, null);
      // The password bytes use the platform default charset.
      return new PdfReader(in, inpassword.getBytes());
   }




   /*

      Sets form field values of a PDF document.

      Params:
      Any number of matched -field and -value pairs. Output
      format specifiers:
      -output = 'web' or 'pipe'; anything else (or nothing) writes
      the result to disk.
      -flatten = atom attached to document to flatten all
      interactive form field input-boxes, etc.  The field name
      set (text shown) is normally immutable after flattening.

      -saveas = result file name (or command when -output is 'pipe')
      -pdfsrc = source file for merge (may be same as -saveas)
      -limit = limit on the size of -pdfsrc in bytes

      -inpass = if the file to be read is password
      protected, it's password is passed to PdfReader constructor

      Document security is only set if -security is defined.
      -outpass = the user encryption password
      -outpassowner = the owner encryption password
      -security = permissions string of up to 8 characters (longer
      strings are truncated).  A '0' at a position leaves the
      corresponding right disabled, any other character enables it.
      Bit 1  Printing
      Bit 2  Modify contents
      Bit 3  Copy
      Bit 4  Modify annotations
      Bit 5  Fill-in form fields
      Bit 6  Screen readers / device for visually disabled
      Bit 7  Assembly
      Bit 8  Degraded printing
      -keylen = 128 for 128 bit keys; otherwise 40 bit keys
       will be used.

   */


        public int pdf_setfieldvalue(LassoCall lasso, int action) {

      int err = 0;

      try {
         // tagParamIsDefined returns 0 when the parameter is present, so flattening is on exactly
         // when -flatten is given, whatever its value.
         boolean flat = lasso.tagParamIsDefined("-flatten") == 0;

         IntValue count = new IntValue();
         err = lasso.getTagParamCount(count);

         String outfile = getParam(lasso, "-saveas");
         if(outfile == null) {
            lasso.setResultMessage("File parameter -saveas not found.");
            return -9984;
         }

         String destination = getParam(lasso, "-output");

         int destToken = DISK;
         if(destination != null) {
            destination = destination.toLowerCase();
            if(destination.equals("web"))  destToken = WEB;
            else if(destination.equals("pipe"))  destToken = PIPE;
         }

         // Fully qualify the output path if we are saving to disk

         if(destToken == DISK && !outfile.equals("stdout")) {
            outfile = resolvePaths(lasso, outfile);
         }

         int total = count.intValue();
         HashMap map = new HashMap();
         String field = null;
         String value = null;

         for(int k=0; k < total; k++) {
            LassoValue vv = new LassoValue();
            err = lasso.getTagParam(k, vv);
            // A failing getTagParam stops collection; pairs read so far are still written and the
            // nonzero code is returned at the end.
            if(err != 0) break;

            String t = vv.name();
            if(t.equalsIgnoreCase("-field")) {
               if(field != null)  {
                  lasso.setResultMessage("Two field names in sequence.");
                  return -9956;
               }
               String v = vv.data();
               if(v == null) {
                  lasso.setResultMessage("-field with no parameter.");
                  return -9956;
               }
               field = v;
            }
            else if(t.equalsIgnoreCase("-value")) {
               if(field == null) {
                  lasso.setResultMessage("Field name not defined.");
                  return -9956;
               }
               String v = vv.data();
               if(v == null) {
                  lasso.setResultMessage("-value with no parameter.");
                  return -9956;
               }

               // A repeated field name keeps its last value. A trailing -field with no -value is
               // dropped without error.
               map.put(field, v);
               field = null;
            }
         }

         PdfReader reader = getReader(lasso);
         OutputStream os;
         if(destToken == DISK) {
            // The literal -saveas "stdout" writes to this process's standard output instead of a
            // file, and is kept out of path resolution above.
            if(outfile.equals("stdout")) {
               os = System.out;
            } else {
               os = new FileOutputStream(outfile);
            }
         }
         else {
            os = new ByteArrayOutputStream();
         }

         PdfStamper stamp = new PdfStamper(reader, os);

         // Encryption is configured before close(), which writes the output.
         setSecurity(lasso, stamp);

         AcroFields form = stamp.getAcroFields();
         // HashMap order is arbitrary, so fields are set in no particular order.
         Iterator i = map.keySet().iterator();

         while(i.hasNext()) {
            field = (String) i.next();
            value = (String) map.get(field);
            form.setField(field, value);
         }

         // Flattening is set after all values are filled, so the flattened pages show them.
         stamp.setFormFlattening(flat);
         stamp.close();

         if(destToken == WEB) {
            byte [] bb   = ((ByteArrayOutputStream) os).toByteArray();
            // CR, LF and double quotes are stripped from the filename so -saveas cannot end the
            // header line or the quoted value early.
            String  header = "HTTP/1.0 200 OK\r\nServer: Lasso/6.0\r\n" +
                  "Content-Type: application/pdf\r\nContent-Length:"+
                             bb.length+"\r\n" +
                  "Content-Disposition: attachment; filename=\""+
                  outfile.replaceAll("[\r\n\"]", "")+"\"\r\n\r\n";
            lasso.setResultHeader(header);
            LassoTypeRef out = new LassoTypeRef();
            // ISO-8859-1 maps each byte to one char, so the binary PDF survives the String round
            // trip at bb.length chars, matching Content-Length.
            lasso.typeAllocString(out, new String(bb, "ISO-8859-1"));
            lasso.setVariable2("__html_reply__", out);
         }
         else if(destToken == PIPE) {
            Runtime run = Runtime.getRuntime();
            // In pipe mode -saveas is a command line, not a path; the PDF goes to its standard
            // input.
            Process p   = run.exec(outfile);
            OutputStream out = p.getOutputStream();
            ((ByteArrayOutputStream) os).writeTo(out);
            // Closing stdin before waitFor lets the child see end of input; a command that reads
            // to EOF would otherwise never exit and waitFor would block.
            out.close();
            p.waitFor();
         }
      }
      catch(Exception e) {
         // Any failure, including a bad -limit or a missing -pdfsrc, returns -9984 with the
         // exception message, which may be null.
         System.err.println(e.toString());
         lasso.setResultMessage(e.getMessage());
         return -9984;
      }

      // err holds the last code from the parameter calls, 0 when all succeeded.
      return err;
   }




   /*

      Merges an FDF file into a PDF document.

   */


        public int pdf_mergefdf(LassoCall lasso, int action) {

      int err = 0;

      try {
         // Same rule as above: 0 means -flatten was passed.
         boolean flat = lasso.tagParamIsDefined("-flatten") == 0;

         IntValue count = new IntValue();
         err = lasso.getTagParamCount(count);

         String outfile = getParam(lasso, "-saveas");
         String fdffile = getParam(lasso, "-fdfsrc");

         if(outfile == null) {
            lasso.setResultMessage("File parameter -saveas not found.");
            return -9984;
         }

         // -fdfsrc is optional; null passes through resolvePaths and then no fields are merged,
         // but security and flattening still apply.
         fdffile = resolvePaths(lasso, fdffile);

         String destination = getParam(lasso, "-output");

         int destToken = DISK;
         if(destination != null) {
            destination = destination.toLowerCase();
            if(destination.equals("web"))  destToken = WEB;
            else if(destination.equals("pipe"))  destToken = PIPE;
         }

         // Fully qualify the output path if we are saving to disk

         if(destToken == DISK && !outfile.equals("stdout")) {
            outfile = resolvePaths(lasso, outfile);
         }

         PdfReader reader = getReader(lasso);
         OutputStream os;
         if(destToken == DISK) {
            if(outfile.equals("stdout")) {
               os = System.out;
            } else {
               os = new FileOutputStream(outfile);
            }
         }
         else {
            os = new ByteArrayOutputStream();
         }

         PdfStamper stamp = new PdfStamper(reader,os);

         setSecurity(lasso, stamp);

         if(fdffile != null) {
            FdfReader fdf = new FdfReader(fdffile);
            AcroFields form = stamp.getAcroFields();
            form.setFields(fdf);
         }
         stamp.setFormFlattening(flat);
         stamp.close();

         if(destToken == WEB) {
            byte [] bb   = ((ByteArrayOutputStream) os).toByteArray();
            String  header = "HTTP/1.0 200 OK\r\nServer: Lasso/6.0\r\n" +
                  "Content-Type: application/pdf\r\nContent-Length:"+
                             bb.length+"\r\n" +
                  "Content-Disposition: attachment; filename=\""+
                  outfile.replaceAll("[\r\n\"]", "")+"\"\r\n\r\n";
            lasso.setResultHeader(header);
            LassoTypeRef out = new LassoTypeRef();
            lasso.typeAllocString(out, new String(bb, "ISO-8859-1"));
            lasso.setVariable2("__html_reply__", out);
         }
         else if(destToken == PIPE) {
            Runtime run = Runtime.getRuntime();
            Process p   = run.exec(outfile);
            OutputStream out = p.getOutputStream();
            ((ByteArrayOutputStream) os).writeTo(out);
            out.close();
            p.waitFor();
         }
      }
      catch(Exception e) {
         System.err.println(e.toString());
         lasso.setResultMessage(e.getMessage());
         return -9984;
      }

      return err;
   }




   /*

      Writes out an FDF file based on a PDF.

   */


        public int pdf_exportfdf(LassoCall lasso, int action) {

      int err = 0;

      try {
         String outfile = getParam(lasso, "-saveas");
         if(outfile == null) {
            lasso.setResultMessage("File parameter -saveas not found.");
            return -9984;
         }
         // This tag ignores -output; the result always goes to a file or stdout.
         if(!outfile.equals("stdout"))  outfile = resolvePaths(lasso, outfile);

         PdfReader reader = getReader(lasso);
         OutputStream os;
         if(outfile.equals("stdout")) {
            os = System.out;
         } else {
            os = new FileOutputStream(outfile);
         }

         FdfWriter wr = new FdfWriter();
         wr.setFields(reader);
         wr.writeTo(os);
      }
      catch(Exception e) {
         System.err.println(e.toString());
         lasso.setResultMessage(e.getMessage());
         return -9984;
      }

      return err;
   }




        public int pdf_getfields(LassoCall lasso, int action) {

      int err = 0;

      try {
         PdfReader reader = getReader(lasso);
         PRAcroForm acro = reader.getAcroForm();
         ArrayList f = acro.getFields();

         // Names and values alternate for typeAllocMap: with 3 fields out has 6 entries, field k's
         // name at 2k and its value at 2k+1.
         LassoTypeRef [] out = new LassoTypeRef[f.size()*2];
         for(int k=0; k < out.length; k++)  out[k] = new LassoTypeRef();

         for(int k=0; k < f.size(); k++) {
            PRAcroForm.FieldInformation inf =
                  (PRAcroForm.FieldInformation) f.get(k);
            PdfObject obj = inf.getInfo().get(PdfName.V);

            lasso.typeAllocString(out[k*2], inf.getName());

            // A missing V, or any value that is neither a name nor a string (an array, for
            // instance), maps to "".
            if(obj == null)
               lasso.typeAllocString(out[k*2+1], "");
            else if(obj.type() == PdfObject.NAME)
               lasso.typeAllocString(out[k*2+1],
                                     PdfName.decodeName(obj.toString()));
            else if(obj.type() == PdfObject.STRING)
               lasso.typeAllocString(out[k*2+1],
                                     ((PdfString) obj).toUnicodeString());
            else
               lasso.typeAllocString(out[k*2+1], "");
         }

         LassoTypeRef map = new LassoTypeRef();
         lasso.typeAllocMap(map, out);
         lasso.returnTagValue(map);
      }
      catch(Exception e) {
         System.err.println(e.toString());
         lasso.setResultMessage(e.getMessage());
         return -9984;
      }

      return err;
   }



   /*

      Helper for pdf_makefdf.  Distributes information
      from the stored locals to the appropriate entry in an FDF.

   */


   boolean processFdfTag(FdfWriter wr, String field, String type,
                         String value) {

      // Incomplete entries write nothing; callers ignore the false result.
      if(field == null  ||  value == null)  return false;

      // Only "name", in any case, writes a PDF name; a null or any other type writes a string.
      if("name".equalsIgnoreCase(type)) {
         wr.setFieldAsName(field, value);
      }
      else {
         wr.setFieldAsString(field, value);
      }

      return true;
   }


        public int pdf_makefdf(LassoCall lasso, int action) {

      int err = 0;

      try {
         String outfile = getParam(lasso, "-saveas");
         if(outfile == null) {
            lasso.setResultMessage("File parameter -saveas not found.");
            return -9984;
         }
         if(!outfile.equals("stdout"))  outfile = resolvePaths(lasso, outfile);

         FdfWriter wr = new FdfWriter();

         IntValue count = new IntValue();
         lasso.getTagParamCount(count);
         int total = count.intValue();
         String field = null;
         String value = null;
         String type  = null;

         for(int k=0; k < total; k++) {
            LassoValue vv = new LassoValue();
            err = lasso.getTagParam(k, vv);
            if(err != 0) break;

            String t = vv.name();
            if("-field".equalsIgnoreCase(t)) {
               // If we have a saved value, then process
               if(field != null) {
                  // A new -field flushes the pending entry; if it had no -value yet, it is dropped
                  // without error.
                  processFdfTag(wr, field, type, value);
                  field = type = value = null;
               }

               String v = vv.data();
               if(v == null) {
                  lasso.setResultMessage("-field with no parameter.");
                  return -9956;
               }
               field = v;
            }
            else if("-value".equalsIgnoreCase(t)) {
               // If we have a saved value, then process
               if(value != null) {
                  // A second -value flushes the previous entry and clears its field, so the new
                  // value needs a new -field before it is written.
                  processFdfTag(wr, field, type, value);
                  field = type = value = null;
               }

               String v = vv.data();
               if(v == null) {
                  lasso.setResultMessage("-value with no parameter.");
                  return -9956;
               }
               value = v;
            }
            else if("-fieldtype".equalsIgnoreCase(t)) {
               // If we have a saved value, then process
               if(value != null) {
                  // So -fieldtype must come before -value: "-field a -value x -fieldtype name"
                  // writes a as a string and carries "name" over to the next field.
                  processFdfTag(wr, field, type, value);
                  field = type = value = null;
               }

               String v = vv.data();
               if(v == null) {
                  lasso.setResultMessage("-type with no parameter.");
                  return -9956;
               }
               type = v;
            }
         }

         // Flushes the last pending entry; if field or value is missing, nothing is written.
         processFdfTag(wr, field, type, value);

         OutputStream os;
         if(outfile.equals("stdout")) {
            os = System.out;
         } else {
            os = new FileOutputStream(outfile);
         }
         wr.writeTo(os);
      }
      catch(Exception e) {
         System.err.println(e.toString());
         lasso.setResultMessage(e.getMessage());
         return -9984;
      }

      return err;
   }




   public void registerLassoModule() {

      // Each tag name matches the method of the same name in this class.
      registerTagModule("PDF_Forms", "pdf_setfieldvalue",
                            "pdf_setfieldvalue", 2,
                            "PDF form field merging");
      registerTagModule("PDF_Forms", "pdf_mergefdf",
                            "pdf_mergefdf", 2,
                            "PDF form FDF merging");
      registerTagModule("PDF_Forms", "pdf_exportfdf",
                            "pdf_exportfdf", 2,
                            "PDF form FDF exporter");
      registerTagModule("PDF_Forms", "pdf_getfields",
                            "pdf_getfields", 2,
                    "Gets the fields of a PDF as a map");
      registerTagModule("PDF_Forms", "pdf_makefdf",
                            "pdf_makefdf", 2,
                    "Creates an FDF file");
   }
}
