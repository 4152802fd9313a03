/*
 * Builds a complete-linkage dendrogram over a list of vectors using squared Euclidean distance.
 * buildDendogram fills an upper-triangular distance matrix and loads every pair into a min-heap
 * keyed by distance. It then repeatedly pops the closest live pair, merges the first group into
 * the second and raises the second group's distances to the larger of the two. Heap entries are
 * never updated in place: each carries a time stamp, and a popped entry older than a group's last
 * merge is re-queued with the current matrix distance. The result lists each merge as {absorbed,
 * survivor}, n-1 steps for n elements.
 */
package edu.illinois.ncsa.clustering;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompleteLinkageClustering
{
	Log log = LogFactory.getLog(CompleteLinkageClustering.class);
	ArrayList<List<Double>> elements;
	int vec_size;
	int elements_size;
	/**
	 * groups[i] is 1 while i is live and 0 once absorbed; join_time[i] is the heap time of i's
	 * last merge, or -1 before any.
	 */
	int[] groups, join_time;
	int curr_time;
	/**
	 * Row i holds distances from i to i+1..n-1, so pair (i,j) with i<j is at matrix[i][j-i-1];
	 * with 4 elements, pair (1,3) is matrix[1][1].
	 */
	float [][] matrix;
	
	public CompleteLinkageClustering( ArrayList<List<Double>> elements )
	{
		this.elements = elements;
		// Needs a non-empty list, since the vector length comes from the first element.
		vec_size = elements.get(0).size();
		elements_size = elements.size();
		groups = new int[elements_size];
		join_time = new int[elements_size];
		matrix = new float[elements_size-1][];
	}
	
	public ArrayList<int[]> buildDendogram()
	{
		// Capacity is one slot per pair; each re-add below follows a pop, so the heap never holds
		// more entries than this.
		PriorityQueue PQ = new PriorityQueue( (int)(elements_size*((elements_size-1)/2.0)) );
		for ( int i=0;i<elements_size-1;i++ )
		{
			matrix[i] = new float[elements_size-1-i];
			for(int j=0;j<elements_size-1-i;j++)
			{
				matrix[i][j] = dist(i,i+j+1);
			}
			if (log.isDebugEnabled())
			{
				if (i%1000 == 0) log.debug("matrix row "+i+" - memory used (bytes): "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
			}
		}
		for ( int i=0;i<elements_size-1;i++ )
		{
			for(int j=0;j<elements_size-1-i;j++)
			{
				PQ.add( matrix[i][j],i,i+j+1);
			}
			if (log.isDebugEnabled())
			{
				if (i%1000 == 0) log.debug("PQ row "+i+" lastindex="+PQ.last_index+" - memory used (bytes): "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
			}
		}
		for ( int i=0;i<elements_size;i++ )
			groups[i] = 1;
		for ( int i=0;i<elements_size;i++ )
			join_time[i] = -1;
		ArrayList<int[]> steps = new ArrayList<int[]>();
		int g1,g2;
		float t;
		long t0 = System.currentTimeMillis();
		int size = elements_size;
		// Stops at two live groups; the last pair is found by scanning groups after the loop,
		// without the heap.
		while ( size > 2 )
		{
			if (log.isDebugEnabled())
			{
				if (size%1000 == 0)
				{
					log.debug("current size: "+size+" time elapsed: "+((System.currentTimeMillis()-t0)/1000.0));
					log.debug("memory used (bytes): "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				}
			}
			while(true)
			{
				g1 = PQ.getNextG1();
				g2 = PQ.getNextG2();
				t = PQ.getNextUpdateTime();
				PQ.pop();
				// Entries naming an absorbed group are dropped.
				if ( groups[g1] == 0 || groups[g2] == 0 ) continue;
				// entry is stale if either group was joined after it was queued
				if ( join_time[g1] > t || join_time[g2] > t )
				{
					// Re-queued with the current merged distance and a stamp equal to curr_time,
					// so it passes the stale test unless either group merges again.
					PQ.add( dist_groups(g1,g2),g1,g2);
					continue;
				}
				break;
			}
			// Complete linkage: the survivor g2's distance to each j becomes the larger of g1's
			// and g2's. For j equal to g1 or g2, one side is 0 and set_dist ignores equal indices,
			// so those entries stay unchanged.
			for (int j=0;j<elements_size;j++)
			{
				float d = dist_groups(j,g1);
				if ( d > dist_groups(j,g2) )
				{
					set_dist(j,g2,d);
				}
			}
			groups[g1] = 0;
			// advanceCurrentTime increments first, so this stamp exceeds every entry already
			// queued for g2 and marks them stale.
			join_time[g2] = PQ.advanceCurrentTime();
			steps.add(new int[]{g1,g2});
			size--;
		}
		g1 = -1;
		g2 = -1;
		// The scan stops before the last index because g2 must lie above g1.
		for ( int i=0;i<elements_size-1;i++ )
		{
			if ( groups[i] == 1 )
			{
				g1 = i;
				break;
			}
		}
		for ( int i=g1+1;i<elements_size;i++ )
		{
			if ( groups[i] == 1 )
			{
				g2 = i;
				break;
			}
		}
		steps.add(new int[]{g1,g2});
		return steps;
	}
	
	/**
	 * Symmetric lookup: the indices are ordered so the smaller one selects the row; a group's
	 * distance to itself is 0.
	 */
	public float dist_groups(int g1,int g2)
	{
		if ( g1 == g2 ) return 0;
		if ( g1 > g2 )
		{
			int tmp = g1; g1 = g2; g2 = tmp;
		}
		return matrix[g1][g2-g1-1];
	}
	
	public void set_dist(int g1,int g2,float d)
	{
		if ( g1 == g2 ) return;
		if ( g1 > g2 )
		{
			int tmp = g1; g1 = g2; g2 = tmp;
		}
		matrix[g1][g2-g1-1] = d;
		return;
	}
	
	/**
	 * Squared Euclidean distance summed in float; no square root is taken, and since the root is
	 * monotonic the ordering of pairs is unchanged.
	 */
	public float dist( int group1, int group2 )
	{
		List<Double> vec1 = elements.get(group1);
		List<Double> vec2 = elements.get(group2);
		float dist = 0;
		for ( int i=0;i<vec_size;i++ )
		{
			dist += Math.pow((vec1.get(i)-vec2.get(i)),2);
		}
		return dist;
	}

	/**
	 * Prints the matrix as a full grid, with x for the diagonal and lower triangle, so each row
	 * has n columns.
	 */
	public void print()
	{
		for ( int row=0;row<matrix.length;row++ )
		{
			for ( int col=0;col<row+1;col++ )
			{
				System.out.print("x\t");
			}
			for ( int col=0;col<matrix[row].length;col++ )
			{
				System.out.print(matrix[row][col]+"\t");
			}
			System.out.println();
		}
	}
	
	/**
	 * Binary min-heap on distance, stored as four parallel arrays; node i's children are 2i+1 and
	 * 2i+2.
	 */
	public class PriorityQueue
	{
		int[] group1, group2, update_time;
		float[] distance;
		int curr_time = 0;
		int last_index;
		
		PriorityQueue( int size )
		{
			group1 = new int[size];
			group2 = new int[size];
			update_time = new int[size];
			distance = new float[size];
			last_index = -1;
		}
		
		private void swap(int a,int b)
		{
			int g = group1[a]; group1[a] = group1[b]; group1[b] = g;
			g = group2[a]; group2[a] = group2[b]; group2[b] = g;
			int t = update_time[a]; update_time[a] = update_time[b]; update_time[b] = t;
			float d = distance[a]; distance[a] = distance[b]; distance[b] = d;
		}
		
		private int getParent(int index)
		{
			return (index-1)/2;
		}
		
		/**
		 * Moves the last entry to the root and sifts it down, swapping with the smaller child;
		 * when the children are equal, the right one is taken. Popping an empty heap does nothing.
		 */
		public void pop()
		{
			if ( last_index == -1 ) return;
			group1[0] = group1[last_index];
			group2[0] = group2[last_index];
			distance[0] = distance[last_index];
			update_time[0] = update_time[last_index];
			last_index--;
			int curr_index, son1, son2;
			curr_index = 0;
			while (true)
			{
				if ( curr_index == last_index ) return;
				if ( last_index/2 < curr_index ) return;
				son1 = 2*curr_index+1;
				son2 = 2*curr_index+2;
				if ( son1 < 0 || son2 < 0 )
				{
					System.out.println("ERROR SON1 AND SON2 CANNOT BE NEGATIVE");
				}
				if ( son1 > last_index ) return;
				if ( son2 > last_index )
				{
					if ( distance[curr_index] > distance[son1] )
					{
						swap(curr_index,son1);
						curr_index = son1;
						continue;
					}
					else
					{
						return;
					}
				}
				if ( distance[curr_index] <= distance[son1] && distance[curr_index] <= distance[son2] )
				{
					return;
				}
				else
				{
					if ( distance[son1] < distance[son2] )
					{
						swap(curr_index,son1);
						curr_index = son1;
						continue;
					}
					else
					{
						swap(curr_index,son2);
						curr_index = son2;
						continue;
					}
				}
			}
		}
		
		public int advanceCurrentTime()
		{
			curr_time++;
			return curr_time;
		}
		
		/**
		 * Appends and sifts up while the parent is strictly larger, stopping at an equal parent.
		 * The stamp is curr_time unchanged; only advanceCurrentTime moves it.
		 */
		public void add( float dist, int g1, int g2 )
		{
			last_index++;
			group1[last_index] = g1; group2[last_index] = g2; distance[last_index] = dist; update_time[last_index] = curr_time;
			int curr_index = last_index;
			int parent;
			while ( true )
			{
				if ( curr_index == 0 ) return;
				parent = getParent(curr_index);
				if ( distance[parent] <= distance[curr_index] ) return;
				swap(curr_index,parent);
				curr_index = parent;
			}
		}

		public int getNextG1()
		{
			return group1[0];
		}
		
		public int getNextG2()
		{
			return group2[0];
		}
		
		public float getNextUpdateTime()
		{
			return update_time[0];
		}
	}
}
