/*
 * Program detail response decoded by Jackson: the program plus a list of season numbers, both
 * filled directly into private fields and returned as read.
 */
package se.evtetra.api.model.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Program;

public class MobileProgramContent {
	@JsonProperty
	private Program program;
	@JsonProperty
	private List<Integer> seasonNumbers;
	
	protected MobileProgramContent() {}

	public Program getProgram() {
		return program;
	}

	public List<Integer> getSeasonNumbers() {
		return seasonNumbers;
	}
	
}
