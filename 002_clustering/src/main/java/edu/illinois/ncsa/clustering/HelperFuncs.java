/*
 * Static helpers for a clustering pipeline: listing a directory's files in name order, flattening
 * lists and vectors of arrays into one double array, and turning a grayscale word image into a
 * fixed-length descriptor. getSignature_Rath03 yields one four-value row per inked column (ink
 * count, topmost and bottommost ink row, ink pixels with ink above). normalizeSignature reduces
 * those rows by one of six methods, and featureTo1D can flatten the resulting vector of arrays.
 */
package edu.illinois.ncsa.clustering;

import edu.cylefen.handwriting.ImagedGrid;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import kgm.image.ImageUtility;

import org.apache.commons.math.complex.Complex;

public class HelperFuncs {

	/**
	 * The path must end with a separator, because each name is appended to it as is.
	 */
	public static File[] prepareFiles(String path) {
		String[] fs = new File(path).list();

		Vector<String> fileNames = new Vector<String>();
		for (int i = 0; i < fs.length; i++)
			fileNames.add(fs[i]);

		// Sorting uses String order, so "img10" comes before "img2".
		Collections.sort(fileNames);

		File[] files = new File[fileNames.size()];

		for (int i = 0; i < fileNames.size(); i++)
			files[i] = new File(path + fileNames.elementAt(i));

		return files;
	}

