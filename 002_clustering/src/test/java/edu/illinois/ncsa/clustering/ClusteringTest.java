/*
 * Exercises the clustering classes on five one-value signatures whose complete-linkage tree is
 * worked out by hand: the merge steps of both linkage classes, the printed distance matrix,
 * building, byte and serialized round trips and similarity search for ClusterTree and
 * ClusterTreeExpanded, eviction and waiting in ClusterTreeCache, the HelperFuncs utilities and
 * each normalizeSignature method. copy round-trips an object through Java serialization, and steps
 * turns merge records into strings so whole dendrograms compare at once. scale, dot and
 * sumOfSquares build the expected vectors for the normalisation checks.
 */
package edu.illinois.ncsa.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.cylefen.handwriting.WordSpotting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import kgm.image.ImageUtility;
import kgm.utility.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's jobs on the one-value signatures 0, 1, 20, 22.5 and 3 (ids a to e). Complete
 * linkage joins {a, b}, then {c, d}, then e to {a, b}, then the two; child1 comes first, so the
 * leaves stand as c d a b e.
 */
public class ClusteringTest {

	/**
	 * A fresh folder per test holds the saved trees and word images and is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The printed matrix holds squares of the gaps between these values: 20 gives 400, 22.5 gives
	 * 506.25, 3 gives 9; a to b is 1, c to d 6.25, b to e 4, a to e 9, which sets the merge order.
	 */
	static final double[] VALUES = { 0, 1, 20, 22.5, 3 };
	static final ArrayList<String> IDS = new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e"));
	/**
	 * Each signature is a one-element list from Arrays.asList, the List<Double> form that build
	 * and the linkage class take.
	 */
	static final ArrayList<List<Double>> SIGS = new ArrayList<List<Double>>();
	static {
		for (double v : VALUES)
			SIGS.add(Arrays.asList(v));
	}

