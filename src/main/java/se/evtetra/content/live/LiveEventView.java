/*
 * Shows one live event as a scrolling list: a header with poster, hashtag, login and live buttons
 * and a row of stickies, then comments loaded page by page. setEvent resets all per-event state,
 * fetches the first comment page and the stickies, starts a periodic stickies refresh, and loads a
 * channel page in an off-screen WebView whose script pushes new comments through a JavaScript
 * bridge. Pushed comments wait in a pending list until the user taps the load-comments button or
 * posts a comment, and then they are inserted into the adapter together. The offset between device
 * and server clocks, taken from each comment page, is used to date stickies.
 */
package se.evtetra.content.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Comment;
import se.evtetra.api.model.LiveEvent;
import se.evtetra.api.model.Sticky;
import se.evtetra.api.model.UserData;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.comment.AdditionalData;
import se.evtetra.api.model.response.comment.CommentPost;
import se.evtetra.api.model.response.comment.Comments;
import se.evtetra.api.model.response.live.Stickies;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.dialog.LoginChooserDialog;
import se.evtetra.app.dialog.LoginDialog;
import se.evtetra.app.dialog.PollDialog;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.ComScore;
import se.evtetra.stat.view.VisiblePageTracker;
import se.evtetra.util.Util;
import se.evtetra.widget.ExpandableFrameLayout;
import se.evtetra.widget.adapter.CommentAdapter;
import se.evtetra.widget.aspect.FixedAspectFrameLayout;
import se.evrato.droidkit.util.Logger;

/**
 * Acts as its own comment-page listener (onResponse, onError, onCancelled), as the login listener
 * that toggles the login button, as the click listener for the load-comments button, and as the
 * row click listener that opens a comment's attached URL.
 */
