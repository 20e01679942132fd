package com.garnoro.plugin.sketchpad.domain.commands;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Takes a path out of the diagram; undo puts it back in its place.
 */
public class ErasePathCommand implements Command {
	private Path path;
	private ArrayList<Path> source;
	private int index;

	public ErasePathCommand(Path path, ArrayList<Path> source) {
		this.path = path;
		this.source = source;
	}

	@Override
	public void execute() {
		index = source.indexOf(path);
		source.remove(index);
	}

	@Override
	public void undo() {
		source.add(index, path);
	}
}
