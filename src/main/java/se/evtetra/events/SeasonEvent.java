/*
 * Event payload with link id, program id and season number.
 */
package se.evtetra.events;

public class SeasonEvent {

	public SeasonEvent() {
		programLinkId = 0;
		programId = 0;
		seasonNum = 0;
	}

	public long programLinkId;
	public long programId;
	public int seasonNum;
}
