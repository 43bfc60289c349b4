import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.PdfReader;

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

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   private String root;
   private int status;
   private String err;

   @Before
   public void copyForm() throws Exception {
      root = tmp.getRoot().getPath();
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
      return out.toString("ISO-8859-1");
   }

   private AcroFields fields(String file) throws Exception {
      return new PdfReader(root + "/" + file).getAcroFields();
   }




   @Test
   public void getFields() throws Exception {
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
   }

   @Test
   public void makeFdfThenMerge() throws Exception {
      run("pdf_makefdf", "-saveas=new.fdf",
          "-field=name", "-fieldtype=string", "-value=Bob",
          "-field=agree", "-fieldtype=name", "-value=Yes");
      run("pdf_mergefdf", "-pdfsrc=form.pdf", "-fdfsrc=new.fdf",
          "-saveas=out.pdf");
      assertEquals(0, status);
      AcroFields form = fields("out.pdf");
      assertEquals("Bob", form.getField("name"));
      assertEquals("Yes", form.getField("agree"));
   }

   @Test
   public void exportFdf() throws Exception {
      run("pdf_exportfdf", "-pdfsrc=form.pdf", "-saveas=form.fdf");
      FdfReader fdf = new FdfReader(root + "/form.fdf");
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
      String [] tags = {"pdf_setfieldvalue", "pdf_mergefdf"};
      for(String tag : tags) {
         String s = run(tag, "-pdfsrc=form.pdf", "-fdfsrc=a.fdf",
                        "-field=name", "-value=Ann",
                        "-output=web", "-saveas=out.pdf");
         int at = s.indexOf("\r\n\r\n");
         byte [] pdf = s.substring(at+4).getBytes("ISO-8859-1");
         assertTrue(s.startsWith("HTTP/1.0 200 OK\r\n"));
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
         assertTrue(tag, s.matches("(?s)%(PDF|FDF)-.*%%EOF\\s*"));
         assertFalse(new File(root, "stdout").exists());
      }
   }
}
