/*
 * Adds a finished path to the end of the shared list on execute and takes that path out again on
 * undo; DrawingView runs it when a drawing gesture ends.
 */
package com.garnoro.plugin.sketchpad.domain.commands;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Adds a drawn path to the diagram.
 */
public class DrawPathCommand implements Command {
	private Path path;
	private ArrayList<Path> destination;

	public DrawPathCommand(Path path, ArrayList<Path> destination) {
		this.path = path;
		this.destination = destination;
	}

	@Override
	public void execute() {
		destination.add(path);
	}

	@Override
	public void undo() {
		destination.remove(path);
	}
}
