/*
 * Holds a binary cluster tree in parallel arrays and answers nearest-cluster queries against it.
 * Internal nodes are numbered 0 to nodeCount-1 with the root last, a child value below zero names
 * a leaf, and each node keeps its leaf count and the mean signature of its leaves. build turns
 * complete-linkage dendrogram steps into these arrays, then lays leaves out depth-first, child1
 * before child2, so each subtree's leaves fill one contiguous run. getSimilarCluster relies on
 * that run layout while descending toward a query. The arrays travel as a headerless big-endian
 * byte layout or through Externalizable.
 */
package edu.illinois.ncsa.clustering;

import edu.cylefen.handwriting.WordSpotting;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import kgm.image.ImageUtility;
import kgm.utility.Pair;

//to use this class you need to read the file in a byte array and build the object using constructor ClusterTreeExpanded(byte bytes[]) from byte array
public class ClusterTreeExpanded implements Externalizable {

    /**
     * Written first by writeExternal and checked by readExternal; the byte-buffer layout carries
     * no such marker.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Rebuilds a tree from the given bytes via ClusterTree, attaches each leaf's original
     * signature from sigs by matching ids, and returns the result in the get() byte layout.
     */
    public static byte[] convert(byte bt[], ArrayList<List<Double>> sigs, ArrayList<String> ids) {
        ClusterTreeExpanded cte = new ClusterTreeExpanded(bt, sigs, ids);
        return cte.get();
    }

    /**
     * Gates the timing printouts in build; fill and the byte-array constructor reset it to false.
     */
    public boolean timed = true;
    public int leavesCount, vecSize;
    public int nodeCount;
    /**
     * Leaf count under each internal node, indexed like child1, child2 and signatures.
     */
    public int[] numChildren;
    /**
     * A value of zero or more is an internal node index; a value v below zero is the leaf at input
     * position -v-1, so -1 is sigs/ids entry 0, not identifiers slot 0.
     */
    public int[] child1;
    public int[] child2;
    /**
     * Mean signature of the leaves under each internal node, nodeCount rows of vecSize values.
     */
    public double[][] signatures;
    /**
     * Leaf names in tree order as laid out by build, not input order, so a subtree's leaves sit
     * side by side.
     */
    public String[] identifiers;
    /**
     * Row i belongs to identifiers[i] and keeps that leaf's own signature rather than a cluster
     * mean.
     */
    public double[][] original_signatures;

    public ClusterTreeExpanded(byte bt[], ArrayList<List<Double>> sigs, ArrayList<String> ids) {
        this(new ClusterTree(bt), sigs, ids);
    }

    /**
     * Copies the tree arrays so this object does not share them with ct, then fills
     * original_signatures by finding each identifier in ids and taking the sigs entry at that
     * position. An identifier missing from ids gives index -1 and sigs.get throws; with duplicate
     * ids the first match wins. Each sigs entry must hold at least vecSize values.
     */
    public ClusterTreeExpanded(ClusterTree ct, ArrayList<List<Double>> sigs, ArrayList<String> ids) {

        timed = ct.timed;
        leavesCount = ct.leavesCount;
        vecSize = ct.vecSize;
        nodeCount = ct.nodeCount;

        numChildren = ct.numChildren.clone();
        child1 = ct.child1.clone();
        child2 = ct.child2.clone();

        // Copies only the first vecSize columns of each row of ct.signatures.
        signatures = new double[nodeCount][vecSize];
        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                signatures[i][j] = ct.signatures[i][j];

        identifiers = new String[leavesCount];
        for (int i = 0; i < leavesCount; i++)
            identifiers[i] = ct.identifiers[i];

        original_signatures = new double[leavesCount][vecSize];
        for (int i = 0; i < identifiers.length; i++) {
            // indexOf is a linear scan, so this loop costs leavesCount times ids.size()
            // comparisons.
            int index = ids.indexOf(identifiers[i]);
            List<Double> os = sigs.get(index);
            for (int j = 0; j < vecSize; j++)
                original_signatures[i][j] = os.get(j).doubleValue();
        }
    }

