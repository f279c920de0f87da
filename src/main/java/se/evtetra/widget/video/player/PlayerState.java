/*
 * Playback snapshot that Android can parcel: stream positions, video id, lineup and paused flags,
 * and the video sequence.
 */
package se.evtetra.widget.video.player;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerState implements Parcelable {

	public int mainStreamPosition;
	public int secondaryStreamPosition;
	public long videoId;
	public boolean inLineup;
	public boolean paused;
	public VideoSequence videoSequence;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the private Parcel constructor exactly, because a Parcel
		// is read back by position. Booleans travel as single bytes, 1 or 0, and any non-zero byte
		// reads back as true.
		dest.writeInt(mainStreamPosition);
		dest.writeInt(secondaryStreamPosition);
		dest.writeLong(videoId);
		dest.writeByte((byte) (inLineup ? 1 : 0));
		dest.writeByte((byte) (paused ? 1 : 0));
		dest.writeParcelable(videoSequence, 0);
	}

	public static final Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>() {
		public PlayerState createFromParcel(Parcel in) {
			return new PlayerState(in);
		}

		public PlayerState[] newArray(int size) {
			return new PlayerState[size];
		}
	};

	public PlayerState() {
	}

	private PlayerState(Parcel in) {
		mainStreamPosition = in.readInt();
		secondaryStreamPosition = in.readInt();
		videoId = in.readLong();
		inLineup = in.readByte() != 0;
		paused = in.readByte() != 0;
		// The nested parcelable is unmarshalled with the VideoSequence class loader, which must be
		// able to load that class.
		videoSequence = in.readParcelable(VideoSequence.class.getClassLoader());
	}
}
