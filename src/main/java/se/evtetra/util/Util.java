/*
 * Static helpers for turning durations, dates, episode numbers and comment ages into localized
 * text from resources, for reading connectivity, device and package details, and for adjusting
 * views and the soft keyboard. The two date formatters share three string arrays that are read
 * from the application's resources when the class loads, so the application instance must exist
 * before any member is used. Program filtering asks the live stream manager for its last video.
 * The feedback and premium helpers record a page view before they start an activity.
 */
package se.evtetra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

import se.evtetra.R;
import se.evtetra.api.model.Comment;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.MobileFindProgramsContent;
import se.evtetra.app.PlayApplication;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.stat.Tracker;
import se.evrato.droidkit.util.Logger;

public class Util {

	/**
	 * Used only by the two-argument formatCommentData, for ages of a day or more.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * formatDate indexes this array with Date.getDay, so it needs seven entries starting with
	 * Sunday.
	 */
	private static final String[] weekdays = PlayApplication.getInstance().getResources().getStringArray(R.array.weekdays);
	/**
	 * Indexed by Date.getMonth (0 to 11) and cut to its first three letters, so each of the twelve
	 * entries needs at least three characters.
	 */
	private static final String[] months = PlayApplication.getInstance().getResources().getStringArray(R.array.months);
	/**
	 * In both date formatters, index 0 labels today and index 1 labels yesterday.
	 */
	private static final String[] pastDays = PlayApplication.getInstance().getResources().getStringArray(R.array.pastdays);
	
	/**
	 * Builds text from whole hours and minutes, picking singular or plural resource strings. Any
	 * value under one minute, negatives included, gives "0" with the plural minutes word. Example:
	 * 3,720,000 ms is 62 minutes, so 1 hour and 2 minutes joined by ", ". 7,200,000 ms gives only
	 * the hours part, because minutes is 0.
	 */
	public static String formatDuration(long durationMilliseconds) {
		
		final Context context = PlayApplication.getInstance();
		if( durationMilliseconds < 60 * 1000 ) return String.format("%d %s", 0, context.getString( R.string.duration_formatter_minutes ));

		// Ditch the actual seconds
		final int totalMinutes = (int) (durationMilliseconds / (60 * 1000));
		
		final int hours = totalMinutes / 60;
		final int minutes = totalMinutes % 60;
		
		final StringBuilder result = new StringBuilder();
		
		if( hours > 0 )
			result.append( String.format( "%d %s", hours, context.getString( (hours == 1) ? R.string.duration_formatter_hour : R.string.duration_formatter_hours )) );
		
		if( hours > 0 && minutes > 0 ) result.append( ", " );
		
		if( minutes > 0 )
			result.append( String.format( "%d %s", minutes, context.getString( (minutes == 1) ? R.string.duration_formatter_minute : R.string.duration_formatter_minutes )) );
			
		return result.toString();
		
	}
	
	/**
	 * Picks one of four resource patterns from which of season and episode are positive. Zero or a
	 * negative number counts as missing, so season 2 with episode 0 gives the season-only text.
	 */
	public static String formatSeasonEpisodeText(final Context context, final int season, final int episode)
	{
		String text = null;
		
		if (season > 0 && episode > 0)
		{
			text = context.getString(R.string.flow_info_season_episode, season, episode);
		}
		else if (season > 0)
		{
			text = context.getString(R.string.flow_info_season, season);
		}
		else if (episode > 0)
		{
			text = context.getString(R.string.flow_info_episode, episode);
		}
		else
		{
			text = context.getString(R.string.flow_info_no_season_episode);
		}
		
		return text;
	}
	
	/**
	 * Counts calendar days, not 24-hour spans, because both times are cut to midnight first. So
	 * 23:50 yesterday, seen at 00:10 today, gives days 1 and the yesterday label with "23:50". A
	 * future time gives a negative count and falls through to the full form: weekday name, day,
	 * three-letter lowercase month and four-digit year.
	 */
	public static String formatDate( final long timeMillis ) {
		
		final DateTime dtNow = new DateTime();
		final DateTime dtThen = new DateTime(timeMillis);
		
		final int days = Days.daysBetween( dtThen.withTimeAtStartOfDay(), dtNow.withTimeAtStartOfDay() ).getDays();
		final Date dateThen = new Date(timeMillis);
		
		// The isAfter test keeps later days out, so only today and yesterday get the relative
		// form.
		if( days >= 0 && days <= 1 && ! dtThen.withTimeAtStartOfDay().isAfter( dtNow.withTimeAtStartOfDay() ) ) {

			return String.format(
					"%s %02d:%02d",
					pastDays[days],
					dateThen.getHours(),
					dateThen.getMinutes()
		        );

		} else {

			return String.format(
				"%s %d %s %d",
				weekdays[dateThen.getDay()],
				dateThen.getDate(),
			    months[dateThen.getMonth()].toLowerCase().substring(0, 3),
			    dateThen.getYear() + 1900
		    );

		}			
	}
	
