/*
 * Holds nothing; the private constructor prevents creating instances.
 */
package com.bj5.sess.rcvr;

public class UtilRestore {

	private UtilRestore () {}
}
