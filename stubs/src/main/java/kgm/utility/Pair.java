// Replacement for the kgm library's Pair, which no registry serves: only the members this project calls.
package kgm.utility;

/**
 * Two values; pairs order by their first value, which must then be Comparable.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>>
{
	public A first;
	public B second;
	
	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}
	
	@SuppressWarnings("unchecked")
	public int compareTo(Pair<A, B> other)
	{
		return ((Comparable<A>) first).compareTo(other.first);
	}
}