	/**
	 * Uses the same day logic as formatDate, but the fallback leaves out the weekday name.
	 */
	public static String formatDateShort( final long timeMillis ) {
		
		final DateTime dtNow = new DateTime();
		final DateTime dtThen = new DateTime(timeMillis);
		
		final int days = Days.daysBetween( dtThen.withTimeAtStartOfDay(), dtNow.withTimeAtStartOfDay() ).getDays();
		final Date dateThen = new Date(timeMillis);
		
		if( days >= 0 && days <= 1 && ! dtThen.withTimeAtStartOfDay().isAfter( dtNow.withTimeAtStartOfDay() ) ) {

			return String.format(
					"%s %02d:%02d",
					pastDays[days],
					dateThen.getHours(),
					dateThen.getMinutes()
		        );

		} else {

			return String.format(
				"%d %s %d",
				dateThen.getDate(),
			    months[dateThen.getMonth()].toLowerCase().substring(0, 3),
			    dateThen.getYear() + 1900
		    );

		}			
	}

	/**
	 * Reads the Wi-Fi MAC address. When the platform reports none, a fixed all-ff address string
	 * is returned instead of null.
	 */
	public static String getDeviceId(Context context)
	{
		final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		String address = wifiInfo.getMacAddress();
		
		if( address == null ) { address = "ff:ff:ff:ff:ff:ff"; }
		
		return address;
	}
	
	/**
	 * Appends a service label after the relative age only when the comment's source equals
	 * "INSTAGRAM", ignoring case. A null source keeps the plain age.
	 */
	public static String formatCommentData(Context context, Comment comment, long commentDateMillis)
	{
		StringBuilder dataText = new StringBuilder(formatCommentData(context, commentDateMillis));
		
		String source = comment.getSource();
		
		if (source != null && source.equalsIgnoreCase("INSTAGRAM"))
		{
			dataText.append(' ');
			dataText.append(String.format(
				context.getString(R.string.comment_timestamp_service_format),
				context.getString(R.string.comment_timestamp_service_instagram)
			));
		}
		
		return dataText.toString();
	}
	
	/**
	 * Treats the argument as an age in milliseconds, not as a timestamp. Example: 20,000 ms gives
	 * the "now" text. 40,000 ms gives delta 40 and minutes 0, so the single-minute text.
	 * 10,800,000 ms is 180 minutes, which gives the hours format with 3.
	 */
	public static String formatCommentData(Context context, long commentDateMillis)
	{
		long delta = commentDateMillis / 1000;
		
		// delta / 60 is already integer division, so the floor changes nothing. A negative age
		// gives negative minutes.
		int minutes = (int)Math.floor(delta / 60);
		
		String time = null;
		
		if (minutes <= 0)
		{
			// A negative age reports "now" rather than a count of minutes.
			if (delta < 30 || minutes < 0)
			{
				time = context.getString(R.string.comment_timestamp_now);
			}
			else
			{
				time = context.getString(R.string.comment_timestamp_minute);
			}
		}
		else if (minutes == 1)
		{
			time = context.getString(R.string.comment_timestamp_minute);
		}
		else if (minutes < 45)
		{
			time = context.getString(R.string.comment_timestamp_minutes_format, minutes);
		}
		else if (minutes < 120)
		{
			time = context.getString(R.string.comment_timestamp_hour);
		}
		else if (minutes < 1440)
		{
			time = context.getString(R.string.comment_timestamp_hours_format, (int)Math.floor(minutes/60));
		}
		else
		{
			// For a day or more, the age is subtracted from the current clock to get a point in
			// time, which is printed as yyyy-MM-dd.
			time = DATE_FORMAT.format(new Date(System.currentTimeMillis() - commentDateMillis));
		}
		
		return time;
	}
	
	/**
	 * Returns the lowercase hex MD5 of the text's bytes in the platform default charset, or null
	 * if MD5 is not available.
	 */
	public static String getMd5Hash(String text) 
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(text.getBytes());
	        // Signum 1 keeps the number positive, so the hex text has no minus sign.
	        BigInteger number = new BigInteger(1,messageDigest);
	        String md5 = number.toString(16);
	
	        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0A prints
	        // only 31 characters. Padding restores the fixed length of 32.
	        while (md5.length() < 32)
	            md5 = "0" + md5;
	
