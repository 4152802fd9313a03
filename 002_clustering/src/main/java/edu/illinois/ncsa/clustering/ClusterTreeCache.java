package edu.illinois.ncsa.clustering;

import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * Holds at most maxCapacity trees, each with a reference count. A tree whose count is non-zero is
 * never evicted.
 */
public class ClusterTreeCache {

	private HashMap<String, ClusterTreeExpanded>	treeHash;
	private HashMap<String, Integer>		inUse;
	private PriorityQueue<TimeID>			pq;
	
	private int								maxCapacity;
	private int 							size;
	
	public ClusterTreeCache(int num_of_trees){
	
		maxCapacity = num_of_trees;
		
		treeHash = new HashMap<String, ClusterTreeExpanded>(num_of_trees);						
		inUse = new HashMap<String, Integer>(num_of_trees);
		
		// num_of_trees must be at least 1, because PriorityQueue rejects an initial capacity below
		// 1.
		pq = new PriorityQueue<TimeID>((int)(num_of_trees / 0.7));
		
		size = 0;
	}
	
	public synchronized ClusterTreeExpanded get(String id){
		
		if(treeHash.containsKey(id)){
			
			// Each get raises the count; callers must pair it with release.
			inUse.put(id, inUse.get(id) + 1);			
			return treeHash.get(id);
		}
		else{
			
			if(size < maxCapacity){
				
				ClusterTreeExpanded new_tree = new ClusterTreeExpanded();
				new_tree.fill(id);
				
				size++;
				
				pq.add(new TimeID(System.currentTimeMillis(), id));
				inUse.put(id, 1);
				treeHash.put(id, new_tree);
				
				return new_tree;
			}
			else{
				
				// every cached tree is in use: wait for a release, then ask again
				if(!inUse.containsValue(0)){
					try{
						wait();
					}
					catch(InterruptedException e){
						Thread.currentThread().interrupt();
						return null;
					}
					return get(id);
				}
				
				TimeID ti;
				ClusterTreeExpanded tree;				

				// evict the oldest tree that is not in use
				while(true){
					
					// The queue is ordered by timestamp, so the oldest entry is tried first.
					ti = pq.poll();
					
					if(inUse.get(ti.id) != 0){	// tree in use. skip it
						// In-use trees are re-queued with a fresh timestamp, moving them behind
						// the others.
						pq.add(new TimeID(System.currentTimeMillis(), ti.id));
						continue;
					}
					
					// else: tree found
					
					if(treeHash.containsKey(ti.id)){
						
						tree = new ClusterTreeExpanded();
						tree.fill(id);
						
						if(tree == null){
							System.out.println("t is null");
							System.exit(1);							
						}
						
						// One tree is removed and one added, so size stays unchanged.
						inUse.remove(ti.id);						
						treeHash.remove(ti.id);
						inUse.put(id, 1);
						treeHash.put(id, tree);
						pq.add(new TimeID(System.currentTimeMillis(), id));
						return tree;
					}
					else{	// couldn't find tree again. just skip.
						System.out.println("finally!!!");
					}
				}				
			}
		}		
	}
		
	public synchronized void release(String id){
		
		if (inUse.get(id) == null) {
			System.out.println("ERROR: NO " + id + " IN INUSE");
			System.exit(1);
		}
		
		// Only decrements the count and wakes a get waiting for a tree to evict; the tree stays
		// cached until evicted.
		inUse.put(id, inUse.get(id) - 1);
		notifyAll();
	}
	
	private class TimeID implements Comparable<TimeID>{
		Long time;
		String id;
		
		public TimeID(long time, String id){
			this.time = time;
			this.id = id;
		}
		
		/**
		 * Ordered by timestamp only; entries with equal times come out in no fixed order.
		 */
		public int compareTo(TimeID other){			
			if(time < other.time) 
				return -1;
			if(time > other.time)
				return 1;
			return 0;
		}
	}
}
