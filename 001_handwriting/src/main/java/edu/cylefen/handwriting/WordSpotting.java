/*
 * Turns word images into feature signatures, indexes a directory tree of word images with those
 * signatures, and ranks the indexed words against a word written on a panel. With a form path,
 * main instead cuts each form into per-column cell images and returns. Otherwise main waits for
 * Enter on the panel and computes the query signature. It then loads index.ser under the image
 * path or builds and saves it with getIndex, measures getDistance to every entry, and shows the k
 * nearest. getSignature and getDistance must agree on the signature type, and a saved index holds
 * signatures from whichever extractor built it, so changing getSignature needs -rebuild.
 */
package edu.cylefen.handwriting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;
import kgm.image.Pixel;
import kgm.matrix.MatrixUtility;
import kgm.utility.Pair;
import kgm.utility.Utility;

public class WordSpotting
{
	/**
	 * One index entry; a Vector of these is written whole to index.ser, and signature is an Object
	 * because the extractors return either double[] or Vector<double[]>.
	 */
	public static class Image implements Serializable
	{
		public Object signature;
		public String filename;
		public String transcription;
		
		public Image(Object signature, String filename, String transcription)
		{
			this.signature = signature;
			this.filename = filename;
			this.transcription = transcription;
		}
	}
	
	/**
	 * dtw cost between two frames: both are normalized in place, which changes the caller's
	 * arrays, then the negative log of their dot product is returned; a dot of 1 costs 0, smaller
	 * dots cost more, 0 gives infinity and a negative dot gives NaN.
	 */
	public static class InnerProduct implements MatrixUtility.Distance
	{
		public double evaluate(double[] x0, double[] x1)
		{
			MatrixUtility.normalize(x0);
			MatrixUtility.normalize(x1);
	
			return -Math.log(MatrixUtility.dot(x0, x1));
		}
	}
	
	//----------------------------------------------------------------------------
	
	//Loop, endpoint and baseline crossing counts of the thinned word image.
	public static double[] getSignature_McHenry11a(double[] image, int w, int h)
	{
		//Get baseline.
		ImagedGrid ig = new ImagedGrid(image, w, h);
		// The baseline is measured before thinning, on the full strokes.
		int baseline = ig.getBaseline_Mean();
		
		//Thin image.
		ig.hilditch();
		// From here image is the thinned skeleton, so endpoints and baseline crossings are counted
		// on it.
		image = ig.getGrayscaleImage();
		
		//Shape properties.
		Vector<Pixel> endpoints = ImageUtility.getEndPoints(image, w, h);
		// Groups come from the negative image, so they are background regions rather than strokes.
		Vector<Vector<Pixel>> groups = ImageUtility.getGroups(MatrixUtility.to2D(h, w, ImageUtility.getNegative(image)), 1, false);
		groups = ImageUtility.mergeBorderGroups(groups, w, h);
		
		// d is the size argument for the boxes drawn around endpoints in the debug view.
		int d = 2;
		// Every call opens a debug window showing the groups, the baseline and red endpoint boxes.
		int[] displayed_image = ImageUtility.to1D(ImageUtility.n2argb(ImageUtility.getGroups(groups, w ,h), w, h));
		ImageUtility.drawLine(displayed_image, w, h, 0, baseline, w - 1, baseline, 255);
		ImageUtility.drawBoxes(displayed_image, w, h, endpoints, d, 0xFF0000);
		ImageViewer.show(displayed_image, w, h, w, "Debug");
		
		//Loops: Number of connected components.
		groups.remove(ImageUtility.getLargestGroup(groups));
		Vector<Pixel> group_means = ImageUtility.getGroupMeans(groups);
		
		int loops_above = 0;
		int loops_below = 0;
		
		for(int i = 0; i < groups.size(); i++)
		{
			// Rows grow downward, so a smaller y is above the baseline; a mean exactly on the
			// baseline counts below.
			if(group_means.get(i).y < baseline)
				loops_above++;
			else
				loops_below++;
		}
		
		//Endpoints: Number of endpoints.
		int endpoints_above = 0;
		int endpoints_below = 0;
		
		for(int i = 0; i < endpoints.size(); i++)
		{
			if(endpoints.get(i).y < baseline)
				endpoints_above++;
			else
				endpoints_below++;
		}
		
		//Intersections: Number of line crossings.
		int intersections = 0;
		
		// Counts skeleton pixels above 0.5 on the baseline row; a stroke lying 3 pixels along that
		// row adds 3.
		for(int x = 0; x < w; x++)
			if(image[baseline*w + x] > 0.5)
				intersections++;
		
		// Five counts in fixed order: loops above and below, endpoints above and below, crossings.
		return new double[] {loops_above, loops_below, endpoints_above, endpoints_below, intersections};
	}
	