public class LiveEventView extends FrameLayout implements
        CancelableProgressResponseListener<Comments>, UserManager.UserEventListener,
        View.OnClickListener, ComScore.StatsPage, AdapterView.OnItemClickListener {
    /**
     * The bridge contract for the channel page: init implements it anonymously and registers it
     * under the name "Android", so page script calls showToast with a comment as JSON, and that
     * comment is queued rather than shown as a toast.
     */
    private interface JavaScriptInterface {
        public void showToast(String commentJson);
    }

    /**
     * The what values read by mKeyboardHandler.
     */
    private static final int MSG_HIDE = 0;
    private static final int MSG_SHOW = 1;
    /**
     * Delay in milliseconds, used both between stickies refreshes and before a failed comment page
     * is retried.
     */
    protected static final int STICKIES_REFRESH_RATE = 30000;

    /**
     * Added to the last visible position in onScroll; at 0 the next page is fetched only once the
     * last row is on screen, e.g. first visible 10 plus 5 visible reaches a total of 15.
     */
    protected static final int PRELOAD_OFFSET = 0;

    private LiveEvent mEvent = null;
    private FixedAspectFrameLayout mFixedAspectContainer;
    private ListView mListView;
    private View mHeaderView;
    private View mBtnLogin;
    private View mBtnLive;
    private View mLoadingView;
    private LinearLayout mStickiesContainer;

    private ExpandableFrameLayout mExpandlableFrame;
    private EditText mEdtComment;

    private View mListFooter;
    private CommentAdapter mCommentAdapter;
    /**
     * Null means no page has arrived yet for the current event; otherwise it carries the cursor
     * (last timestamp) and the has-more flag used for the next page.
     */
    private Comments mLastFetchedComments;
    /**
     * Guards fetchComments against overlapping requests; after the last page it stays true, so
     * scrolling no longer fetches until setEvent clears it.
     */
    private boolean mCommentFetchInProgress;

    private Button mBtnLoadComments;
    private LoginChooserDialog mLoginChooserDialog;
    private Future<Comments> mFuture;
    private Future<Stickies> mStickiesFuture;
    private PlayActivity mParentActivity;

    private JsonFactory mJsonFactory;
    private ObjectMapper mOMapper;

    private WebView mAppChannelWebView;
    private Handler mVisibilityHandler;
    /**
     * Comments pushed by the channel feed and not yet in the adapter; their ids are in
     * mNewCommentsIds.
     */
    private ArrayList<Comment> mNewComments;
    /**
     * Ids of comments this view posted, kept across flushes so the feed's copy of an own comment
     * is dropped.
     */
    private HashSet<Long> mOwnCommentsIds;
    private HashSet<Long> mNewCommentsIds;

    /**
     * Device time minus the server timestamp of the last comment page; e.g. device 1000500 and
     * server 1000000 give 500, and now minus 500 then reads as server time. It is 0 until the
     * first page arrives.
     */
    private long mServerTimeOffset;

    /**
     * Every constructor ends in init, so the layout and listeners exist whichever one the inflater
     * uses.
     */
    public LiveEventView(Context context) {
        super(context);
        init();
    }

    public LiveEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Must come first: every findViewById below looks inside this inflated layout.
        inflater.inflate(R.layout.live_event_view, this);

        initCommentField();

        mLoadingView = findViewById(android.R.id.progress);

        ListView listView = mListView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // Inflated without a parent and not yet added to the list, so its children have to be
        // looked up on the header itself rather than on this view.
        View header = inflater.inflate(R.layout.live_event_view_header, null);
        mFixedAspectContainer = (FixedAspectFrameLayout) header
                .findViewById(R.id.fixed_aspect_container);
        mBtnLogin = header.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created lazily once and reused; onVisibilityChanged cancels it when the view is
                // hidden.
                if (mLoginChooserDialog == null) {
                    mLoginChooserDialog = new LoginChooserDialog(
                            getContext());
                }
                mLoginChooserDialog.show();
            }
        });

        mBtnLive = header.findViewById(R.id.btn_live);
        mBtnLive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Held in a final local so the delayed handler below acts on the same activity
                // even if setParentActivity changes it.
                final PlayActivity activity = mParentActivity;

                // Does nothing without a parent activity or streaming params; setEvent only shows
                // this button when the params report live.
                if (activity != null && mEvent != null
                        && mEvent.getLiveStreamingParams() != null) {
                    activity.collapseLiveEventItem();
                    activity.playVideo(mEvent.getLiveStreamingParams(), 0, true);
                    // The handler binds to the looper of the thread handling the click, and
                    // selects navigation item 0 about 100 ms after playback is started instead of
                    // at once.
                    Handler selectionHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            activity.getSupportActionBar()
                                    .setSelectedNavigationItem(0);
                        }
                    };
                    selectionHandler.sendEmptyMessageDelayed(0, 100);
                }
            }
        });

        mHeaderView = header;

        // The footer's text shows the loading state or the no-comments message; setEvent and
        // onResponse switch it and add or remove the footer.
        mListFooter = inflater.inflate(R.layout.live_event_view_footer, null);
        mBtnLoadComments = (Button) mHeaderView
                .findViewById(R.id.btn_load_comments);
        // Routed to this class's onClick, which flushes the pending comments.
        mBtnLoadComments.setOnClickListener(this);
        mStickiesContainer = (LinearLayout) header.findViewById(R.id.stickies_container);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Only after a page has arrived; totalItemCount includes the header and footer
                // rows.
                if (mLastFetchedComments != null
                        && (firstVisibleItem + visibleItemCount + PRELOAD_OFFSET >= totalItemCount)) {
                    fetchComments();
                }
            }
        });

        // The shared mapper and its JSON factory are used by the bridge to parse pushed comments.
        mOMapper = Mapper.INSTANCE.get();
        mJsonFactory = mOMapper.getJsonFactory();

        mNewComments = new ArrayList<Comment>();
        mOwnCommentsIds = new HashSet<Long>();
        mNewCommentsIds = new HashSet<Long>();
        // Doubles as the queue onto the UI thread for pushed comments; on any message it relabels
        // the load-comments button with the pending count, a singular string for one and the
        // plural string formatted with the count otherwise, e.g. 3, and leaves it alone when
        // nothing is pending.
        mVisibilityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mNewComments.size() > 0) {
                    mBtnLoadComments
                            .setText(mNewComments.size() == 1 ? getContext()
                                    .getString(R.string.comments_new_singularis)
                                    : getContext().getString(
                                            R.string.comments_new_pluralis,
                                            mNewComments.size()));
                    mBtnLoadComments.setVisibility(View.VISIBLE);
                }
            }
        };

        // This WebView is never added to a layout; it only runs the channel page loaded in
        // setEvent with JavaScript enabled.
        mAppChannelWebView = new WebView(getContext());
        mAppChannelWebView.getSettings().setJavaScriptEnabled(true);
        mAppChannelWebView.addJavascriptInterface(new JavaScriptInterface() {

            @Override
            @JavascriptInterface
            public void showToast(String commentJson) {
                try {
                    // A comment that fails to parse is only logged as a stack trace; the stickies
                    // fetch below still runs.
                    final Comment comment = mOMapper.readValue(
                            mJsonFactory.createJsonParser(commentJson),
                            Comment.class);
                    Logger.d(LiveEventView.class, "Displayname: " + comment.getDisplayName() + "; id: " + comment.getId());
                    Logger.d(LiveEventView.class, "Got new comment from feed.");
                    // The comment is queued on the UI thread, where the pending lists are used.
                    mVisibilityHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ids of 0 or less are ignored, and so are comments this view posted,
                            // since postComment inserts those itself.
                            if (comment.getId() > 0 && !mOwnCommentsIds.contains(comment.getId())) {
                                mNewComments.add(comment);
                                mNewCommentsIds.add(comment.getId());
                                mVisibilityHandler.sendEmptyMessage(0);
                            }
                        }
                    });

                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Each message from the page, parsed or not, also asks for fresh stickies;
                // fetchStickies skips it while a request is still running.
                fetchStickies();
            }
        }, "Android");

        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(header);
        listView.addFooterView(mListFooter);
        mCommentAdapter = new CommentAdapter(getContext());
        listView.setAdapter(mCommentAdapter);

        // Login changes update the login button; the tracker gets this view as a stats page.
        UserManager.addUserEventListener(this);
        VisiblePageTracker.addPage(this);
    }

    /**
     * Looks up the expandable frame and comment field in the inflated layout, so it must run after
     * the inflate in init.
     */
    private void initCommentField() {
        mExpandlableFrame = (ExpandableFrameLayout) findViewById(R.id.expandable_frame);
        mEdtComment = (EditText) findViewById(R.id.edt_comment);
    }

    /**
     * Shows or hides the keyboard on the comment field; the callers delay the messages so the
     * keyboard follows the frame's expand or contract animation.
     */
    private Handler mKeyboardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HIDE: {
                Util.hideKeyboard(mEdtComment);
                break;
            }
            case MSG_SHOW: {
                Util.showKeyboard(mEdtComment);
                break;
            }
            }
        }
    };

    /**
     * The loading view doubles as the in-flight guard: while it is visible, or when the text is
     * empty or only whitespace, nothing is sent. mEvent must already be set, since its thread id
     * is read without a check; share flags default to false when there is no user data.
     */
    private void postComment() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            final String text = mEdtComment.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                mLoadingView.setVisibility(View.VISIBLE);
                // A zero delay still queues the hide after the current message rather than running
                // it here.
                mKeyboardHandler.sendEmptyMessageDelayed(MSG_HIDE, 0);
                UserData userdata = UserManager.getUserData();
                Logger.d(LiveEventView.class, "Userdata: " + userdata
                        + "; shareOnFacebook: " + (userdata != null && userdata.isShareCommentsOnFacebook()));
                Communicator.CommentsComm.postComment(
                        new ResponseListener<CommentPost>() {
                            @Override
                            public void onResponse(
                                    final RequestFuture<?> request,
                                    final CommentPost response) {

                                // Success hides the spinner, collapses the frame, clears the text
                                // and passes the close menu item to the parent activity's menu
                                // handling.
                                mLoadingView.setVisibility(View.GONE);
                                mExpandlableFrame.contractDelayed();
                                mEdtComment.setText("");

                                if (mParentActivity != null) {
                                    mParentActivity.onOptionsItemSelected(mParentActivity
                                            .getCloseMenuItem());
                                }
                                if (response != null
                                        && response.getComment() != null) {
                                    Logger.d(LiveEventView.class, "Got new comment from post.");
                                    // Recording the id makes the bridge drop the feed's copy; if
                                    // that copy is already pending it is not added a second time,
                                    // and every pending feed comment is flushed together with the
                                    // own one.
                                    mOwnCommentsIds.add(response.getComment()
                                            .getId());
                                    if (!mNewCommentsIds.contains(response
                                            .getComment().getId())) {
                                        mNewComments.add(response.getComment());
                                    }
                                    populateWithNewComments();
                                } else {
                                    Logger.w(LiveEventView.class, "Comment posted but not returned.");
                                }
                            }

                            @Override
                            public void onError(
                                    final RequestFuture<?> request,
                                    final Throwable cause) {
                                // The typed text is kept on failure, so the user can send it
                                // again.
                                mLoadingView.setVisibility(View.GONE);
                                Toast.makeText(getContext(),
                                        R.string.toast_comment_post_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        },
                        mEvent.getThreadId(),
                        text,
                        userdata == null ? false : userdata
                                .isShareCommentsOnFacebook(),
                        userdata == null ? false : userdata
                                .isShareCommentsOnTwitter());
            }
        }
    }

    public LiveEvent getEvent() {
        return mEvent;
    }

    /**
     * When both buttons show, the live button loses its bottom margin; otherwise the bottom margin
     * copies the top one, e.g. a top of 16 gives a bottom of 16. setLayoutParams is needed for the
     * change to take effect.
     */
    private void updateButtonMarginBetween() {
        if (mBtnLive != null && mBtnLogin != null) {

            final ViewGroup.LayoutParams lp = mBtnLive.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) lp;

                if (mBtnLive.getVisibility() == View.VISIBLE
                        && mBtnLogin.getVisibility() == View.VISIBLE) {
                    mlp.bottomMargin = 0;
                } else {
                    mlp.bottomMargin = mlp.topMargin;
                }
                mBtnLive.setLayoutParams(mlp);
            }

        }
    }

    /**
     * event must not be null: its photo URL, hashtag and id are read without checks, although the
     * streaming params are guarded.
     */
    public void setEvent(LiveEvent event) {
        mEvent = event;

        // A page request still running for the previous event is cancelled before the paging state
        // below is reset.
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        Video liveStreamingParams = event != null ? event
                .getLiveStreamingParams() : null;
        mBtnLive.setVisibility(liveStreamingParams != null
                && liveStreamingParams.isLive() ? View.VISIBLE : View.GONE);
        updateButtonMarginBetween();

        // A null cursor makes the next fetchComments request the first page again.
        mLastFetchedComments = null;
        mCommentFetchInProgress = false;
        mCommentAdapter.clear();

        updateLoginHeader();

        ((TextView) mListFooter.findViewById(R.id.text))
                .setText(R.string.comments_footer_loading_comments);
        // Removing first keeps the footer from being added twice, and re-adding brings it back
        // after onResponse or a flush removed it.
        mListView.removeFooterView(mListFooter);
        mListView.addFooterView(mListFooter);

        ImageView posterImage = (ImageView) mHeaderView
                .findViewById(R.id.img);
        // With a photo the container is inflated and the image is requested at the screen width in
        // pixels with a transparent placeholder; without one the old image is cleared and the
        // container deflated.
        if (!TextUtils.isEmpty(event.getPhotoUrl())) {
            mFixedAspectContainer.setDeflated(false);
            final int width = getResources().getDisplayMetrics().widthPixels;
            Picasso.with(getContext())
                    .load(Util.getImageUrlWithSize(event.getPhotoUrl(), width))
                    .placeholder(android.R.color.transparent).into(posterImage);
        } else {
            posterImage.setImageBitmap(null);
            mFixedAspectContainer.setDeflated(true);
        }
        TextView hashTag = ((TextView) mHeaderView.findViewById(R.id.txt_hashtag));
        hashTag.setText(event.getTwitterHashtag());
        // The hashtag row is hidden only when both the hashtag and the photo are missing.
        hashTag.setVisibility((TextUtils.isEmpty(event.getTwitterHashtag()) && TextUtils.isEmpty(event.getPhotoUrl())) ? View.GONE : View.VISIBLE);
        mBtnLoadComments.setVisibility(View.GONE);
        mOwnCommentsIds.clear();
        // Comments pushed for the event shown before are not this event's.
        mNewComments.clear();
        mNewCommentsIds.clear();

        // Runs after the reset above, so the in-progress flag is false and the cursor is null.
        fetchComments();
        mStickiesContainer.removeAllViews();
        // A stickies request for the event shown before would answer with its stickies.
        if (mStickiesFuture != null) {
            mStickiesFuture.cancel(true);
            mStickiesFuture = null;
        }
        fetchStickies();
        // Repeated calls can queue more than one refresh message, but the handler removes pending
        // ones before it reschedules, so after the first run only one remains.
        mStickiesRefreshHandler.sendEmptyMessageDelayed(0, STICKIES_REFRESH_RATE);
        // The page path is the event id under /live/channel/ on the server returned by
        // Communicator.getDebugServer, e.g. id 42 gives /live/channel/42.
        mAppChannelWebView.loadUrl(String.format("%s/live/channel/%d", Communicator.getDebugServer(getContext()), event.getId()));
    }

    /**
     * Reloads everything for the current event; does nothing before an event is set.
     */
    public void refresh() {
        if (mEvent != null) {
            setEvent(mEvent);
        }
    }

    private void updateLoginHeader() {
        mBtnLogin
                .setVisibility(UserManager.hasSession() ? View.GONE
                        : View.VISIBLE);
    }

    /**
     * When hidden, the comment and stickies requests are cancelled, the refresh loop stops, the
     * dialog closes and the comment field is collapsed, cleared and the keyboard hidden. Becoming
     * visible restarts none of this; the refresh loop only starts again through setEvent.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility != View.VISIBLE) {
            if (mFuture != null) {
                mFuture.cancel(true);
            }
            mStickiesRefreshHandler.removeMessages(0);
            if (mStickiesFuture != null) {
                mStickiesFuture.cancel(true);
                mStickiesFuture = null;
            }
            if (mLoginChooserDialog != null) {
                mLoginChooserDialog.cancel();
            }
            mExpandlableFrame.contractWithoutAnimation();
            mEdtComment.setText("");
            Util.hideKeyboard(mEdtComment);
        }
    }

    /**
     * Each run fetches stickies, reschedules itself and rebinds the comment rows; once the view is
     * not shown the message is not resent, so the loop ends.
     */
    private Handler mStickiesRefreshHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (isShown()) {
                fetchStickies();

                removeMessages(0);
                sendEmptyMessageDelayed(0, STICKIES_REFRESH_RATE);

                LiveEventView.this.mCommentAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Skipped without an event or while the previous request is not done. A response replaces all
     * sticky views; an error leaves the old ones in place until the next success.
     */
    private void fetchStickies() {
        if (mEvent != null
                && (mStickiesFuture == null || mStickiesFuture.isDone())) {
            mStickiesFuture = Communicator.Live.getStickies(new ResponseListener<Stickies>() {
                @Override
                public void onError(RequestFuture<?> request, Throwable cause) {
                    // ignore
                }

                @Override
                public void onResponse(RequestFuture<?> request, Stickies response) {
                    mStickiesContainer.removeAllViews();
                    if (response != null && !response.isEmpty()) {

                        View stickyItemView = null;

                        // Polls show their title and open the poll click listener through the tag;
                        // links show their text and open the browser only when a link is set. Any
                        // other kind leaves the view null, so nothing is added for it.
                        for (final Sticky sticky : response.getStickies()) {

                            if (sticky.isPoll()) {
                                stickyItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poll, mStickiesContainer, false);
                                ((TextView) stickyItemView.findViewById(R.id.txt_title)).setText(sticky.getTitle());
                                ((TextView) stickyItemView.findViewById(R.id.txt_time)).setText(Util.formatCommentData(
                                        getContext(), System.currentTimeMillis() - mServerTimeOffset - sticky.getPublishTime()));
                                stickyItemView.setOnClickListener(mPollOnClickListener);
                                stickyItemView.setTag(sticky);
                            } else if (sticky.isLink()) {
                                stickyItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poll, mStickiesContainer, false);
                                ((TextView) stickyItemView.findViewById(R.id.txt_title)).setText(sticky.getText());
                                ((TextView) stickyItemView.findViewById(R.id.txt_time)).setText(Util.formatCommentData(
                                        getContext(), System.currentTimeMillis() - mServerTimeOffset - sticky.getPublishTime()));
                                if (sticky.getLink() != null) {

                                    stickyItemView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse(sticky.getLink()));
                                            getContext().startActivity(browserIntent);
                                        }
                                    });
                                }
                                stickyItemView.setTag(sticky);
                            }

                            if (stickyItemView != null) {
                                mStickiesContainer.addView(stickyItemView);
                                stickyItemView = null;
                            }
                        }
                    }
                }

            }, mEvent.getId());
        }
    }

    private void fetchComments() {
        if (mEvent != null && !mCommentFetchInProgress) {
            // Set before the request: a cached page answers at once, inside getComments, and
            // clears it there.
            mCommentFetchInProgress = true;
            // With a cursor, the next page is requested only while the server reports more;
            // otherwise the flag stays set and no request is made.
            if (mLastFetchedComments != null) {
                if (mLastFetchedComments.hasMoreComments()) {
                    mFuture = Communicator.CommentsComm.getComments(this,
                            mEvent.getThreadId(),
                            mLastFetchedComments.getLastTimeStamp());
                }
            } else {
                mFuture = Communicator.CommentsComm.getComments(this,
                        mEvent.getThreadId());
            }
        }
    }

    /**
     * The first call expands the comment frame and shows the keyboard 20 ms after the animation
     * ends; a call while the frame is expanded posts the typed text.
     */
    public void onOptionsItemPostCommentSelected() {
        if (mExpandlableFrame.isExpanded()) {
            postComment();
        } else {
            mExpandlableFrame.expand();
            mEdtComment.requestFocus();
            mKeyboardHandler.sendEmptyMessageDelayed(MSG_SHOW,
                    mExpandlableFrame.getAnimDuration() + 20);
        }
    }

    /**
     * Hides the keyboard 20 ms after the contract animation ends, the same timing used when
     * opening.
     */
    public void closePostCommentView() {
        mExpandlableFrame.contract();
        mKeyboardHandler.sendEmptyMessageDelayed(MSG_HIDE,
                mExpandlableFrame.getAnimDuration() + 20);
    }

    @Override
    public void onProgress(RequestFuture<?> request, long bytesRead,
            long bytesTotal) {
        // do nothing
    }

    /**
     * The response is used without a null check. Pages are appended in order, and the clock offset
     * is refreshed from every page and handed to the adapter.
     */
    @Override
    public void onResponse(RequestFuture<?> request, Comments response) {
        mLastFetchedComments = response;
        mServerTimeOffset = System.currentTimeMillis() - response.getServerTimestamp();
        mCommentAdapter.setServerTimeOffset(mServerTimeOffset);
        mCommentAdapter.addAll(response.getComments());
        mCommentFetchInProgress = false;
        // An empty adapter keeps the footer with the no-comments text; otherwise the footer goes
        // away once the last page is in.
        if (mCommentAdapter.isEmpty()) {
            ((TextView) mListFooter.findViewById(R.id.text))
                    .setText(R.string.comments_footer_no_comments);
        } else if (!response.hasMoreComments()) {
            mListView.removeFooterView(mListFooter);
        }
    }

    @Override
    public void onError(RequestFuture<?> request, Throwable cause) {
        // An error retries from the same cursor after the stickies' refresh time, not at once.
        mCommentFetchInProgress = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchComments();
            }
        }, STICKIES_REFRESH_RATE);
    }

    /**
     * Clearing the flag lets the next scroll or setEvent fetch again.
     */
    @Override
    public void onCancelled(RequestFuture<?> request, Throwable cause) {
        mCommentFetchInProgress = false;
    }

    /**
     * Hides the login button now that a session exists.
     */
    @Override
    public void onUserLoggedIn() {
        updateLoginHeader();
    }

    @Override
    public void onUserLoginError(String reason) {
        // ignore
    }

    /**
     * Shows the login button again.
     */
    @Override
    public void onUserLoggedOut() {
        updateLoginHeader();
    }

    /**
     * True while the comment field is expanded.
     */
    public boolean isInCommentMode() {
        return mExpandlableFrame.isExpanded();
    }

    public void setParentActivity(PlayActivity parent) {
        mParentActivity = parent;
    }

    /**
     * Only the load-comments button is handled here; the other buttons have their own listeners.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.btn_load_comments) {
            populateWithNewComments();
        }

    }

    /**
     * Inserts every pending comment at once; the footer is removed whenever at least one was
     * inserted. Own ids are not cleared, so they keep filtering the feed.
     */
    private void populateWithNewComments() {
        mCommentAdapter.insertAll(mNewComments);
        mCommentAdapter.notifyDataSetChanged();
        if (mNewComments.size() > 0) {
            mListView.removeFooterView(mListFooter);
        }
        mNewComments.clear();
        mNewCommentsIds.clear();
        mBtnLoadComments.setVisibility(View.GONE);
    }

    @Override
    public String getPageName() {
        return null;
    }

    /**
     * Polls need a session; without one a toast is shown and the login dialog opened, and the poll
     * is not shown.
     */
    private final OnClickListener mPollOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Sticky sticky = (Sticky) v.getTag();
            if (UserManager.hasSession()) {
                new PollDialog(getContext(), sticky).show();
            } else {
                Toast.makeText(getContext(), R.string.poll_toast_not_logged_in,
                        Toast.LENGTH_SHORT).show();
                new LoginDialog(getContext()).show();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // getItemAtPosition counts the header row; the header and footer were added without data,
        // so clicks on them yield null and are ignored.
        Comment comment = (Comment) mListView.getItemAtPosition(position);
        if (comment != null) {
            AdditionalData additionalData = comment.getAdditionalData();
            if (additionalData != null) {
                String url = additionalData.getUrl();
                // Only comments with additional data carrying a URL open a view intent; others do
                // nothing.
                if (url != null) {
                    getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }
    }
}