	public static double[] toArray(List<Double> list) {
		double[] res = new double[list.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = list.get(i).doubleValue();
		return res;
	}

	/**
	 * Returns null for null input and skips null rows, so rows of length 4, null and 4 give 8
	 * values in row order.
	 */
	public static double[] featureTo1D(Vector<double[]> f) {
		int size = 0, k = 0;

		if (f == null)
			return null;

		for (int i = 0; i < f.size(); i++)
			if (f.elementAt(i) != null)
				size += f.elementAt(i).length;

		double[] d = new double[size];
		for (int i = 0; i < f.size(); i++)
			for (int j = 0; f.elementAt(i) != null && j < f.elementAt(i).length; j++, k++) {
				d[k] = f.elementAt(i)[j];
			}
		return d;
	}

	public static Vector<double[]> getSignature_Rath03(double[] image, int w, int h) {

		Vector<double[]> signature = new Vector<double[]>();

		ImagedGrid ig = new ImagedGrid(image, w, h);
		ig.removeBorders();
		ig.removeNoise(4, 0.25);

		int baseline = ig.getBaseline_Mean();

		// shift the image vertically so the baseline sits in the middle
		image = ImageUtility.translate(ig.getGrayscaleImage(), w, h, 0, -(baseline - h / 2), 0.0);

		int total, top, bottom, transitions;
		for (int x = 0; x < w; x++) {
			total = 0;
			top = -1;
			bottom = transitions = 0;
			for (int y = 0; y < h; y++) {
				// A pixel counts as ink when it is above 0.5.
				if (image[y * w + x] > 0.5) {
					total++;
					if (top < 0)
						top = y;
					bottom = y;
					// This counts ink pixels whose upper neighbour is also ink, so a solid run of
					// 5 pixels adds 4.
					if (y > 0 && image[(y - 1) * w + x] > 0.5) {
						transitions++;
					}
				}
			}
			// Blank columns are dropped, so the signature can be shorter than w or empty.
			if (total > 0) {
				signature.add(new double[] { total, top, bottom, transitions });
			}
		}

		return signature;
	}

	/**
	 * Returns null for an empty signature or a null first row; a method outside 0 to 5 gives an
	 * empty vector, and methods 0 and 1 behave the same.
	 */
	public static Vector<double[]> normalizeSignature(Vector<double[]> signature, int method) {
		if (signature == null || signature.size() == 0 || signature.firstElement() == null)
			return null;

		final int FEATURE_LENGTH = 7;

		final int FEATURE_NUM = signature.firstElement().length;
		final int N = signature.size();
		int i, j, k;
		int z;
		Vector<double[]> nSignature = new Vector<double[]>();
		double[] feature = null;
		double norm = 0;

		// DFT magnitudes per feature, each normalized separately
		if (method == 0 || method == 1) {

			for (i = 0; i < FEATURE_NUM; i++) {
				feature = new double[FEATURE_LENGTH];
				// Starting at 1 rather than 0 keeps the divisor at least 1, so all-zero magnitudes
				// stay zero and results fall slightly below unit length.
				norm = 1;
				for (k = 0; k < FEATURE_LENGTH; k++) {
					Complex coefficient = new Complex(0.0, 0.0);
					for (j = 0; j < N; j++) {
						// This builds coefficient k of the DFT over the N rows; for k = 0 the
						// exponent is 0, so the magnitude is the absolute sum of the feature.
						Complex exponent = new Complex(0.0, (-2 * Math.PI * k * j) / N);
						coefficient = coefficient.add(exponent.exp().multiply(signature.elementAt(j)[i]));
					}
					feature[k] = coefficient.abs();
					norm += feature[k] * feature[k];
				}
				norm = Math.sqrt(norm);
				for (k = 0; k < FEATURE_LENGTH; k++)
					feature[k] /= norm;
				nSignature.add(i, feature);
			}
		}

		// DFT magnitudes of all features chained into one vector, normalized together
		if (method == 2) {
			feature = new double[FEATURE_LENGTH * FEATURE_NUM];
			for (z = 0, i = 0; i < FEATURE_NUM; i++)
				for (k = 0; k < FEATURE_LENGTH; k++, z++) {
					Complex coefficient = new Complex(0.0, 0.0);
					for (j = 0; j < N; j++) {
						Complex exponent = new Complex(0.0, (-2 * Math.PI * k * j) / N);
						coefficient = coefficient.add(exponent.exp().multiply(signature.elementAt(j)[i]));
					}
					feature[z] = coefficient.abs();
					norm += feature[z] * feature[z];
				}
			norm = Math.sqrt(norm);
			for (i = 0; i < FEATURE_LENGTH * FEATURE_NUM; i++)
				feature[i] /= norm;

			// With four-value rows this single entry holds 28 values, unlike the four entries of
			// the other methods.
			nSignature.add(feature);
		}

		// DFT magnitudes per feature without normalization
		if (method == 3) {
			for (i = 0; i < FEATURE_NUM; i++) {
				feature = new double[FEATURE_LENGTH];
				for (k = 0; k < FEATURE_LENGTH; k++) {
					Complex coefficient = new Complex(0.0, 0.0);
					for (j = 0; j < N; j++) {
						Complex exponent = new Complex(0.0, (-2 * Math.PI * k * j) / N);
						coefficient = coefficient.add(exponent.exp().multiply(signature.elementAt(j)[i]));
					}
					feature[k] = coefficient.abs();
				}
				nSignature.add(i, feature);
			}
		}

		// largest raw values per feature, normalized
		if (method == 4) {

			for (i = 0; i < FEATURE_NUM; i++) {
				norm = 1;
				Vector<Double> featureVec = new Vector<Double>();
				feature = new double[FEATURE_LENGTH];
				for (j = 0; j < N; j++) {
					// Inserting at index j on a vector of size j just appends.
					featureVec.insertElementAt(signature.elementAt(j)[i], j);
					norm += Math.pow(signature.elementAt(j)[i], 2);
				}

				Collections.sort(featureVec);
				Collections.reverse(featureVec);

				norm = Math.sqrt(norm);

				// With fewer than 7 rows this loop does not run and the feature stays all zeros.
				for (k = 0; featureVec != null && featureVec.size() != 0 && featureVec.size() >= FEATURE_LENGTH
						&& k < FEATURE_LENGTH; k++)
					feature[k] = featureVec.elementAt(k) / norm;

				nSignature.add(i, feature);

			}
		}

		// raw values of the first entries used directly as features
		if (method == 5) {

			for (i = 0; i < FEATURE_NUM; i++) {
				feature = new double[FEATURE_LENGTH * FEATURE_LENGTH];
				// Reads the first 49 entries; with fewer, the rest of the feature stays zeros.
				for (k = 0; k < FEATURE_LENGTH * FEATURE_LENGTH && k < N; k++) {
					feature[k] = signature.elementAt(k)[i];
				}

				nSignature.add(i, feature);
			}
			// Returns the same vector as the final return.
			return nSignature;
		}
		return nSignature;
	}

}
