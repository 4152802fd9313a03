// Replacement for the kgm library's ImageUtility, which no registry serves: only the members this project calls.
package kgm.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;

import kgm.matrix.MatrixUtility;

/**
 * Images are argb int[][] indexed [row][column], or row-major double[] of w*h values.
 */
public class ImageUtility
{
	public static int[][] load(String path)
	{
		try
		{
			return image2argb(ImageIO.read(new File(path)));
		}
		catch(IOException e)
		{
			throw new RuntimeException(path, e);
		}
	}
	
	/**
	 * Writes the image as a PNG file.
	 */
	public static void save(String path, int[][] image)
	{
		BufferedImage buffered_image = new BufferedImage(image[0].length, image.length, BufferedImage.TYPE_INT_ARGB);
		buffered_image.setRGB(0, 0, image[0].length, image.length, to1D(image), 0, image[0].length);
		
		try
		{
			ImageIO.write(buffered_image, "png", new File(path));
		}
		catch(IOException e)
		{
			throw new RuntimeException(path, e);
		}
	}
	
	public static int[][] image2argb(BufferedImage image)
	{
		int[][] argb = new int[image.getHeight()][image.getWidth()];
		
		for(int y = 0; y < argb.length; y++)
			image.getRGB(0, y, argb[y].length, 1, argb[y], 0, argb[y].length);
		
		return argb;
	}
	
