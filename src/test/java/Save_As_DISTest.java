/*
 * Exports images through the Save_As_DIS plugin and reads each result back with ImageJ's DICOM
 * reader to check pixels and header tags. The plugin takes its values from an optional header
 * file, and it keeps study state in a second file across exports. Both files are deleted before
 * every test. Each export first removes its target file, so a failed write leaves nothing behind
 * to read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.util.DicomTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/* Runs Save_As_DIS as ImageJ runs it, in the tests' own working directory under target/, and
 * reads each file back with ImageJ's DICOM reader. */
public class Save_As_DISTest {
		private static final File HEADER = new File("c:\\dndr\\header\\dcmhead.txt");
		private static final File STATE = new File("c:\\dndr\\header\\lastsuid.txt");

		/**
		 * With no state file, numbering starts again, so the first export of any test has instance
		 * number 1.
		 */
		@Before
		public void noHeaderFiles() {
			HEADER.delete();
			STATE.delete();
		}

		/**
		 * The path goes to the plugin as its argument, and setTempCurrentImage makes imp its
		 * target without a window. The result is null when no readable file was written.
		 */
		private static ImagePlus export(ImagePlus imp, String path) {
			new File(path).delete();
			WindowManager.setTempCurrentImage(imp);
			IJ.runPlugIn("Save_As_DIS", path);
			return IJ.openImage(path);
		}

		private static String tag(ImagePlus imp, String id) {
			// DICOM pads odd-length text to even length, so the trailing pad is trimmed before
			// comparing.
			return DicomTools.getTag(imp, id).trim();
		}

		private static void header(String lines) throws IOException {
			FileWriter out = new FileWriter(HEADER);
			out.write(lines);
			out.close();
		}

		@Test
		public void savesTheImageWithNothingStored() {
			ImagePlus imp = IJ.createImage("ramp", "16-bit ramp", 64, 32, 1);
			ImagePlus back = export(imp, "first.dcm");
			assertEquals(32, back.getHeight());
			// Raw 16-bit pixels must come back bit for bit, since no rescale is written for 16-bit
			// input.
			assertArrayEquals((short[])imp.getProcessor().getPixels(), (short[])back.getProcessor().getPixels());
			assertEquals("DX", tag(back, "0008,0060"));
			assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), tag(back, "0008,0023"));
			assertEquals("1.2.840.10008.5.1.4.1.1.7", tag(back, "0008,0016"));
			assertEquals("1", tag(back, "0020,0013"));
			assertTrue(STATE.exists());
			assertNotNull(export(imp, "later.dcm"));
		}

		@Test
		public void writesStacksAndEveryBitDepth() {
			ImagePlus imp = IJ.createImage("stack", "8-bit ramp", 16, 8, 3);
			imp.getStack().getProcessor(3).invert();
			ImagePlus back = export(imp, "stack.dcm");
			assertEquals(3, back.getStackSize());
			assertArrayEquals((byte[])imp.getStack().getPixels(3), (byte[])back.getStack().getPixels(3));
			assertEquals("1.2.840.10008.5.1.4.1.1.7.2", tag(back, "0002,0002"));
			assertEquals("MONOCHROME2", tag(back, "0028,0004"));
			imp = IJ.createImage("float", "32-bit ramp", 16, 8, 1);
			// The values turn negative, so the stored intercept is below zero. The tolerance below
			// is one 16-bit step over a range of 300.
			imp.getProcessor().multiply(-300);
			// headless, ImageJ can't convert to float: it reads the rescale as a calibration instead
			Prefs.fixedDicomScaling = true;
			back = export(imp, "float.dcm");
			for (int i = 0; i < 16 * 8; i++)
				assertEquals(imp.getProcessor().getf(i), back.getCalibration().getCValue(back.getProcessor().get(i)), 300.0 / 65535);
			export(IJ.createImage("rgb", "RGB ramp", 16, 8, 1), "rgb.dcm");
			// RGB is refused, so only the absence of the file can be checked.
			assertFalse(new File("rgb.dcm").exists());
		}

		@Test
		public void savesWhereTheMacroOptionsSay() {
			String name = Thread.currentThread().getName();
			// ImageJ hands macro options only to threads whose name starts with "Run$_". The name
			// and the options are restored afterwards so later tests don't see them.
			Thread.currentThread().setName("Run$_test");
			new File("dialog.dcm").delete();
			Macro.setOptions("filename=[" + new File("dialog.dcm").getAbsolutePath() + "]");
			WindowManager.setTempCurrentImage(IJ.createImage("ramp", "16-bit ramp", 16, 8, 1));
			IJ.runPlugIn("Save_As_DIS", "");
			Macro.setOptions(null);
			Thread.currentThread().setName(name);
			assertEquals(16, IJ.openImage("dialog.dcm").getWidth());
		}

		@Test
		public void headerFieldsLandInTheirTags() throws IOException {
			// The header file has one key|value pair per line. The backslash in pixelspacing
			// separates the two DICOM values.
			header("patname|Rex\npatid|P7\nsex|M\nspecies|Canine\nbreed|Beagle\nclinic|Vet Clinic\ndoctor|Dr Who\n"
				+ "kvp|70\npixelspacing|0.1\\0.1\nstudydt|20261201\nanimalid|A1\nmodality|CR\n");
			ImagePlus back = export(IJ.createImage("ramp", "16-bit ramp", 16, 8, 1), "header.dcm");
			// Pairs of tag id and expected value. The tag id is the assertion message.
			String[] tags = {"0010,0010", "Rex", "0010,0020", "P7", "0010,0040", "M", "0010,2201", "Canine",
				"0010,2292", "Beagle", "0008,0080", "Vet Clinic", "0008,0090", "Dr Who", "0018,0060", "70",
				"0018,1164", "0.1\\0.1", "0008,0060", "CR"};
			for (int i = 0; i < tags.length; i += 2)
				assertEquals(tags[i], tags[i + 1], tag(back, tags[i]));
		}

		@Test
		public void sameStudyGoesOnAndAnotherStartsAfresh() throws IOException {
			// a mas that is no number is printed and left out, and the export goes on
			header("patid|P1\nstudydt|20261201\nanimalid|A1\nmas|n/a\n");
			ImagePlus imp = IJ.createImage("ramp", "16-bit ramp", 16, 8, 1);
			// The same patient, study date and animal keep the study and series UIDs, and the
			// instance number goes up to 2.
			ImagePlus first = export(imp, "study1.dcm"), second = export(imp, "study2.dcm");
			assertEquals(tag(first, "0020,000D"), tag(second, "0020,000D"));
			assertEquals(tag(first, "0020,000E"), tag(second, "0020,000E"));
			assertEquals("2", tag(second, "0020,0013"));
			// A different patient id starts a new study, with fresh UIDs and the instance number
			// back at 1.
			header("patid|P2\nstudydt|20261201\nanimalid|A1\n");
			ImagePlus other = export(imp, "study3.dcm");
			assertNotEquals(tag(first, "0020,000D"), tag(other, "0020,000D"));
			assertNotEquals(tag(first, "0020,000E"), tag(other, "0020,000E"));
			assertEquals("1", tag(other, "0020,0013"));
		}
}
