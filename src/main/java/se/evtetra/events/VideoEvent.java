/*
 * Event payload carrying a program link id, zero until set.
 */
package se.evtetra.events;

public class VideoEvent {
	
	public VideoEvent() {
		programLinkId = 0;
	}
	
	public long programLinkId;
	

}
