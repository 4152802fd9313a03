package edu.illinois.ncsa.clustering;

import java.util.ArrayList;

/**
 * Same algorithm as CompleteLinkageClustering, but with double[] elements, float time stamps, and
 * a heap indexed by long across chunks of up to 2147483639 entries, the longest array the JVM
 * allocates.
 */
public class CompleteLinkageClusteringBig
{
	ArrayList<double[]> elements;
	int vec_size;
	int elements_size;
	int[] groups;
	float[] join_time;
	int curr_time;
	float [][] matrix;
	
	public CompleteLinkageClusteringBig( ArrayList<double[]> elements )
	{
		this.elements = elements;
		vec_size = elements.get(0).length;
		elements_size = elements.size();
		groups = new int[elements_size];
		join_time = new float[elements_size];
		matrix = new float[elements_size-1][];
	}
	
	public ArrayList<int[]> buildDendogram()
	{
		PriorityQueue PQ = new PriorityQueue( (long)(elements_size*((elements_size-1)/2.0)) );
		for ( int i=0;i<elements_size-1;i++ )
		{
			matrix[i] = new float[elements_size-1-i];
			for(int j=0;j<elements_size-1-i;j++)
			{
				matrix[i][j] = dist(i,i+j+1);
			}
		}
		for ( int i=0;i<elements_size-1;i++ )
		{
			for(int j=0;j<elements_size-1-i;j++)
			{
				PQ.add( matrix[i][j],i,i+j+1);
			}
		}
		for ( int i=0;i<elements_size;i++ )
			groups[i] = 1;
		// -1 is below every stamp, and the initial entries carry stamp 0.
		for ( int i=0;i<elements_size;i++ )
			join_time[i] = -1;
		ArrayList<int[]> steps = new ArrayList<int[]>();
		int g1,g2;
		float t;
		int size = elements_size;
		while ( size > 2 )
		{
			while(true)
			{
				g1 = PQ.getNextG1();
				g2 = PQ.getNextG2();
				t = PQ.getNextUpdateTime();
				PQ.pop();
				if ( groups[g1] == 0 || groups[g2] == 0 ) continue;
				// entry is stale if either group was joined after it was queued
				if ( join_time[g1] > t || join_time[g2] > t )
				{
					PQ.add( dist_groups(g1,g2),g1,g2);
					continue;
				}
				break;
			}
			for (int j=0;j<elements_size;j++)
			{
				float d = dist_groups(j,g1);
				if ( d > dist_groups(j,g2) )
				{
					set_dist(j,g2,d);
				}
			}
			groups[g1] = 0;
			// getCurrentTime advances before returning, so this stamp exceeds all stamps already
			// queued. Entries added afterwards carry the same value and pass the strict > test.
			join_time[g2] = PQ.getCurrentTime();
			steps.add(new int[]{g1,g2});
			size--;
		}
		g1 = -1;
		g2 = -1;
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
	
	public float dist( int group1, int group2 )
	{
		double[] vec1 = elements.get(group1);
		double[] vec2 = elements.get(group2);
		float dist = 0;
		for ( int i=0;i<vec_size;i++ )
		{
			dist += Math.pow((vec1[i]-vec2[i]),2);
		}
		return dist;
	}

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
	 * Logical index i lives in chunk i/2147483639 at offset i mod 2147483639.
	 */
	public class PriorityQueue
	{
		ArrayList<int[]> group1, group2;
		ArrayList<float[]> update_time, distance;
		float curr_time = 0;
		long last_index;
		long size;
		
		/**
		 * Remainder by repeated subtraction, for nonnegative input only. For example, 2147483650
		 * gives 11, in chunk 1.
		 */
		private int intMod( long val )
		{
			while ( val >= 2147483639L )
			{
				val -= 2147483639L;
			}
			return (int)val;
		}
		
		PriorityQueue( long size )
		{
			this.size = size;
			// size 10 gives one chunk of 10. size 2147483640 gives a full chunk plus a chunk of 1.
			int num_of_arrays = (int)(size/2147483639L + 1L);
			int size_last_array = intMod(size);
			int i;
			group1 = new ArrayList<int[]>(num_of_arrays);
			for ( i=0;i<num_of_arrays-1;i++ )
				group1.add(new int[2147483639]);
			group1.add(new int[size_last_array]);
			group2 = new ArrayList<int[]>(num_of_arrays);
			for ( i=0;i<num_of_arrays-1;i++ )
				group2.add(new int[2147483639]);
			group2.add(new int[size_last_array]);
			update_time = new ArrayList<float[]>(num_of_arrays);
			for ( i=0;i<num_of_arrays-1;i++ )
				update_time.add(new float[2147483639]);
			update_time.add(new float[size_last_array]);
			distance = new ArrayList<float[]>(num_of_arrays);
			for ( i=0;i<num_of_arrays-1;i++ )
				distance.add(new float[2147483639]);
			distance.add(new float[size_last_array]);
			last_index = -1;
		}
		
		private void swap(long a,long b)
		{
			int ia = intMod(a);
			int ib = intMod(b);
			int ga = (int)(a/2147483639L);
			int gb = (int)(b/2147483639L);	
			int g = group1.get(ga)[ia]; group1.get(ga)[ia] = group1.get(gb)[ib]; group1.get(gb)[ib] = g;
			g = group2.get(ga)[ia]; group2.get(ga)[ia] = group2.get(gb)[ib]; group2.get(gb)[ib] = g;
			float t = update_time.get(ga)[ia]; update_time.get(ga)[ia] = update_time.get(gb)[ib]; update_time.get(gb)[ib] = t;
			t = distance.get(ga)[ia]; distance.get(ga)[ia] = distance.get(gb)[ib]; distance.get(gb)[ib] = t;
		}
		
		private long getParent(long index)
		{
			return (index-1)/2;
		}
		
		public void pop()
		{
			if ( last_index == -1 ) return;
			int glast, ilast;
			glast = (int)(last_index/2147483639L);
			ilast = intMod(last_index);
			// The root is always chunk 0, offset 0.
			group1.get(0)[0] = group1.get(glast)[ilast];
			group2.get(0)[0] = group2.get(glast)[ilast];
			distance.get(0)[0] = distance.get(glast)[ilast];
			update_time.get(0)[0] = update_time.get(glast)[ilast];
			last_index--;
			long curr_index, son1, son2;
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
					if ( distance.get((int)(curr_index/2147483639L))[intMod(curr_index)] > distance.get((int)(son1/2147483639L))[intMod(son1)] )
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
				if ( distance.get((int)(curr_index/2147483639L))[intMod(curr_index)] <= distance.get((int)(son1/2147483639L))[intMod(son1)] && distance.get((int)(curr_index/2147483639L))[intMod(curr_index)] <= distance.get((int)(son2/2147483639L))[intMod(son2)] )
				{
					return;
				}
				else
				{
					// When the children are equal, son2 is taken.
					if ( distance.get((int)(son1/2147483639L))[intMod(son1)] < distance.get((int)(son2/2147483639L))[intMod(son2)] )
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
		
		/**
		 * Returns a stamp strictly greater than the last one. The step doubles from 0.00001,
		 * adding up until the float sum changes, since at large values a tiny step rounds away.
		 * Starting from 0, the first call returns 0.00001.
		 */
		public float getCurrentTime()
		{
			float new_time = curr_time, delta = 0;
			while ( new_time == curr_time )
			{
				new_time += delta;
				delta = 2*delta + .00001f;
			}
			curr_time = new_time;
			return curr_time;
		}
		
		public void add( float dist, int g1, int g2 )
		{
			last_index++;
			group1.get((int)(last_index/2147483639L))[intMod(last_index)] = g1;
			group2.get((int)(last_index/2147483639L))[intMod(last_index)] = g2;
			distance.get((int)(last_index/2147483639L))[intMod(last_index)] = dist;
			// Stamps the entry with the current time without advancing it; only a join does.
			update_time.get((int)(last_index/2147483639L))[intMod(last_index)] = curr_time;
			long curr_index = last_index;
			long parent;
			while ( true )
			{
				if ( curr_index == 0 ) return;
				parent = getParent(curr_index);
				if ( distance.get((int)(parent/2147483639L))[intMod(parent)] <= distance.get((int)(curr_index/2147483639L))[intMod(curr_index)] ) return;
				swap(curr_index,parent);
				curr_index = parent;
			}
		}

		public int getNextG1()
		{
			return group1.get(0)[0];
		}
		
		public int getNextG2()
		{
			return group2.get(0)[0];
		}
		
		public float getNextUpdateTime()
		{
			return update_time.get(0)[0];
		}
	}
}
