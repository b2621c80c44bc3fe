/*
 * Stand-in for the DicomObject of the dcm4che2 DICOM library, which no registry here serves:
 * a header that holds its tag values in tag order, each a String, an Integer (US) or a Double (FD).
 */
package org.dcm4che2.data;

import java.util.TreeMap;

public class DicomObject extends TreeMap<Integer, Object> {
		private static final long serialVersionUID = 1L;
		/** The value as a number, 0 when the tag is absent. */
		public int getInt(int tag) {
			Object value = get(tag);
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		}
		/** The value as text, null when the tag is absent. */
		public String getString(int tag) {
			Object value = get(tag);
			return value == null ? null : value.toString();
		}
}