	/**
	 * Writes the object and reads it back through Java serialization in memory; the cast is
	 * unchecked, and every object in the graph must be Serializable.
	 */
	static <T> T copy(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/**
	 * Arrays.toString writes each merge record as "[i, j]", so a whole dendrogram compares as one
	 * list of strings.
	 */
	static List<String> steps(ArrayList<int[]> steps) {
		List<String> list = new ArrayList<String>();
		for (int[] step : steps)
			list.add(Arrays.toString(step));
		return list;
	}

	@Test(timeout = 60000)
	public void completeLinkageJoinsByTheLargerDistance() {
		// CompleteLinkageClusteringBig takes double arrays rather than lists, so the same values
		// are copied into that form.
		ArrayList<double[]> arrays = new ArrayList<double[]>();
		for (double v : VALUES)
			arrays.add(new double[] { v });
		List<String> expected = Arrays.asList("[0, 1]", "[2, 3]", "[1, 4]", "[3, 4]");

		CompleteLinkageClustering clustering = new CompleteLinkageClustering(SIGS);
		assertEquals(expected, steps(clustering.buildDendogram()));
		// Both classes must give the same four merges for the five items.
		assertEquals(expected, steps(new CompleteLinkageClusteringBig(arrays).buildDendogram()));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		clustering.print();
		System.setOut(out);
		// After the joins, e's distance to {a, b} is the larger one, 9.
		assertEquals("x\tx\t400.0\t506.25\t9.0\t", printed.toString().split("\n")[1]);
		assertEquals(4, printed.toString().split("\n").length);

		// The big variant's clock still advances where a step of 256 rounds away.
		CompleteLinkageClusteringBig.PriorityQueue queue = new CompleteLinkageClusteringBig(arrays).new PriorityQueue(1);
		// Floats near 1e10 lie 1024 apart, so 1e10f plus 256 rounds back to 1e10f; getCurrentTime
		// must still return more than the time set.
		queue.curr_time = 1e10f;
		assertTrue(queue.getCurrentTime() > 1e10f);
	}

	@Test
	public void clusterTreeKeepsLeafOrderAndSearchesDownTheNearerChild() throws Exception {
		// Signatures and ids go in matching order; identifiers then holds the leaves in tree
		// order.
		ClusterTree tree = new ClusterTree();
		tree.build(SIGS, IDS);
		assertEquals(Arrays.asList("c", "d", "a", "b", "e"), Arrays.asList(tree.identifiers));

		// get writes the tree as bytes; the byte constructor, getIdentifiers and Java
		// serialization must each give the same tree and leaf order back.
		byte[] bytes = tree.get();
		assertEquals(tree.toString(), new ClusterTree(bytes).toString());
		assertEquals(Arrays.asList("c", "d", "a", "b", "e"), ClusterTree.getIdentifiers(bytes));
		assertEquals(tree.toString(), copy(tree).toString());
		assertTrue(tree.toString().contains("IDENTIFIERS: c d a b e"));

		// Near 2: the root's nearer child is {a, b, e}; its leaf e is passed on the way to {a, b}.
		assertEquals(Arrays.asList("e", "a", "b"), tree.getSimilarCluster(Arrays.asList(2.0), 2));
		// Without a size, this tree gives the same answer as with 2.
		assertEquals(Arrays.asList("e", "a", "b"), tree.getSimilarCluster(Arrays.asList(2.0)));
		// {a, b, e} has fewer than 4 leaves, so the walk stops there and takes them in order.
		assertEquals(Arrays.asList("a", "b", "e"), tree.getSimilarCluster(Arrays.asList(2.0), 4));
		// 40% of 5 leaves is 2.
		assertEquals(Arrays.asList("c", "d"), tree.getSimilarCluster(Arrays.asList(21.0), 40.0));
	}

	@Test
	public void identifiersOfAnyLengthReadBack() throws Exception {
		ArrayList<String> ids = new ArrayList<String>(IDS);
		// A 400-character identifier checks that the byte forms of both the plain and the expanded
		// tree carry long names.
		ids.set(2, "c".repeat(400));
		ClusterTree tree = new ClusterTree();
		tree.build(SIGS, ids);
		assertEquals(tree.toString(), new ClusterTree(tree.get()).toString());

		ClusterTreeExpanded expanded = new ClusterTreeExpanded();
		expanded.build(SIGS, ids);
		String path = new File(folder.getRoot(), "tree").getPath();
		// saveToByteBuffer writes the tree to a file that fill reads back into an empty tree.
		expanded.saveToByteBuffer(path);
		ClusterTreeExpanded filled = new ClusterTreeExpanded();
		filled.fill(path);
		assertEquals(expanded.toString(), filled.toString());
		assertEquals(expanded.toString(), new ClusterTreeExpanded(expanded.get()).toString());
	}

	@Test
	public void expandedTreeReadsBackAndAnswersWithOriginalSignatures() throws Exception {
		ClusterTreeExpanded tree = new ClusterTreeExpanded();
		tree.build(SIGS, IDS);
		String path = new File(folder.getRoot(), "tree").getPath();
		tree.saveToByteBuffer(path);
		ClusterTreeExpanded filled = new ClusterTreeExpanded();
		filled.fill(path);

		assertEquals(tree.toString(), filled.toString());
		// The saved file must hold exactly the bytes get returns.
		assertArrayEquals(tree.get(), Files.readAllBytes(new File(path).toPath()));
		assertEquals(tree.toString(), new ClusterTreeExpanded(tree.get()).toString());
		assertEquals(tree.toString(), copy(tree).toString());
		ClusterTree plain = new ClusterTree();
		plain.build(SIGS, IDS);
		// convert turns a plain tree's bytes plus the signatures and ids into the expanded form,
		// which must equal the expanded tree's own bytes.
		assertArrayEquals(tree.get(), ClusterTreeExpanded.convert(plain.get(), SIGS, IDS));
		// The deepest leaves, a and b, sit three joins below the root: through {a, b, e} and {a,
		// b}.
		assertEquals(3, tree.getHeight());

		// The expanded tree answers with pairs of identifier and original signature, in the same
		// e, a, b order as the plain tree; their values are 3, 0 and 1.
		ArrayList<Pair<String, double[]>> similar = filled.getSimilarCluster(Arrays.asList(2.0), 2);
		assertEquals(3, similar.size());
		double[] expected = { 3, 0, 1 };
		for (int i = 0; i < 3; i++) {
			assertEquals("eab".substring(i, i + 1), similar.get(i).first);
			assertArrayEquals(new double[] { expected[i] }, similar.get(i).second, 0);
		}
	}

	@Test(timeout = 60000)
	public void cacheEvictsTheOldestTreeNotInUse() throws Exception {
		ClusterTreeExpanded tree = new ClusterTreeExpanded();
		tree.build(SIGS, IDS);
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++)
			tree.saveToByteBuffer(paths[i] = new File(folder.getRoot(), "" + i).getPath());

		// Three files hold the same tree, so this cache of two has three keys for one content.
		ClusterTreeCache cache = new ClusterTreeCache(2);
		ClusterTreeExpanded t0 = cache.get(paths[0]);
		// The sleeps make the two loads differ in age, tree 0 the older.
		Thread.sleep(5);
		ClusterTreeExpanded t1 = cache.get(paths[1]);
		Thread.sleep(5);
		// Only tree 1 is released; tree 0 stays in use.
		cache.release(paths[1]);

		// Tree 0 is older but in use, so tree 1 makes room for tree 2.
		ClusterTreeExpanded t2 = cache.get(paths[2]);
		assertEquals(tree.toString(), t2.toString());
		// Tree 0 is still cached, so the same object comes back.
		assertSame(t0, cache.get(paths[0]));
		// Tree 0 was fetched twice, so it takes two releases to be free again; tree 2 is released
		// as well.
		cache.release(paths[0]);
		cache.release(paths[0]);
		cache.release(paths[2]);
		// Tree 1 was dropped to make room, so a fresh object is loaded for it.
		assertNotSame(t1, cache.get(paths[1]));

		// With every tree in use, a get waits for a release and then evicts the released tree.
		ClusterTreeCache full = new ClusterTreeCache(1);
		full.get(paths[0]);
		ClusterTreeExpanded[] waited = new ClusterTreeExpanded[1];
		// The get runs on another thread because it blocks while the only slot is in use; as a
		// daemon it cannot hold the JVM open, and the test's 60 second timeout bounds the wait.
		Thread waiter = new Thread(() -> waited[0] = full.get(paths[1]));
		waiter.setDaemon(true);
		waiter.start();
		// 100 ms gives the waiter time to reach the full cache before the release.
		Thread.sleep(100);
		full.release(paths[0]);
		waiter.join();
		assertEquals(tree.toString(), waited[0].toString());
	}

