/*
 * Adapts an Iterator to Enumeration by forwarding hasMoreElements to hasNext and nextElement to
 * next, so enumerating consumes the iterator.
 */
package dalbetec;

import java.util.Enumeration;
import java.util.Iterator;

/** An Enumeration over an Iterator.
 */
public class Iteration implements Enumeration {
	private Iterator iter;

	public Iteration(Iterator iter) {
		this.iter = iter;
	}

	public boolean hasMoreElements() {
		return iter.hasNext();
	}

	public Object nextElement() {
		return iter.next();
	}
}
