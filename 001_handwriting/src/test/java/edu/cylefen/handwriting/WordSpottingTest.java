/*
 * Drives the WordSpotting program through its public static methods and its main entry: usage
 * output, cutting forms into cells, building the word index, spotting a word drawn with a real
 * mouse, and the sizes of each signature. Helpers draw pen strokes into images, turn them gray,
 * and capture what a job prints by swapping System.out and putting it back. The spotting tests
 * start main on its own thread, find its panel among the open frames and feed it mouse and key
 * events through java.awt.Robot. They therefore need a display, and closeWindows disposes every
 * frame after each test so frame counts start afresh.
 */
package edu.cylefen.handwriting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WordSpotting program's jobs, run as main runs them; the windows need a display.
 */
public class WordSpottingTest
{
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so forms, word folders
	 * and the saved index never outlive a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/** A loop with a wavy tail, as points of one pen stroke in a 1500x150 panel. */
	static final int[][] LOOP = {{300, 45}, {279, 54}, {270, 75}, {279, 96}, {300, 105}, {321, 96}, {330, 75}, {360, 50}, {390, 100}, {420, 50}, {450, 100}, {480, 50}};
	
	/**
	 * Runs after every test; viewers counts only showing frames, and disposing hides them, so each
	 * test starts with no viewers.
	 */
	@After
	public void closeWindows()
	{
		for(Frame frame : Frame.getFrames())
			frame.dispose();
	}
	
	/** Draws the strokes black, 4 pixels wide, on a white image. */
	static BufferedImage draw(int w, int h, int[][]... strokes)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		// Round caps and joins at width 4 match CursiveTextPanel's pen, so a drawn image looks
		// like a word written in the panel.
		g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
		// Each stroke is a polyline: consecutive points are joined, so a stroke of n points draws
		// n - 1 segments and a single point draws nothing.
		for(int[][] stroke : strokes)
			for(int i = 1; i < stroke.length; i++)
				g.drawLine(stroke[i - 1][0], stroke[i - 1][1], stroke[i][0], stroke[i][1]);
		
