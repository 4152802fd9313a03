package edu.illinois.ncsa.clustering;

import edu.cylefen.handwriting.WordSpotting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kgm.image.ImageUtility;

/**
 * Example: from a folder of word images, builds a ClusterTreeExpanded over their Rath04 signatures
 * and writes what ClusterTreeSearchers and ClusterTreeExpanded.main read: the trees ./tmp/0 to
 * ./tmp/9998 (each one this tree), ./sigs.ser and ./ids.ser.
 */
public class ClusterTreeExample {

	public static void main(String[] args) throws IOException {
		ArrayList<List<Double>> sigs = new ArrayList<List<Double>>();
		ArrayList<String> ids = new ArrayList<String>();

		for (File file : HelperFuncs.prepareFiles(args[0].endsWith("/") ? args[0] : args[0] + "/")) {
			if (file.isDirectory() || file.getName().endsWith(".txt") || file.getName().endsWith(".ser"))
				continue;
			int[][] image = ImageUtility.load(file.getAbsolutePath());
			List<Double> sig = new ArrayList<Double>();
			for (double d : WordSpotting.getSignature_Rath04(ImageUtility.argb2g(image), image[0].length, image.length))
				sig.add(d);
			sigs.add(sig);
			// The searchers open each identifier as the image to show.
			ids.add(file.getAbsolutePath());
		}

		ClusterTreeExpanded tree = new ClusterTreeExpanded();
		tree.build(sigs, ids);

		// The programs open "./tmp/" plus a random number below 9999.
		new File("./tmp").mkdirs();
		for (int n = 0; n < 9999; n++)
			tree.saveToByteBuffer("./tmp/" + n);

		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("./sigs.ser"));
		oos.writeObject(sigs);
		oos.close();
		oos = new ObjectOutputStream(new FileOutputStream("./ids.ser"));
		oos.writeObject(ids);
		oos.close();
	}
}
