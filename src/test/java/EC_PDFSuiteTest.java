/*
 * Runs each EC_PDFSuite tag in-process through RunTag.run against a copy of example/form.pdf in a
 * fresh temporary web root, then checks stdout, stderr, the exit status and the files the tag
 * wrote, which are read back with the PDF library. Each run call captures both streams and leaves
 * the exit status and stderr text in fields that fails and the assertions read afterwards.
 * copyForm runs before every test, so each test starts from the same form: name empty, city Paris,
 * agree Off.
 */
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


public class EC_PDFSuiteTest {

   /**
    * Each test gets a new, empty folder that is deleted afterwards, so a file that one test writes
    * or overwrites never reaches another test.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Web root passed to RunTag; a relative argument such as form.pdf becomes "/form.pdf" and then
    * root + "/form.pdf" through LassoCall's path methods.
    */
   private String root;
   /**
    * Exit status of the latest run: 0 on success, 1 when the tag reported an error or is not
    * registered.
    */
   private int status;
   /**
    * Stderr text of the latest run, overwritten on each call.
    */
   private String err;

   @Before
   public void copyForm() throws Exception {
      root = tmp.getRoot().getPath();
      // Copying the form means that tests which overwrite form.pdf leave example/form.pdf
      // untouched.
      Files.copy(new File("example/form.pdf").toPath(),
                 new File(root, "form.pdf").toPath());
   }




   /*

      Runs a tag through RunTag in the web root, as the server would.
      Returns standard output, one char a byte.

   */

   private String run(String... args) throws Exception {

      ByteArrayOutputStream out  = new ByteArrayOutputStream();
      ByteArrayOutputStream errs = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      PrintStream stderr = System.err;
      // Both streams are swapped, and the finally block restores them even if the tag throws, so
      // later tests print normally again.
      System.setOut(new PrintStream(out));
      System.setErr(new PrintStream(errs));
      try {
         status = RunTag.run(args, root);
      }
      finally {
         System.setOut(stdout);
         System.setErr(stderr);
      }
      err = errs.toString();
      // ISO-8859-1 turns each byte into one char, so binary PDF bodies survive and can be turned
      // back into the same bytes with getBytes("ISO-8859-1").
      return out.toString("ISO-8859-1");
   }

   private void fails(String message, String... args) throws Exception {
      run(args);
      assertEquals(1, status);
      // Passing err as the assertion message shows the whole stderr line, "tag: error N: message",
      // when the expected text is not in it.
      assertTrue(err, err.contains(message));
   }

   private AcroFields fields(String file) throws Exception {
      // Opens without a password, so it is only used on unencrypted outputs.
      return new PdfReader(root + "/" + file).getAcroFields();
   }




   @Test
   public void getFields() throws Exception {
      // RunTag prints a returned map as one "key = value" line per entry, in map order.
      assertEquals("name = \ncity = Paris\nagree = Off\n",
                   run("pdf_getfields", "-pdfsrc=form.pdf"));
   }

   @Test
   public void setFieldValue() throws Exception {
      run("pdf_setfieldvalue", "-pdfsrc=form.pdf", "-saveas=out.pdf",
          "-field=name", "-value=Ann", "-field=agree", "-value=Yes");
      assertEquals(0, status);
      AcroFields form = fields("out.pdf");
      assertEquals("Ann", form.getField("name"));
      assertEquals("Yes", form.getField("agree"));
      assertEquals("Paris", form.getField("city"));
      // Reads and writes the same out.pdf, then checks that the earlier name is kept beside the
      // new city.
      run("pdf_setfieldvalue", "-pdfsrc=out.pdf", "-saveas=out.pdf",
          "-field=city", "-value=Rome");
      form = fields("out.pdf");
      assertEquals("Rome", form.getField("city"));
      assertEquals("Ann", form.getField("name"));
   }

   @Test
   public void makeFdfThenMerge() throws Exception {
      run("pdf_makefdf", "-saveas=new.fdf",
          "-field=name", "-fieldtype=string", "-value=Bob",
          "-field=agree", "-fieldtype=name", "-value=Yes");
      // Saving over the source, form.pdf, must still give a readable form.
      run("pdf_mergefdf", "-pdfsrc=form.pdf", "-fdfsrc=new.fdf",
          "-saveas=form.pdf");
      assertEquals(0, status);
      AcroFields form = fields("form.pdf");
      assertEquals("Bob", form.getField("name"));
      assertEquals("Yes", form.getField("agree"));
   }

