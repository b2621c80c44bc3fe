/*
 * Exports the current ImageJ image as a DICOM file, fills its header from local text files, and
 * keeps consecutive exports of the same patient and animal in one study. ImageJ calls setup, which
 * stores the image and an optional target path, and then run, which builds the exporter and calls
 * save_DIS. save_DIS picks the output file from the path or from a save dialog and hands it to
 * exportFile. exportFile reads header values from a "field|value" file and stamps the current date
 * and time. It then compares the patient, animal and study date with those stored by the previous
 * export, writes the image, and rewrites that stored state for the next call.
 */
import ij.ImagePlus;
import ij.io.SaveDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import lu.ralnerel.santec.dicom.anonymizer.DicomAnonymizer;
import lu.ralnerel.santec.dicom.exporter.DicomExporter;

import org.dcm4che2.data.DicomObject;

public class Save_As_DIS implements PlugInFilter {
		private static final long serialVersionUID = 1L;
		private ImagePlus imp;
		private String path;
		/**
		 * Created in run and dereferenced by exportFile, so exportFile must only be called after
		 * run has set it.
		 */
		private DicomExporter de;
		private File file;
		public Save_As_DIS() {
		}
		/* (non-Javadoc)
		 * @see ij.plugin.filter.PlugInFilter#setup(java.lang.String, ij.ImagePlus)
		 */
		public int setup(String path, ImagePlus imp) {
			this.imp = imp;
			this.path = path;
			file=null;
			if(path!=null && !path.equals("")){
				file = new File(path);
			}
			// These flags make ImageJ pass only 8-bit grayscale, 16-bit and 32-bit images to run;
			// other image types are refused before run is called.
			return DOES_8G+DOES_16+DOES_32;
		}
		/* (non-Javadoc)
		 * @see ij.plugin.filter.PlugInFilter#run(ij.process.ImageProcessor)
		 */
		public void run(ImageProcessor ip) {
			try {
				de= new DicomExporter();	
			} catch (Exception e) {
				e.printStackTrace();
			}
			save_DIS();
		}
		