    /**
     * Times two steps for one query image: 100 cluster lookups on trees read from randomly
     * numbered files under ./tmp, then grouping every returned leaf in a TreeMap keyed by its L1
     * distance to the query, where leaves at equal distance share one list.
     */
    public static void main(String[] args) {

        List<Double> list = new ArrayList<Double>();
        int[][] image_int = ImageUtility.load("/home/sampleuser/Census/Data/1930/ChampaignCounty/Transcribed_Cells/11/0200.png");
        double[] signature_double = WordSpotting.getSignature_Rath04(ImageUtility.argb2g(image_int), image_int[0].length, image_int.length);
        for (double d : signature_double)
            list.add(d);

        Random ran = new Random();

        ArrayList<Pair<String, double[]>> ans = new ArrayList<Pair<String, double[]>>();

        long t_search = System.currentTimeMillis();
        // ran.nextInt(9999) yields 0 to 9998; each file must be in the saveToByteBuffer layout, or
        // fill ends the process.
        for (int j = 0; j < 100; j++) {
            String path = "./tmp/" + ran.nextInt(9999);
            ClusterTreeExpanded cte = new ClusterTreeExpanded();
            cte.fill(path);
            ans.addAll(cte.getSimilarCluster(list));
        }
        long t_search_2 = System.currentTimeMillis();
        System.out.println("Time searching in clusters: " + ((t_search_2 - t_search) / 1000.0));

        System.out.println(ans.size());

        TreeMap<Double, ArrayList<Pair<String, double[]>>> tm = new TreeMap<Double, ArrayList<Pair<String, double[]>>>();
        for (Pair<String, double[]> p : ans) {
            double dist = distance(list, p.second);
            if (tm.get(dist) == null)
                tm.put(dist, new ArrayList<Pair<String, double[]>>());
            tm.get(dist).add(p);
        }
        long t_search_3 = System.currentTimeMillis();
        System.out.println("Time in linear search: " + ((t_search_3 - t_search_2) / 1000.0));
    }

    /**
     * Sum of absolute differences over a's length; b must be at least that long. Example: a=[1,2],
     * b=[3,0] gives 2+2=4.
     */
    private static double distance(List<Double> a, double[] b) {
        double d = 0;
        for (int i = 0; i < a.size(); i++)
            d += Math.abs(a.get(i).doubleValue() - b[i]);
        return d;
    }

    /**
     * Writes the id, the timed flag and the three counts, then the arrays in the same order as the
     * byte layout, but identifiers go through writeUTF with its own length prefix rather than the
     * raw-bytes prefix used by get.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeBoolean(timed);
        out.writeInt(leavesCount);
        out.writeInt(vecSize);
        out.writeInt(nodeCount);
        for (int i = 0; i < nodeCount; i++)
            out.writeInt(numChildren[i]);

        for (int i = 0; i < nodeCount; i++)
            out.writeInt(child1[i]);

        for (int i = 0; i < nodeCount; i++)
            out.writeInt(child2[i]);

        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                out.writeDouble(signatures[i][j]);

        for (int i = 0; i < leavesCount; i++)
            out.writeUTF(identifiers[i]);

        for (int i = 0; i < leavesCount; i++)
            for (int j = 0; j < vecSize; j++)
                out.writeDouble(original_signatures[i][j]);

    }

    /**
     * Must mirror writeExternal field by field. On an id mismatch it prints and returns early,
     * leaving the fields as they were and the rest of the stream unread.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long v = in.readLong();
        if (v != serialVersionUID) {
            System.out.println("ERROR: THE OBJECT BEING DESERIALIZED HAS A DIFFERENT VERSION ID");
            return;
        }
        timed = in.readBoolean();
        leavesCount = in.readInt();
        vecSize = in.readInt();
        nodeCount = in.readInt();

        numChildren = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            numChildren[i] = in.readInt();

        child1 = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            child1[i] = in.readInt();

        child2 = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            child2[i] = in.readInt();

        signatures = new double[nodeCount][vecSize];
        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                signatures[i][j] = in.readDouble();

        identifiers = new String[leavesCount];
        for (int i = 0; i < leavesCount; i++)
            identifiers[i] = in.readUTF();

        original_signatures = new double[leavesCount][vecSize];
        for (int i = 0; i < leavesCount; i++)
            for (int j = 0; j < vecSize; j++)
                original_signatures[i][j] = in.readDouble();
    }

    /**
     * Enables the "time reports" about the clock time taken for the different phases (clustering, dendogram building, etc.)
     */
    public void enableTimeReports() {
        timed = true;
    }