	//Per column profile features of the baseline centered word image.
	public static Vector<double[]> getSignature_Rath03(double[] image, int w, int h)
	{
		// One frame per column with ink; empty columns are skipped, so the sequence length follows
		// the word's inked width and dtw aligns sequences of different lengths.
		Vector<double[]> signature = new Vector<double[]>();
		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		int baseline = ig.getBaseline_Mean();
		// Shifts rows so the baseline lands on row h/2, filling vacated pixels with 0; for h = 100
		// and baseline 60, dy = -(60 - 50) = -10.
		image = ImageUtility.translate(ig.getGrayscaleImage(), w, h, 0, -(baseline - h/2), 0D);
		
		for(int x = 0; x < w; x++)
		{	
			int total = 0;
			// top stays -1 until the first ink pixel in the column; bottom ends as the last ink
			// row.
			int top = -1, bottom = 0;
			int transitions = 0;
			
			for(int y = 0; y < h; y++)
			{
				if(image[y*w + x] > 0.5)
				{
					total++;
					
					if(top < 0)
						top = y;
					
					bottom = y;
					
					// Counts each ink pixel whose pixel directly above is also ink; one vertical
					// run of 5 pixels adds 4.
					if(y > 0 && image[(y - 1)*w + x] > 0.5)
						transitions++;
				}
			}
			
			if(total > 0)
				signature.add(new double[] {total, top, bottom, transitions});
		}
		
		return signature;
	}
	
	//Low frequency DFT coefficients of the projection, upper and lower profiles.
	public static double[] getSignature_Rath04(double[] image, int w, int h)
	{
		// c coefficients from each of three profiles give 30 values, laid out projection, upper,
		// lower.
		int c = 10;
		double[] signature = new double[3*c];
		int w_new = 200;
		// Scaled by 200/w so the width becomes about 200; h and w are then read back from the
		// resized array rather than computed.
		double[][] image2D = ImageUtility.resizeBicubic(MatrixUtility.to2D(h, w, image), (double) w_new/w);
		image = MatrixUtility.to1D(image2D);
		h = image2D.length;
		w = image2D[0].length;
		
		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		int baseline = ig.getBaseline_Mean();
		image = ImageUtility.translate(ig.getGrayscaleImage(), w, h, 0, -(baseline - h/2), 0D);
		
		double[] p_profile = new double[w], u_profile = new double[w], l_profile = new double[w]; 
		
		for(int x = 0; x < w; x++)
		{	
			int total = 0;
			int top = -1, bottom = 0;
			
			for(int y = 0; y < h; y++)
			{
				if(image[y*w + x] > 0.5)
				{
					total++;
					
					if(top < 0)
						top = y;
					
					bottom = y;
				}
			}
			
			// An empty column gets top 0 and bottom 0, so every column has a profile value, unlike
			// Rath03.
			if(top < 0)
				top = 0;
			
			p_profile[x] = total;
			u_profile[x] = top;
			l_profile[x] = bottom;
		}
		
		// Only the first c entries of each dft result are kept, so each result must have at least
		// c entries.
		double[] p_profile_f = MatrixUtility.dft(p_profile);
		double[] u_profile_f = MatrixUtility.dft(u_profile);
		double[] l_profile_f = MatrixUtility.dft(l_profile);
		
		for(int i = 0; i < c; i++)
		{
			signature[i] = p_profile_f[i];
			signature[i + c] = u_profile_f[i];
			signature[i + 2*c] = l_profile_f[i];
		}
		
		return signature;
	}
	
