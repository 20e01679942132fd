/*
 * Six constants name the actions a drawing view can switch between.
 */
package com.garnoro.plugin.sketchpad.constants;

public enum DrawingViewAction {
	Curved,
	Straight,
	Text,
	Erase,
	Square,
	Move,
	;
}