   @Test
   public void exportFdf() throws Exception {
      // The FDF is written over form.pdf, which is then read back as an FDF.
      run("pdf_exportfdf", "-pdfsrc=form.pdf", "-saveas=form.pdf");
      FdfReader fdf = new FdfReader(root + "/form.pdf");
      assertEquals("Paris", fdf.getFieldValue("city"));
      assertEquals("Off", fdf.getFieldValue("agree"));
   }



   /*

      -output=web: the reply holds the whole PDF, as many bytes as its
      Content-Length says.

   */

   @Test
   public void webReply() throws Exception {
      run("pdf_makefdf", "-saveas=a.fdf",
          "-field=name", "-fieldtype=string", "-value=Ann");
      // Both tags get one shared argument list that holds a name/value pair and an FDF, and either
      // way the reply must carry name = Ann.
      String [] tags = {"pdf_setfieldvalue", "pdf_mergefdf"};
      for(String tag : tags) {
         String s = run(tag, "-pdfsrc=form.pdf", "-fdfsrc=a.fdf",
                        "-field=name", "-value=Ann",
                        "-output=web", "-saveas=out.pdf");
         // The headers end at the first blank line; with at = 40, the PDF body starts at index 44.
         int at = s.indexOf("\r\n\r\n");
         byte [] pdf = s.substring(at+4).getBytes("ISO-8859-1");
         assertTrue(s.startsWith("HTTP/1.0 200 OK\r\n"));
         // Because each char stands for one byte, pdf.length is the body's byte count that
         // Content-Length must match.
         assertTrue(s.substring(0, at).contains("Content-Length:" +
                                                pdf.length + "\r\n"));
         assertEquals("Ann", new PdfReader(pdf).getAcroFields().getField("name"));
      }
   }

   @Test
   public void saveAsStdout() throws Exception {
      String [] tags = {"pdf_setfieldvalue", "pdf_mergefdf",
                        "pdf_exportfdf", "pdf_makefdf"};
      for(String tag : tags) {
         String s = run(tag, "-pdfsrc=form.pdf", "-saveas=stdout",
                        "-field=name", "-fieldtype=string", "-value=Ann");
         // (?s) lets .* cross line breaks; the output must start with %PDF- or %FDF- and end with
         // %%EOF and optional whitespace.
         assertTrue(tag, s.matches("(?s)%(PDF|FDF)-.*%%EOF\\s*"));
         // stdout is taken as the output stream, never as a file name.
         assertFalse(new File(root, "stdout").exists());
      }
   }




   /*

      Each position of -security gives its permission bit, a 9th char
      is cut, -keylen=128 gives 128-bit keys, and only the passwords
      open the output.

   */

   @Test
   public void security() throws Exception {
      // Listed in the order of the characters of -security.
      int [] bits = {PdfWriter.ALLOW_PRINTING,
                     PdfWriter.ALLOW_MODIFY_CONTENTS,
                     PdfWriter.ALLOW_COPY,
                     PdfWriter.ALLOW_MODIFY_ANNOTATIONS,
                     PdfWriter.ALLOW_FILL_IN,
                     PdfWriter.ALLOW_SCREENREADERS,
                     PdfWriter.ALLOW_ASSEMBLY,
                     PdfWriter.ALLOW_DEGRADED_PRINTING};
      for(int k=0; k < 8; k++) {
         // Each pass sets position k and keeps the 9th char at '1'; with k=2, "001000001" must
         // yield ALLOW_COPY alone, which shows that the 9th char is ignored.
         char [] s = "000000001".toCharArray();
         s[k] = '1';
         run("pdf_setfieldvalue", "-pdfsrc=form.pdf", "-saveas=out.pdf",
             "-outpass=u", "-outpassowner=o", "-keylen=128",
             "-security=" + new String(s));
         PdfReader r = new PdfReader(root + "/out.pdf", "u".getBytes());
         assertEquals(PdfWriter.STANDARD_ENCRYPTION_128, r.getCryptoMode());
         // The mask keeps only the permission flag bits, so other bits that the reader reports do
         // not affect the comparison.
         assertEquals(bits[k], r.getPermissions() & 0xF3C);
         // Opened with the user password, the reader is limited to the granted permissions.
         assertFalse(r.isOpenedWithFullPermissions());
      }
      assertTrue(new PdfReader(root + "/out.pdf", "o".getBytes())
                 .isOpenedWithFullPermissions());
      // -inpass gives the password used to read an encrypted source.
      run("pdf_getfields", "-pdfsrc=out.pdf", "-inpass=u");
      assertEquals(0, status);
      fails("-9984: Bad user password",
            "pdf_getfields", "-pdfsrc=out.pdf", "-inpass=x");
   }

