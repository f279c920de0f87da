/*
 * Lists the episodes of one season of one program, fetched by the program id and season number
 * given to the constructor. start() is called only after both fields are assigned, so fetchContent
 * can read them. makeAdapter builds the list adapter from the fetched episodes. isEmpty treats a
 * missing content object, a missing episode list and an empty list alike as empty.
 */
package se.evtetra.content.program;

import android.content.Context;

import java.util.concurrent.Future;

import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.MobileSeasonContent;
import se.evtetra.content.common.ListContentView;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evtetra.widget.adapter.VideoAdapterProgram;

public class SeasonEpisodesListView extends ListContentView<MobileSeasonContent,Video> {

	private final long mProgramId;
	private final int mSeasonNumber;

	public SeasonEpisodesListView(Context context, long programId, int seasonNumber) {
		super(context);
		mProgramId = programId;
		mSeasonNumber = seasonNumber;
		start();
	}
	@Override
	protected ArrayAdapterExt<Video> makeAdapter(MobileSeasonContent content) {
		return new VideoAdapterProgram(getContext(), content.getEpisodes());
	}
	@Override
	public boolean isEmpty(){
		return mContent == null || mContent.getEpisodes() == null || mContent.getEpisodes().isEmpty();
	}
	
	@Override
	protected Future<MobileSeasonContent> fetchContent(CancelableProgressResponseListener<MobileSeasonContent> listener) {
		return Communicator.getMobileSeasonContent(mProgramId, mSeasonNumber ,listener, true);
	}
	
	/**
	 * Re-attaches the existing adapter to the list view, and does nothing until both exist.
	 */
	public void refreshAdapter() {

		if (mListView != null && mListAdapter != null) {
			mListView.setAdapter(mListAdapter);
		}
	}


}
