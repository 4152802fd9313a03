/*
 * Runs a parallel similarity search. main turns one image into a signature, hands 100 randomly
 * named requests to getSimilarClusters, then ranks the pooled results by L1 distance and shows up
 * to 40 matching images. getSimilarClusters starts Searcher threads that share one Requests queue
 * and one result Vector. Each thread takes a name, fetches its tree from the ClusterTreeCache,
 * adds the tree's results and then releases the name. Results arrive in thread order, so main
 * ranks them afterwards.
 */
package edu.illinois.ncsa.clustering;

import edu.cylefen.handwriting.CursiveTextPanel;
import edu.cylefen.handwriting.WordSpotting;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import kgm.image.ImageUtility;
import kgm.image.ImageViewer;
import kgm.utility.Pair;
import kgm.utility.Utility;

public class ClusterTreeSearchers
{
	public static void main( String... args )
	{
		new CursiveTextPanel(1500,150);
		ImageViewer iv = new ImageViewer();
		int[][] image_int = ImageUtility.load("/home/user/Census/Data/1930/ChampaignCounty/Transcribed_Cells/11/0200.png");
		// The signature is computed on the grayscale copy; the width is the row length and the
		// height is the row count of the ARGB pixel array.
		double[] signature_double = WordSpotting.getSignature_Rath04(ImageUtility.argb2g(image_int),image_int[0].length,image_int.length);
		iv.add(image_int,-1,-1,true);
		// Boxed into a List because getSimilarClusters and Searcher take List<Double>.
		List<Double> signature = new ArrayList<Double>();
		for (int l = 0;l < signature_double.length;l++)
		{
			signature.add(signature_double[l]);
		}
		// load in all the signatures
		ArrayList<List<Double>> sigs = new ArrayList<List<Double>>();
		ArrayList<String> ids = new ArrayList<String>();
		try {
			FileInputStream fis = new FileInputStream("./sigs.ser");
			BufferedInputStream bis = new BufferedInputStream(fis);
			ObjectInputStream ois = new ObjectInputStream(bis);
			sigs = (ArrayList<List<Double>>)ois.readObject();
			ois.close();
			fis = new FileInputStream("./ids.ser");
			bis = new BufferedInputStream(fis);
			ois = new ObjectInputStream(bis);
			ids = (ArrayList<String>)ois.readObject();
			ois.close();
		} catch (Exception e) { System.out.println("Problem reading vectors"); }
		ClusterTreeCache ctc = new ClusterTreeCache(50);
		System.out.println("ClusterTreeCache started");
		Random ran = new Random();
		Vector<String> reqs = new Vector<String>();
		Vector<Pair<String,double[]>> ans = new Vector<Pair<String,double[]>>();
			reqs.clear();
			ans.clear();
			// Names come from nextInt(9999), so repeats are possible; a repeated name is searched
			// again and its results are added twice.
			for (int j = 0;j < 100;j++)
			{
				reqs.add("./tmp/"+ran.nextInt(9999));
			}
			Requests rs = new Requests(reqs);
			long t_search = System.currentTimeMillis();
			ans = getSimilarClusters(signature,ctc,rs,10);
			long t_search_2 = System.currentTimeMillis();
			System.out.println("Time searching in clusters: "+((t_search_2-t_search)/1000.0));
			System.out.println(ans.size());
			int result_num = 40;
			// Keyed by distance so that iteration runs from nearest to farthest; results at
			// exactly equal distance share one list.
			TreeMap<Double,ArrayList<Pair<String,double[]>>> tm = new TreeMap<Double,ArrayList<Pair<String,double[]>>>();
			for (Pair<String,double[]> p : ans)
			{
				double dist = distance(signature,p.second);
				if (tm.get(dist) == null)
				{
					tm.put(dist,new ArrayList<Pair<String,double[]>>());
				}
				tm.get(dist).add(p);
			}
			long t_search_3 = System.currentTimeMillis();
			System.out.println("Time in linear search: "+((t_search_3-t_search_2)/1000.0));
			int count = 0;
			// Only the first path of each distance list is shown, so ties count once: distances
			// 3.0, 3.0, 5.0 give two images.
			for (Double key : tm.keySet())
			{
				if (count == result_num)
				{
					break;
				}
				count++;
				iv.add(ImageUtility.load(tm.get(key).get(0).first),-1,-1,true);
			}
		// Never returns; main sleeps in 10-second pauses after showing the results.
		while (true)
		{
			Utility.pause(10000);
		}
	}
	
	/**
	 * Blocks until every searcher has drained the shared queue; Vector's synchronized addAll lets
	 * the threads append to ans concurrently. An interrupted join prints its trace, and the
	 * remaining threads are still joined.
	 */
	public static Vector<Pair<String,double[]>> getSimilarClusters(List<Double> signature,
			ClusterTreeCache ctc,Requests requests, int number_of_searchers)
	{
		Searcher sr[] = new Searcher[number_of_searchers];
		Vector<Pair<String,double[]>> ans = new Vector<Pair<String,double[]>>();
		for (int j = 0;j < number_of_searchers;j++)
		{
			sr[j] = new Searcher(ctc,requests,ans,signature);
			sr[j].start();
		}
		for (int j = 0;j < number_of_searchers;j++)
		{
			try {
				sr[j].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return ans;
	}
	
	/**
	 * L1 distance over the length of a; b must be at least that long or indexing throws.
	 */
	private static double distance(List<Double> a, double[] b)
	{
		double d = 0;
		for (int i = 0;i < a.size();i++)
		{
			d += Math.abs(a.get(i) - b[i]);
		}
		return d;
	}
	
	public static class Searcher extends Thread
	{
		ClusterTreeCache ctc;
		Requests requests;
		Vector<Pair<String,double[]>> ans;
		List<Double> sig;
		
		public Searcher(ClusterTreeCache ctc,Requests requests,Vector<Pair<String,double[]>> ans, List<Double> sig)
		{
			this.ctc = ctc;
			this.requests = requests;
			this.ans = ans;
			this.sig = sig;
		}
		
		/**
		 * Loops until the queue returns null. A null tree or an empty result ends the whole JVM
		 * with status 1, not just this thread. Release comes after the results are copied and
		 * pairs with the get of the same name.
		 */
		public void run()
		{
			String req;
			while (true)
			{
				req = requests.getNextRequest();
				if (req == null) break;
				ClusterTreeExpanded tree = ctc.get(req);
				if (tree == null)
				{
					System.out.println("Null tree");
					System.exit(1);
				}
				ArrayList<Pair<String,double[]>> al = tree.getSimilarCluster(sig, 250);
				if (al == null || al.size() == 0)
				{
					System.out.println("Null similar cluster");
					System.exit(1);
				}
				ans.addAll(al);
				ctc.release(req);
			}
		}
	}

	private static class Requests
	{
		private Vector<String> requests;
		
		public Requests(Vector<String> requests)
		{
			this.requests = requests;
		}
		
		/**
		 * Synchronized so each name goes to exactly one thread; removing from the end avoids
		 * shifting the Vector, so names are served last-first.
		 */
		public synchronized String getNextRequest()
		{
			if (requests.size() == 0) return null;
			return requests.remove(requests.size()-1);
		}
	}
}
