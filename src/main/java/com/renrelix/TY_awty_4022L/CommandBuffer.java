/*
 * Holds one command's fields: parse splits incoming strings on '=' into MessageHandler.tokenReader
 * and dispatches them, while appendField and buildCommand assemble outgoing commands.
 */
package com.renrelix.TY_awty_4022L;

public final class CommandBuffer {

	private StringBuffer	buffer	=	new StringBuffer();
	private String[]		values;
	
	/**
	 * Only entries longer than three characters starting with 'C' are handled, and "C=17" ones are
	 * dropped while GameState.popupThird is set. Every entry is nulled afterwards.
	 */
	public static void parse(String[] commandList) {
		for (int j = 0; j < commandList.length; j++) {
			if (commandList[j].length() > 3 && commandList[j].charAt(0) == 'C') {
				if (GameState.popupThird && commandList[j].startsWith("C=17")) {
					MessageHandler.tokenReader.reset();
				}
				else {
					MessageHandler.tokenReader.buffer	=	null;
					MessageHandler.tokenReader.values	=	GameDisplay.splitStrings(commandList[j], '=');
					MessageHandler.dispatchCommand(); MessageHandler.tokenReader.reset();
				}
			}
			commandList[j]				=	null;
		}
		Runtime.getRuntime().gc();
	}
	
	private void reset() {
		values							=	null;
		// With buffer null, appendField, clearBuffer and buildCommand need a new buffer; toString
		// creates one.
		buffer							=	null;		
	}

	public final String getValue(int tokenNum) {
		return values != null && values.length > tokenNum ? values[tokenNum].trim() : "-1";
	}
	
	protected final void clearBuffer() {
		buffer.delete(0, buffer.length());
	}
	
	public final void appendField(String field) {
		buffer.append(field).append(' ');
	}
	
	public final int getFieldCount() {
		return values.length;
	}
	
	/**
	 * appendField("A") then buildCommand("B") returns "CA B~".
	 */
	public final String buildCommand(String field) {
		buffer.append(field).append('~');
		// A second call without clearBuffer adds another leading 'C'.
		buffer.insert(0, 'C');
		return buffer.toString();
	}

	@Override
	public final String toString() {
		buffer							=	new StringBuffer();
		for (int i = 0; i < values.length; i++) 
			buffer.append(values[i]).append('=');
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();
	}
	
}