	//Higher order moments of the foreground pixel coordinates.
	public static double[] getSignature_Bhardwaj08(double[] image, int w, int h)
	{
		// Array size 2*d matches the number of moments filled below.
		int d = 15;
		double[] signature = new double[2*d];
		int h_new = 200;
		// Scaled by 200/h so the height becomes about 200; dimensions are read back from the
		// resized array.
		double[][] image2D = ImageUtility.resizeBicubic(MatrixUtility.to2D(h, w, image), (double) h_new/h);
		image = MatrixUtility.to1D(image2D);
		h = image2D.length;
		w = image2D[0].length;
		
		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		image = ig.getGrayscaleImage();
		
		double[][] X = ImageUtility.getPointMatrix(image, w, h);
		
		//Centered and normalized coordinates.
		double[] Xmean = MatrixUtility.mean(X);
		double[] Xstd = MatrixUtility.std(X, Xmean);
		MatrixUtility.normalize(X, Xmean, Xstd);
		
		// Every (p, q) with p + q from 3 to 7 appears once, grouped by order: 4 + 5 + 6 + 7 + 8 =
		// 30 entries.
		signature[0] = MatrixUtility.moment(X, 0, 3);
		signature[1] = MatrixUtility.moment(X, 3, 0);
		signature[2] = MatrixUtility.moment(X, 1, 2);
		signature[3] = MatrixUtility.moment(X, 2, 1);
		signature[4] = MatrixUtility.moment(X, 0, 4);
		signature[5] = MatrixUtility.moment(X, 4, 0);
		signature[6] = MatrixUtility.moment(X, 1, 3);
		signature[7] = MatrixUtility.moment(X, 3, 1);
		signature[8] = MatrixUtility.moment(X, 2, 2);
		signature[9] = MatrixUtility.moment(X, 0, 5);
		signature[10] = MatrixUtility.moment(X, 5, 0);
		signature[11] = MatrixUtility.moment(X, 1, 4);
		signature[12] = MatrixUtility.moment(X, 4, 1);
		signature[13] = MatrixUtility.moment(X, 2, 3);
		signature[14] = MatrixUtility.moment(X, 3, 2);
		signature[15] = MatrixUtility.moment(X, 0, 6);
		signature[16] = MatrixUtility.moment(X, 6, 0);
		signature[17] = MatrixUtility.moment(X, 1, 5);
		signature[18] = MatrixUtility.moment(X, 5, 1);
		signature[19] = MatrixUtility.moment(X, 2, 4);
		signature[20] = MatrixUtility.moment(X, 4, 2);
		signature[21] = MatrixUtility.moment(X, 3, 3);
		signature[22] = MatrixUtility.moment(X, 0, 7);
		signature[23] = MatrixUtility.moment(X, 7, 0);
		signature[24] = MatrixUtility.moment(X, 1, 6);
		signature[25] = MatrixUtility.moment(X, 6, 1);
		signature[26] = MatrixUtility.moment(X, 2, 5);
		signature[27] = MatrixUtility.moment(X, 5, 2);
		signature[28] = MatrixUtility.moment(X, 3, 4);
		signature[29] = MatrixUtility.moment(X, 4, 3);
		
		return signature;
	}
	
