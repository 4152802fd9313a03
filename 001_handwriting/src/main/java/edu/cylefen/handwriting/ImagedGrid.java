package edu.cylefen.handwriting;

import java.util.Arrays;
import java.util.Vector;

import kgm.image.ImageUtility;
import kgm.utility.Pair;
import kgm.utility.Utility;

/**
 * A binary word image, ink 1 and paper 0, made from a gray image in which pixels darker than 0.5
 * are ink. Also cuts the cells of a form along the lines of its template.
 */
public class ImagedGrid
{
	private boolean[] ink;
	private int w;
	private int h;
	
	public ImagedGrid(double[] image, int w, int h)
	{
		this.w = w;
		this.h = h;
		ink = new boolean[w*h];
		
		for(int i = 0; i < ink.length; i++)
			ink[i] = image[i] < 0.5;
	}
	
	public double[] getGrayscaleImage()
	{
		double[] image = new double[w*h];
		
		for(int i = 0; i < ink.length; i++)
			image[i] = ink[i] ? 1.0 : 0.0;
		
		return image;
	}
	
	/**
	 * The mean row of the ink pixels.
	 */
	public int getBaseline_Mean()
	{
		double sum = 0;
		int count = 0;
		
		for(int i = 0; i < ink.length; i++)
			if(ink[i])
			{
				sum += i/w;
				count++;
			}
		
		return (int)Math.round(sum/count);
	}
	
	private boolean isInk(int x, int y)
	{
		return x >= 0 && y >= 0 && x < w && y < h && ink[y*w + x];
	}
	
	/**
	 * The 8 neighbours of (x, y) clockwise from north: p2 to p9 of Hilditch's numbering.
	 */
	private boolean[] getNeighbours(int x, int y)
	{
		return new boolean[] {isInk(x, y - 1), isInk(x + 1, y - 1), isInk(x + 1, y), isInk(x + 1, y + 1), isInk(x, y + 1), isInk(x - 1, y + 1), isInk(x - 1, y), isInk(x - 1, y - 1)};
	}
	
	/**
	 * The number of paper to ink changes in the neighbours p, once round the circle.
	 */
	private int getCrossings(boolean[] p)
	{
		int crossings = 0;
		
		for(int i = 0; i < 8; i++)
			if(!p[i] && p[(i + 1)%8])
				crossings++;
		
		return crossings;
	}
	
	/**
	 * Hilditch's thinning: passes over the image remove the ink pixels that lie on the edge of a
	 * stroke, keep its ends and its connections, until the strokes are one pixel wide.
	 */
	public void hilditch()
	{
		boolean changed = true;
		
		while(changed)
		{
			Vector<Integer> removed = new Vector<Integer>();
			
			for(int y = 0; y < h; y++)
				for(int x = 0; x < w; x++)
				{
					if(!ink[y*w + x])
						continue;
					
					boolean[] p = getNeighbours(x, y);
					int count = 0;
					
					for(boolean b : p)
						if(b)
							count++;
					
					if(count >= 2 && count <= 6 && getCrossings(p) == 1
							&& (!(p[0] && p[2] && p[6]) || getCrossings(getNeighbours(x, y - 1)) != 1)
							&& (!(p[0] && p[2] && p[4]) || getCrossings(getNeighbours(x + 1, y)) != 1))
						removed.add(y*w + x);
				}
			
			for(int i : removed)
				ink[i] = false;
			
			changed = !removed.isEmpty();
		}
	}
	
	/**
	 * Erases the ruled lines that a cut cell keeps at its edges: every row and column that is more
	 * than half ink.
	 */
	public void removeBorders()
	{
		int[] row_counts = new int[h];
		int[] column_counts = new int[w];
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				if(ink[y*w + x])
				{
					row_counts[y]++;
					column_counts[x]++;
				}
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				if(2*row_counts[y] > w || 2*column_counts[x] > h)
					ink[y*w + x] = false;
	}
	
	/**
	 * Clears each ink pixel where less than the fraction t of the n x n window around it is ink, as
	 * the image was before the call.
	 */
	public void removeNoise(int n, double t)
	{
		boolean[] original = ink.clone();
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
			{
				if(!original[y*w + x])
					continue;
				
				int count = 0;
				
				for(int v = Math.max(0, y - n/2); v < Math.min(h, y - n/2 + n); v++)
					for(int u = Math.max(0, x - n/2); u < Math.min(w, x - n/2 + n); u++)
						if(original[v*w + u])
							count++;
				
				if(count < t*n*n)
					ink[y*w + x] = false;
			}
	}
	
	//----------------------------------------------------------------------------
	
	/**
	 * A box of a form between two consecutive horizontal and two consecutive vertical lines, the
	 * lines included.
	 */
	public static class CellLocation
	{
		public int x0, y0, x1, y1;
		
		public CellLocation(int x0, int y0, int x1, int y1)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
		
		/**
		 * This box cut out of the form's argb image.
		 */
		public int[][] get(int[][] image)
		{
			int[][] cell = new int[y1 - y0 + 1][];
			
			for(int y = y0; y <= y1; y++)
				cell[y - y0] = Arrays.copyOfRange(image[y], x0, x1 + 1);
			
			return cell;
		}
	}
	
	public static int[][] load(String filename)
	{
		return ImageUtility.load(filename);
	}
	
	/**
	 * Reads a form template: a line with the y positions of the form's horizontal lines, then a
	 * line with the x positions of its vertical lines.
	 */
	public static Pair<Vector<Integer>, Vector<Integer>> loadLines(String filename)
	{
		Vector<String> lines = Utility.loadToStrings(filename);
		Pair<Vector<Integer>, Vector<Integer>> template_lines = new Pair<Vector<Integer>, Vector<Integer>>(new Vector<Integer>(), new Vector<Integer>());
		
		for(String token : Utility.split(lines.get(0), ' '))
			template_lines.first.add(Integer.valueOf(token.trim()));
		
		for(String token : Utility.split(lines.get(1), ' '))
			template_lines.second.add(Integer.valueOf(token.trim()));
		
		return template_lines;
	}
	
	/**
	 * The boxes of the form, [row][column], between consecutive horizontal (first) and vertical
	 * (second) lines, cut short at the image's edge.
	 */
	public static CellLocation[][] getCellLocations(int[][] image, Pair<Vector<Integer>, Vector<Integer>> lines)
	{
		CellLocation[][] cells = new CellLocation[lines.first.size() - 1][lines.second.size() - 1];
		
		for(int r = 0; r < cells.length; r++)
			for(int c = 0; c < cells[r].length; c++)
				cells[r][c] = new CellLocation(lines.second.get(c), lines.first.get(r), Math.min(lines.second.get(c + 1), image[0].length - 1), Math.min(lines.first.get(r + 1), image.length - 1));
		
		return cells;
	}
}
