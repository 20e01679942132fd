/*
 * Reversible action: execute applies a change and undo takes it back.
 */
package com.garnoro.plugin.sketchpad.domain.commands;

public interface Command {
	void execute();
	void undo();
}
