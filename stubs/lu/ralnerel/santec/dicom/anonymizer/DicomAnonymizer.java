/*
 * Stand-in for the DICOM anonymizer library, which no registry here serves: only the tag
 * setter that Save_As_DIS calls.
 */
package lu.ralnerel.santec.dicom.anonymizer;

import org.dcm4che2.data.DicomObject;

public class DicomAnonymizer {
		/** Sets one tag's value. Exposure in mAs (0018,9332) is binary (FD): a number is kept as a
		 * double, anything else leaves the tag empty. */
		public static void addTag(DicomObject dcm, int tag, String value) {
			if (tag != 0x00189332) {
				dcm.put(tag, value);
				return;
			}
			try {
				dcm.put(tag, Double.valueOf(value.trim()));
			} catch (NumberFormatException e) {
				dcm.put(tag, "");
			}
		}
}
