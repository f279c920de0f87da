/*
 * Builds and walks the ordered playback plan for one video: a preroll ad list, then main-video
 * chunks split at each ad cue point, with a midroll ad list between neighbouring chunks. Each list
 * sits behind a Future. Main chunks are ready at once, while ad lists are built on a single
 * background executor once their ad request answers. next() and seek() move a shared cursor, made
 * of the current list index and a per-list position array, and getCurrentSegment reads that cursor
 * without blocking. The whole state, including every finished list, can be written to a Parcel and
 * rebuilt from it.
 */
package se.evtetra.widget.video.player;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.drm.Widevine;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.api.model.response.ads.videoplaza.MediaFile;
import se.evtetra.api.model.response.subtitles.Subtitles;
import se.evtetra.manager.UserManager;
import se.evtetra.util.AdStore;
import se.evtetra.util.JsonUtil;
import se.evtetra.util.StreamChooser;
import se.evtetra.util.VideoDebug;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public final class VideoSequence implements Parcelable {

    /**
     * Android Parcelable hook; it rebuilds instances through the private Parcel constructor.
     */
    public final static Creator<VideoSequence> CREATOR = new Creator<VideoSequence>() {
        public VideoSequence createFromParcel(final Parcel in) {
            return new VideoSequence(in);
        }

        public VideoSequence[] newArray(final int size) {
            return new VideoSequence[size];
        }
    };

    /**
     * A forward seek of at most this many milliseconds forces the midroll between
     * the seek start and the seek target to be played.
     */

    private static final long MIDROLL_FORCE_MAX_SEEK_MILLIS;
    /**
     * Fraction of the chunk being left at or above which a forward seek across an ad break stops
     * at that break. It is read from a resource in the static block.
     */
    private static final float MIDROLL_LIMIT_RATIO;
    private static final boolean DEBUG_MIDROLL_LIMIT_RATIO = false;
    /**
     * One worker thread, so ad lists from every sequence are built one at a time in submission
     * order, and each task blocks on its ad request while it runs.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    static {
        // The constants are read once, when the class loads, so the application context must
        // already be reachable at that moment.
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        /** Getting a raw value for floating values */
        final TypedValue tv = new TypedValue();
        // The ratio is kept as a raw float resource, so it is read through TypedValue rather than
        // a typed getter.
        context.getResources().getValue(R.raw.video_segment_midroll_ratio, tv, true);
        MIDROLL_FORCE_MAX_SEEK_MILLIS = context.getResources().getInteger(R.integer.video_segment_midroll_force_max_seek_millis);
        MIDROLL_LIMIT_RATIO = tv.getFloat();
    }

    private Video mVideo;
    /**
     * One future per segment list, in play order: index 0 is the preroll, then a main chunk and a
     * midroll alternate, and the last entry is always a main chunk.
     */
    private List<Future<List<VideoSegment>>> mFutureSegmentsLists;
    private Future<Subtitles> mFutureSubtitles = null;
    /**
     * -1 means playback has not started, and the first next() moves it to 0. A value at or past
     * the list count means the sequence has run out.
     */
    private int mCurrentSegmentListIndex = -1;
    /**
     * Per-list cursor: for each list index, the position of the segment to play inside that list.
     * It is sized to the list count, and positions persist when the index moves on.
     */
    private int[] mCurrentSegmentListPosition;
    /**
     * Sums only main-stream time; time spent in ads is not counted.
     */
    private long mPlaybackDuration = 0;
    private boolean mAutoStart = false;
    private boolean mUserAllowedToWatch;

    /**
     * Future that has already completed, returned when the video has no subtitles so that callers
     * handle both cases the same way.
     */
    private final static Future<Subtitles> NO_SUBTITLES_FUTURE = new Future<Subtitles>() {
        public boolean cancel(final boolean mayInterruptIfRunning) {
            return false;
        }

        public Subtitles get() throws InterruptedException, ExecutionException {
            return Subtitles.NONE;
        }

        public Subtitles get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return Subtitles.NONE;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }
    };

    /**
     * Shared by every preroll and midroll request. For each returned ad it prefetches the media
     * file that StreamChooser picks, through AdStore, so ad playback need not wait for the
     * download. Errors are only logged.
     */
    private final ResponseListener<Ad.ListAds> mResponseListener = new ResponseListener<Ad.ListAds>() {
        public void onResponse(final RequestFuture<?> request, final Ad.ListAds response) {
            Logger.v(VideoSequence.class, "Response: " + response);

            for (final Ad ad : response) {

                final MediaFile mediaFile = StreamChooser.chooseMediaFile(ad.getMediaFiles());
                if (mediaFile != null) {
                    AdStore.download(mediaFile.getContent(), null);
                }
            }
        }

        public void onError(final RequestFuture<?> request, final Throwable cause) {
            Logger.w(VideoSequence.class, "Error", cause);
        }
    };

    public VideoSequence(final Video video) {
        init(video);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both sides must change
     * together. Restored lists are wrapped in futures that are already done, so no ad request is
     * repeated. Subtitles are requested again because mFutureSubtitles starts out null here.
     */
    @SuppressWarnings("unchecked")
    private VideoSequence(final Parcel in) {
        mVideo = (Video) in.readSerializable();
        mAutoStart = in.readByte() != 0;
        mCurrentSegmentListIndex = in.readInt();
        mCurrentSegmentListPosition = in.createIntArray();
        mPlaybackDuration = in.readLong();
        mUserAllowedToWatch = in.readByte() != 0;
        // Lists that were unfinished when written come back as null entries. Their futures then
        // yield null, which next() skips and getCurrentSegment and seek treat as not ready.
        final ArrayList<List<VideoSegment>> segmentLists = (ArrayList<List<VideoSegment>>) in.readSerializable();
        this.mFutureSegmentsLists = new ArrayList<Future<List<VideoSegment>>>(segmentLists.size());

        for (final List<VideoSegment> segmentList : segmentLists) {
            mFutureSegmentsLists.add(new Future<List<VideoSegment>>() {
                public boolean cancel(final boolean mayInterruptIfRunning) {
                    return false;
                }

                public List<VideoSegment> get() throws InterruptedException, ExecutionException {
                    return segmentList;
                }

                public List<VideoSegment> get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return segmentList;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return true;
                }
            });
        }
        mFutureSubtitles = getSubtitlesFuture();
    }

    private void init(final Video video) {
        mVideo = video;
        this.mUserAllowedToWatch = true;

        // A missing ad params object or cue point list counts as zero cue points.
        final int cuePointCount = (video.getAdParams() != null && video.getAdParams().getCuePoints() != null) ? video.getAdParams().getCuePoints().size() : 0;
        // One preroll, one main chunk and one midroll per cue point, plus a closing main chunk.
        // For example, cue points at 300000 and 600000 give 2*2+2 = 6 lists.
        final int segmentListCount = cuePointCount * 2 + 2;
        this.mFutureSegmentsLists = new ArrayList<Future<List<VideoSegment>>>(segmentListCount);
        mCurrentSegmentListPosition = new int[segmentListCount];

        Logger.d("EVTETRA", "VIDEOSEQUENCE | Cuepoints: " + ((video != null && video.getAdParams() != null) ? video.getAdParams().getCuePoints() : null));

        // The ad request is sent now, and its future is wrapped so that segments are built on the
        // executor once the ads arrive.
        mFutureSegmentsLists.add(makeAdSegmentsFuture(Communicator.Ads.VIDEOPLAZA.getPrerolls(video, mResponseListener)));
        if (cuePointCount != 0) {
            long offsetMillis = 0;
            int index = 0;
            // Cue points are used as absolute millisecond offsets in the order given, and each
            // chunk runs from the previous cue point to this one. With cue points 300000 and
            // 600000 on a 900000 ms video, the lists are preroll, chunk 0–300000 (index 0),
            // midroll, chunk 300000–600000 (index 1), midroll, chunk 600000–900000 (index 2).
            for (final long cuePoint : video.getAdParams().getCuePoints()) {
                mFutureSegmentsLists.add(makeVideoSegmentsFuture(video, offsetMillis, cuePoint - offsetMillis, index));
                mFutureSegmentsLists.add(makeAdSegmentsFuture(Communicator.Ads.VIDEOPLAZA.getMidrolls(video, mResponseListener)));
                offsetMillis = cuePoint;
                index++;
            }
            mFutureSegmentsLists.add(makeVideoSegmentsFuture(video, offsetMillis, video.getLength() - offsetMillis, index));
        } else {
            // Without cue points the whole video is a single chunk, giving two lists: the preroll
            // and the main list.
            mFutureSegmentsLists.add(makeVideoSegmentsFuture(video));
        }
        mFutureSubtitles = getSubtitlesFuture();
    }

    /**
     * Returns null before the first next(), after the end, while the current list is still
     * pending, failed or cancelled, or when the position has run past that list. It never blocks,
     * because get() is only called on futures that are already done.
     */
    public VideoSegment getCurrentSegment() {
        if ((mCurrentSegmentListIndex >= 0) && (mCurrentSegmentListIndex < mCurrentSegmentListPosition.length)) {
            final Future<List<VideoSegment>> future = getSegmentsListFuture(mCurrentSegmentListIndex);
            List<VideoSegment> list = null;

            if ((future != null) && future.isDone() && !future.isCancelled()) {
                try {
                    list = future.get();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            if ((list != null) && (mCurrentSegmentListPosition[mCurrentSegmentListIndex] < list.size())) {
                return list.get(mCurrentSegmentListPosition[mCurrentSegmentListIndex]);
            }
        }

        return null;
    }

    /**
     * Falls back to 1 when the cursor is out of range or the current list is not ready.
     */
    public int getCurrentSegmentsListLength() {
        if ((mCurrentSegmentListIndex >= 0) && (mCurrentSegmentListIndex < mCurrentSegmentListPosition.length)) {
            final Future<List<VideoSegment>> future = getSegmentsListFuture(mCurrentSegmentListIndex);
            List<VideoSegment> list = null;

            if ((future != null) && future.isDone() && !future.isCancelled()) {
                try {
                    list = future.get();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            if (list != null) {
                return list.size();
            }
        }

        return 1;
    }

    /**
     * Advances the cursor, then skips forward over every list that is pending, failed, empty or
     * already played through. A list not yet ready is passed over rather than awaited. Returns
     * null once every list is passed, leaving the index at or past the list count.
     */
    public synchronized VideoSegment next() {

        // The first call only moves to list 0 and keeps position 0, so the preroll's first segment
        // comes back.
        if (mCurrentSegmentListIndex < 0) {
            mCurrentSegmentListIndex++;
        } else if (mCurrentSegmentListIndex < mCurrentSegmentListPosition.length) {
            // Later calls step within the current list, and the loop below moves on when that list
            // is exhausted.
            mCurrentSegmentListPosition[mCurrentSegmentListIndex]++;
        }
        do {
            final Future<List<VideoSegment>> future = getSegmentsListFuture(mCurrentSegmentListIndex);
            List<VideoSegment> list = null;

            if ((future != null) && future.isDone() && !future.isCancelled()) {
                try {
                    list = future.get();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            // Moving to the next list does not reset its position. A list played through earlier
            // therefore stays exhausted and is skipped if reached again.
            if ((list == null) || (mCurrentSegmentListPosition[mCurrentSegmentListIndex] >= list.size())) {
                mCurrentSegmentListIndex++;

                if (mCurrentSegmentListIndex >= mCurrentSegmentListPosition.length) {
                    break;
                }
                continue;
            }

            break;
        } while (true);

        return getCurrentSegment();
    }

    /**
     * The time goes to the current segment. Only main-stream time also adds to the sequence's
     * playback duration, and nothing is counted when no segment is current.
     */
    public void trackPlaybackTimeMillis(final long timeMillis) {
        final VideoSegment segment = getCurrentSegment();
        if (segment != null) {
            segment.trackPlaybackTimeMillis(timeMillis);
            if (segment.isMainStream()) {
                this.mPlaybackDuration += timeMillis;
            }
        }
    }

    public void onClick(final Context context) {
        final VideoSegment segment = getCurrentSegment();
        if (segment != null) {
            segment.onClick(context);
        }
    }

    public void onShake(final Context context) {
        final VideoSegment segment = getCurrentSegment();
        if (segment != null) {
            segment.onShake(context);
        }
    }

    /**
     * Sets the list index. Only the main chunk sought into has its list position set again, so a
     * chunk played before plays again.
     */
    public synchronized VideoSegment seek(final long fromMillis, final long toMillis) {
        // Negative targets are clamped to 0.
        final long seekMs = toMillis < 0 ? 0 : toMillis;
        int startSegmentListIndex = -1;
        int stopSegmentListIndex = -1;
        float startSegmentRatio = 0;
        int i;

        // Scans every ready list. The stop index starts at the last list, so a target beyond every
        // chunk lands on the final main chunk.
        for (i = 0, stopSegmentListIndex = getSegmentListCount() - 1; i < getSegmentListCount(); ++i) {
            final Future<List<VideoSegment>> future = getSegmentsListFuture(i);
            List<VideoSegment> list = null;

            if ((future != null) && future.isDone() && !future.isCancelled()) {
                try {
                    list = future.get();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                if (list != null) {
                    for (int j = 0; j < list.size(); j++) {
                        final VideoSegment segment = list.get(j);
                        if (segment.isMainStream()) {
                            // Both ends are inclusive, so a time exactly on a cue point matches
                            // both neighbouring chunks, and the later one wins because the scan
                            // runs in order. Example: fromMillis 300000 with chunks 0–300000 and
                            // 300000–600000 resolves to list 3.
                            if ((segment.getOffsetMillis() <= fromMillis) && ((segment.getOffsetMillis() + segment.getDurationMillis()) >= fromMillis)) {
                                startSegmentListIndex = i;
                                startSegmentRatio = segment.getWatchedRatio();
                            }

                            if ((segment.getOffsetMillis() <= seekMs) && ((segment.getOffsetMillis() + segment.getDurationMillis()) >= seekMs)) {
                                stopSegmentListIndex = i;
                                // Only the target chunk's position is rewritten. That lets the
                                // chunk play again, while other lists, including ad lists already
                                // played, keep their positions.
                                mCurrentSegmentListPosition[i] = j;
                            }
                        }
                    }
                }
            }
        }

        if ((startSegmentListIndex != -1) && (stopSegmentListIndex != -1)) {

            // True for a forward seek no longer than the limit. If the limit were 10000 ms,
            // seeking from 100000 to 108000 would force the midroll, while seeking to 115000 would
            // not.
            final boolean forceMidstream = (fromMillis < seekMs) && ((seekMs - fromMillis) <= MIDROLL_FORCE_MAX_SEEK_MILLIS);

            // When skipping over an ad break, stop at the first pending ad segment list on the way
            if ((stopSegmentListIndex > startSegmentListIndex) && ((startSegmentRatio >= MIDROLL_LIMIT_RATIO) || forceMidstream)) {
                // A list counts as a pending break when its current position still points at a
                // non-main segment; an ad list already played through or not yet ready does not
                // stop the seek. The cursor then lands on that ad instead of the target chunk.
                for (i = startSegmentListIndex; i <= stopSegmentListIndex; i++) {
                    final Future<List<VideoSegment>> future = getSegmentsListFuture(i);
                    List<VideoSegment> list = null;

                    if ((future != null) && future.isDone() && !future.isCancelled()) {
                        try {
                            list = future.get();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }

                    final int pos = mCurrentSegmentListPosition[i];
                    if ((list != null) && (pos < list.size())) {
                        final VideoSegment segment = list.get(pos);

                        if (!segment.isMainStream()) {
                            stopSegmentListIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        // Reached even when nothing matched, in which case the cursor moves to the last list.
        mCurrentSegmentListIndex = stopSegmentListIndex;

        return getCurrentSegment();
    }

    /**
     * When VideoDebug is enabled, its stream replaces the video's own streams. Otherwise
     * StreamChooser picks one stream using the hd flag, and a DRM-protected source is converted to
     * a Widevine playback URL. Returns null when no stream with a source is found.
     */
    protected static final String pickVideoStreamUrl(final Video video, final boolean hd) {
        String url = null;
        if (VideoDebug.INSTANCE.isEnabled()) {
            /** Debugging video */
            if (VideoDebug.INSTANCE.isDrmEncoded()) {
                url = widevinePlayUrl(VideoDebug.INSTANCE.getStream(), VideoSequence.getUserData(video), video.getWidevinePortal(), video.getWidevineEmmUrl());

            } else {
                url = VideoDebug.INSTANCE.getStream();
            }
        }
        /** Regular video */
        else if ((video != null) && (video.getStreams() != null) && (video.getStreams().size() != 0)) {
            final Video.Stream stream = StreamChooser.chooseStream(video.getStreams(), hd);
            if ((stream != null) && (stream.getSource() != null)) {
                url = stream.getSource();
                Log.d("Stream", "Url: " + url);
                if (stream.isDrmProtected()) {
                    url = widevinePlayUrl(url, VideoSequence.getUserData(video), video.getWidevinePortal(), video.getWidevineEmmUrl());
                }
                Log.d("Stream", "Url2: " + url);
            }

        }
        return url;
    }

    /**
     * Builds the JSON user data passed to Widevine. The video id is always included; the auth
     * token is added only when UserManager returns one.
     */
    protected static String getUserData(final Video video) {
        final Map<String, Object> values = new HashMap<String, Object>();

        values.put("videoId", video.getId());

        final String authToken = UserManager.getAuth();

        if (authToken != null) {
            values.put("authToken", authToken);
        }

        return JsonUtil.writeJsonString(values);
    }

    protected static final String widevinePlayUrl(final String source, final String userData, final String portal, final String emmUrl) {
        Logger.d("EVTETRA", "DRM protected url: " + source + "; Portal: " + portal + "; EmmUrl: " + emmUrl);
        return Widevine.INSTANCE.play(source, userData, portal, emmUrl);
    }

    public Video getVideo() {
        return mVideo;
    }

    /**
     * Returns null for an index past the end. A negative index is not guarded. A cancelled
     * RenewableFuture is resubmitted through renew(); a pending one is left to finish.
     */
    public synchronized Future<List<VideoSegment>> getSegmentsListFuture(final int listIndex) {
        Future<List<VideoSegment>> future;

        if (listIndex >= mFutureSegmentsLists.size()) {
            future = null;
        } else {
            future = mFutureSegmentsLists.get(listIndex);
            // Plain done futures never report cancelled, so only ad lists are renewed. Renewing
            // starts a fresh executor task on the same ad request future, and if that request was
            // itself cancelled, the rebuilt list comes out empty.
            if ((future != null) && future.isCancelled()) {
                if (future instanceof RenewableFuture) {
                    ((RenewableFuture<?>) future).renew();
                }
            }
        }
        return future;
    }

    public int getSegmentListCount() {
        return mFutureSegmentsLists.size();
    }

    /**
     * Blocks on the ad request inside the executor task and turns each ad into an AdVideoSegment
     * with its index and the total count; three ads get 0, 1 and 2 with total 3. A failed,
     * cancelled or null response becomes an empty list, which next() skips.
     */
    private synchronized RenewableFuture<List<VideoSegment>> makeAdSegmentsFuture(final Future<Ad.ListAds> future) {
        return new RenewableFuture<List<VideoSegment>>() {
            @Override
            protected Future<List<VideoSegment>> newFuture() {
                return EXECUTOR.submit(new Callable<List<VideoSegment>>() {
                    public List<VideoSegment> call() throws Exception {
                        Ad.ListAds ads;
                        try {
                            ads = (future != null) && !future.isCancelled() ? future.get() : null;
                        } catch (final Exception e) {
                            ads = null;
                        }
                        if (ads == null) {
                            ads = Ad.ListAds.NONE;
                        }
                        final List<VideoSegment> segments = new ArrayList<VideoSegment>(ads.size());
                        int i = 0;
                        final int totalAmount = ads.size();
                        for (final Ad ad : ads) {
                            segments.add(new AdVideoSegment(ad, i++, totalAmount));
                        }
                        return segments;
                    }
                });
            }
        };
    }

    private synchronized Future<List<VideoSegment>> makeVideoSegmentsFuture(final Video video) {
        return makeVideoSegmentsFuture(video, 0, video.getLength(), 0);
    }

    /**
     * Main chunks need no network work, so the one-element list is built at once and wrapped in a
     * future that is always done and refuses cancellation.
     */
    private synchronized Future<List<VideoSegment>> makeVideoSegmentsFuture(final Video video, final long offsetMillis, final long durationMillis, final int index) {
        final List<VideoSegment> list = new ArrayList<VideoSegment>(1);
        final VideoSegment segment = new MainVideoSegment(video, offsetMillis, durationMillis);
        segment.setSequenceIndex(index);
        list.add(segment);
        return new Future<List<VideoSegment>>() {
            public boolean cancel(final boolean mayInterruptIfRunning) {
                return false;
            }

            public List<VideoSegment> get() throws InterruptedException, ExecutionException {
                return list;
            }

            public List<VideoSegment> get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return list;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }
        };
    }

    /**
     * Keeps one subtitles request and makes a new one only when none exists or the stored one was
     * cancelled. Videos without subtitles always get NO_SUBTITLES_FUTURE, which is never stored.
     */
    public synchronized Future<Subtitles> getSubtitlesFuture() {
        Future<Subtitles> future;
        if (!mVideo.hasSubtitle()) {
            future = NO_SUBTITLES_FUTURE;
        } else if ((mFutureSubtitles == null) || mFutureSubtitles.isCancelled()) {
            future = Communicator.subtitles(mVideo.getId(), null);
            mFutureSubtitles = future;
        } else {
            future = mFutureSubtitles;
        }
        return future;
    }

    public void setUserAllowedToWatch(final boolean userAllowedToWatch) {
        this.mUserAllowedToWatch = userAllowedToWatch;
    }

    public boolean isUserAllowedToWatch() {
        return mUserAllowedToWatch;
    }

    public long getPlaybackDuration() {
        return mPlaybackDuration;
    }

    public void setAutoStart(final boolean autoStart) {
        this.mAutoStart = autoStart;
    }

    public boolean getAutoStart() {
        return mAutoStart;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must write in the same order the Parcel constructor reads. Going through
     * getSegmentsListFuture means a cancelled ad list is renewed first, and because it is then
     * still pending, it is written as null.
     */
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeSerializable(mVideo);
        out.writeByte((byte) (mAutoStart ? 1 : 0));
        out.writeInt(mCurrentSegmentListIndex);
        out.writeIntArray(mCurrentSegmentListPosition);
        out.writeLong(mPlaybackDuration);
        out.writeByte((byte) (mUserAllowedToWatch ? 1 : 0));

        final ArrayList<List<VideoSegment>> segmentLists = new ArrayList<List<VideoSegment>>(mFutureSegmentsLists.size());
        for (int i = 0; i < mFutureSegmentsLists.size(); i++) {
            final Future<List<VideoSegment>> future = getSegmentsListFuture(i);
            // Unfinished lists are stored as null to keep the indexes aligned
            List<VideoSegment> segments = null;

            if (future.isDone()) {
                try {
                    segments = future.get();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                } catch (final ExecutionException e) {
                    e.printStackTrace();
                }
            }
            segmentLists.add(segments);
        }
        out.writeSerializable(segmentLists);
    }

    /**
     * A Future whose inner task can be replaced: each call delegates to the current inner future,
     * and renew() swaps in a new one from newFuture(). The constructor calls newFuture(), so the
     * first task starts as soon as the object is created.
     */
    private abstract class RenewableFuture<T> implements Future<T>, Serializable {
        private static final long serialVersionUID = -1015957913464163076L;
        private Future<T> future;

        RenewableFuture() {
            this.future = newFuture();
        }

        public boolean cancel(final boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        public T get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        public boolean isCancelled() {
            return future.isCancelled();
        }

        public boolean isDone() {
            return future.isDone();
        }

        /**
         * Not synchronized itself; the only caller, getSegmentsListFuture, is synchronized.
         */
        public void renew() {
            this.future = newFuture();
        }

        protected abstract Future<T> newFuture();
    }

}