	        return md5;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return null;
    }
	
	/**
	 * Returns the ConnectivityManager TYPE_ constant of the active network, but only when that
	 * network reports itself available.
	 */
	public final static int getNetworkType(Context context)
	{
		// Without an available network the type reported is a mobile connection.
		int networkType = ConnectivityManager.TYPE_MOBILE;
		
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isAvailable())
			networkType = networkInfo.getType();

		return networkType;
	}
	
	/**
	 * Returns null when contents or its list is null. Otherwise it returns a new list, in the
	 * original order, of the programs flagged for the mobile listing plus the one matching the
	 * live video. Each entry must hold a program, because the program is used without a null
	 * check.
	 */
	public final static List<Program> getProgramsFromMobileContent(MobileFindProgramsContent contents)
	{
		List<Program> programs = null;
		
		if (contents != null && contents.getProgramsWithTemperature() != null)
		{
			programs = new ArrayList<Program>(contents.getProgramsWithTemperature().size());
			
			for (MobileFindProgramsContent.ProgramWithTemperature entry : contents.getProgramsWithTemperature())
			{
				Program program = entry.getProgram();
				
				if (program.getIncludeInMobileProgramListing() || Util.isProgramLiveStreaming(program))
					programs.add(program);
			}
		}
		
		return programs;
	}
	
	/**
	 * True only when the live stream manager's last video belongs to a program with the same id. A
	 * null program, a missing last video or a video without a program gives false.
	 */
	public final static boolean isProgramLiveStreaming(Program program)
	{
		boolean isLiveStreaming = false;
		
		if (program != null)
		{
			Video lastLiveVideo = LiveStreamManager.INSTANCE.getLastVideo();
			
			if (lastLiveVideo != null && lastLiveVideo.getProgram() != null)
				isLiveStreaming = (lastLiveVideo.getProgram().getId() == program.getId());
		}
		
		return isLiveStreaming;
	}

    public final static void testLog(String logText )
    {
        Logger.d( "TEST", logText );
    }

	/**
	 * Swaps the over-scroll edge and glow drawables of a list or scroll view by writing private
	 * fields through reflection, on Gingerbread and later. Any container that is not an
	 * AbsListView has its fields looked up as a ScrollView.
	 */
	public static void setOverScrollDrawables(final View container) 
	{
	    Resources res = container.getContext().getResources();

	    final int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
	    {
	    	try 
	        {
	    		if (SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
	    		{
	    			Drawable edgeDrawable = res.getDrawable(R.drawable.overscroll_edge);
	    			Drawable glowDrawable = res.getDrawable(R.drawable.overscroll_glow);
	
	                final String[] fieldNames = {
                        "mEdgeGlowTop",
                        "mEdgeGlowBottom"
                    };
	
                    for( String name : fieldNames ) {
                    	
	                    Field field = ( container instanceof AbsListView )
	                    		? AbsListView.class.getDeclaredField(name)
	                    		: ScrollView.class.getDeclaredField(name);
	
	                    field.setAccessible(true);
	
	                    // field.getType() is the declared type of the top or bottom effect, and
	                    // the inner fields are looked up on that type.
	                    Object edgeEffect = field.get( container );
	
	                    // Replace the private glow and edge drawables of the EdgeEffect via reflection
	                    Field glowField = field.getType().getDeclaredField("mGlow");
	
	                    glowField.setAccessible(true);
	                    glowField.set(edgeEffect, glowDrawable);
	
	                    Field edgeField = field.getType().getDeclaredField("mEdge");
	
	                    edgeField.setAccessible(true);
	                    edgeField.set(edgeEffect, edgeDrawable);
                    }

	    		}
	        } 
	        catch(Exception e) 
	        { 
	        	// Any missing field or access failure is only printed here, and the default
	        	// drawables stay. If the bottom field fails after the top one worked, the top one
	        	// stays replaced.
	        	e.printStackTrace();
	        }
	    }
	}	
	public static void showKeyboard(View view)
	{
		InputMethodManager mgr = (InputMethodManager) 
			view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		mgr.showSoftInput(view, 0);
	}	
	/**
	 * Hides the keyboard by the view's window token, so the view needs to be attached to a window.
	 */
	public static void hideKeyboard(View view)
	{
		InputMethodManager mgr = (InputMethodManager) 
				view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Deprecated
	public static void openGetPremiumWeb(Context context) {
		Tracker.DEFAULT.trackPageView(context.getString(R.string.comscore_page_name_premium));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(ChannelManager.Resources.Strings.getGetPremiumUrl())));
		context.startActivity(intent);
	}
	
	/**
	 * Appends a size parameter ("=s" + size) to an image URL
	 * @param imageIdUrl the image URL without size
	 * @param size How big image dimensions you want
	 */
	public static String getImageUrlWithSize( final String imageIdUrl, final int size ) {
		// A null URL gives null rather than a string containing "null".
		return (imageIdUrl != null) ? imageIdUrl + "=s" + size : null;
	}
	
	public static void sendFeedback(Context context)
	{
		// Passes null for address and subject, which the three-argument form replaces with
		// defaults from resources.
		sendFeedback(context, null, null);
	}
	
	/**
	 * Builds a mailto URI and opens a chooser of mail apps. The body is a separator followed by
	 * the app name, version name, device maker and model, and Android release.
	 */
	public static void sendFeedback(Context context, String address, String subject)
	{
		Tracker.DEFAULT.trackPageView(context.getString(R.string.comscore_page_name_feedback));
		StringBuilder body = new StringBuilder();
	    try 
	    {
		    final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    body.append("\n\n____________________________\n\n");
		    body.append(context.getString(R.string.app_name)).append(" ");
		    body.append("v.").append(pi.versionName).append("\n");
		    body.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
		    body.append("\nAndroid ").append(Build.VERSION.RELEASE);
		} 
	    catch (PackageManager.NameNotFoundException e) 
		{
			// The package lookup fails before anything is appended, so in that case the mail has
			// an empty body.
			e.printStackTrace();
		}
		
		final Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
		address = (address == null) ? context.getString(R.string.feedback_mail_address) : address;
		subject = (subject == null) ? context.getString(ChannelManager.Resources.Strings.getFeedbackMailSubject()) : subject;
		final String bodyString = body.toString();

		final String url = "mailto:"+address+"?subject="+subject+"&body="+bodyString;
		// Only spaces are encoded as %20. The rest of the string reaches Uri.parse unchanged.
		final Uri uri = Uri.parse(url.replace(" ", "%20"));
		
		emailIntent.setData(uri);
		Log.d("EMAIL", "intent: "+emailIntent);
		
		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_intent_chooser_title)));
	}
	
	/**
	 * False when there is no connectivity service or no active network. Otherwise true while that
	 * network is connected or connecting.
	 */
	public static boolean isConnectionAvailable(final Context context)
	{
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        

		if( cm == null || cm.getActiveNetworkInfo() == null ) { return false; }

		return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	public static final String getDeviceString()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public static final int getAppVersionCode(final Context context)
	{
		PackageInfo pInfo = null;
		
		try 
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return ( pInfo != null ) ? pInfo.versionCode : 0;
	}
	
	/**
	 * Works depth first, invalidating the parent before its children, so every view in the subtree
	 * is invalidated.
	 */
	public static void invalidateViewTree(View v) {
		v.invalidate();
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i=0; i < vg.getChildCount(); i++) {
				invalidateViewTree(vg.getChildAt(i));
			}
		} else {
			return;
		}
	}

	/**
	 * Logs the given view and then its ancestors, walking upward rather than down.
	 */
	public static void printHierarchy( final String tag, final View startHere ) {
		Util.printHierarchy(tag, startHere, 0);
	}

	/**
	 * Each line shows the depth as two digits, three spaces of indent per level beyond the first,
	 * and a marker on every level above zero. The walk stops at a null view or at a parent that is
	 * not a ViewGroup.
	 */
	private static void printHierarchy( final String logTag, final View startHere, final int depth ) {		
		if( startHere == null ) { return; }
		
		final StringBuilder b = new StringBuilder();		

		for( int i = 0; i < depth -1; i++ ) { b.append( "   " ); }
		if( depth > 0 ) { b.append( "\u00e2\u201d\u201d\u00e2\u201d\u20ac " ); }		
		Log.d( logTag, String.format( "%02d %s%s", depth, b.toString(), startHere.toString() ) );		

		final ViewParent parent = startHere.getParent();
		if( parent instanceof ViewGroup ) {
			Util.printHierarchy( logTag, (ViewGroup)parent, depth+1 );
		}
	}
	
	/**
	 * Scans every network the manager reports, matching the type name "WIFI" without regard to
	 * case. Returns true as soon as one of them is connected.
	 */
	public static boolean isWifiConnectionAvailable(Context context)
	{		
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		
        for (NetworkInfo ni : netInfo)
        {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                        	return true;
        }
        
        return false;
	}
	
	public static boolean isTablet(Context context) {
	    // Masks the size bits of screenLayout. The large and xlarge buckets compare at or above
	    // SCREENLAYOUT_SIZE_LARGE, so both count as tablets.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