		g.dispose();
		return image;
	}
	
	static double[] gray(BufferedImage image)
	{
		// image2argb gives the argb pixels and argb2g turns them into the gray double array that
		// the signature methods take along with width and height.
		return ImageUtility.argb2g(ImageUtility.image2argb(image));
	}
	
	static String run(Runnable job) throws Exception
	{
		// The real stream is kept so the finally block can restore it even when the job throws;
		// the autoflushing PrintStream sends each println into the buffer at once.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		
		try
		{
			job.run();
		}
		finally
		{
			System.setOut(out);
		}
		
		// Everything the job printed to standard output; error output is not captured.
		return captured.toString();
	}
	
	@Test
	public void helpPrintsTheUsageAndExits() throws Exception
	{
		// main runs in a child JVM with this JVM's java binary and classpath, so an exit from the
		// help option ends only that process and its exit code can be checked.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), WordSpotting.class.getName(), "-?").redirectErrorStream(true).start();
		// redirectErrorStream merges error output into this stream, so the usage text is seen on
		// whichever stream main prints it; reading to the end also waits for the child to close
		// its output.
		String output = new String(process.getInputStream().readAllBytes());
		
		assertEquals(0, process.waitFor());
		assertTrue(output, output.startsWith("Usage: WordSpotting [options] [form path] [form index]"));
		assertTrue(output, output.contains("-rebuild: rebuild the index"));
	}
	
	@Test
	public void formIsCutIntoCellsWithoutTheHeaderRow() throws Exception
	{
		// Horizontal lines at 10, 60, 110, 160 and vertical ones at 10, 150, 300: three rows, the
		// first of them the header, in two columns.
		int[] ys = {10, 60, 110, 160}, xs = {10, 150, 300};
		// A 320x180 white form with one-pixel black lines at the template's positions, plus a
		// filled 10x10 mark in the second column of the last row.
		BufferedImage form = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = form.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.BLACK);
		
		for(int y : ys)
			g.drawLine(0, y, 319, y);
		
		for(int x : xs)
			g.drawLine(x, 0, x, 179);
		
		g.fillRect(200, 130, 10, 10);
		g.dispose();
		
		File forms = folder.newFolder("forms");
		ImageIO.write(form, "png", new File(forms, "form.png"));
		// A text file beside the form; the expected output holds only cells from form.png, so it
		// must not be taken as a form.
		Files.write(new File(forms, "notes.txt").toPath(), "not a form".getBytes());
		File template = folder.newFile("template.txt");
		// The format ImagedGrid.loadLines reads: y positions on the first line, x positions on the
		// second.
		Files.write(template.toPath(), "10 60 110 160\n10 150 300\n".getBytes());
		String output = folder.getRoot() + "/cells/";
		
		run(() -> WordSpotting.main(new String[] {"-template", template.getPath(), "-output", output, forms.getPath(), "1"}));
		
		// With the header row dropped, two data rows in two columns give four cells, one folder
		// per column, numbered on across the columns.
		assertArrayEquals(new String[] {"0001.png", "0002.png"}, sorted(new File(output, "00").list()));
		assertArrayEquals(new String[] {"0003.png", "0004.png"}, sorted(new File(output, "01").list()));
		
		// Column 1, row 2 is the box from (150, 110) to (300, 160), lines included, with the mark
		// at (200, 130).
		int[][] cell = ImageUtility.load(output + "01/0004.png");
		// getCellLocations spans x 150 to 300 and y 110 to 160 inclusive, so 151 wide and 51 tall;
		// the mark at (200, 130) lands at row 130 - 110 = 20, column 200 - 150 = 50.
		assertEquals(51, cell.length);
		assertEquals(151, cell[0].length);
		// The loaded pixels are argb, so opaque black is 0xFF000000, and column 20 of that row,
		// left of the mark, is opaque white.
		assertEquals(0xFF000000, cell[20][50]);
		assertEquals(0xFFFFFFFF, cell[20][20]);
	}
	
	/**
	 * File.list gives no fixed order, so the names are sorted in place before comparison.
	 */
	static String[] sorted(String[] names)
	{
		Arrays.sort(names);
		return names;
	}
	
	@Test
	public void indexWalksSubfoldersAndGivesWordsInFileNameOrder() throws Exception
	{
		File words = folder.newFolder("words");
		
		// Each subfolder gets its two images written in reverse name order and a transcription
		// line in file-name order, so a1 matches 0001.png only if the index orders by name.
		for(String sub : new String[] {"a", "b"})
		{
			File dir = new File(words, sub);
			dir.mkdir();
			ImageIO.write(draw(100, 40, new int[][] {{10, 20}, {90, 20}}), "png", new File(dir, "0002.png"));
			ImageIO.write(draw(100, 40, new int[][] {{10, 10}, {10, 30}}), "png", new File(dir, "0001.png"));
			Files.write(new File(dir, "transcriptions.txt").toPath(), (sub + "1 " + sub + "2\n").getBytes());
		}
		
		Vector<WordSpotting.Image> index = WordSpotting.getIndex(words.getPath());
		
		assertEquals(4, index.size());
		
		for(WordSpotting.Image image : index)
		{
			// The expected transcription is the folder name plus the character at index 3 of the
			// file name: b/0002.png gives b2.
			String expected = new File(image.filename).getParentFile().getName() + new File(image.filename).getName().charAt(3);
			assertEquals(expected, image.transcription);
			// The stored signature is checked by length only, against the Rath03 signature of the
			// same file.
			assertEquals(WordSpotting.getSignature_Rath03(gray(ImageIO.read(new File(image.filename))), 100, 40).size(), ((Vector<?>) image.signature).size());
		}
	}
	
	/** Runs main on the folder, writes the LOOP word in its panel with the mouse and presses Enter. */
	static String spot(String... args) throws Exception
	{
		// Output is captured before main starts so everything main prints on its thread lands in
		// the buffer.
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(captured, true));
		// main runs on its own thread so this thread can act as the user while main waits for the
		// word.
		Thread main = new Thread(() -> WordSpotting.main(args));
		
		try
		{
			main.start();
			CursiveTextPanel panel = null;
			
			// Polls every 50 ms, up to 200 times (about 10 seconds), for a showing frame titled
			// Word Spotting whose first content component is the panel; if none appears, panel
			// stays null and the test ends with an exception.
			for(int i = 0; i < 200 && (panel == null || !panel.isShowing()); i++)
			{
				Thread.sleep(50);
				
				for(Frame frame : Frame.getFrames())
					if("Word Spotting".equals(frame.getTitle()) && frame.isShowing() && ((JFrame) frame).getContentPane().getComponentCount() > 0)
						panel = (CursiveTextPanel) ((JFrame) frame).getContentPane().getComponent(0);
			}
			
			Robot robot = new Robot();
			robot.setAutoDelay(20);
			// Each robot action waits for the event queue to drain, so the panel receives press,
			// drags and release in order before Enter.
			robot.setAutoWaitForIdle(true);
			robot.waitForIdle();
			// LOOP holds panel coordinates; adding the panel's screen origin turns them into
			// screen positions.
			Point origin = panel.getLocationOnScreen();
			robot.mouseMove(origin.x + LOOP[0][0], origin.y + LOOP[0][1]);
			// The press at the first point sets the panel's start point; each later move while the
			// button is held is a drag that draws one segment.
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			
			for(int[] p : LOOP)
				robot.mouseMove(origin.x + p[0], origin.y + p[1]);
			
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Enter releases the panel's semaphore, which lets waitForEnterKey return.
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			// Waits at most a minute for main to end; the captured output is returned either way.
			main.join(60000);
		}
		finally
		{
			System.setOut(out);
		}
		
		return captured.toString();
	}
	
	@Test
	public void drawnWordOpensItsNearestImagesAndPrintsEachWordsShare() throws Exception
	{
		File words = folder.newFolder("drawn");
		// Three 1500x150 words: the LOOP itself, three vertical bars and one long horizontal line;
		// the transcription line names them in file-name order, so 0002.png is loop.
		ImageIO.write(draw(1500, 150, LOOP), "png", new File(words, "0002.png"));
		ImageIO.write(draw(1500, 150, new int[][] {{200, 20}, {200, 130}}, new int[][] {{260, 20}, {260, 130}}, new int[][] {{320, 20}, {320, 130}}), "png", new File(words, "0001.png"));
		ImageIO.write(draw(1500, 150, new int[][] {{100, 75}, {1400, 75}}), "png", new File(words, "0003.png"));
		Files.write(new File(words, "transcriptions.txt").toPath(), "bars loop line\n".getBytes());
		
		// -k sets how many nearest images are opened: one viewer with -k 1, two with -k 2.
		String output = spot("-images", words.getPath() + "/", "-k", "1");
		
		// The first run finds no index.ser, so it builds the index and saves it in the images
		// folder.
		assertTrue(output, output.contains("Saving index"));
		assertTrue(new File(words, "index.ser").exists());
		// Each word's share is its part of the k nearest images: with k 1 the loop has all of
		// them, and with k 2 it has half.
		assertTrue(output, output.contains("loop: 100%\n") && output.contains("bars: 0%\n") && output.contains("line: 0%\n"));
		assertEquals(1, viewers());
		
		// The saved index is loaded the next time, with the same answer.
		closeWindows();
		// This run finds index.ser and loads it instead of rebuilding.
		output = spot("-images", words.getPath() + "/", "-k", "2");
		
		assertTrue(output, output.contains("Loading index...done."));
		assertTrue(output, output.contains("loop: 50%\n"));
		assertEquals(2, viewers());
	}
	
	/**
	 * Counts showing ImageViewer frames, the windows main opens for the nearest images.
	 */
	static int viewers()
	{
		int count = 0;
		
		for(Frame frame : Frame.getFrames())
			if(frame instanceof ImageViewer && frame.isShowing())
				count++;
		
		return count;
	}
	
	@Test
	public void signaturesOfALoopWithATail()
	{
		// A closed loop of eight segments around (100, 55), plus a tail from its right side out to
		// x 200.
		BufferedImage word = draw(300, 100, new int[][] {{100, 25}, {79, 34}, {70, 55}, {79, 76}, {100, 85}, {121, 76}, {130, 55}, {121, 34}, {100, 25}}, new int[][] {{130, 55}, {200, 55}});
		double[] image = gray(word);
		
		double[] mchenry = WordSpotting.getSignature_McHenry11a(image, 300, 100);
		// One loop, one free end, and the baseline row crosses the loop's two sides.
		assertEquals(1, mchenry[0] + mchenry[1], 0);
		assertEquals(1, mchenry[2] + mchenry[3], 0);
		assertTrue(mchenry[4] >= 2);
		
		// Computing the McHenry signature is expected to leave a showing frame titled Debug.
		boolean debug = false;
		
		for(Frame frame : Frame.getFrames())
			debug |= "Debug".equals(frame.getTitle()) && frame.isShowing();
		
		assertTrue(debug);
		
		Vector<double[]> rath03 = WordSpotting.getSignature_Rath03(image, 300, 100);
		// One entry per inked column: the loop and tail span x = 68 to 202.
		assertTrue(rath03.size() > 120 && rath03.size() < 140);
		// For this 300x100 image, Rath04 and Bhardwaj08 give 30 values and Torralba08 gives 1024.
		assertEquals(30, WordSpotting.getSignature_Rath04(image, 300, 100).length);
		assertEquals(30, WordSpotting.getSignature_Bhardwaj08(image, 300, 100).length);
		assertEquals(1024, WordSpotting.getSignature_Torralba08(image, 300, 100).length);
		
		Object signature = WordSpotting.getSignature(image, 300, 100);
		Object line = WordSpotting.getSignature(gray(draw(300, 100, new int[][] {{20, 90}, {280, 10}})), 300, 100);
		// The same image must give distance 0, while a diagonal line lies more than 1 away.
		assertEquals(0, WordSpotting.getDistance(signature, WordSpotting.getSignature(image, 300, 100)), 1e-9);
		assertTrue(WordSpotting.getDistance(signature, line) > 1);
		
		// Parallel vectors give 0; (1, 0) and (1, √3) have dot product 1 and lengths 1 and 2, so
		// cosine 1/2, and the result log 2 equals minus the log of that cosine.
		assertEquals(0, new WordSpotting.InnerProduct().evaluate(new double[] {2, 0}, new double[] {3, 0}), 1e-12);
		assertEquals(Math.log(2), new WordSpotting.InnerProduct().evaluate(new double[] {1, 0}, new double[] {1, Math.sqrt(3)}), 1e-12);
	}
}