	@Test
	public void helpers() throws Exception {
		for (String name : new String[] { "b", "c", "a" })
			folder.newFile(name);
		// The files were made out of order; prepareFiles must list them sorted by name.
		File[] files = HelperFuncs.prepareFiles(folder.getRoot() + "/");
		assertEquals("a b c", files[0].getName() + " " + files[1].getName() + " " + files[2].getName());
		assertArrayEquals(new double[] { 1, 2 }, HelperFuncs.toArray(Arrays.asList(1.0, 2.0)), 0);

		// The null entry is skipped when the feature arrays are chained into one.
		Vector<double[]> features = new Vector<double[]>(Arrays.asList(new double[] { 1, 2 }, null, new double[] { 3 }));
		assertArrayEquals(new double[] { 1, 2, 3 }, HelperFuncs.featureTo1D(features), 0);
		assertNull(HelperFuncs.featureTo1D(null));

		// Uses the first word image that ProgramsTest.words writes into the folder.
		int[][] image = ImageUtility.load(ProgramsTest.words(folder.newFolder("words"), 1)[0].getPath());
		double[] gray = ImageUtility.argb2g(image);
		// HelperFuncs keeps its own Rath03, which must match WordSpotting's value for value.
		Vector<double[]> own = HelperFuncs.getSignature_Rath03(gray, image[0].length, image.length);
		Vector<double[]> spotting = WordSpotting.getSignature_Rath03(gray, image[0].length, image.length);
		assertEquals(spotting.size(), own.size());
		for (int i = 0; i < own.size(); i++)
			assertArrayEquals(spotting.get(i), own.get(i), 0);
	}