   @Test
   public void keyLengthAndNoSecurity() throws Exception {
      // A -keylen other than 128, such as 64, gives 40-bit encryption.
      run("pdf_mergefdf", "-pdfsrc=form.pdf", "-saveas=out.pdf",
          "-outpass=u", "-keylen=64", "-security=1");
      PdfReader r = new PdfReader(root + "/out.pdf", "u".getBytes());
      assertEquals(PdfWriter.STANDARD_ENCRYPTION_40, r.getCryptoMode());
      // Without -security the output is not encrypted, even though -outpass and -keylen are set.
      run("pdf_mergefdf", "-pdfsrc=form.pdf", "-saveas=out.pdf",
          "-outpass=u", "-keylen=128");
      assertFalse(new PdfReader(root + "/out.pdf").isEncrypted());
   }

   @Test
   public void limit() throws Exception {
      // A limit of 100 is smaller than form.pdf.
      fails("-9984: The file is too big.",
            "pdf_getfields", "-pdfsrc=form.pdf", "-limit=100");
   }

   @Test
   public void fieldParams() throws Exception {
      // -value needs a -field before it, and two -field parameters in a row are rejected.
      fails("-9956: Field name not defined.", "pdf_setfieldvalue",
            "-pdfsrc=form.pdf", "-saveas=out.pdf", "-value=Ann");
      fails("-9956: Two field names in sequence.", "pdf_setfieldvalue",
            "-pdfsrc=form.pdf", "-saveas=out.pdf", "-field=a", "-field=b");
      // -flatten leaves the output with no form fields.
      run("pdf_setfieldvalue", "-pdfsrc=form.pdf", "-saveas=out.pdf",
          "-field=name", "-value=Ann", "-flatten");
      assertTrue(fields("out.pdf").getFields().isEmpty());
   }

   @Test
   public void missingFiles() throws Exception {
      String [] tags = {"pdf_setfieldvalue", "pdf_mergefdf",
                        "pdf_exportfdf", "pdf_makefdf"};
      for(String tag : tags)
         fails("-9984: File parameter -saveas not found.",
               tag, "-pdfsrc=form.pdf");
      // pdf_getfields writes no file, so it is the only tag here that needs just -pdfsrc.
      fails("-9984: File parameter -pdfsrc not found.", "pdf_getfields");
   }

   @Test
   public void outputToPipe() throws Exception {
      // With -output=pipe, -saveas is a shell command that gets the PDF on stdin; here cp writes
      // it to piped.pdf on a Unix system.
      run("pdf_setfieldvalue", "-pdfsrc=form.pdf", "-output=pipe",
          "-saveas=cp /dev/stdin " + root + "/piped.pdf",
          "-field=name", "-value=Ann");
      assertEquals("Ann", fields("piped.pdf").getField("name"));
   }

   @Test
   public void makeFdfTypes() throws Exception {
      // Field c has no -fieldtype, and its value must still read back as Z.
      run("pdf_makefdf", "-saveas=new.fdf",
          "-field=a", "-fieldtype=name", "-value=X",
          "-field=b", "-fieldtype=text", "-value=Y",
          "-field=c", "-value=Z");
      FdfReader fdf = new FdfReader(root + "/new.fdf");
      assertTrue(fdf.getField("a").get(PdfName.V) instanceof PdfName);
      assertTrue(fdf.getField("b").get(PdfName.V) instanceof PdfString);
      assertEquals("Z", fdf.getFieldValue("c"));
      // A bare -field has no '=', so RunTag adds it with null data.
      fails("-9956: -field with no parameter.",
            "pdf_makefdf", "-saveas=new.fdf", "-field");
   }

   @Test
   public void mergeWithoutFdf() throws Exception {
      // Without -fdfsrc, the merge must leave every field value as it was.
      String before = run("pdf_getfields", "-pdfsrc=form.pdf");
      run("pdf_mergefdf", "-pdfsrc=form.pdf", "-saveas=out.pdf");
      assertEquals(before, run("pdf_getfields", "-pdfsrc=out.pdf"));
   }
}
