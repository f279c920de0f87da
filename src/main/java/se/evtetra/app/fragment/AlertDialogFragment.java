package se.evtetra.app.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.evtetra.R;

/**
 * A DialogFragment that is itself the DialogInterface passed to each button's OnClickListener, so
 * a listener can call dismiss() on it. Title and description travel in the arguments Bundle.
 * Buttons, custom views, the dismiss listener and the orientation live only in this instance, so a
 * fragment recreated by the system from its arguments comes back without them.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface {
    /**
     * The values used for the different grouping of buttons
     *
     */
    public enum ButtonOrientation {
        VERTICAL, HORIZONTAL
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_TITLE_VALUE = "title_value";
    private static final String ARG_DESCRIPTION_VALUE = "description_value";

    /**
     * A public field holder. A gravity or backgroundResource of 0 keeps what the btn_dialog layout
     * defines, and gravity can only be set through the field.
     */
    public static class Button {
        /**
         * The {@link CharSequence} for the button
         */
        public CharSequence text;
        /**
         * The text resource for the button, used when no text is set
         */
        public int textResource;
        /**
         * The {@link OnClickListener} that will be called then
         * the button is clicked
         */
        public OnClickListener listener;
        /**
         * An optional background resource for the button
         */
        public int backgroundResource;
        /**
         * The id used with the OnClickListener
         */
        public int id;
        /**
         * The gravity of the button's inner content
         */
        public int gravity;

        /**
         * Creates a btn with a text, listener and view id
         *
         * @param text the text to use for the {@link Button}
         * @param listener the {@link OnClickListener} to use for the {@link Button}
         * @param id the value associated with the {@link Button}
         */
        public Button(CharSequence text, OnClickListener listener, int id) {
            this.id = id;
            this.text = text;
            this.listener = listener;
        }

        /**
         * Creates a btn with a text, listener, view id and background
         *
         * @param text the text to use for the {@link Button}
         * @param backgroundResource the background resource to use for the {@link Button}
         * @param listener the {@link OnClickListener} to use for the {@link Button}
         * @param id the value associated with the {@link Button}
         */
        public Button(CharSequence text, int backgroundResource, OnClickListener listener, int id) {
            this.id = id;
            this.backgroundResource = backgroundResource;
            this.text = text;
            this.listener = listener;
        }

        /**
         * Creates a btn with a text resource, listener and view id
         *
         * @param textResource the text resource to use for the {@link Button}
         * @param listener the {@link OnClickListener} to use for the {@link Button}
         * @param id the value associated with the {@link Button}
         */
        public Button(int textResource, OnClickListener listener, int id) {
            this.id = id;
            this.textResource = textResource;
            this.listener = listener;
        }

        /**
         * Creates a btn with a text resource, background resource, listener and view id
         *
         * @param textResource the text resource to use for the {@link Button}
         * @param backgroundResource the background resource to use for the {@link Button}
         * @param listener the {@link OnClickListener} to use for the {@link Button}
         * @param id the value associated with the {@link Button}
         */
        public Button(int textResource, int backgroundResource, OnClickListener listener, int id) {
            this.id = id;
            this.textResource = textResource;
            this.listener = listener;
            this.backgroundResource = backgroundResource;
        }
    }

    /**
     * Buttons are shown in the order they were added; ids are not checked for duplicates.
     */
    private ArrayList<Button> mButtons = new ArrayList<Button>();
    private ArrayList<View> mCustomViews = new ArrayList<View>();
    private OnDismissListener mOnDismissListener = null;

    private int mOrientation = LinearLayout.VERTICAL;

    /**
     * The framework recreates fragments through this public no-argument constructor, so state must
     * come from setArguments rather than constructor parameters.
     */
    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FragmentBaseDialog);
    }

    /**
     * Creates a new dialog with the given title and description resources
     *
     * @param titleResource the title resource to use
     * @param descriptionResource the description resource to use
     * @param orientation the orientation of the buttons, {@link ButtonOrientation#HORIZONTAL} or {@link ButtonOrientation#VERTICAL}
     * @return the dialog that was created
     */
    public static AlertDialogFragment newInstance(int titleResource, int descriptionResource, ButtonOrientation orientation) {
        AlertDialogFragment frag = newInstance(titleResource, descriptionResource);
        frag.setOrientation(orientation);

        return frag;
    }

    /**
     * Creates a new dialog with the given title and description resources
     *
     * @param titleResource the title resource to use
     * @param descriptionResource the description resource to use
     * @return the dialog that was created
     */
    public static AlertDialogFragment newInstance(int titleResource, int descriptionResource) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResource);
        args.putInt(ARG_DESCRIPTION, descriptionResource);
        frag.setArguments(args);
        // Back presses and outside touches do not close the dialog; it closes only when a button
        // listener or other code dismisses it.
        frag.setCancelable(false);

        return frag;
    }

    /**
     * Creates a new dialog with the given title and description values
     *
     * @param title the string value of the title, use instead of title resource
     * @param description the string value of the description, use instead of description resource
     * @return the dialog that was created
     */
    public static AlertDialogFragment newInstance(String title, String description) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_VALUE, title);
        // A null description is left out of the Bundle, and with no description resource set the
        // description view is hidden.
        if (description != null) {
            args.putString(ARG_DESCRIPTION_VALUE, description);
        }
        frag.setArguments(args);
        frag.setCancelable(false);

        return frag;
    }

    /**
     * Call this method to get a new instance of the {@link AlertDialogFragment}
     *
     * @return a {@link AlertDialogFragment} that has default values
     */
    public static AlertDialogFragment newInstance() {
        // Without a title or description, both text views are hidden.
        return newInstance(0);
    }

    /**
     * Call this method to get a new instance of the {@link AlertDialogFragment}
     *
     * @param titleResource the title to be used, 0 means no title
     * @return a {@link AlertDialogFragment} that has default values
     */
    public static AlertDialogFragment newInstance(int titleResource) {
        return newInstance(titleResource, 0);
    }

    /**
     * Call this method to get a new instance of the {@link AlertDialogFragment}
     *
     * @param title the title to be used, null means no title
     * @return a {@link AlertDialogFragment} that has default values
     */
    public static AlertDialogFragment newInstance(String title) {
        return newInstance(title, null);
    }

    /**
     * Add a button with the given values
     *
     * @param id the button id
     * @param textResource the text resource for the button
     * @param backgroundResource the background resource for the button
     * @param listener the {@link OnClickListener} that will be called then
     *            the button is clicked
     * @return this instance
     */
    public AlertDialogFragment addButton(int id, int textResource, int backgroundResource, OnClickListener listener) {
        mButtons.add(new Button(textResource, backgroundResource, listener, id));

        return this;
    }

    /**
     * Add a button with the given values
     *
     * @param id the button id
     * @param textResource the text resource for the button
     * @param listener the {@link OnClickListener} that will be called then
     *            the button is clicked
     * @return this instance
     */
    public AlertDialogFragment addButton(int id, int textResource, OnClickListener listener) {
        mButtons.add(new Button(textResource, listener, id));

        return this;
    }

    /**
     * Add a button with the given values
     *
     * @param id the button id
     * @param text the {@link CharSequence} for the button
     * @param listener the {@link OnClickListener} that will be called then
     *            the button is clicked
     * @return this instance
     */
    public AlertDialogFragment addButton(int id, CharSequence text, OnClickListener listener) {
        mButtons.add(new Button(text, listener, id));

        return this;
    }

    /**
     * Add a button with the given values
     *
     * @param id the button id
     * @param text the {@link CharSequence} for the button
     * @param backgroundResource the background resource for the button
     * @param listener the {@link OnClickListener} that will be called then
     *            the button is clicked
     * @return this instance
     */
    public AlertDialogFragment addButton(int id, CharSequence text, int backgroundResource,
            OnClickListener listener) {
        mButtons.add(new Button(text, backgroundResource, listener, id));

        return this;
    }

    /**
     * Add a button with the given values
     *
     * @param button the {@link Button} to add
     *
     * @return this instance
     */
    public AlertDialogFragment addButton(Button button) {
        mButtons.add(button);

        return this;
    }

    /**
     * Adds the given view.
     *
     * @param view the {@link View} to add.
     * @return this instance.
     */
    public AlertDialogFragment addCustomView(View view) {
        mCustomViews.add(view);

        return this;
    }

    /**
     * Sets the listener called when the dialog is dismissed.
     *
     * @param onDismissListener the {@link DialogInterface.OnDismissListener} callback.
     * @return this instance.
     */
    public AlertDialogFragment setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_base, container, false);
        // setLayerType exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Bundle args = getArguments();

        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        TextView txtDescription = (TextView) view.findViewById(R.id.txt_description);
        // A string value wins over a resource id, and a resource id of 0 means none. A null title
        // passed to newInstance(String) is stored as null, so this falls through to the resource
        // id, which is 0, and the title is hidden.
        String title = args.getString(ARG_TITLE_VALUE) != null
                ? args.getString(ARG_TITLE_VALUE)
                : (args.getInt(ARG_TITLE) != 0 ? getString(args.getInt(ARG_TITLE)) : null);

        // The title is hidden when null or empty, while the description below is hidden only when
        // null, so an empty description still leaves its view visible.
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }

        String description = args.getString(ARG_DESCRIPTION_VALUE) != null
                ? args.getString(ARG_DESCRIPTION_VALUE)
                : (args.getInt(ARG_DESCRIPTION) != 0
                        ? getString(args.getInt(ARG_DESCRIPTION)) : null);

        if (description == null) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setText(description);
        }

        LinearLayout group;

        // Custom views keep their insertion order and wrap their content. A View can have only one
        // parent, so each one must be unattached when the dialog view is created.
        if (mCustomViews.size() > 0) {
            group = (LinearLayout) view.findViewById(R.id.group_custom_views);

            for (View customView : mCustomViews) {
                group.addView(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        if (mButtons.size() > 0) {
            group = (LinearLayout) view.findViewById(R.id.group_btns);
            group.setOrientation(mOrientation);

            for (final Button b : mButtons) {
                TextView button = (TextView) inflater.inflate(R.layout.btn_dialog, group, false);

                if (mOrientation == LinearLayout.HORIZONTAL) {
                    // Horizontal buttons share the available width equally
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                    params.weight = 1;
                }

                // The same id is both the view id and the value passed to the listener.
                button.setId(b.id);

                // A button without a listener does nothing when clicked, and since the dialog is
                // not cancelable it does not close it either.
                if (b.listener != null) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener receives this fragment as the DialogInterface and the
                            // button's own id as the "which" argument.
                            b.listener.onClick(AlertDialogFragment.this, b.id);
                        }
                    });
                }
                if (b.gravity != 0) {
                    button.setGravity(b.gravity);
                }

                // Setting a background resource replaces the view's padding with the drawable's,
                // so the padding from the inflated layout is saved first and put back afterwards.
                if (b.backgroundResource != 0) {
                    int[] oldPaddings = {
                            button.getPaddingLeft(), button.getPaddingTop(),
                            button.getPaddingRight(), button.getPaddingBottom()
                    };
                    button.setBackgroundResource(b.backgroundResource);
                    button.setPadding(oldPaddings[0], oldPaddings[1],
                            oldPaddings[2], oldPaddings[3]);
                }

                // Text wins over textResource. A button with neither has textResource 0, which
                // setText cannot resolve and throws for.
                if (b.text != null) {
                    button.setText(b.text);
                } else {
                    button.setText(b.textResource);
                }

                group.addView(button);
            }
        }

        return view;
    }

    /**
     * Sets the {@link AlertDialogFragment.ButtonOrientation} to use for the buttons
     *
     * @param orientation the orientation to use
     */
    public void setOrientation(ButtonOrientation orientation) {
        // Anything other than HORIZONTAL, null included, gives a vertical group.
        mOrientation = orientation == ButtonOrientation.HORIZONTAL
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The extra listener runs before the fragment's own dismiss handling.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /**
     * Does nothing, so calling cancel() on the DialogInterface a listener receives leaves the
     * dialog showing; use dismiss() to close it.
     */
    @Override
    public void cancel() {
    }
}
