// Replacement for the kgm library's Utility, which no registry serves: only the members this project calls.
package kgm.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Pattern;

public class Utility
{
	public static String unixPath(String path)
	{
		return path.replace('\\', '/');
	}
	
	/**
	 * Whether the folder holds at least one sub-folder.
	 */
	public static boolean hasDirectories(String path)
	{
		File[] files = new File(path).listFiles();
		
		if(files != null)
			for(File file : files)
				if(file.isDirectory())
					return true;
		
		return false;
	}
	
	public static boolean exists(String path)
	{
		return new File(path).exists();
	}
	
	public static Vector<String> loadToStrings(String path)
	{
		try
		{
			return new Vector<String>(Files.readAllLines(new File(path).toPath()));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The non-empty pieces of the line between the delimiters.
	 */
	public static Vector<String> split(String line, char delimiter)
	{
		Vector<String> tokens = new Vector<String>();
		
		for(String token : line.split(Pattern.quote(String.valueOf(delimiter))))
			if(!token.isEmpty())
				tokens.add(token);
		
		return tokens;
	}
	
	/**
	 * The file's name without its folder or extension.
	 */
	public static String getFilenameName(String path)
	{
		String name = new File(unixPath(path)).getName();
		int dot = name.lastIndexOf('.');
		
		return (dot > 0) ? name.substring(0, dot) : name;
	}
	
	/**
	 * The value zero-padded to the given number of digits.
	 */
	public static String toString(int value, int digits)
	{
		return String.format("%0" + digits + "d", value);
	}
	
	public static void pause(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