	@Test
	public void normalizeSignatureMethods() {
		// 49 entries of two features: a constant 1, and j % 8.
		Vector<double[]> signature = new Vector<double[]>();
		for (int j = 0; j < 49; j++)
			signature.add(new double[] { 1, j % 8 });
		// The constant feature's DFT puts all its weight at frequency 0, 49 ones summing to 49,
		// with magnitude 0 elsewhere.
		double[] constant = { 49, 0, 0, 0, 0, 0, 0 };

		// 0 and 1: per feature, the first 7 DFT magnitudes over the root of 1 plus their squares.
		for (int method = 0; method < 2; method++) {
			Vector<double[]> normalized = HelperFuncs.normalizeSignature(signature, method);
			assertEquals(2, normalized.size());
			// The first feature's only nonzero magnitude is 49, so each vector is divided by
			// sqrt(1 + 2401).
			assertArrayEquals(scale(constant, 1 / Math.sqrt(1 + 49 * 49)), normalized.get(0), 1e-9);
		}

		// 2: all magnitudes in one vector of unit length.
		double[] chained = HelperFuncs.normalizeSignature(signature, 2).get(0);
		// Two features of 7 magnitudes chained give 14 values.
		assertEquals(14, chained.length);
		assertEquals(1, Math.sqrt(dot(chained, chained)), 1e-9);
		// The unit vector is the method-3 magnitudes over their overall length, so its first value
		// is 49 over that length.
		assertEquals(49 / Math.sqrt(sumOfSquares(HelperFuncs.normalizeSignature(signature, 3))), chained[0], 1e-9);

		// 3: the magnitudes as they are.
		assertArrayEquals(constant, HelperFuncs.normalizeSignature(signature, 3).get(0), 1e-9);

		// 4: the 7 largest values, over the root of 1 plus all squares; fewer than 7 give zeros.
		double norm = Math.sqrt(1 + 6 * 140);
		// j % 8 over 49 entries gives 7 six times and 6 six times, so the top seven are six 7s and
		// a 6; the squares sum to 6 times 140 = 840, as 0² through 7² add to 140.
		assertArrayEquals(scale(new double[] { 7, 7, 7, 7, 7, 7, 6 }, 1 / norm), HelperFuncs.normalizeSignature(signature, 4).get(1), 1e-9);
		Vector<double[]> short_signature = new Vector<double[]>(signature.subList(0, 3));
		// Three entries are fewer than the 7 method 4 needs, so its feature comes out all zeros;
		// method 5 instead keeps 0, 1, 2 and pads to 49 with zeros.
		assertArrayEquals(new double[7], HelperFuncs.normalizeSignature(short_signature, 4).get(0), 0);
		double[] padded = HelperFuncs.normalizeSignature(short_signature, 5).get(1);
		assertArrayEquals(new double[] { 0, 1, 2 }, Arrays.copyOf(padded, 3), 0);
		assertArrayEquals(new double[46], Arrays.copyOfRange(padded, 3, 49), 0);

		// 5: the first 49 values.
		double[] raw = HelperFuncs.normalizeSignature(signature, 5).get(1);
		assertEquals(49, raw.length);
		// Entry 15 is 15 % 8 = 7.
		assertEquals(7, raw[15], 0);

		// An empty signature gives null.
		assertNull(HelperFuncs.normalizeSignature(new Vector<double[]>(), 0));
	}

	/**
	 * A scaled copy of x; with dot and sumOfSquares below it builds expected vectors and lengths
	 * for the normalisation checks.
	 */
	static double[] scale(double[] x, double factor) {
		double[] scaled = new double[x.length];
		for (int i = 0; i < x.length; i++)
			scaled[i] = x[i] * factor;
		return scaled;
	}

	static double dot(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++)
			sum += x[i] * y[i];
		return sum;
	}

	static double sumOfSquares(Vector<double[]> features) {
		double sum = 0;
		for (double[] feature : features)
			sum += dot(feature, feature);
		return sum;
	}
}
