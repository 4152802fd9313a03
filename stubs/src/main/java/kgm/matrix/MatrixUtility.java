// Replacement for the kgm library's MatrixUtility, which no registry serves: only the members this project calls.
package kgm.matrix;

import java.util.Vector;

public class MatrixUtility
{
	public interface Distance
	{
		public double evaluate(double[] x0, double[] x1);
	}
	
	/**
	 * Scales the vector to unit length in place and returns it.
	 */
	public static double[] normalize(double[] x)
	{
		double length = Math.sqrt(dot(x, x));
		
		for(int i = 0; i < x.length; i++)
			x[i] /= length;
		
		return x;
	}
	
	public static double dot(double[] x0, double[] x1)
	{
		double sum = 0;
		
		for(int i = 0; i < x0.length; i++)
			sum += x0[i]*x1[i];
		
		return sum;
	}
	
	/**
	 * The row-major values as h rows of w columns.
	 */
	public static double[][] to2D(int h, int w, double[] x)
	{
		double[][] X = new double[h][w];
		
		for(int y = 0; y < h; y++)
			System.arraycopy(x, y*w, X[y], 0, w);
		
		return X;
	}
	
	public static double[] to1D(double[][] X)
	{
		int w = X[0].length;
		double[] x = new double[X.length*w];
		
		for(int y = 0; y < X.length; y++)
			System.arraycopy(X[y], 0, x, y*w, w);
		
		return x;
	}
	
	/**
	 * The magnitudes |X_k| of the discrete Fourier transform, k = 0..n-1.
	 */
	public static double[] dft(double[] x)
	{
		int n = x.length;
		double[] magnitudes = new double[n];
		
		for(int k = 0; k < n; k++)
		{
			double re = 0, im = 0;
			
			for(int j = 0; j < n; j++)
			{
				double angle = -2*Math.PI*k*j/n;
				re += x[j]*Math.cos(angle);
				im += x[j]*Math.sin(angle);
			}
			
			magnitudes[k] = Math.sqrt(re*re + im*im);
		}
		
		return magnitudes;
	}
	
	/**
	 * The mean of each column.
	 */
	public static double[] mean(double[][] X)
	{
		double[] mean = new double[X[0].length];
		
		for(double[] row : X)
			for(int j = 0; j < mean.length; j++)
				mean[j] += row[j]/X.length;
		
		return mean;
	}
	
	/**
	 * The standard deviation of each column about the given mean.
	 */
	public static double[] std(double[][] X, double[] mean)
	{
		double[] std = new double[mean.length];
		
		for(double[] row : X)
			for(int j = 0; j < std.length; j++)
				std[j] += (row[j] - mean[j])*(row[j] - mean[j])/X.length;
		
		for(int j = 0; j < std.length; j++)
			std[j] = Math.sqrt(std[j]);
		
		return std;
	}
	
	/**
	 * Centers and scales each column in place.
	 */
	public static void normalize(double[][] X, double[] mean, double[] std)
	{
		for(double[] row : X)
			for(int j = 0; j < row.length; j++)
				row[j] = (row[j] - mean[j])/std[j];
	}
	
	/**
	 * The mean of x^p * y^q over the rows {x, y}.
	 */
	public static double moment(double[][] X, int p, int q)
	{
		double sum = 0;
		
		for(double[] row : X)
			sum += Math.pow(row[0], p)*Math.pow(row[1], q);
		
		return sum/X.length;
	}
	
	/**
	 * The cost of the cheapest dynamic time warping alignment of the two sequences.
	 */
	public static double dtw(Vector<double[]> a, Vector<double[]> b, Distance d)
	{
		double[][] D = new double[a.size() + 1][b.size() + 1];
		
		for(int i = 0; i <= a.size(); i++)
			for(int j = 0; j <= b.size(); j++)
				if(i == 0 || j == 0)
					D[i][j] = (i == j) ? 0 : Double.POSITIVE_INFINITY;
				else
					D[i][j] = d.evaluate(a.get(i - 1), b.get(j - 1)) + Math.min(D[i - 1][j - 1], Math.min(D[i - 1][j], D[i][j - 1]));
		
		return D[a.size()][b.size()];
	}
}
