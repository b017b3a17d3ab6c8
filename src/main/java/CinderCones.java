import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CinderCones{
	
	/**
	 * One entry per 5-degree azimuth bin, 36 in all. Each entry holds one count per processed
	 * file, appended in file order.
	 */
	Vector<Vector<Integer>> freq;
	Hashtable<Float,Point2D.Double> mypoints;
	Vector<Float> keys; 
	File[] allDataFiles;
	BufferedReader br;
	File dirFile;
	String path; 
	String actual_data_file;
	String output_dir;
	String extention;
	int reps;
	boolean test = false;
	
	public void debug(String s){
		if(test) System.out.println(s);
	}
	
	public CinderCones(String directory, String file){
		reps = 0;
		actual_data_file = file;
		dirFile = new File(directory);
		allDataFiles = dirFile.listFiles();
		path = directory;
		freq = new Vector<Vector<Integer>>();
		// Bin count must match the azCnt array in writeOut, which updateFreq copies index for
		// index.
		for(int i = 0; i < 36; i++){
			freq.add(new Vector<Integer>());
		}
		reset();
		try{
			File outDir = makeOutputDir();
			output_dir = outDir.toString();
			debug(output_dir);
		} catch (IOException e){
			System.err.println("Cannot create output " + e);
			System.exit(0);
		}
		runDataSet();
	}
	
	public void reset(){
		mypoints = new Hashtable<Float,Point2D.Double>();
		keys = new Vector<Float>();
	}
	
	/**
	 * Order matters here. Each writeOut appends one count per bin, and frequency then reads those
	 * last entries. frequencySummary runs before calculateActualData, so the actual file's counts
	 * are left out of the summary.
	 */
	public void runDataSet(){
		String filein = "";
		String fileout = "";
		for(int i=0; i<allDataFiles.length; i++){
			if(allDataFiles[i].isFile()){
				// Takes the part after the last path separator and splits it at the first '.'. For
				// example "run1.csv" gives "run1_out.csv" and "run1_frequency.csv". Names must
				// contain a '.'.
				filein = allDataFiles[i].toString().substring(allDataFiles[i].toString().lastIndexOf(File.separatorChar)+1);
				extention = filein.substring(filein.indexOf('.'));
				fileout = filein.substring(0,filein.indexOf('.')) + "_out" + extention;
				try{
					br = new BufferedReader(new FileReader(allDataFiles[i]));
				} catch (IOException e){
					System.err.println("Exception reading from file" + filein + ": " + e);
					System.exit(0);
				}
				/*Collect all the points and store them in the hashtable*/
				try{
					recordPts();
				} catch(Exception e){
					System.err.println("Exception when filling array " + e);
					System.exit(0);
				}
				/*Calculate all pair-wise distances and azimuths, and write them to output file*/
				writeOut(output_dir+File.separator+fileout);
				/*Make sure frequency is calculated properly*/
				reps++;
				reset();
				frequency(filein.substring(0,filein.indexOf('.')) + "_frequency" + extention);
			}
		}
		debug("before summary");
		frequencySummary();
		debug("after summary");
		calculateActualData();
		debug(freq.toString());
	} 
	
	/*Stores all values from file into hashtable 'mypoints' with 'keys' Vector to index values*/
	public void recordPts() throws Exception{
		String line = null;
		try{
			/*Have to read twice to get rid of junk at top*/
			line = br.readLine();
			line = br.readLine();
		} catch(IOException e){
			System.err.println("Exception when reading from file :" + e);
			System.exit(0);
		}
		while (line != null){
			/*use , for csv*/
			StringTokenizer st = new StringTokenizer(line,",");
			// Any line without three comma-separated tokens stops the whole run through the
			// caller.
			if(st.countTokens() != 3){
				throw new Exception("Invalid input from file:" + line);
			}
			double x, y;
			Float id;
			try{
				x = Double.parseDouble(st.nextToken());
				y = Double.parseDouble(st.nextToken());
				id = Float.valueOf(st.nextToken());
			}catch(NumberFormatException nfe){
				throw new Exception("Invalid format from file: " + nfe);
			}
			mypoints.put(id, new Point2D.Double(x,y));
			keys.add(id);
			try{
				line = br.readLine();
			} catch (IOException e){
				System.err.println("Exception when reading from file :" + e);
			}
		}
		br.close();
	}
	
	public void writeOut(String fileout){
		int count = 0;
		/*for summary: one element for each 5-unit span from -90 to 90*/
		int[] azCnt = new int[36];
		for(int i = 0; i< azCnt.length; i++) azCnt[i] = 0;
		try{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileout)));
			out.println("Line Segment ID, Distance (km), Azimuth");
			// The inner loop starts one past i, so each unordered pair is visited once.
			int start = 1; //try to keep duplicates from happening 
			for(int i = 0; i < keys.size(); i++){
				Float id1 = keys.get(i);
				Point2D.Double pt1 = mypoints.get(id1);
				for (int j = start; j < keys.size(); j++){
					Float id2 = keys.get(j);
					Point2D.Double pt2 = mypoints.get(id2);
					// Coincident points, including a repeated id, produce no row and no bin count.
					if(!pt1.equals(pt2)){
						double dist = pt1.distance(pt2);	
						double az = calculateAzimuth(id1, id2);
						/*Update summary data*/
						azCnt[(int)(17.0 + Math.ceil(az/5))]++;
						/*scale distance down by 1000, rounded to 2 decimals*/
						dist = Math.round(dist/10)/100.0;
						/*azimuth is in degrees, round to 2 decimals*/
						az = Math.round(az*100)/100.0;
						/*Output the id's to whatever number precision they have*/
						String key1, key2;
						// Whole-valued ids print without a trailing ".0".
						if(keys.get(i).floatValue() == keys.get(i).intValue()) key1 = "" + keys.get(i).intValue();
						else key1 = "" + keys.get(i).floatValue();
						if(keys.get(j).floatValue() == keys.get(j).intValue()) key2 = "" + keys.get(j).intValue();
						else key2 = "" + keys.get(j).floatValue();
						out.println(key1 + " : " + key2 + ", " + dist + ", " + az);
						count++;
						/*flush before buffer gets too big*/
						if(count > 20000) out.flush();
					}
				}
				start++;
			}
			out.flush(); out.close();
			/*add this file's bin counts to the running frequencies*/
			updateFreq(azCnt);
		} catch (IOException e){
			System.err.println("Cannot open file " + fileout + " to write: " + e);
			System.exit(0);
		}
	}
	
	public void updateFreq(int[] azimuths){
		for(int i = 0; i < azimuths.length; i++){
			Vector<Integer> v = freq.get(i);
			v.add(azimuths[i]);
			freq.set(i,v);
		}
	}
	
	/*Perpendicular is 0/-0 and parallel is 90/-90*/
	public double calculateAzimuth(Float id1, Float id2){
		Point2D.Double pt1 = mypoints.get(id1);
		Point2D.Double pt2 = mypoints.get(id2);
		/*Vertical line*/
		if(pt1.getX() == pt2.getX()){
			return 0;
		}
		/*Horizontal line*/
		if(pt1.getY() == pt2.getY()){
			return 90;
		}
		/*
		 *Determine direction
		 *General form assumes Y increases with direction
		 *Negative slope, multiply by -1
		 */ 
		double sign = 1;
		if((pt1.getY()-pt2.getY())/(pt1.getX()-pt2.getX()) < 0){ 
			sign = -1;
		}
		/*Use trig to get angle*/
		double opp = Math.abs(pt1.getY()-pt2.getY());
		double hyp = pt1.distance(pt2);
		double oppoverdis = opp / hyp;
		double radians = Math.asin(oppoverdis);
		double degrees = 90 - Math.toDegrees(radians);
		return degrees * sign;
	}
	
	/*Returns max, min, mean, sigma in that order*/
	public double[] calculateMeanAndSD(Vector<Integer> azCnt){
		double meanSum = 0;
		double sigmaSum = 0;
		double mean = 0;
		double sigma = 0;
		double max =0;
		double min=Double.MAX_VALUE;
		/*Calc max and mean*/ 
		for(Enumeration<Integer> enumeration=azCnt.elements(); enumeration.hasMoreElements();){
			Integer dd = enumeration.nextElement();
			max = Math.max(dd.doubleValue(), max);
			min = Math.min(dd.doubleValue(), min);
			meanSum += dd.doubleValue();
		}
		mean = meanSum/azCnt.size();
		/*Calculate sigma*/
		for(Enumeration<Integer> enumeration=azCnt.elements(); enumeration.hasMoreElements();){
			Integer dd = enumeration.nextElement();
			// This is (dd - mean)^2 expanded.
			sigmaSum += Math.pow(dd,2) - (2* mean * dd) + Math.pow(mean,2);
		}
		// Sample variance, dividing by n-1.
		sigmaSum /= azCnt.size()-1; 
		sigma = Math.sqrt(sigmaSum);
		double[] returnArray = {max,min,mean,sigma};
		debug("" + returnArray[0] +" " + returnArray[1] + " " + returnArray[2] + " " + returnArray[3]);
		return returnArray;
	}
	
	public void frequencySummary(){
		try{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(output_dir + File.separator + "random_frequency_summary" + extention)));
			out.println("Azimuth Bin, Max, Min, Mean, Standard Deviation, Number of Files");
			out.flush();
			int high, low;
			for(int i = 0; i < freq.size(); i++){
				// Index i covers (low : high]. i=17 is (-5 : 0], i=0 is (-90 : -85], i=35 is (85 :
				// 90].
				if(i < 17){ high = (17-i) * -5; low = high-5; }
				else if(i > 17){ high = (i-17)*5; low = high-5; }
				else{ high = 0; low = -5; }
				double[] meanAndSD = calculateMeanAndSD(freq.get(i));
				String toPrint = "(" + low + " : " + high + "] , ";
				toPrint += meanAndSD[0] + ", " + meanAndSD[1] + ", ";
				toPrint += Math.round(meanAndSD[2]*100)/100.0 + ", ";
				toPrint += Math.round(meanAndSD[3]*100)/100.0 +", ";
				toPrint += reps;
				out.println(toPrint);
			}
			out.close();
		} catch(IOException e){
			System.err.println("Exception writing to file " + output_dir + File.separator + "random_frequency_summary" + extention);
			System.exit(0);
		}
	}
		
	/**
	 * Must run after writeOut for the same file, since it reads the last count in each bin.
	 */
	public void frequency(String fileout){
		/*contains last elements of freq vector*/
		int[] cnt = new int[freq.size()]; 
		Vector<Integer> v;
		/*contains the sum of all elements for percentages*/
		int sum = 0;
		/*Capture frequency at final time step*/
		for(int i =0; i < freq.size(); i++){
			v = freq.get(i);
			cnt[i] = v.lastElement().intValue();
			sum+=cnt[i];
		}
		/*Write bin counts and percentages to the output file*/
		try{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(output_dir + File.separator + fileout)));
			out.println("Azimuth Bin, Raw Count, Percentage");
			out.flush();
			int high, low;
			for(int i = 0; i < cnt.length; i++){
				if(i < 17){ high = (17-i) * -5; low = high-5; }
				else if(i > 17){ high = (i-17)*5; low = high-5; }
				else{ high = 0; low = -5; }
				double perc =  (double)cnt[i] / sum;
				// For example 0.12345 gives round(1234.5)=1235, printed as 12.35%.
				perc = Math.round(perc*10000)/100.0;
				out.println("(" + low + " : " + high + "] , " + cnt[i] + ", " + perc + "%");
			}
			out.flush(); out.close();
		} catch(IOException e){
			System.err.println("Exception writing to file " + output_dir + File.separator + "actual_frequency.csv");
			System.exit(0);
		}
	}
	
	/**
	 * mkdirs returns false when the name already exists, for example when two calls fall in the
	 * same millisecond. In that case it retries with a fresh timestamp, up to 25 times.
	 */
	public File makeOutputDir() throws IOException{
		int dirNum = 0;
		/*Try a time-stamped directory name, up to 25 attempts*/
		while (true) {
		     File dir = new File(path, "output." + System.currentTimeMillis() );
		     if (dir.mkdirs() ) {
		          return dir;
		     }
		     if (!dir.exists()) {
		          throw new IOException("No permission to create a directory "
		               + dir.getAbsolutePath());
		     }
		     if (++dirNum >= 25)
		          throw new IOException(
		               "Failed to create tmp directory named in the form \""
		               + dir.getAbsolutePath() + "\" after " + dirNum + " trys.");
		}
	}
	
	/**
	 * Processes the actual data file the same way as the random sets and appends its counts to
	 * freq last, so lastElement picks up this file.
	 */
	public void calculateActualData(){
		String filein = actual_data_file.substring(actual_data_file.lastIndexOf(File.separatorChar)+1);
		String extention = filein.substring(filein.indexOf('.'));
		String fileout = filein.substring(0,filein.indexOf('.')) + "_out" + extention;
		/*contains the sum of all elements for percentages*/
		int sum = 0;
		Vector<Integer> v;
		/*contains last elements of freq vector*/
		int[] cnt = new int[freq.size()]; 
		try{
			br = new BufferedReader(new FileReader(actual_data_file));
		} catch (IOException e){
			System.err.println("Exception reading from file: " + e);
			System.exit(0);
		}
		/*Collect all the points and store them in the hashtable*/
		try{
			recordPts();
		} catch(Exception e){
			System.err.println("Exception when filling array " + e);
			System.exit(0);
		}
		/*Calculate all pair-wise distances and azimuths, and write them to output file*/
		writeOut(output_dir+File.separator+fileout);
		/*Capture frequency at final time step*/
		for(int i =0; i < freq.size(); i++){
			v = freq.get(i);
			cnt[i] = v.lastElement().intValue();
			sum+=cnt[i];
		}
		/*Write bin counts and percentages to the actual frequency file*/
		try{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(output_dir + File.separator + "actual_frequency" + extention)));
			out.println("Azimuth Bin, Raw Count, Percentage");
			out.flush();
			int high, low;
			for(int i = 0; i < cnt.length; i++){
				if(i < 17){ high = (17-i) * -5; low = high-5; }
				else if(i > 17){ high = (i-17)*5; low = high-5; }
				else{ high = 0; low = -5; }
				double perc =  (double)cnt[i] / sum;
				/*convert to a percentage rounded to 2 decimals*/
				perc = Math.round(perc*10000)/100.0;
				out.println("(" + low + " : " + high + "] , " + cnt[i] + ", " + perc + "%");
			}
			out.flush(); out.close();
		} catch(IOException e){
			System.err.println("Exception writing to file " + output_dir + File.separator + "actual_frequency.csv");
			System.exit(0);
		}	
	}

	public static void main(String[] args){	
		String directory = "";
		String data_file = "";
		// A flag must be followed by its value.
		for(int i=0; i<args.length; i++){
			if(args[i].equals("-d")){
				directory = args[i+1];
			}
			else if(args[i].equals("-f")){
				data_file = args[i+1];
			}
		}
		if(directory != "" && data_file != ""){
			new CinderCones(directory, data_file);
		} else{
			System.out.println("Invalid usage");
			System.out.println("java CinderCones -d full_directory_path -f full_file_path");
			if(args.length > 4){
				System.out.println("Too many arguments!");
				System.out.println("If your file name or path includes spaces, be sure to put them in quotes: ");
				System.out.println("\tjava CinderCones -d \"C:\\Test\\TestData\" -f \"C:\\Test\\actualdata.txt\"");
			}
			System.exit(0);
		}
	}
}
