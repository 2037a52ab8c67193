/*
 * Holds two public int fields and has no behavior of its own.
 */
package org.cocos2dx.utils;

class TempClass{
	public int ccc;
	public int ddd;
}
