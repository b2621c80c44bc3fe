/*
 * Stand-in for the DICOM exporter library, which no registry here serves: builds a header from
 * an ImageJ image and writes header and pixels as a DICOM Part 10 file.
 */
package lu.ralnerel.santec.dicom.exporter;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import org.dcm4che2.data.DicomObject;

public class DicomExporter {
		private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";

		/** Builds the header of the image: the flags ask for a new study, series and instance UID,
		 * then the SOP class (secondary capture) and the image pixel module. */
		public DicomObject createHeader(ImagePlus imp, boolean newStudy, boolean newSeries, boolean newInstance) {
			DicomObject dcm = new DicomObject();
			if (newStudy) dcm.put(0x0020000D, uid());
			if (newSeries) dcm.put(0x0020000E, uid());
			if (newInstance) dcm.put(0x00080018, uid());
			dcm.put(0x00020002, "1.2.840.10008.5.1.4.1.1.7");
			int bits = imp.getBitDepth() == 8 ? 8 : 16;
			dcm.put(0x00280002, 1);
			dcm.put(0x00280004, "MONOCHROME2");
			dcm.put(0x00280008, Integer.toString(imp.getStackSize()));
			dcm.put(0x00280010, imp.getHeight());
			dcm.put(0x00280011, imp.getWidth());
			dcm.put(0x00280100, bits);
			dcm.put(0x00280101, bits);
			dcm.put(0x00280102, bits - 1);
			dcm.put(0x00280103, 0);
			if (imp.getBitDepth() == 32) {
				// float pixels are stored as 16 bits over the stack's min..max
				double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
				ImageStack stack = imp.getStack();
				for (int i = 1; i <= stack.getSize(); i++)
					for (float v : (float[])stack.getPixels(i)) { min = Math.min(min, v); max = Math.max(max, v); }
				float slope = (float)((max - min) / 65535);
				dcm.put(0x00281052, Float.toString((float)min));
				dcm.put(0x00281053, Float.toString(slope == 0 ? 1 : slope));
			}
			return dcm;
		}

		/** Writes the header, its SOP class also as 0008,0016, and the pixels of every slice. */
		public void write(DicomObject dcm, ImagePlus imp, File f) throws IOException {
			dcm.put(0x00080016, dcm.get(0x00020002));
			ByteArrayOutputStream meta = new ByteArrayOutputStream();
			explicit(meta, 0x00020001, "OB", new byte[] {0, 1});
			explicit(meta, 0x00020002, "UI", value(0x00020002, dcm.get(0x00020002)));
			explicit(meta, 0x00020003, "UI", value(0x00020003, dcm.get(0x00080018)));
			explicit(meta, 0x00020010, "UI", value(0x00020010, IMPLICIT_VR_LITTLE_ENDIAN));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			try {
				out.write(new byte[128]);
				out.write("DICM".getBytes("US-ASCII"));
				explicit(out, 0x00020000, "UL", le(meta.size(), 4));
				meta.writeTo(out);
				// the data set in implicit VR little endian, after the meta group
				for (Map.Entry<Integer, Object> e : dcm.tailMap(0x00030000).entrySet())
					implicit(out, e.getKey(), value(e.getKey(), e.getValue()));
				implicit(out, 0x7FE00010, pixels(dcm, imp));
			} finally {
				out.close();
			}
		}

		private static byte[] pixels(DicomObject dcm, ImagePlus imp) {
			double intercept = 0, slope = 1;
			if (dcm.getString(0x00281053) != null) {
				intercept = Double.parseDouble(dcm.getString(0x00281052));
				slope = Double.parseDouble(dcm.getString(0x00281053));
			}
			boolean sixteen = dcm.getInt(0x00280100) == 16;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageStack stack = imp.getStack();
			for (int i = 1; i <= stack.getSize(); i++) {
				ImageProcessor ip = stack.getProcessor(i);
				for (int j = 0; j < ip.getPixelCount(); j++) {
					int v = (int)Math.max(0, Math.min(65535, Math.round((ip.getf(j) - intercept) / slope)));
					b.write(v);
					if (sixteen) b.write(v >> 8);
				}
			}
			if (b.size() % 2 == 1) b.write(0);
			return b.toByteArray();
		}

		/** A value's bytes, text padded to an even length: UIDs with a zero byte, the rest with a space. */
		private static byte[] value(int tag, Object v) throws IOException {
			if (v instanceof Integer) return le((Integer)v, 2);
			if (v instanceof Double) return le(Double.doubleToLongBits((Double)v), 8);
			String s = (String)v;
			boolean uid = tag >>> 16 == 2 || tag == 0x00080016 || tag == 0x00080018 || tag == 0x0020000D || tag == 0x0020000E;
			if (s.length() % 2 == 1) s += uid ? "\0" : " ";
			return s.getBytes("US-ASCII");
		}

		private static void explicit(OutputStream out, int tag, String vr, byte[] value) throws IOException {
			out.write(le(tag >>> 16, 2));
			out.write(le(tag & 0xFFFF, 2));
			out.write(vr.getBytes("US-ASCII"));
			// OB has two reserved bytes and a 4-byte length
			out.write(vr.equals("OB") ? le((long)value.length << 16, 6) : le(value.length, 2));
			out.write(value);
		}

		private static void implicit(OutputStream out, int tag, byte[] value) throws IOException {
			out.write(le(tag >>> 16, 2));
			out.write(le(tag & 0xFFFF, 2));
			out.write(le(value.length, 4));
			out.write(value);
		}

		private static byte[] le(long v, int n) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) b[i] = (byte)(v >>> 8 * i);
			return b;
		}

		private static String uid() {
			return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
		}
}
