/*
 * A mutable pair of integer x and y coordinates.
 */
package com.telverel.util;

public class POINT {
	public int x;
	public int y;
}
