/*
 * Lets the user pick a default format, a DRM format and a quality level for video playback, saving
 * each choice to FormatProfile or StreamChooser and notifying the listener. updateSettingsDisplay
 * rebuilds all three spinners from the current profile; it runs at construction, on show and after
 * each accepted change. Each spinner keeps its last known position in a field, and the refresh
 * stores the new position before calling setSelection, so the listeners can tell a user's pick
 * from the refresh's own selection.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import se.evtetra.R;
import se.evtetra.stat.Tracker;
import se.evtetra.util.StreamChooser;
import se.evtetra.util.format.FormatProfile;
import se.evrato.droidkit.util.Logger;

public class VideoSettingsDialog extends BaseDialog implements View.OnClickListener
{
	
	/**
	 * Last known positions of the three spinners; a listener acts only when the reported position
	 * differs from its field.
	 */
	private int mSpinnerQualityPosition = 0;
	private int mSpinnerFormatDefaultPosition = 0;
	private int mSpinnerFormatDrmPosition = 0;
	/**
	 * While true, the next differing quality selection is recorded but not saved, and the flag
	 * then clears; it starts false and nothing in this class sets it.
	 */
	private boolean mFirstQualitySelection = false;
	private SettingsDialog.OnVideoSettingChangeListener mOnVideoSettingChangeListener;
	private Spinner mSpinnerQuality;
	private Spinner mSpinnerFormatDefault;
	private Spinner mSpinnerFormatDrm;
	private String[] mBitrateStringOptions;

	public VideoSettingsDialog(Context context, SettingsDialog.OnVideoSettingChangeListener listener)
	{
		super(context);

		setContentView(R.layout.dialog_video_settings);

		mOnVideoSettingChangeListener = listener;

		mSpinnerFormatDefault = (Spinner) findViewById(R.id.spinner_format_default);
		
		mSpinnerFormatDefault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Equal positions come from the refresh restoring the stored index, so they are
				// ignored; otherwise the format is saved, the spinners are rebuilt and the
				// listener is told. Any exception from saving or rebuilding is logged, and the
				// listener is then not called.
				if (pos != mSpinnerFormatDefaultPosition)
				{
					mSpinnerFormatDefaultPosition = pos;
					
					try
					{
						FormatProfile.setFormatDefault((FormatProfile.Format) mSpinnerFormatDefault.getItemAtPosition(pos));
						updateSettingsDisplay();

						if(mOnVideoSettingChangeListener != null)
							mOnVideoSettingChangeListener.onVideoSettingChanged();
					}
					catch (Exception e)
					{
						Logger.w(VideoSettingsDialog.class, "Unable to set format", e);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mSpinnerFormatDrm = (Spinner) findViewById(R.id.spinner_format_drm);

		mSpinnerFormatDrm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Same flow as the default-format spinner, but saves the DRM format.
				if (pos != mSpinnerFormatDrmPosition)
				{
					mSpinnerFormatDrmPosition = pos;
					
					try
					{
						FormatProfile.setFormatDRM((FormatProfile.Format) mSpinnerFormatDrm.getItemAtPosition(pos));
						updateSettingsDisplay();

						if(mOnVideoSettingChangeListener != null)
							mOnVideoSettingChangeListener.onVideoSettingChanged();
					}
					catch (Exception e)
					{
						Logger.w(VideoSettingsDialog.class, "Unable to set format", e);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		
		mSpinnerQuality = (Spinner) findViewById(R.id.spinner_video_quality);

        // The order of these four labels is the quality scale: spinner position 0 is low and 3 is
        // extra high, and the position is passed to StreamChooser unchanged.
        mBitrateStringOptions  = new String[] {getContext().getString(R.string.video_quality_low),
                getContext().getString(R.string.video_quality_medium),
                getContext().getString(R.string.video_quality_high),
                getContext().getString(R.string.video_quality_extra_high)};

		
        mSpinnerQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The new position is stored first; the quality is then saved unless the
				// first-selection flag is set.
				if (pos != mSpinnerQualityPosition)
				{
					mSpinnerQualityPosition = pos;

					if (mFirstQualitySelection)
					{
						mFirstQualitySelection = false;
					}
					else
					{
						StreamChooser.setQuality(pos);
						updateSettingsDisplay();

						if(mOnVideoSettingChangeListener != null)
							mOnVideoSettingChangeListener.onVideoSettingChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		
		// Fills the spinners once so they hold adapters before the dialog is first shown.
		updateSettingsDisplay();
	}

	@Override
	public void show()
	{
		super.show();
		
		// Refreshes after showing so the spinners reflect settings that changed while the dialog
		// was hidden.
		updateSettingsDisplay();
	}

	public void updateSettingsDisplay()
	{
		FormatProfile profile = FormatProfile.selectProfile();
		
		List<FormatProfile.Format> availableFormatsDefault = profile.getAvailableFormatsDefault(false);
		List<FormatProfile.Format> availableFormatsDrm = profile.getAvailableFormatsDRM(false);
		FormatProfile.Format targetFormatDefault = profile.getTargetFormatDefault();

        // Quality is shown when the default target format has bitrate options, when the DRM target
        // has them, or when any available DRM format has them; for the default list only the
        // target counts.
        boolean showBitrateOptions = false;

        if(targetFormatDefault != null) {
            showBitrateOptions = targetFormatDefault.isHasBitrateOptions();
        }

		if (availableFormatsDefault != null && !availableFormatsDefault.isEmpty())
		{
			int selectedFormatIndex = 0;
			int i = 0;

			// Finds the target's index; if the target is absent, the first entry stays selected,
			// and if several entries equal it, the last one wins. For [A, B, C] with target B the
			// index is 1.
			for (FormatProfile.Format availableFormat : availableFormatsDefault)
			{
				if (availableFormat.equals(targetFormatDefault))
				{
					selectedFormatIndex = i;
				}

				i++;
			}

			// With a single format there is nothing to choose, so the spinner and its label are
			// hidden, yet the spinner still gets the adapter and selection below.
			int visibility = availableFormatsDefault.size() >= 2 ? View.VISIBLE : View.GONE;
			mSpinnerFormatDefault.setVisibility(visibility);
			findViewById(R.id.txt_video_settings_format_default).setVisibility(visibility);

			ArrayAdapter<FormatProfile.Format> adapterSpinner = new ArrayAdapter<FormatProfile.Format>(getContext(), android.R.layout.simple_spinner_item, availableFormatsDefault);
			adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerFormatDefault.setAdapter(adapterSpinner);
			// Stored before setSelection so the listener's callback for this index sees no change
			// and neither writes the setting back nor refreshes again.
			mSpinnerFormatDefaultPosition = selectedFormatIndex;
			mSpinnerFormatDefault.setSelection(selectedFormatIndex);
		}
		else
		{
			mSpinnerFormatDefault.setVisibility(View.GONE);
			findViewById(R.id.txt_video_settings_format_default).setVisibility(View.GONE);
		}
		
		FormatProfile.Format targetFormatDrm = profile.getTargetFormatDRM();

        if(targetFormatDrm != null && targetFormatDrm.isHasBitrateOptions()) {
            showBitrateOptions = true;
        }
		
		if (availableFormatsDrm != null && !availableFormatsDrm.isEmpty())
		{
			int selectedFormatIndex = 0;
			int i = 0;

			for (FormatProfile.Format availableFormat : availableFormatsDrm)
			{
				if (availableFormat.equals(targetFormatDrm))
				{
					selectedFormatIndex = i;
				}

                if(availableFormat.isHasBitrateOptions()) {
                    showBitrateOptions = true;
                }

				i++;
			}

			int visibility = availableFormatsDrm.size() >= 2 ? View.VISIBLE : View.GONE;
			mSpinnerFormatDrm.setVisibility(visibility);
			findViewById(R.id.txt_video_settings_format_drm).setVisibility(visibility);

			ArrayAdapter<FormatProfile.Format> adapterSpinner = new ArrayAdapter<FormatProfile.Format>(getContext(), android.R.layout.simple_spinner_item, availableFormatsDrm);
			adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerFormatDrm.setAdapter(adapterSpinner);
			mSpinnerFormatDrmPosition = selectedFormatIndex;
			mSpinnerFormatDrm.setSelection(selectedFormatIndex);
		}
		else
		{
			mSpinnerFormatDrm.setVisibility(View.GONE);
			findViewById(R.id.txt_video_settings_format_drm).setVisibility(View.GONE);
		}

        int visibility = showBitrateOptions ? View.VISIBLE : View.GONE;
        mSpinnerQuality.setVisibility(visibility);
        findViewById(R.id.txt_video_settings_quality).setVisibility(visibility);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mBitrateStringOptions);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerQuality.setAdapter(adapterSpinner);

        // The saved quality is used directly as the spinner position, so it is expected to be an
        // index from 0 to 3.
        int quality = StreamChooser.getQuality();
        mSpinnerQualityPosition = quality;
        mSpinnerQuality.setSelection(quality);
    }

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void cancel()
	{
		// Cancelling is skipped when the dialog is not showing.
		if (isShowing())
		{
			super.cancel();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Each start of the dialog records one page view.
		Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_settings));
	}
}
