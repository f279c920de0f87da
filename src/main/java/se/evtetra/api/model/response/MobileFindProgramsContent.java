/*
 * Search result from JSON: a list of programs, each paired with a float temperature in the nested
 * ProgramWithTemperature. Jackson writes the private fields directly through @JsonProperty, using
 * the protected no-argument constructors.
 */
package se.evtetra.api.model.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Program;

public class MobileFindProgramsContent {
	@JsonProperty
	private List<ProgramWithTemperature> programsWithTemperatures;
	
	protected MobileFindProgramsContent() {}

	public List<ProgramWithTemperature> getProgramsWithTemperature() {
		return programsWithTemperatures;
	}
	
	public static class ProgramWithTemperature {
		@JsonProperty
		private Program program;
		@JsonProperty
		private float temperature;
		
		protected ProgramWithTemperature() {}

		public Program getProgram() {
			return program;
		}

		public float getTemperature() {
			return temperature;
		}
	}
}
