package com.allavia.rostaxiclient;

/**
 * Useful static constant values
 * 
 */
public class Consts {
	/**
	 * Negative so it cannot collide with a valid non-negative count or index.
	 */
	public static final int PARSE_ERROR = -2;
	
}
