/*
 * Single-method callback that takes a message string and returns a boolean.
 */
package com.bj5.sess.backend;

interface BJBJCommLostObserver {
	boolean commLostDidUserStop(String pMessage);
}