	/**
	 * Gray values from 0 (black) to 1 (white), row-major.
	 */
	public static double[] argb2g(int[][] image)
	{
		int w = image[0].length;
		double[] g = new double[image.length*w];
		
		for(int y = 0; y < image.length; y++)
			for(int x = 0; x < w; x++)
			{
				int c = image[y][x];
				g[y*w + x] = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF))/(3*255.0);
			}
		
		return g;
	}
	
	public static double[] getNegative(double[] image)
	{
		double[] negative = new double[image.length];
		
		for(int i = 0; i < image.length; i++)
			negative[i] = 1 - image[i];
		
		return negative;
	}
	
	public static int[] to1D(int[][] image)
	{
		int w = image[0].length;
		int[] pixels = new int[image.length*w];
		
		for(int y = 0; y < image.length; y++)
			System.arraycopy(image[y], 0, pixels, y*w, w);
		
		return pixels;
	}
	
	/**
	 * Values from 0 to 1 as an opaque gray argb image.
	 */
	public static int[][] n2argb(double[] image, int w, int h)
	{
		int[][] argb = new int[h][w];
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
			{
				int g = (int)Math.round(255*Math.max(0, Math.min(1, image[y*w + x])));
				argb[y][x] = 0xFF000000 | (g << 16) | (g << 8) | g;
			}
		
		return argb;
	}
	
	/**
	 * Pixel (x, y) moves to (x + dx, y + dy); pixels that nothing moves to get the fill value.
	 */
	public static double[] translate(double[] image, int w, int h, int dx, int dy, double fill)
	{
		double[] translated = new double[w*h];
		Arrays.fill(translated, fill);
		
		for(int y = Math.max(0, -dy); y < h && y + dy < h; y++)
			for(int x = Math.max(0, -dx); x < w && x + dx < w; x++)
				translated[(y + dy)*w + x + dx] = image[y*w + x];
		
		return translated;
	}
	
	/**
	 * Scales both axes by one factor with bicubic interpolation.
	 */
	public static double[][] resizeBicubic(double[][] image, double scale)
	{
		return resample(image, (int)Math.max(1, Math.round(image[0].length*scale)), (int)Math.max(1, Math.round(image.length*scale)));
	}
	
	public static double[] resize(double[] image, int w, int h, int w_new, int h_new)
	{
		return MatrixUtility.to1D(resample(MatrixUtility.to2D(h, w, image), w_new, h_new));
	}
	
	/**
	 * Bicubic (Keys, a = -0.5) resampling to the new size; samples beyond the edge repeat it.
	 */
	private static double[][] resample(double[][] image, int w_new, int h_new)
	{
		int h = image.length, w = image[0].length;
		double[][] resized = new double[h_new][w_new];
		
		for(int y = 0; y < h_new; y++)
		{
			double sy = (y + 0.5)*h/h_new - 0.5;
			int y0 = (int)Math.floor(sy);
			
			for(int x = 0; x < w_new; x++)
			{
				double sx = (x + 0.5)*w/w_new - 0.5;
				int x0 = (int)Math.floor(sx);
				double sum = 0;
				
				for(int j = y0 - 1; j <= y0 + 2; j++)
					for(int i = x0 - 1; i <= x0 + 2; i++)
						sum += cubic(sx - i)*cubic(sy - j)*image[Math.max(0, Math.min(h - 1, j))][Math.max(0, Math.min(w - 1, i))];
				
				resized[y][x] = sum;
			}
		}
		
		return resized;
	}
	
	private static double cubic(double t)
	{
		t = Math.abs(t);
		
		if(t < 1)
			return (1.5*t - 2.5)*t*t + 1;
		else if(t < 2)
			return ((-0.5*t + 2.5)*t - 4)*t + 2;
		
		return 0;
	}
	
	/**
	 * Rows {x, y} of the pixels above 0.5.
	 */
	public static double[][] getPointMatrix(double[] image, int w, int h)
	{
		Vector<double[]> points = new Vector<double[]>();
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				if(image[y*w + x] > 0.5)
					points.add(new double[] {x, y});
		
		return points.toArray(new double[0][]);
	}
	
	/**
	 * Pixels above 0.5 with exactly one such pixel among their 8 neighbours.
	 */
	public static Vector<Pixel> getEndPoints(double[] image, int w, int h)
	{
		Vector<Pixel> endpoints = new Vector<Pixel>();
		
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
			{
				if(image[y*w + x] <= 0.5)
					continue;
				
				int neighbours = 0;
				
				for(int v = Math.max(0, y - 1); v <= Math.min(h - 1, y + 1); v++)
					for(int u = Math.max(0, x - 1); u <= Math.min(w - 1, x + 1); u++)
						if((u != x || v != y) && image[v*w + u] > 0.5)
							neighbours++;
				
				if(neighbours == 1)
					endpoints.add(new Pixel(x, y));
			}
		
		return endpoints;
	}
	
	/**
	 * Connected groups of the pixels at or above the threshold, 4-connected unless diagonal.
	 */
	public static Vector<Vector<Pixel>> getGroups(double[][] image, double threshold, boolean diagonal)
	{
		int h = image.length, w = image[0].length;
		boolean[][] visited = new boolean[h][w];
		Vector<Vector<Pixel>> groups = new Vector<Vector<Pixel>>();
		
		for(int y0 = 0; y0 < h; y0++)
			for(int x0 = 0; x0 < w; x0++)
			{
				if(visited[y0][x0] || image[y0][x0] < threshold)
					continue;
				
				Vector<Pixel> group = new Vector<Pixel>();
				LinkedList<Pixel> queue = new LinkedList<Pixel>();
				visited[y0][x0] = true;
				queue.add(new Pixel(x0, y0));
				
				while(!queue.isEmpty())
				{
					Pixel p = queue.removeFirst();
					group.add(p);
					
					for(int v = Math.max(0, p.y - 1); v <= Math.min(h - 1, p.y + 1); v++)
						for(int u = Math.max(0, p.x - 1); u <= Math.min(w - 1, p.x + 1); u++)
							if((diagonal || u == p.x || v == p.y) && !visited[v][u] && image[v][u] >= threshold)
							{
								visited[v][u] = true;
								queue.add(new Pixel(u, v));
							}
				}
				
				groups.add(group);
			}
		
		return groups;
	}
	
	/**
	 * Joins the groups that touch the image's edge into one group, placed first.
	 */
	public static Vector<Vector<Pixel>> mergeBorderGroups(Vector<Vector<Pixel>> groups, int w, int h)
	{
		Vector<Vector<Pixel>> merged = new Vector<Vector<Pixel>>();
		Vector<Pixel> border = new Vector<Pixel>();
		
		for(Vector<Pixel> group : groups)
		{
			boolean touches = false;
			
			for(Pixel p : group)
				touches |= p.x == 0 || p.y == 0 || p.x == w - 1 || p.y == h - 1;
			
			if(touches)
				border.addAll(group);
			else
				merged.add(group);
		}
		
		if(!border.isEmpty())
			merged.add(0, border);
		
		return merged;
	}
	
	public static Vector<Pixel> getLargestGroup(Vector<Vector<Pixel>> groups)
	{
		Vector<Pixel> largest = null;
		
		for(Vector<Pixel> group : groups)
			if(largest == null || group.size() > largest.size())
				largest = group;
		
		return largest;
	}
	
	public static Vector<Pixel> getGroupMeans(Vector<Vector<Pixel>> groups)
	{
		Vector<Pixel> means = new Vector<Pixel>();
		
		for(Vector<Pixel> group : groups)
		{
			double x = 0, y = 0;
			
			for(Pixel p : group)
			{
				x += p.x;
				y += p.y;
			}
			
			means.add(new Pixel((int)Math.round(x/group.size()), (int)Math.round(y/group.size())));
		}
		
		return means;
	}
	
	/**
	 * An image with the pixels of group i at (i + 1)/count and all others at 0.
	 */
	public static double[] getGroups(Vector<Vector<Pixel>> groups, int w, int h)
	{
		double[] image = new double[w*h];
		
		for(int i = 0; i < groups.size(); i++)
			for(Pixel p : groups.get(i))
				image[p.y*w + p.x] = (i + 1.0)/groups.size();
		
		return image;
	}
	
	/**
	 * Draws the line's pixels that lie inside the image.
	 */
	public static void drawLine(int[] image, int w, int h, int x0, int y0, int x1, int y1, int color)
	{
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		
		for(int i = 0; i <= steps; i++)
		{
			int x = x0 + (int)Math.round((steps == 0) ? 0 : (double)(x1 - x0)*i/steps);
			int y = y0 + (int)Math.round((steps == 0) ? 0 : (double)(y1 - y0)*i/steps);
			
			if(x >= 0 && x < w && y >= 0 && y < h)
				image[y*w + x] = color;
		}
	}
	
	/**
	 * Draws a square outline reaching d pixels out from each point.
	 */
	public static void drawBoxes(int[] image, int w, int h, Vector<Pixel> points, int d, int color)
	{
		for(Pixel p : points)
		{
			drawLine(image, w, h, p.x - d, p.y - d, p.x + d, p.y - d, color);
			drawLine(image, w, h, p.x - d, p.y + d, p.x + d, p.y + d, color);
			drawLine(image, w, h, p.x - d, p.y - d, p.x - d, p.y + d, color);
			drawLine(image, w, h, p.x + d, p.y - d, p.x + d, p.y + d, color);
		}
	}
}
