/*
 * Checks two clustering search programs end to end. Before all tests, six word-like images are
 * drawn into a words folder and ClusterTreeExample is run on them; the tmp folders, ids.ser and
 * sigs.ser it writes are then checked. Each test copies the third image to the fixed query path
 * its program reads, then runs the program with System.out captured. The example step must run
 * first, since placeQuery copies from words. After all tests, every folder or file placeQuery
 * created is deleted and all frames are disposed.
 */
package edu.illinois.ncsa.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import kgm.image.ImageViewer;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The README's example, then the two programs on what it wrote, in the tests' working folder
 * (target/). The programs read their query image at a fixed path: it is put there if missing and
 * removed afterwards.
 */
public class ProgramsTest {

	/**
	 * Expected outputs derive from this count: 100 * WORDS printed, and WORDS + 1 images shown.
	 */
	static final int WORDS = 6;
	static File[] words;
	/**
	 * Highest new path each placeQuery created, for removeQueries to delete.
	 */
	static List<Path> placed = new ArrayList<Path>();

	/** Word-like images of a loop followed by i + 1 bars of growing height. */
	static File[] words(File folder, int count) throws IOException {
		File[] files = new File[count];
		for (int i = 0; i < count; i++) {
			BufferedImage image = new BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 300, 80);
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(3));
			g.drawOval(20, 30, 30, 30);
			// Image i gets i + 1 strokes whose slant grows with i; for example, i = 2 draws
			// strokes from x = 70, 100 and 130 that each end 20 px right and 5 * j + 8 px up.
			for (int j = 0; j <= i; j++)
				g.drawLine(70 + 30 * j, 60, 70 + 30 * j + 10 * i, 55 - 5 * j - 4 * i);
			g.dispose();
			// Names are the zero-padded index, 0000.png to 0005.png.
			ImageIO.write(image, "png", files[i] = new File(folder, String.format("%04d.png", i)));
		}
		return files;
	}

	static String run(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			// Restored in finally so a throwing program doesn't leave later output captured.
			System.setOut(out);
		}
		return printed.toString();
	}

	static void placeQuery(String path) {
		Path query = Paths.get(path), top = query;
		if (Files.exists(query))
			return;
		// Climbs to the first missing folder; if only /home exists, top ends one level below it,
		// and if the parent exists, top stays the file itself.
		while (!Files.exists(top.getParent()))
			top = top.getParent();
		try {
			Files.createDirectories(query.getParent());
			Files.copy(words[2].toPath(), query);
		} catch (IOException e) {
			// The test is skipped, not failed, where the path can't be written.
			Assume.assumeNoException("the query image's fixed path must be writable", e);
		}
		placed.add(top);
	}

	@BeforeClass
	public static void example() throws Exception {
		File folder = new File("words");
		folder.mkdirs();
		words = words(folder, WORDS);
		ClusterTreeExample.main(new String[] { "words" });

		assertTrue(new File("tmp/0").exists() && new File("tmp/9998").exists());
		ObjectInputStream in = new ObjectInputStream(new FileInputStream("ids.ser"));
		assertEquals(words[0].getAbsolutePath(), ((ArrayList<String>) in.readObject()).get(0));
		in.close();
		in = new ObjectInputStream(new FileInputStream("sigs.ser"));
		// The last image's signature holds 30 values.
		assertEquals(30, ((ArrayList<List<Double>>) in.readObject()).get(WORDS - 1).size());
		in.close();
	}

	@AfterClass
	public static void removeQueries() throws IOException {
		for (Path top : placed)
			Files.walk(top).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void expandedTreeProgramSearchesOneTreeAfterAnother() {
		placeQuery("/home/sampleuser/Census/Data/1930/ChampaignCounty/Transcribed_Cells/11/0200.png");
		String[] lines = run(() -> ClusterTreeExpanded.main(new String[0])).split("\n");

		assertTrue(lines[0].startsWith("Time searching in clusters: "));
		// 3% of 6 leaves is 0: each tree's search ends at a pair of leaves, with any leaf passed.
		int count = Integer.parseInt(lines[1]);
		// With six images, the count must be 200, 300, 400, 500 or 600.
		assertTrue(lines[1], count >= 200 && count <= 100 * WORDS && count % 100 == 0);
		assertTrue(lines[2].startsWith("Time in linear search: "));
	}

	@Test
	public void searchersShowTheQueryAndItsNearestImagesInOneViewer() throws Exception {
		placeQuery("/home/user/Census/Data/1930/ChampaignCounty/Transcribed_Cells/11/0200.png");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Thread program = new Thread(() -> ClusterTreeSearchers.main());
		// A daemon thread keeps the still-running program from holding the JVM open.
		program.setDaemon(true);
		program.start();

		// Each tree is smaller than 250 leaves, so all its leaves are candidates: one image per
		// distinct distance, after the query.
		int shown = 0;
		// Polls every 50 ms for up to about 30 s, stopping once a viewer shows the query plus six
		// images.
		for (int i = 0; i < 600 && shown < WORDS + 1; i++) {
			Thread.sleep(50);
			shown = 0;
			for (Frame frame : Frame.getFrames())
				if (frame instanceof ImageViewer && frame.isShowing())
					shown = Math.max(shown, labels(frame));
		}
		// Restored before the assertions so their messages print normally.
		System.setOut(out);

		assertEquals(WORDS + 1, shown);
		assertTrue(printed.toString().contains("ClusterTreeCache started\nTime searching in clusters: "));
		assertTrue(printed.toString().contains("\n" + 100 * WORDS + "\nTime in linear search: "));
		Thread.sleep(200);
		// The program is still running after it has shown its results.
		assertTrue(program.isAlive());
	}

	static int labels(Container container) {
		int count = 0;
		for (Component component : container.getComponents())
			count += (component instanceof JLabel) ? 1 : (component instanceof Container) ? labels((Container) component) : 0;
		return count;
	}
}
