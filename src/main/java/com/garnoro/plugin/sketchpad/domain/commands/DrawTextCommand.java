package com.garnoro.plugin.sketchpad.domain.commands;

import android.graphics.Paint;
import android.graphics.Path;

import com.garnoro.plugin.sketchpad.domain.DrawablePath;

import java.util.ArrayList;

public class DrawTextCommand implements Command {
	private DrawablePath path;
	private ArrayList<Path> destination;
	
	public DrawTextCommand(String text, Paint paint, ArrayList<Path> destination){
		// the text path starts at the origin; the caller moves it where it belongs
		this.path = new DrawablePath(text, paint);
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
