/*
 * Shifts a path by a fixed (dx, dy) on execute and by the opposite amount on undo, so execute then
 * undo returns it to where it was.
 */
package com.garnoro.plugin.sketchpad.domain.commands;

import android.graphics.Path;

/**
 * Moves a path by (dx, dy).
 */
public class MovePathCommand implements Command {
	private Path path;
	private float dx;
	private float dy;

	public MovePathCommand(Path path, float dx, float dy) {
		this.path = path;
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public void execute() {
		path.offset(dx, dy);
	}

	@Override
	public void undo() {
		path.offset(-dx, -dy);
	}
}
