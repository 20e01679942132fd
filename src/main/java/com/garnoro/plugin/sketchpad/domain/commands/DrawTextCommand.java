package com.garnoro.plugin.sketchpad.domain.commands;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class DrawTextCommand implements Command {
	
	public DrawTextCommand(String text, Paint paint, ArrayList<Path> destination){
		
	}

	@Override
	public void execute() {
		
	}

	@Override
	public void undo() {
		
	}

}
