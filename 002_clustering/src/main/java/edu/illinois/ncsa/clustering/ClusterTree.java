/*
 * Builds, stores and searches a binary cluster tree over labelled signature vectors. build turns a
 * dendrogram from CompleteLinkageClustering into flat arrays: internal nodes are numbered in merge
 * order, so the root is always the last index, and leaves are encoded as negative numbers. Each
 * internal node holds its leaf count and the weighted mean of its leaves' vectors. Identifiers are
 * then laid out so that the leaves under any node occupy one contiguous run, which
 * getSimilarCluster relies on when it descends toward the child nearest a query vector. The arrays
 * can be saved with Java externalization or as a raw byte layout read back by the byte[]
 * constructor.
 */
package edu.illinois.ncsa.clustering;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClusterTree implements Externalizable{
	
	private static final long serialVersionUID = 1L;
	
	public boolean 		timed		= true;

	/**
	 * Internal nodes are indexed 0..nodeCount-1; leaf i (position i in the input lists) is stored
	 * in child arrays as -i-1, so leaf 0 is -1.
	 */
	public int 			leavesCount;
	public int 			vecSize;
	public int 			nodeCount;
	
	/**
	 * Number of leaves under each internal node, not its direct children; a node joining two
	 * leaves has 2.
	 */
	public int[] 		numChildren;
	
	public int[] 		child1;
	public int[] 		child2;
	
	/**
	 * Per internal node, the mean of its leaves' vectors, each leaf counting once.
	 */
	public double[][] 	signatures;
	
	/**
	 * Ordered by a depth-first walk with child1 first, so each node's leaves form one run and
	 * child1's run precedes child2's.
	 */
	public String[] 	identifiers;
	
	/**
	 * Decodes the layout written by get() and returns the identifiers in tree order.
	 */
	public static List<String> getIdentifiers (byte[] bytes){
		ClusterTree ct = new ClusterTree(bytes);
		List<String> list = new ArrayList<String>();
		for(String identifier : ct.identifiers){
			list.add(identifier);
		}
		return list;
	}

	/**
	 * A leaf (negative index) has height 0, a node over two leaves has height 1.
	 */
	private int getHeight(int nodeIndex){
		// base cases
		if(nodeIndex < 0)
			return 0;
		
		return 1 + Math.max(getHeight(child1[nodeIndex]), getHeight(child2[nodeIndex]));
	}

	/**
	 * readExternal reads fields in exactly this order and count, so any change here must be
	 * mirrored there.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(serialVersionUID);
		
		out.writeBoolean(timed);
		
		out.writeInt(leavesCount);
		out.writeInt(vecSize);
		out.writeInt(nodeCount);
		
		// Write numChildren
		for(int i = 0; i < nodeCount; i++)
			out.writeInt(numChildren[i]);
		
		// Write child1
		for(int i = 0; i < nodeCount; i++)
			out.writeInt(child1[i]);
		
		// Write child2
		for(int i = 0; i < nodeCount; i++)
			out.writeInt(child2[i]);
		
		for(int i = 0; i < nodeCount; i++)
			for(int j = 0; j < vecSize; j++)
				out.writeDouble(signatures[i][j]);
		
		for(int i = 0; i < leavesCount; i++)
			out.writeUTF(identifiers[i]);			
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		
		// On a version mismatch nothing more is read and the fields keep their previous values.
		long v = in.readLong();
		if (v != serialVersionUID) {
			System.out.println("ERROR: THE OBJECT BEING DESERIALIZED HAS A DIFFERENT VERSION ID");
			return;
		}
		
		timed = in.readBoolean();
		leavesCount = in.readInt();
		vecSize = in.readInt();
		nodeCount = in.readInt();
		
		// Read numChildren
		numChildren = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			numChildren[i] = in.readInt();
		
		// Read child1
		child1 = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			child1[i] = in.readInt();
		
		// Read child2
		child2 = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			child2[i] = in.readInt();
		
		// Read signatures
		signatures = new double[nodeCount][vecSize];
		for(int i = 0; i < nodeCount; i++)
			for(int j = 0; j < vecSize; j++)
				signatures[i][j] = in.readDouble();
		
		// Read identifiers
		identifiers = new String[leavesCount];
		for(int i = 0; i < leavesCount; i++)
			identifiers[i] = in.readUTF();
		
	}
	
	public ClusterTree(){	
	}
	
	/**
	 * Exits the JVM on null or unequal lists; sigs must also be non-empty and every vector as long
	 * as the first.
	 */
	public void build(ArrayList<List<Double>> sigs, ArrayList<String> ids){

		if(sigs == null || ids == null){
			System.out.println("First and second ArrayLists cannot be null");
			System.exit(1);
		}
		
		if(sigs.size() != ids.size()){
			System.out.println("First and second ArrayLists must be of same size!");
			System.exit(1);
		}		
		
		// Initializing number or leaves and vector size
		leavesCount 	= sigs.size();
		vecSize 		= sigs.get(0).size();
		identifiers		= new String[leavesCount];
		
		long t = 0;
		if(timed)
			t = System.currentTimeMillis();

		// building dendogram
		if(timed)
			t = System.currentTimeMillis();
		
		System.out.println(sigs.size());
		CompleteLinkageClustering hac = new CompleteLinkageClustering(sigs);

		// Each step holds two cluster ids; the code below treats step[0] as merged into step[1].
		ArrayList<int[]> steps = hac.buildDendogram();

		if(timed)
			System.out.println("TIME BUILDING DENDOGRAM: " + ((System.currentTimeMillis() - t)/1000.0) + " s");
		
		// extracting attributes
		if(timed)
			t = System.currentTimeMillis();
		
		int steps_size = steps.size();
		// One internal node per merge, so a complete dendrogram of n leaves gives n-1 nodes.
		nodeCount = steps_size;
		
		// INITIALIZING ATTRIBUTES
		signatures	= new double[nodeCount][vecSize];
		numChildren = new int[nodeCount];
		child1 		= new int[nodeCount];
		child2		= new int[nodeCount];
		// ------------------------
		
		HashMap<Integer, Integer> clusterToIndex = new HashMap<Integer, Integer>((int)(steps_size/0.7));
		
		// Cluster ids start as leaf positions, each mapped to its negative leaf code; a step
		// naming an id not in the map fails on unboxing the null.
		for (int i = 0; i < leavesCount; i++) {
			clusterToIndex.put(i, -i - 1);
		}
		
		int lastIndex = -1;
		for (int i = 0; i < steps_size; i++) {

			int 	mergedClusterIndex;
			int 	remainingClusterIndex;
			int 	n1, n2;
			double[] mergedVec;
			double[] remainingVec;
			
			int[] step = steps.get(i);
			
			// Both ids are removed here, and only step[1] is put back below, pointing at the new
			// node.
			mergedClusterIndex = clusterToIndex.remove(step[0]);
			remainingClusterIndex = clusterToIndex.remove(step[1]);
			// Nodes are written in merge order, so a child is always created before its parent and
			// the last node is the root.
			lastIndex++;
			child1[lastIndex] = mergedClusterIndex;
			child2[lastIndex] = remainingClusterIndex;
			
			//===================
			// get n1 and n2
			if (mergedClusterIndex >= 0) { // if cluster
				n1 			= numChildren[mergedClusterIndex];
				mergedVec 	= signatures[mergedClusterIndex];
			} else { // if leaf
				n1 			= 1;
				mergedVec 	= HelperFuncs.toArray(sigs.get(-mergedClusterIndex - 1));
			}

			if (remainingClusterIndex >= 0) { // if cluster
				n2 				= numChildren[remainingClusterIndex];
				remainingVec 	= signatures[remainingClusterIndex];
			} else { // if leaf
				n2 				= 1;
				remainingVec 	= HelperFuncs.toArray(sigs.get(-remainingClusterIndex - 1));
			}
			
			// ===================
			// averaging
			
			numChildren[lastIndex] = n1 + n2;
			
			// Weighting by leaf counts keeps the signature the mean of all leaves: a node of 2
			// leaves with value 1.0 merged with a leaf of 4.0 gives (2*1.0 + 1*4.0)/3 = 2.0.
			for (int k = 0; k < vecSize; k++) {
				signatures[lastIndex][k] = (mergedVec[k] * n1 + 
						remainingVec[k] * n2) / (n1 + n2);
			}
		
			clusterToIndex.put(step[1], lastIndex);
		} 
		
		// After all merges exactly one id should remain, mapped to the root.
		if (clusterToIndex.keySet().size() != 1) {
			System.out.println("Problem during clustering - there should be only one node left");
		}
		
		// Must run after the loop, since it walks the finished child arrays down from the root.
		fillIdentifiers(ids);
				
		if(timed)
			System.out.println("TIME BUILDING TREE: " + ((System.currentTimeMillis() - t)/1000.0) + " s");		
	}
	
	public byte[] get() {
			
		// Twelve bytes for the three header ints, four per entry of the three int arrays, eight
		// per signature value; each identifier adds a two-byte length prefix plus its bytes. With
		// 3 leaves, 2 nodes and vecSize 4 that is 12+24+64 = 100 before identifiers. timed is not
		// stored.
		int size = 12 + nodeCount * 3 * 4 + nodeCount * vecSize * 8;
		for (int i = 0; i < leavesCount; i ++){
			size += identifiers[i].getBytes().length + 2;
		}
		
		ByteBuffer bb = ByteBuffer.allocate(size);
		
		bb.putInt(leavesCount);
		bb.putInt(vecSize);
		bb.putInt(nodeCount);
		
		for (int i = 0; i < nodeCount; i++)
			bb.putInt(numChildren[i]);
		
		for (int i = 0; i < nodeCount; i++)
			bb.putInt(child1[i]);
		
		for (int i = 0; i < nodeCount; i++)
			bb.putInt(child2[i]);
		
		for(int i = 0; i < nodeCount; i++){
			for(int j = 0; j < vecSize; j++)
				bb.putDouble(signatures[i][j]);
		}
		
		for (int i = 0; i < leavesCount; i++){
			// The length goes in as a short, which the byte[] constructor reads back unsigned, up
			// to 65535.
			bb.putShort((short)identifiers[i].getBytes().length);
			bb.put(identifiers[i].getBytes());
		}
		
		return bb.array();
	}
	
	// constructor from byte array for both leaf and internal nodes	
	public ClusterTree(byte[] bytes) {
		
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		
		timed 		= false;
		
		leavesCount 	= bb.getInt();
		vecSize			= bb.getInt();
		nodeCount		= bb.getInt();
				
		// Read numChildren
		numChildren = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			numChildren[i] = bb.getInt();
		
		// Read child1
		child1 = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			child1[i] = bb.getInt();
		
		// Read child2
		child2 = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++)
			child2[i] = bb.getInt();
		
		// Read signatures
		signatures = new double[nodeCount][vecSize];
		for(int i = 0; i < nodeCount; i++)
			for(int j = 0; j < vecSize; j++)
				signatures[i][j] = bb.getDouble();
		
		identifiers = new String[leavesCount];
		int size;
		// The length prefix is read unsigned, so the buffer takes any length that it can state.
		byte[] ident_buffer = new byte[65535];
		for(int i = 0; i < leavesCount; i++){
			size = bb.getShort() & 0xFFFF;
			bb.get(ident_buffer, 0, size);
			// Encoding and decoding both use the platform default charset, so bytes are only read
			// correctly with the same charset.
			identifiers[i] = new String(ident_buffer, 0, size);
		}
	}
	
	/**
	 * Preallocates arrays for up to max_num_of_signatures leaves and one fewer internal node;
	 * leavesCount and nodeCount stay 0.
	 */
	public ClusterTree(int max_num_of_signatures, int vec_size) {
						
		vecSize		= vec_size;
		timed		= false;
		
		numChildren = new int[max_num_of_signatures - 1];
		child1 		= new int[max_num_of_signatures - 1];
		child2		= new int[max_num_of_signatures - 1];
		signatures	= new double[max_num_of_signatures - 1][vec_size];
		identifiers	= new String[max_num_of_signatures];
	}
	
	@Override
	public String toString(){
		String ans = "";
		ans += "=======================================================\n";
		
		ans += "LEAVES COUNT: " + leavesCount + "\n";
		ans += "INTERNAL NODES COUNT: " + nodeCount + "\n";
		ans += "VEC SIZE: " + vecSize + "\n";
		
		ans += "NUM OF CHILDREN: ";
		for(int i = 0; i < nodeCount; i++)
			ans += numChildren[i] + " ";
		ans += "\n";
		
		ans += "CHILD1: ";
		for(int i = 0; i < nodeCount; i++)
			ans += child1[i] + " ";
		ans += "\n";
		
		ans += "CHILD2: ";
		for(int i = 0; i < nodeCount; i++)
			ans += child2[i] + " ";
		ans += "\n";
		
		ans += "AVERAGE SIGNATURES:\n";
		for(int i = 0; i < nodeCount; i++){
			ans += i + ": ";
			for(int j = 0; j < vecSize; j++)
				ans += signatures[i][j] + " ";
			ans += "\n";
		}
		
		ans += "IDENTIFIERS: ";
		for(int i = 0; i < leavesCount; i++)
			ans += identifiers[i] + " ";
		ans += "\n";
		
		ans += "=======================================================";
		
		
		return ans;
	}
	
	// nonrecursive
	private int fillIdentifiers_iter(ArrayList<String> ids, int nodeIndex, int lastIndexFilled){
		
		// Used as a stack at index 0, giving the same depth-first order as the recursive
		// fillIdentifiers.
		ArrayList<Integer> nodes = new ArrayList<Integer>();
		nodes.add(nodeIndex);
		
		while (!nodes.isEmpty()) {

			int current_node = nodes.remove(0);
			if (current_node < 0) {
				lastIndexFilled++;
				identifiers[lastIndexFilled] = ids.get(-current_node - 1);
			} else {
				// child2 is pushed first so child1 ends up on top and is visited first.
				nodes.add(0, child2[current_node]);
				nodes.add(0, child1[current_node]);
			}
		}
		return lastIndexFilled;
	}

	private void fillIdentifiers(ArrayList<String> ids){
		// fill in identifiers array
		int count = fillIdentifiers_iter(ids, nodeCount - 1, -1);

		// count is the last filled index, so a full fill ends at leavesCount-1.
		if(count != leavesCount - 1)
			System.out.println("============================ ERROR: filled " + (count + 1) + " identifiers instead of " + leavesCount + "!!!!!! ============================");
	}

	/**
	 * Returns the last identifiers index filled; an empty subtree cannot occur since every node
	 * has two children.
	 */
	private int fillIdentifiers(ArrayList<String> ids, int nodeIndex, int lastIndexFilled){
		
		// base case
		if(nodeIndex < 0){	// leaf node: children are represented with negative numbers
			lastIndexFilled++;
			identifiers[lastIndexFilled] = ids.get(-nodeIndex - 1);
			return lastIndexFilled;
		}
		//---------
		
		int 	lfi;		
		lfi = fillIdentifiers(ids, child1[nodeIndex], lastIndexFilled);
		lfi = fillIdentifiers(ids, child2[nodeIndex], lfi);
		return lfi;
	}
	
	/**
	 * Squared Euclidean distance, enough for choosing the nearer of two children; -1 on a null
	 * input.
	 */
	private double dist(List<Double> s1, double[] s2){

		double dist = 0;

		if(s1 == null || s2 == null){
			return -1;
		}
		
		for (int i = 0; i < vecSize; i++){
			dist += Math.pow(s1.get(i) - s2[i], 2);
		}
		
		return dist;
	}

	public ArrayList<String> getSimilarCluster(List<Double> sig) {
		return getSimilarCluster(sig, 3.0);
	}

	public ArrayList<String> getSimilarCluster(List<Double> sig, double percent){
		// With the default 3.0 and 1000 leaves this asks for int(0.03*1000) = 30 identifiers.
		int clusterSize = (int)(percent / 100 * leavesCount);
		return getSimilarCluster(sig, clusterSize);
	}
	
	/**
	 * Walks down from the root while the current node has at least clusterSize leaves. offset is
	 * the start of the current node's run in identifiers. A leaf sibling is added to the answer as
	 * the walk passes it, so results include those leaves plus all leaves of the node where the
	 * walk stops. An empty tree returns an empty list.
	 */
	public ArrayList<String> getSimilarCluster(List<Double> sig, int clusterSize){	

		ArrayList<String> ans = new ArrayList<String>();
		int 	currIndex = nodeCount - 1;
		int offset = 0;
		int numChildren = 0;
		
		while (currIndex >= 0) {
			numChildren = this.numChildren[currIndex];
			if (numChildren < clusterSize)
				break;

			int c1 = child1[currIndex];
			int c2 = child2[currIndex];

			if (c1 < 0 && c2 < 0) { // if both are leaves
				break;
			} else if (c1 < 0) { // if only c1 is a leaf
				// child1's leaf is the first entry of the run, so the run of c2 starts one later.
				ans.add(identifiers[offset]);
				offset++;
				currIndex = c2;
			} else { // c1 is not a leaf
				
				int nc1 = this.numChildren[c1];
				
				if(c2 < 0){ // the other is a leaf
					// c2's leaf sits right after c1's run of nc1 entries; descending into c1
					// leaves offset unchanged.
					ans.add(identifiers[offset + nc1]);
					currIndex = c1;
				}
				else{
					double d1 = dist(sig, signatures[c1]);
					double d2 = dist(sig, signatures[c2]);
					if (d1 <= d2) {
						currIndex = c1;
					} else {
						// Skipping c1's run moves the start to c2's run.
						offset += nc1;
						currIndex = c2;
					}
				}
			}
		}
		
		// if stopped at an internal node with number of children large enough, add all of its children to the list
		for(int i = 0; i < numChildren; i++){
			// numChildren holds the leaf count of the node where the loop stopped; when it stopped
			// at a node over two leaves, both are added here.
			ans.add(identifiers[offset + i]);
		}
		return ans;
	}
	
	/**
	 * Same descent, but it also stops when the nearer child has fewer leaves than amountToSearch
	 * or clusterSize/4.
	 */
	@SuppressWarnings("unused")
	private ArrayList<String> getSimilarCluster_old(List<Double> sig, int clusterSize, int amountToSearch) {

		ArrayList<String> ans = new ArrayList<String>();
		int 	currIndex 	= nodeCount - 1;
		int offset = 0;
		int numChildren = 0;
		
		while (currIndex >= 0) {
			numChildren = this.numChildren[currIndex];
			if (numChildren < clusterSize)
				break;

			int c1 = child1[currIndex];
			int c2 = child2[currIndex];

			if (c1 < 0 && c2 < 0) { // if both are leaves
				break;
			} else if (c1 < 0) { // if only c1 is a leaf
				ans.add(identifiers[offset]);
				offset++;
				currIndex = c2;
			} else { // c1 is not a leaf
				
				int nc1 = this.numChildren[c1];
				
				if(c2 < 0){ // the other is a leaf
					ans.add(identifiers[offset + nc1]);
					currIndex = c1;
				}
				else{
					int nc2 = this.numChildren[c2];
					
					double d1 = dist(sig, signatures[c1]);
					double d2 = dist(sig, signatures[c2]);
					
					if (d1 <= d2 && nc1 >= amountToSearch && nc1 >= clusterSize/4) {
						currIndex = c1;
					} else if (d2 < d1 && nc2 >= amountToSearch && nc2 >= clusterSize/4) {
						offset += nc1;
						currIndex = c2;
					} else {
						break;
					}
				}
			}
		}
		
		// if stopped at an internal node with number of children large enough, add all of its children to the list
		for(int i = 0; i < numChildren; i++){
			ans.add(identifiers[offset + i]);
		}
		return ans;
	}
	
	/**
	 * Only build reads this flag, to print timings.
	 */
	public void enableTimeReports(){
		timed = true;
	}
	
	public void disableTimeReports(){
		timed = false;
	}
	
}
