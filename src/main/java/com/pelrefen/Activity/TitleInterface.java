/*
 * Declares a single method that returns a title resource id.
 */
package com.pelrefen.Activity;

public interface TitleInterface {

	public int getTitleResource();
}