    /**
     * Disables the "time reports" about the clock time taken for the different phases (clustering, dendogram building, etc.)
     */
    public void disableTimeReports() {
        timed = false;
    }

    /**
     * Public no-argument constructor, which Externalizable needs to recreate the object before
     * readExternal; main also uses it before fill.
     */
    public ClusterTreeExpanded()
    {
    }

    /**
     * Builds the tree from parallel lists where ids.get(i) names sigs.get(i). Null or
     * size-mismatched lists end the process, an empty sigs throws on get(0), and every signature
     * is taken to have the length of the first.
     */
    public void build(ArrayList<List<Double>> sigs, ArrayList<String> ids) {

        if (sigs == null || ids == null) {
            System.out.println("First and second ArrayLists cannot be null");
            System.exit(1);
        }
        if (sigs.size() != ids.size()) {
            System.out.println("First and second ArrayLists must be of same size!");
            System.exit(1);
        }

        int i;
        leavesCount = sigs.size();
        vecSize = sigs.get(0).size();
        identifiers = new String[leavesCount];
        original_signatures = new double[leavesCount][vecSize];

        long t = 0;

        //Generate the dendogram
        if (timed)
            t = System.currentTimeMillis();

        if (timed)
            t = System.currentTimeMillis();
        System.out.println(sigs.size());
        // Each dendrogram step is a pair of cluster ids merged at that step; leaves start as
        // clusters 0 to leavesCount-1.
        CompleteLinkageClustering hac = new CompleteLinkageClustering(sigs);
        ArrayList<int[]> steps = hac.buildDendogram();
        if (timed)
            System.out.println("TIME BUILDING DENDOGRAM: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");

        // ============= build the cluster tree
        if (timed)
            t = System.currentTimeMillis();
        int[] m;
        int i1, i2, steps_size = steps.size();
        nodeCount = steps_size;
        signatures = new double[nodeCount][vecSize];
        numChildren = new int[nodeCount];
        child1 = new int[nodeCount];
        child2 = new int[nodeCount];
        // Maps each live cluster id to its node reference: leaf cluster i starts as -i-1, and a
        // merged cluster points at its internal node index. The capacity is set ahead from the
        // step count.
        HashMap<Integer, Integer> clusterToIndex = new HashMap<Integer, Integer>((int) (steps_size / 0.7));
        for (i = 0; i < leavesCount; i++)
            clusterToIndex.put(i, -i - 1);
        int lastIndex = -1;
        // Example with three leaves and steps (0,1) then (2,1): the first makes node 0 from -1 and
        // -2 with 2 leaves and files it under cluster 1; the second makes node 1 from -3 and 0
        // with 3 leaves, the root at nodeCount-1.
        for (i = 0; i < steps_size; i++) {
            m = steps.get(i);
            // Removing both ids keeps a merged cluster from being used again; an id not in the map
            // yields null, and unboxing it to int throws.
            i1 = clusterToIndex.remove(m[0]); //get and remove - not interested in anymore
            i2 = clusterToIndex.remove(m[1]); //get and remove - not interested in anymore

            lastIndex++;
            child1[lastIndex] = i1;
            child2[lastIndex] = i2;

            double signature1[], signature2[];
            int n1, n2;
            // A non-negative reference is a node built in an earlier step, so its count and mean
            // are already final.
            if (i1 >= 0) {
                n1 = numChildren[i1];
                signature1 = signatures[i1];
            }
            else {
                n1 = 1;
                signature1 = HelperFuncs.toArray(sigs.get(-i1 - 1));
            }
            if (i2 >= 0) {
                n2 = numChildren[i2];
                signature2 = signatures[i2];
            }
            else {
                n2 = 1;
                signature2 = HelperFuncs.toArray(sigs.get(-i2 - 1));
            }
            numChildren[lastIndex] = n1 + n2;
            for (int k = 0; k < vecSize; k++)
                signatures[lastIndex][k] = ((signature1[k] * n1) + (signature2[k] * n2)) / (n1 + n2);
            // The merged cluster lives on under id m[1], so a later step naming m[1] finds this
            // node.
            clusterToIndex.put(m[1], lastIndex); //use the second cluster from the pair (to keep consistent with the table produced by the clustering)
        }
        // A full merge leaves one live cluster, the root; more entries mean the steps never joined
        // everything.
        if (clusterToIndex.keySet().size() != 1)
            System.out.println("Problem during clustering - there should be only one node left");

        //Fill the leaves
        fillIdentifiers(ids, sigs);

        if (timed)
            System.out.println("TIME BUILDING TREE: " + ((System.currentTimeMillis() - t) / 1000.0) + " s");
    }