		public void exportFile(ImagePlus imp, File f) throws Exception{
			// The exporter builds a base header from the image, and the study and series UIDs it
			// generates are kept when this image starts a new study.
			DicomObject dcmHeader= de.createHeader(imp, true, true, true);
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Dates use the yyyyMMdd pattern and times the HHmmss pattern, both taken from the
			// same instant, so 14:05:09 gives "140509" and every date and time tag set below
			// agrees.
			String currDate= sdf.format(d);
			SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
			String currTime= sdft.format(d);
			String animalid = System.currentTimeMillis() + "";

			// These defaults stay in effect when the header file lacks a field or cannot be read:
			// sex is F, modality is DX and everything else is empty.
			String sex = "F";
			String patname = "";
			String patientid = "";
			String patdob = "";
			String species = "";
			String region = "";
			String studydesc = "";
			String doctor = "";
			String clinic = "";
			String kvp = "";
			String mas = "";
			String modality = "DX";
			String pixelspacing = "";
			String neutered = "";
			String breed = "";
			String studydt = "";
			String animalid2 = "";
			
			// header values are read from "field|value" lines
			try{
				String field,value;
				File f2 = new File("c:\\dndr\\header\\dcmhead.txt");
				FileReader fr = new FileReader(f2);
				BufferedReader br = new BufferedReader(fr);
				String line;
				String origUID = "x";
				String newUID = "x"; // not used
				String seriesUID = "x";
				while((line = br.readLine()) != null){
					// A line such as "kvp|70" yields field "kvp" and value "70", while a line
					// without a pipe gives one element and is skipped. Keys are matched with
					// startsWith, and a later line for the same key overrides an earlier one.
					String[] prm = line.split("\\|");
				
					if(prm.length>=2){
						field = prm[0];
						value = prm[1];

						if(patname == ""){patname = field;}
						if(patientid == ""){patientid = value;}
						if(field.startsWith("patname")){
							patname = value;}
						if(field.startsWith("patid")){
							patientid = value;}
						if(field.startsWith("patdob")){
							patdob = value;}
						if(field.startsWith("sex")){
							sex = value;}
						if(field.startsWith("species")){
							species = value;}
						if(field.startsWith("region")){
							region = value;}
						if(field.startsWith("studydesc")){
							studydesc = value;}
						if(field.startsWith("doctor")){
							doctor = value;}
						if(field.startsWith("clinic")){
							clinic = value;}
						if(field.startsWith("kvp")){
							kvp = value;}
						if(field.startsWith("mas")){
							mas = value;}
						if(field.startsWith("pixelspacing")){
							pixelspacing = value;}
						if(field.startsWith("neutered")){
							neutered = value;}
						if(field.startsWith("breed")){
							breed = value;}
						if(field.startsWith("studydt")){
							studydt = value;}
						if(field.startsWith("animalid")){
							animalid2 = value;}
						if(field.startsWith("modality")){
							modality = value;}
					}
				}
				br.close();
									
			}catch(Exception E){
				// A missing or unreadable header file is only logged, and the export continues
				// with the defaults above.
				E.printStackTrace();
			}
			double dmas = 0;
			
			try {
				dmas = Double.valueOf(mas.trim()).doubleValue();
			} catch (NumberFormatException e) {
				//keep dmas = 0
				System.out.println("NumberFormatException: " + e.getMessage());
			}
			
			// The class UID set here is replaced just below when the header reports more than one
			// frame, and in that case the photometric tag is forced as well.
			DicomAnonymizer.addTag(dcmHeader,0x00020002,"1.2.840.10008.5.1.4.1.1.7");
			//multiframe
			if(dcmHeader.getInt(0x00280008)>1){
				DicomAnonymizer.addTag(dcmHeader,0x00020002,"1.2.840.10008.5.1.4.1.1.7.2");
				DicomAnonymizer.addTag(dcmHeader,0x00280004,"MONOCHROME2");
			}
			//instance creation date and time
			DicomAnonymizer.addTag(dcmHeader,0x80012,currDate);
			DicomAnonymizer.addTag(dcmHeader,0x80013,currTime);	
			//study, series, acquisition and content date
			DicomAnonymizer.addTag(dcmHeader,0x80020,currDate);
			DicomAnonymizer.addTag(dcmHeader,0x80021,currDate);
			DicomAnonymizer.addTag(dcmHeader,0x80022,currDate);
			DicomAnonymizer.addTag(dcmHeader,0x80023,currDate);
			//study, series, acquisition and content time
			DicomAnonymizer.addTag(dcmHeader,0x80030,currTime);
			DicomAnonymizer.addTag(dcmHeader,0x80031,currTime);
			DicomAnonymizer.addTag(dcmHeader,0x80032,currTime);
			DicomAnonymizer.addTag(dcmHeader,0x80033,currTime);
			// The modality comes from the header file, or is DX if the file had none.
			DicomAnonymizer.addTag(dcmHeader,0x80060,modality);
			
			//manufacturer
			DicomAnonymizer.addTag(dcmHeader,0x80070,"Acme Radiography Corp.");
			DicomAnonymizer.addTag(dcmHeader,0x80080,clinic);
			//referring physician
			DicomAnonymizer.addTag(dcmHeader,0x80090,doctor);
			//studydesc
			DicomAnonymizer.addTag(dcmHeader,0x81030,studydesc);
			DicomAnonymizer.addTag(dcmHeader,0x81090,"DR Navigator");

			DicomAnonymizer.addTag(dcmHeader,0x100010,patname);
			//patient id
			DicomAnonymizer.addTag(dcmHeader,0x100020,patientid);
			//birthdate dob
			DicomAnonymizer.addTag(dcmHeader,0x100030,patdob);
			//sex
			DicomAnonymizer.addTag(dcmHeader,0x100040,sex);
			//age
			DicomAnonymizer.addTag(dcmHeader,0x101010,"001Y");
			//species
			DicomAnonymizer.addTag(dcmHeader,0x102201,species);
			//neutered
			DicomAnonymizer.addTag(dcmHeader,0x102203,neutered);
			//breed
			DicomAnonymizer.addTag(dcmHeader,0x102292,breed);
			
			//region body part
			DicomAnonymizer.addTag(dcmHeader,0x180015,region);
			//kvp
			DicomAnonymizer.addTag(dcmHeader,0x180060,kvp);
			//mas
			DicomAnonymizer.addTag(dcmHeader,0x189332,mas);
			//pixelspacing
			DicomAnonymizer.addTag(dcmHeader,0x181164,pixelspacing);
			
			//values of the last export: study uid, series uid, patient, animal, instance, study date
			String studyUID="";
			String seriesUID="";
			String l_patient="";
			String l_animal="";
			String l_instance="";
			String l_studydt="";
			String newline="";
			try{
				String field,value;
				File f2 = new File("c:\\dndr\\header\\lastsuid.txt");
				FileReader fr = new FileReader(f2);
				BufferedReader br = new BufferedReader(fr);
				String line = "";
				newline+="file opened*";
				String origUID = "x";
				String newUID = "x"; // not used
				String seriesUID2 = "x";
				// The first line holds the bare study UID written by the previous export; it is
				// read and discarded before the field loop.
				line=br.readLine();
				while((line = br.readLine()) != null){
					String[] prm = line.split("\\|");
					if(prm.length>=2){
						field = prm[0];
						value = prm[1];
						// Each parsed pair is also logged into newline, which is appended to the
						// state file as diagnostic text.
						newline+="fld="+field+"*fval="+value+'*';
						if(patname == ""){patname = field;}
						if(patientid == ""){patientid = value;}
						// These keys mirror the ones written back at the end of this method.
						if(field.startsWith("studyuid")){
							studyUID = value;
						}
						if(field.startsWith("seriesuid")){
							seriesUID = value;
						}
						if(field.startsWith("patientid")){
							l_patient = value;
						}
						if(field.startsWith("animalid")){
							l_animal = value;
						}
						if(field.startsWith("instance")){
							l_instance = value;
						}
						if(field.startsWith("studydt")){
							l_studydt = value;
						}
						
					}
				}
				br.close();
			}catch(Exception E){
				E.printStackTrace();
			}
			
			String missing="";
			String l_newline="";
			String newline2="";
			String lastStudyUID = "";

			
			String seriesUID2 = "";
			String instance2 = "";
						
			// Only when study date, patient id and animal id all match the last export is the
			// image added to that study. With no previous state file nothing is stored, and a new
			// study starts.
			if(!studyUID.equals("")&&studydt.equals(l_studydt)&&l_patient.equals(patientid)&&animalid2.equals(l_animal)){
				// same study as the last export: reuse its study and series uid, next instance number
				lastStudyUID = studyUID;
				// If the stored instance is empty or not a number, the parse below throws out of
				// exportFile before anything is written, and save_DIS only logs it.
				DicomAnonymizer.addTag(dcmHeader,0x20000D,lastStudyUID);
				seriesUID2=seriesUID; //our study should have one series uid
				DicomAnonymizer.addTag(dcmHeader,0x20000E,seriesUID);
				// The next instance number: a stored "4" gives instance 5.
				instance2 = Integer.toString(Integer.parseInt(l_instance.trim()) + 1);
				
			}else{
				// A new study keeps the UIDs that createHeader generated and restarts the instance
				// count at 1.
				lastStudyUID = dcmHeader.getString(0x20000D);
				seriesUID2 = dcmHeader.getString(0x20000E);
				instance2 = "1";
			}
			// Each mismatch that forced a new study is recorded in the diagnostic text for later
			// inspection.
			if(!studydt.equals(l_studydt)){
				newline+="*studydt="+studydt+"<>"+l_studydt+"*";
			}
			if(!l_patient.equals(patientid)){
				newline+="*patid="+patientid+"<>"+l_patient+"*";
			}
			if(!l_animal.equals(animalid2)){
				newline+="*animal="+animalid2+"<>"+l_animal+"*";
			}
			DicomAnonymizer.addTag(dcmHeader,0x200013,instance2);
			de.write(dcmHeader, imp,f);
			try{
				// The state file is rewritten only once the image is written, so a failed write
				// leaves the stored instance number as it was.
				BufferedWriter out = new BufferedWriter(new FileWriter(new File("c:\\dndr\\header\\lastsuid.txt")));
				// The first line repeats the study UID without a key, and the reader skips it. The
				// trailing diagnostic lines are built only from pieces already split on the pipe
				// and use '=' and '*', so the next read ignores them too.
				out.write(lastStudyUID);
				out.newLine();
				out.write("studyuid|"+lastStudyUID);
				out.newLine();
				out.write("seriesuid|"+seriesUID2);
				out.newLine();
				out.write("patientid|"+patientid);
				out.newLine();
				out.write("animalid|"+animalid2);
				out.newLine();
				out.write("studydt|"+studydt);
				out.newLine();
				out.write("instance|"+instance2);
				out.newLine();
				out.write("l_studydt="+l_studydt+"*l_patient="+l_patient+"*l_animal="+l_animal);
				out.newLine();
				out.newLine();
				out.write(newline);
				out.newLine();
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
		}
			
		public void save_DIS(){
			//Save as Dicom
				System.out.println("run: Save_As_Dicom Path: "+path);
				// The file is recomputed from path here rather than reused from setup.
				file = null;
				if(path!=null && !path.equals("")){
					file = new File(path);	
				}
				else{
					// Without a path the user is asked for a file. The suggested name carries the
					// bit depth, such as "exported16" for a 16-bit image, with the .dcm extension.
					SaveDialog fileDialog = new SaveDialog("filename", "exported"+imp.getBitDepth(), ".dcm");
					try{
					// A cancelled dialog returns no file name, which leaves file null, so the
					// method returns without exporting.
					file = fileDialog.getFileName()==null ? null : new File(fileDialog.getDirectory()+File.separatorChar+fileDialog.getFileName());
					}catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				if(file == null){
					return;
				}
				try {
					// Any exception from exporting, including a failed image write, is logged
					// here, and the success message is skipped.
					exportFile(imp,file);	
					System.out.println("Saving file: "+file.getAbsolutePath());			
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

}
