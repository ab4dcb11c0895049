package com.cydazo.onetplay;

/**
 * Integer codes for the four game modes, zero to three.
 */
public class GameMode {
	public static int FUN = 0;
	public static int NORMAL = 1;
	public static int CRAZY = 2;
	public static int RELAX = 3;
}