    /**
     * Writes the get() layout to path, replacing any file there. The size is summed up front
     * because the buffer is fixed: 12 header bytes, 12 per node for the three int arrays, 8 per
     * signature value, and each identifier's bytes plus 2. Example: 3 leaves, vecSize 2, nodeCount
     * 2, identifiers a, bb, c gives 12+24+32+10+48 = 126. A write failure ends the process.
     */
    public void saveToByteBuffer(String path) {

        int size = 4 + 4 + 4;

        size += 3 * nodeCount * 4;
        size += nodeCount * vecSize * 8;

        for (int i = 0; i < leavesCount; i++)
            size += identifiers[i].getBytes().length + 2;

        size += leavesCount * vecSize * 8;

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

        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                bb.putDouble(signatures[i][j]);

        for (int i = 0; i < leavesCount; i++) {
            // The 2-byte length prefix limits identifiers to 65535 encoded bytes.
            bb.putShort((short) identifiers[i].getBytes().length);
            bb.put(identifiers[i].getBytes());
        }

        for (int i = 0; i < leavesCount; i++)
            for (int j = 0; j < vecSize; j++) {

                bb.putDouble(original_signatures[i][j]);
            }

        try {
            FileOutputStream fout = new FileOutputStream(path);
            FileChannel fc = fout.getChannel();
            // flip sets the limit to the bytes put and the position to zero, so the channel writes
            // exactly those bytes.
            bb.flip();
            fc.write(bb);
            fc.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Same layout and size sum as saveToByteBuffer, returned as the buffer's backing array, which
     * the sum fills exactly. Identifier bytes use the platform default charset, as does decoding
     * in the byte-array constructor and fill.
     */
    public byte[] get() {

        int size = 4 + 4 + 4;

        size += 3 * nodeCount * 4;
        size += nodeCount * vecSize * 8;

        for (int i = 0; i < leavesCount; i++)
            size += identifiers[i].getBytes().length + 2;

        size += leavesCount * vecSize * 8;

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

        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                bb.putDouble(signatures[i][j]);

        for (int i = 0; i < leavesCount; i++) {
            bb.putShort((short) identifiers[i].getBytes().length);
            bb.put(identifiers[i].getBytes());
        }

        for (int i = 0; i < leavesCount; i++)
            for (int j = 0; j < vecSize; j++) {

                bb.putDouble(original_signatures[i][j]);
            }

        return bb.array();
    }

    /**
     * Reads the get() layout in the same field order; an array that is too short makes a
     * ByteBuffer get throw. Timing reports are turned off.
     */
    public ClusterTreeExpanded(byte[] bytes)
    {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        timed = false;
        leavesCount = bb.getInt();
        vecSize = bb.getInt();
        nodeCount = bb.getInt();

        numChildren = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            numChildren[i] = bb.getInt();

        child1 = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            child1[i] = bb.getInt();

        child2 = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++)
            child2[i] = bb.getInt();

        signatures = new double[nodeCount][vecSize];
        for (int i = 0; i < nodeCount; i++)
            for (int j = 0; j < vecSize; j++)
                signatures[i][j] = bb.getDouble();

        identifiers = new String[leavesCount];
        // The length prefix is read unsigned, so the buffer takes any length that it can state.
        byte[] str = new byte[65535];
        for (int i = 0; i < leavesCount; i++) {
            int size = bb.getShort() & 0xFFFF;
            bb.get(str, 0, size);
            identifiers[i] = new String(str, 0, size);
        }

        original_signatures = new double[leavesCount][vecSize];
        for (int i = 0; i < leavesCount; i++)
            for (int j = 0; j < vecSize; j++)
                original_signatures[i][j] = bb.getDouble();
    }

    /**
     * Loads the saveToByteBuffer layout from path by memory-mapping the file read-only, then
     * parses it exactly as the byte-array constructor does. The size is cast to int, so the file
     * must fit one mapping; any failure prints the trace and ends the process.
     */
    public void fill(String path) {
        try {

            FileInputStream fis = new FileInputStream(path);
            FileChannel fc = fis.getChannel();
            int sz = (int) fc.size();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

            timed = false;
            leavesCount = bb.getInt();
            vecSize = bb.getInt();
            nodeCount = bb.getInt();

            numChildren = new int[nodeCount];
            for (int i = 0; i < nodeCount; i++)
                numChildren[i] = bb.getInt();

            child1 = new int[nodeCount];
            for (int i = 0; i < nodeCount; i++)
                child1[i] = bb.getInt();

            child2 = new int[nodeCount];
            for (int i = 0; i < nodeCount; i++)
                child2[i] = bb.getInt();

            signatures = new double[nodeCount][vecSize];
            for (int i = 0; i < nodeCount; i++)
                for (int j = 0; j < vecSize; j++)
                    signatures[i][j] = bb.getDouble();

            identifiers = new String[leavesCount];
            byte[] str = new byte[65535];
            for (int i = 0; i < leavesCount; i++) {
                int size = bb.getShort() & 0xFFFF;
                bb.get(str, 0, size);
                identifiers[i] = new String(str, 0, size);
            }

            original_signatures = new double[leavesCount][vecSize];
            for (int i = 0; i < leavesCount; i++)
                for (int j = 0; j < vecSize; j++)
                    original_signatures[i][j] = bb.getDouble();
            fc.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Dumps every array as text for inspection; the internal node count shown is nodeCount.
     */
    @Override
    public String toString() {
        String ans = "=======================================================\n";

        ans += "LEAVES COUNT: " + leavesCount + "\n";
        ans += "INTERNAL NODES COUNT: " + nodeCount + "\n";
        ans += "VEC SIZE: " + vecSize + "\n";

        ans += "NUM OF CHILDREN: ";
        for (int i = 0; i < nodeCount; i++)
            ans += numChildren[i] + " ";
        ans += "\n";

        ans += "CHILD1: ";
        for (int i = 0; i < nodeCount; i++)
            ans += child1[i] + " ";
        ans += "\n";

        ans += "CHILD2: ";
        for (int i = 0; i < nodeCount; i++)
            ans += child2[i] + " ";
        ans += "\n";

        ans += "AVERAGE SIGNATURES:\n";
        for (int i = 0; i < nodeCount; i++) {
            ans += i + ": ";
            for (int j = 0; j < vecSize; j++)
                ans += signatures[i][j] + " ";
            ans += "\n";
        }

        ans += "IDENTIFIERS: ";
        for (int i = 0; i < leavesCount; i++)
            ans += identifiers[i] + " ";
        ans += "\n";

        ans += "ORIGINAL SIGNATURES\n";
        for (int i = 0; i < leavesCount; i++) {
            ans += i + ": ";
            for (int j = 0; j < vecSize; j++)
                ans += original_signatures[i][j] + " ";
            ans += "\n";
        }
        ans += "=======================================================";

        return ans;
    }

    //nodeIndex is the root of the tree in which we fill the identifiers
    private int fillIdentifiers_iter(ArrayList<List<Double>> sigs, ArrayList<String> ids, int nodeIndex, int lastIndexFilled) {
        // Walks the subtree depth-first with the list front as a stack: pushing child2 then child1
        // at index 0 makes child1 pop first, so leaves come out in the same order as the recursive
        // overload. Each leaf -v-1 takes the next slot for its id and signature, and the last slot
        // used is returned.
        ArrayList<Integer> nodes = new ArrayList<Integer>();
        nodes.add(nodeIndex);
        int current_node;

        while (!nodes.isEmpty()) {
            // remove(0) pops the front, the top of the stack.
            current_node = nodes.remove(0);
            if (current_node < 0) {
                lastIndexFilled++;
                identifiers[lastIndexFilled] = ids.get(-current_node - 1);
                List<Double> list = sigs.get(-current_node - 1);
                for (int i = 0; i < list.size(); i++)
                    original_signatures[lastIndexFilled][i] = list.get(i).doubleValue();
            }
            else {
                nodes.add(0, child2[current_node]);
                nodes.add(0, child1[current_node]);
            }
        }
        return lastIndexFilled;
    }

    /**
     * Starts at the root, the last node built, with -1 meaning no slot filled yet; a complete walk
     * ends at slot leavesCount-1.
     */
    private void fillIdentifiers(ArrayList<String> ids, ArrayList<List<Double>> sigs) {
        int count = fillIdentifiers_iter(sigs, ids, nodeCount - 1, -1);
        if (count != leavesCount - 1)
            System.out.println("============================ ERROR: filled " + (count + 1) + " identifiers instead of " + leavesCount + "!!!!!! ============================");
    }

    /**
     * Recursive form of the same walk: the child1 subtree fills slots first and passes its last
     * slot on to child2. A chain-like tree recurses once per level.
     */
    private int fillIdentifiers(ArrayList<List<Double>> sigs, ArrayList<String> ids, int nodeIndex, int lastIndexFilled) {
        if (nodeIndex < 0) {
            lastIndexFilled++;
            identifiers[lastIndexFilled] = ids.get(-nodeIndex - 1);
            List<Double> list = sigs.get(-nodeIndex - 1);
            for (int i = 0; i < list.size(); i++)
                original_signatures[lastIndexFilled][i] = list.get(i).doubleValue();
            return lastIndexFilled;
        }
        int lfi = fillIdentifiers(sigs, ids, child1[nodeIndex], lastIndexFilled);
        lfi = fillIdentifiers(sigs, ids, child2[nodeIndex], lfi);
        return lfi;
    }

    /**
     * Counts internal nodes on the longest root-to-leaf path; a leaf reference counts 0, so a node
     * with two leaf children has height 1.
     */
    private int getHeight(int nodeIndex) {
        if (nodeIndex < 0)
            return 0;
        return 1 + Math.max(getHeight(child1[nodeIndex]), getHeight(child2[nodeIndex]));
    }

    /**
     * With nodeCount 0 the root index is -1 and the height is 0.
     */
    public int getHeight() {
        return getHeight(nodeCount - 1);
    }

    /**
     * Squared Euclidean distance over the first vecSize values; skipping the square root leaves
     * comparisons unchanged. Returns -1 when either side is null.
     */
    private double dist(List<Double> s1, double s2[]) {
        double dist = 0;

        if (s1 == null || s2 == null)
            return -1;

        for (int i = 0; i < vecSize; i++)
            dist += Math.pow(s1.get(i).doubleValue() - s2[i], 2);

        return dist;
    }

    public ArrayList<Pair<String, double[]>> getSimilarCluster(List<Double> sig) {
        return getSimilarCluster(sig, 3.0); //default to 3%
    }

    public ArrayList<Pair<String, double[]>> getSimilarCluster(List<Double> sig, double percent) {
        // Truncates toward zero: 3% of 1000 leaves is 30, but 3% of 20 is 0.6, giving 0, and then
        // no size limit stops the descent.
        int clusterSize = (int) ((percent / 100.0) * leavesCount);
        return getSimilarCluster(sig, clusterSize);
    }

    /**
     * Descends from the root toward the child whose mean signature is nearer sig, returning the
     * leaves of the first node with fewer than clusterSize leaves plus each leaf met as a direct
     * child on the way down. offset tracks where the current node's leaf run starts, relying on
     * child1's leaves preceding child2's. Each returned signature is a clone of its row.
     */
    public ArrayList<Pair<String, double[]>> getSimilarCluster(List<Double> sig, int clusterSize) {


        ArrayList<Pair<String, double[]>> ans = new ArrayList<Pair<String, double[]>>();

        // used for traversing the tree
        int currIndex = nodeCount - 1;

        // how many nodes to skip until we reach the current cluster
        int offset = 0;

        // how many nodes does the current cluster have
        int numChildren = 0;

        // The loop ends only by break, because each one-leaf branch moves to an internal node;
        // with nodeCount 0 it never runs and the result is empty.
        while (currIndex >= 0) {
            numChildren = this.numChildren[currIndex];

            // if the current cluster has less nodes than the pre-specified amount, exit
            if (numChildren < clusterSize) break;

            // get the current's children
            int c1 = child1[currIndex];
            // When both children are leaves the loop breaks with numChildren at 2, and the final
            // loop adds both.
            int c2 = child2[currIndex];

            // if both are leaves, exit
            if (c1 < 0 && c2 < 0) break;

            // if c1 is a leaf, append it to ans
            if (c1 < 0) {
                // A leaf child1 is the first leaf of the run; it is kept, and the walk goes into
                // child2 whatever its distance, so offset steps past it.
                ans.add(new Pair<String, double[]>(identifiers[offset], original_signatures[offset].clone()));

                offset++;
                currIndex = c2;
                continue;
            }
            int nc1 = this.numChildren[c1];

            // same for c2
            if (c2 < 0) {
                // A leaf child2 sits right after child1's nc1 leaves; offset stays put because the
                // walk goes into child1.
                ans.add(new Pair<String, double[]>(identifiers[offset + nc1], original_signatures[offset + nc1].clone()));
                currIndex = c1;
                continue;
            }

            double d1 = dist(sig, signatures[c1]);
            double d2 = dist(sig, signatures[c2]);

            // Ties go to child1. Moving into child2 skips child1's leaves: for a node with 10
            // leaves whose child1 holds 6, offset grows by 6 and child2's leaves are slots
            // offset+6 to offset+9.
            if (d1 <= d2) {
                currIndex = c1;
            }
            else {
                offset += nc1;
                currIndex = c2;
            }
        }

        // once either we have exited, or we have run into a numChildren < clusterSize, just go through its leaves
        for (int i = 0; i < numChildren; i++) {
            // numChildren still holds the count of the node where the loop stopped, so this adds
            // that node's whole leaf run.
            ans.add(new Pair<String, double[]>(identifiers[offset + i], original_signatures[offset + i].clone()));
        }
        return ans;
    }

    /**
     * Variant returning identifiers only that also stops at the current node when the nearer child
     * has fewer than amountToSearch leaves or fewer than clusterSize/4, instead of trying the
     * farther child.
     */
    private ArrayList<String> getSimilarCluster_old(List<Double> sig, int clusterSize, int amountToSearch) {


        ArrayList<String> ans = new ArrayList<String>();

        // used for traversing the tree
        int currIndex = nodeCount - 1;

        // how many nodes to skip until we reach the current cluster
        int offset = 0;

        // how many nodes does the current cluster have
        int numChildren = 0;

        while (currIndex >= 0) {
            numChildren = this.numChildren[currIndex];

            // if the current cluster has less nodes than the pre-specified amount, exit
            if (numChildren < clusterSize) break;

            // get the current's children
            int c1 = child1[currIndex];
            int c2 = child2[currIndex];

            // if both are leaves, exit
            if (c1 < 0 && c2 < 0) break;

            // if c1 is a leaf, append it to ans
            if (c1 < 0) {
                ans.add(identifiers[offset]);

                offset++;
                currIndex = c2;
                continue;
            }
            int nc1 = this.numChildren[c1];

            // same for c2
            if (c2 < 0) {
                ans.add(identifiers[offset + nc1]);
                currIndex = c1;
                continue;
            }

            int nc2 = this.numChildren[c2];

            double d1 = dist(sig, signatures[c1]);
            double d2 = dist(sig, signatures[c2]);

            // clusterSize/4 is integer division, so clusterSize 10 gives a floor of 2. If d1 <= d2
            // but child1 fails a floor, the second test needs d2 < d1 and also fails, so the loop
            // stops and returns the current node's leaves.
            if (d1 <= d2 && nc1 >= amountToSearch && nc1 >= clusterSize / 4) {
                currIndex = c1;
            }
            else if (d2 < d1 && nc2 >= amountToSearch && nc2 >= clusterSize / 4) {
                offset += nc1;
                currIndex = c2;
            }
            else {
                break;
            }
        }

        // once either we have exited, or we have run into a numChildren < clusterSize, just go through its leaves
        for (int i = 0; i < numChildren; i++) {
            ans.add(identifiers[offset + i]);
        }
        return ans;
    }
}