	//Tiny baseline centered thumbnail of the word image.
	public static double[] getSignature_Torralba08(double[] image, int w, int h)
	{
		// Scales to height 200, centers the baseline, then resizes to 32 by 32, giving 1024 values
		// whatever the word's aspect ratio.
		int h_new = 200;
		int size = 32;
		double[][] image2D = ImageUtility.resizeBicubic(MatrixUtility.to2D(h, w, image), (double) h_new/h);
		image = MatrixUtility.to1D(image2D);
		h = image2D.length;
		w = image2D[0].length;
		
		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);
		int baseline = ig.getBaseline_Mean();
		image = ImageUtility.translate(ig.getGrayscaleImage(), w, h, 0, -(baseline - h/2), 0D);
		return ImageUtility.resize(image, w, h, size, size);
	}
	
	//----------------------------------------------------------------------------
	
	public static Object getSignature(double[] image_g, int w, int h)
	{
		// Only the Rath03 column profiles are used; getDistance casts to Vector<double[]>, so
		// switching to an extractor returning double[] makes that cast throw ClassCastException.
		return getSignature_Rath03(image_g, w, h);
	}
	
	public static double getDistance(Object signature0, Object signature1)
	{
		// Dynamic time warping over the two column sequences, with InnerProduct as the per-frame
		// cost.
		return MatrixUtility.dtw((Vector<double[]>) signature0, (Vector<double[]>) signature1, new InnerProduct());
	}
	
	/**
	 * When Utility.hasDirectories reports subdirectories, each subdirectory is indexed recursively
	 * and only their entries are returned, so files at that level are not indexed.
	 */
	public static Vector<Image> getIndex(String image_path)
	{
		Vector<Image> index = new Vector<Image>();
		Vector<String> transcriptions = null;
		
		image_path = Utility.unixPath(image_path);
		
		// The slash is needed because file names are appended directly to image_path.
		if(!image_path.endsWith("/"))
			image_path += "/";
		
		if(Utility.hasDirectories(image_path))
		{
			for(File file : new File(image_path).listFiles())
			{
				System.out.println("Indexing: " + file.getAbsolutePath());
				
				if(file.isDirectory())
					index.addAll(getIndex(file.getAbsolutePath()));
			}
			
			return index;
		}
		
		if(Utility.exists(image_path + "transcriptions.txt"))
		{
			// Each space-separated token is one transcription; the k-th image file in sorted order
			// gets the k-th token, so there must be at least as many tokens as images.
			Vector<String> lines = Utility.loadToStrings(image_path + "transcriptions.txt");
			transcriptions = new Vector<String>();
			
			for(String line : lines)
			{
				Vector<String> tokens = Utility.split(line, ' ');
				
				for(int i = 0; i < tokens.size(); i++)
				{
					transcriptions.add(tokens.get(i));
					
					// Any token holding a newline ends the whole program.
					if(tokens.get(i).indexOf('\n') != -1)
					{
						System.out.println("ENNNNNNNNNNNNNNNNNNNNNNNNNNTER");
						System.exit(1);
					}
				}
			}
		}
		
		String fs[] = (new File(image_path)).list();
		Vector<String> fileNames = new Vector<String>();
		
		for(int i = 0; i < fs.length; i++)
			fileNames.add(fs[i]);
		
		//Sort by filename.
		Collections.sort(fileNames);
		// remove drops one matching name each; both files are also filtered out again below.
		fileNames.remove("index.ser");
		fileNames.remove("transcriptions.txt");
		File files[] = new File[fileNames.size()];
		
		for(int i = 0; i < fileNames.size(); i++)
		{
			System.out.println(fileNames.elementAt(i));
			files[i] = new File(image_path + fileNames.elementAt(i));
		}
		
		System.out.println(files.length);
		
		int k = 0;
		
		// k advances only for loaded images, so skipped .txt files don't consume a transcription.
		for(int i = 0; i < files.length; i++)
			if(!files[i].getName().endsWith(".txt") && !files[i].getName().equals("index.ser"))
			{
				int[][] image = ImageUtility.load(files[i].getAbsolutePath());
				double[] image_g = ImageUtility.argb2g(image);
				// The loaded array is row-major: image[0].length is the width and image.length the
				// height.
				Object signature = getSignature(image_g, image[0].length, image.length);
				index.add(new Image(signature, files[i].getAbsolutePath(), (transcriptions != null) ? transcriptions.get(k) : null));
				k++;
			}
		
		return index;
	}
	
	//----------------------------------------------------------------------------
	
	public static void main(String[] args)
	{
		// In form mode this must be set with -template, since the row offset below reads
		// template_lines.first.
		Pair<Vector<Integer>, Vector<Integer>> template_lines = null;
		String form_path = null;
		String image_path = null;
		String output_path = "tmp/cache/";
		int form_index = -1;
		boolean REBUILD_INDEX = false;
		int k = 10;
		
		//Default.
		if(args.length == 0)
			args = new String[] {"-images", "/home/jdoe/Census/Data/1930/ChampaignCounty/Transcribed_Cells/18/"};
		
		//Parse command line arguments.
		for(int i = 0; i < args.length; i++)
			if(args[i].equals("-?"))
			{
				System.out.println("Usage: WordSpotting [options] [form path] [form index]");
				System.out.println();
				System.out.println("Options: ");
				System.out.println("  -?: display this help");
				System.out.println("  -template: the form template to use");
				System.out.println("  -output: the output path");
				System.out.println("  -images: the image path");
				System.out.println("  -rebuild: rebuild the index");
				System.out.println("  -k: the number of images to retrieve");
				System.out.println();
				System.exit(0);
			}
			else if(args[i].equals("-template"))
			{
				i++;
				template_lines = ImagedGrid.loadLines(args[i]);
			}
			else if(args[i].equals("-output"))
			{
				i++;
				output_path = args[i];
			}
			else if(args[i].equals("-images"))
			{
				i++;
				image_path = args[i];
			}
			else if(args[i].equals("-rebuild"))
				REBUILD_INDEX = true;
			else if(args[i].equals("-k"))
			{
				i++;
				k = Integer.valueOf(args[i]);
			}
			else if(form_path == null)
				form_path = args[i];
			else
				form_index = Integer.valueOf(args[i]) - 1;
		
		// Form mode cuts cells and returns without spotting.
		if(form_path != null)
		{
			long t0 = System.currentTimeMillis();
			Vector<String> files = new Vector<String>();
			File file = new File(form_path);
			
			if(file.isDirectory())
				for(File f : file.listFiles())
				{
					if(f.isDirectory() || f.getName().endsWith(".txt"))
						continue;
					
					files.add(Utility.unixPath(f.getAbsolutePath()));
				}
			else
				files.add(Utility.unixPath(file.getAbsolutePath()));
			
			if(!Utility.exists(output_path))
				(new File(output_path)).mkdir();
			
			for(int i = 0; i < files.size(); i++)
				if(form_index < 0 || i == form_index)
				{
					String filename = files.get(i);
					String name = Utility.getFilenameName(filename);
					
					System.out.println((i + 1) + ": " + name);
					
					int[][] image = ImagedGrid.load(filename);
					ImagedGrid.CellLocation[][] cells = ImagedGrid.getCellLocations(image, template_lines);
					
					for(int c = 0; c < cells[0].length; c++)
					{
						// One folder per column, named with two digits, e.g. "03/".
						String path = output_path + Utility.toString(c, 2) + "/";
						
						if(!Utility.exists(path))
							(new File(path)).mkdir();
						
						// Each column numbers its rows after the previous columns; with 12
						// template lines, r0 = 10*c, so column 1 writes 0011.png onward and row 0
						// is skipped.
						int r0 = c*(template_lines.first.size() - 2);
						
						for(int r = 1; r < cells.length; r++)
							ImageUtility.save(path + Utility.toString(r0 + r, 4) + ".png", cells[r][c].get(image));
					}
					
					System.out.println();
				}
			
			System.out.println("Elapsed time: " + (System.currentTimeMillis() - t0)/1000D + " s");
			return;
		}
		
		// "index.ser" is appended directly to image_path here, so the path should end with a
		// slash; getIndex adds one only to its own copy.
		if(image_path == null)
		{
			System.out.println("-images is needed to spot a word; see -?");
			System.exit(1);
		}
		
		CursiveTextPanel panel = new CursiveTextPanel(1500, 150);
		Vector<Image> index = null;
		Vector<Pair<Double, Integer>> results = new Vector<Pair<Double, Integer>>();
		TreeMap<String, Integer> tally = new TreeMap<String, Integer>();
		
		JFrame frame = new JFrame("Word Spotting");
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));
		frame.setSize(panel.getImage().getWidth() + 20, panel.getImage().getHeight() + 50);
		frame.add(panel);
		
		panel.requestFocus();
		// Blocks until Enter, so the query signature is taken from whatever was written on the
		// panel by then.
		panel.waitForEnterKey();
		
		double[] image_g = ImageUtility.argb2g(ImageUtility.image2argb(panel.getImage()));
		Object signature = getSignature(image_g, panel.getImage().getWidth(), panel.getImage().getHeight());
		
		// A saved index is reused unless -rebuild is given, even if getSignature has changed since
		// it was built.
		if(Utility.exists(image_path + "index.ser") && !REBUILD_INDEX)
		{
			System.out.print("Loading index...");
			
			try(FileInputStream fis = new FileInputStream(image_path + "index.ser"); ObjectInputStream ois = new ObjectInputStream(fis))
			{
				// If loading fails, index stays null and is built again below.
				index = (Vector<WordSpotting.Image>) ois.readObject();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			System.out.println("done.");
		}
		
		if(index == null)
		{
			long t0 = System.currentTimeMillis();
			index = getIndex(image_path);
			System.out.println("\nElapsed time: " + (System.currentTimeMillis() - t0)/1000D + " s\n");
			
			System.out.print("Saving index... ");
			
			// If saving fails the trace is printed and the search still uses the freshly built
			// index.
			try(FileOutputStream fos = new FileOutputStream(image_path + "index.ser"); ObjectOutputStream oos = new ObjectOutputStream(fos))
			{
				oos.writeObject(index);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			System.out.println("done.");
		}
		
		// Each distinct transcription starts at 0 so the later lookup-and-increment always finds a
		// value; TreeMap keeps the printout sorted.
		for(int i = 0; i < index.size(); i++)
			if(index.get(i).transcription != null)
				tally.put(index.get(i).transcription, 0);
		
		long t0 = System.currentTimeMillis();
		for(int i = 0; i < index.size(); i++)
		{
			double distance = getDistance(signature, index.get(i).signature);
			results.add(new Pair<Double, Integer>(distance, i));
		}
		
		// Sorted by Pair's natural order; the first k entries are shown as the nearest matches.
		Collections.sort(results);
		
		for(int j = 0; j < k && j < results.size(); j++)
		{
			// Each match opens its own viewer window.
			ImageViewer viewer = new ImageViewer();
			int i = results.get(j).second;
			viewer.add(ImageUtility.load(index.get(i).filename), -1, -1, true);
			
			if(tally != null && index.get(i).transcription != null)
				tally.put(index.get(i).transcription, tally.get(index.get(i).transcription) + 1);
		}
		
		System.out.println("\nElapsed time: " + (System.currentTimeMillis() - t0)/1000D + " s\n");
		
		if(!tally.isEmpty())
			for(String key : tally.keySet())
				System.out.println(key + ": " + 100*tally.get(key)/k + "%");
	}
}
