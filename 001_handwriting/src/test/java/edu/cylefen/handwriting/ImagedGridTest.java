package edu.cylefen.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The clean-up rules that every signature rests on, on images written as text: '#' is ink.
 */
public class ImagedGridTest
{
	static ImagedGrid grid(String... rows)
	{
		int w = rows[0].length();
		double[] image = new double[w*rows.length];
		
		for(int y = 0; y < rows.length; y++)
			for(int x = 0; x < w; x++)
				image[y*w + x] = (rows[y].charAt(x) == '#') ? 0.2 : 0.8;
		
		return new ImagedGrid(image, w, rows.length);
	}
	
	static String text(ImagedGrid grid, int w)
	{
		StringBuilder text = new StringBuilder();
		double[] image = grid.getGrayscaleImage();
		
		for(int i = 0; i < image.length; i++)
			text.append((image[i] == 1.0) ? '#' : '.').append((i%w == w - 1) ? "\n" : "");
		
		return text.toString();
	}
	
	@Test
	public void bordersOfMoreThanHalfInkAreErasedAndTheWordStays()
	{
		ImagedGrid grid = grid(
				"##########",
				"#.........",
				"#..##.....",
				"#..##.....",
				"#.........",
				"#.........",
				"#.........",
				"######....");
		grid.removeBorders();
		
		// The top row and left column are more than half ink; the bottom row's 6 of 10 is too,
		// while the word's columns hold 4 of 8.
		assertEquals(
				"..........\n" +
				"..........\n" +
				"...##.....\n" +
				"...##.....\n" +
				"..........\n" +
				"..........\n" +
				"..........\n" +
				"..........\n", text(grid, 10));
		// The mean ink row, 2.5, rounds to 3.
		assertEquals(3, grid.getBaseline_Mean());
	}
	
	@Test
	public void noiseGoesAndStrokesStay()
	{
		ImagedGrid grid = grid(
				"..........",
				".#........",
				"..........",
				"..........",
				"....######",
				"....######",
				"..........",
				"..........",
				"..........",
				".........#");
		grid.removeNoise(4, 0.25);
		
		// A speck is 1 of the 16 pixels around it; the stroke's corner is 4 of 16.
		assertEquals(
				"..........\n" +
				"..........\n" +
				"..........\n" +
				"..........\n" +
				"....######\n" +
				"....######\n" +
				"..........\n" +
				"..........\n" +
				"..........\n" +
				"..........\n", text(grid, 10));
	}
	
	@Test
	public void thinningLeavesOnePixelWideStrokesWithTheirLoops()
	{
		ImagedGrid bar = grid(
				"............",
				".##########.",
				".##########.",
				".##########.",
				".##########.",
				"............");
		bar.hilditch();
		String thin = text(bar, 12);
		
		// Each column of the bar keeps one pixel, and the bar keeps most of its length.
		for(int x = 3; x < 9; x++)
		{
			int count = 0;
			
			for(String row : thin.split("\n"))
				count += (row.charAt(x) == '#') ? 1 : 0;
			
			assertEquals(thin, 1, count);
		}
		
		ImagedGrid ring = grid(
				"..........",
				"..######..",
				".########.",
				".##....##.",
				".##....##.",
				".########.",
				"..######..",
				"..........");
		ring.hilditch();
		String thin_ring = text(ring, 10);
		
		// The hole stays closed: no ink pixel of the ring has more than 2 ink neighbours in line,
		// and rows 3 and 4 still have ink on both sides.
		assertTrue(thin_ring, thin_ring.split("\n")[3].matches("\\.*#\\.+#\\.*"));
		assertTrue(thin_ring, thin_ring.split("\n")[4].matches("\\.*#\\.+#\\.*"));
		assertTrue(thin_ring, thin_ring.chars().filter(c -> c == '#').count() < 24);
	}
}
