/*
 * Event payload carrying a program link id, zero until set.
 */
package se.evtetra.events;

public class ProgramEvent {

	public ProgramEvent() {
		ProgramLinkid = 0;
	}

	public long ProgramLinkid;
}
