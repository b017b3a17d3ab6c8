/*
 * Checks CinderCones end to end on small point sets. run writes random CSVs into a temp folder and
 * an actual CSV beside it. Constructing CinderCones is expected to leave an output folder there
 * holding per-file pair lists, azimuth bin counts and a random-file summary, which the tests read
 * back. run sets cones, so it must come before direct calls such as recordPts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*Each test writes its point sets to a temp folder and runs them the way main does*/
public class CinderConesTest{
	
	/*Pairs at 26.57, 90 and -56.31 degrees*/
	static final String R1 = "0,0,1\n1000,2000,2\n4000,0,3\n";
	/*A vertical, a horizontal and a negative-slope pair, with a fractional id*/
	static final String R2 = "0,0,1\n0,2000,2\n3000,0,3.5\n";
	/*Six pairs in six different bins*/
	static final String ACTUAL = "0,0,1\n0,2000,2\n5000,100,3\n200,300,4\n";
	
	@TempDir
	Path tmp;
	CinderCones cones;
	
	/*Writes r1.csv, r2.csv... into a folder and act.csv beside it, runs them, returns the output folder*/
	Path run(String actual, String... randoms) throws Exception{
		// Only CSVs are written here, so the output folder found below is the sole directory
		// inside it.
		Path rand = Files.createDirectory(tmp.resolve("rand"));
		for(int i = 0; i < randoms.length; i++){
			Files.writeString(rand.resolve("r" + (i+1) + ".csv"), "x,y,id\n" + randoms[i]);
		}
		Path act = Files.writeString(tmp.resolve("act.csv"), "x,y,id\n" + actual);
		cones = new CinderCones(rand.toString(), act.toString());
		try(Stream<Path> s = Files.list(rand)){
			return s.filter(Files::isDirectory).findFirst().get();
		}
	}
	
	@Test
	public void writesEveryPairWithIdsDistanceAndAzimuth() throws Exception{
		Path out = run(ACTUAL, R2);
		assertTrue(out.getFileName().toString().startsWith("output."));
		// Azimuth is atan(dx/dy) in degrees and distance is divided by 1000: for ids 2 and 3.5,
		// dx=3000 and dy=-2000 give atan(-1.5)=-56.31 and sqrt(13,000,000)/1000=3.61.
		assertEquals(List.of("Line Segment ID, Distance (km), Azimuth", "1 : 2, 2.0, 0.0", "1 : 3.5, 3.0, 90.0",
				"2 : 3.5, 3.61, -56.31"), Files.readAllLines(out.resolve("r1_out.csv")));
		List<String> actualOut = Files.readAllLines(out.resolve("act_out.csv"));
		assertEquals(7, actualOut.size());
		// From (5000,100) to (200,300), dx=-4800 and dy=200, so atan(-24)=-87.61 and the length of
		// about 4804 gives 4.8.
		assertEquals("3 : 4, 4.8, -87.61", actualOut.get(6));
	}
	
	@Test
	public void writesBinCountsAndPercentagesForRandomAndActualFiles() throws Exception{
		Path out = run(ACTUAL, R2);
		List<String> random = Files.readAllLines(out.resolve("r1_frequency.csv"));
		// A header plus 36 five-degree bins from -90 to 90, where line k+1 holds (-90+5k :
		// -85+5k].
		assertEquals(37, random.size());
		assertEquals("Azimuth Bin, Raw Count, Percentage", random.get(0));
		assertEquals("(-90 : -85] , 0, 0.0%", random.get(1));
		assertEquals("(-60 : -55] , 1, 33.33%", random.get(7));
		// An azimuth of exactly 0 lands in (-5 : 0], so bins are open below and closed above.
		assertEquals("(-5 : 0] , 1, 33.33%", random.get(18));
		assertEquals("(0 : 5] , 0, 0.0%", random.get(19));
		assertEquals("(85 : 90] , 1, 33.33%", random.get(36));
		List<String> actual = Files.readAllLines(out.resolve("actual_frequency.csv"));
		assertEquals(37, actual.size());
		assertEquals("(-90 : -85] , 1, 16.67%", actual.get(1));
		assertEquals("(30 : 35] , 1, 16.67%", actual.get(25));
		assertEquals("(85 : 90] , 1, 16.67%", actual.get(36));
	}
	
	@Test
	public void summarisesRandomFilesOnlyWithMinZeroInEitherFileOrder() throws Exception{
		Path out = run(ACTUAL, R1, R2);
		List<String> summary = Files.readAllLines(out.resolve("random_frequency_summary.csv"));
		assertEquals(37, summary.size());
		assertEquals("Azimuth Bin, Max, Min, Mean, Standard Deviation, Number of Files", summary.get(0));
		/*The actual file has a pair here, the random files none*/
		assertEquals("(-90 : -85] , 0.0, 0.0, 0.0, 0.0, 2", summary.get(1));
		// Max, min and mean use raw counts, not percentages.
		assertEquals("(-60 : -55] , 1.0, 1.0, 1.0, 0.0, 2", summary.get(7));
		/*Counts 0 and 1 in one order here, 1 and 0 in the other*/
		assertEquals("(-5 : 0] , 1.0, 0.0, 0.5, 0.71, 2", summary.get(18));
		assertEquals("(25 : 30] , 1.0, 0.0, 0.5, 0.71, 2", summary.get(24));
	}
	
	@Test
	public void printsUsageAndQuotingHintWhenFileIsMissing() throws Exception{
		// The path /tmp/My Data is left unquoted, so it splits and the program gets five arguments
		// where the usage line has four.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "CinderCones", "-d", "/tmp/My", "Data", "x", "y")
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and
		// merged stderr lets messages from either stream be checked.
		String text = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(text.startsWith("Invalid usage" + System.lineSeparator()
				+ "java CinderCones -d full_directory_path -f full_file_path"), text);
		assertTrue(text.contains("Too many arguments!"), text);
	}
	
	@Test
	public void recordPtsRejectsLinesWithoutThreeNumbers() throws Exception{
		run(ACTUAL, R2);
		// Replacing br feeds recordPts text directly: the header and the valid first row are
		// accepted before the two-field row fails.
		cones.br = new BufferedReader(new StringReader("x,y,id\n0,0,1\n0,2000\n"));
		Exception e = assertThrows(Exception.class, cones::recordPts);
		assertEquals("Invalid input from file:0,2000", e.getMessage());
		cones.br = new BufferedReader(new StringReader("x,y,id\n0,north,1\n"));
		e = assertThrows(Exception.class, cones::recordPts);
		assertTrue(e.getMessage().startsWith("Invalid format from file: "), e.getMessage());
	}
}
