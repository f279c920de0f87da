/*
 * Renders TextView text in fonts loaded from the app's assets, named in the view's tag either as
 * one asset path or as an array of up to four paths for normal, bold, italic and bold-italic. Each
 * constructor hands its attributes to Style, which reads the View, TextView and TextAppearance
 * attributes again, resolves the tag, and applies colours, size, shadow, spacing, padding and the
 * chosen typeface. When style-specific fonts load, a CustomFontStyleTransformationMethod wraps any
 * existing transformation and, each time text is transformed, replaces matching StyleSpans with
 * CustomFontStyleSpans that draw in the loaded typeface. Typeface lookups go through getTypeface
 * and the static sTypefaces map shared by all instances.
 */
package se.evrato.droidkit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import se.evrato.droidkit.collections.SoftHashMap;
import se.evrato.droidkit.util.AndroidStylable;

/**
 * A TextView that supports custom fonts.
 * Custom fonts must be defined in the tag field. i.e. android:tag="regular.ttf" or android:tag="@array/fonts" where 
 * the array is defined as the following: <string name="app_font">regular.ttf</string>
 *										  <string name="app_font_bold">bold.ttf</string>
 *										  <string name="app_font_italic">italic.ttf</string>
 *										  <string name="app_font_bold_italic">bold_italic.ttf</string>
 */

public class CustomFontTextView extends TextView {
	/**
	 * Static map from asset path to Typeface, shared by every instance and read by getTypeface; a
	 * key present with a null value makes getTypeface return null without loading the asset.
	 */
	final static Map<String, Typeface> sTypefaces = new SoftHashMap<String, Typeface>();

	public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// The superclass constructor has already applied the standard attributes; applyStyle reads
		// them again together with the tag font. It is skipped in edit mode, where the layout
		// editor renders the view, so no asset font is loaded there.
		if(!isInEditMode()) Style.applyStyle(this, attrs, defStyle);
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) Style.applyStyle(this, attrs, 0);
	}

	public CustomFontTextView(final Context context) {
		super(context);
		// With no AttributeSet there is no layout tag to read; setFonts or setTextAppearance can
		// supply fonts afterwards.
		if(!isInEditMode()) Style.applyStyle(this, null, 0);
	}

	/**
	 * Returns the Typeface for an asset path, or null. A value found in sTypefaces is returned
	 * directly; otherwise the asset is loaded with Typeface.createFromAsset, unless the path is
	 * null, empty or already a key. Callers must handle a null result.
	 */
	public static final Typeface getTypeface(final Context context, final String font) {
		Typeface tf = null;
		
		if(font != null) {
			tf = sTypefaces.get(font);
			// containsKey separates an absent key from one mapped to null; only an absent,
			// non-empty path triggers a load.
			if(tf == null && !sTypefaces.containsKey(font) && !"".equals(font)) {
				try {
					tf = Typeface.createFromAsset(context.getAssets(), font);
				} catch(Exception e) {
					// A missing or unreadable asset ends here; the stack trace is printed and null
					// is returned.
					e.printStackTrace();
				}
			}
		}
		
		return tf;
	}

	/**
	 * Applies the given style resource, reading the custom typeface and the
	 * specified bold or italic parameter.
	 */
	@Override
	public void setTextAppearance(final Context context, final int resid) {
		// Uses the view's own context, not the argument, and reads View, TextView and
		// TextAppearance attributes from the resid style, so a tag inside that style can switch
		// fonts too. The superclass method is not called, so only attributes handled in
		// Style.applyStyle take effect.
		Style.applyTextAppearance(this, resid);
	}

	/**
	 * Sets the typeface and style in which the text should be displayed. Note
	 * that not all Typeface families actually have bold and italic variants, so
	 * you may need to use
	 * {@link #setTypeface(android.graphics.Typeface, int)} to get the
	 * appearance that you actually want.
	 * 
	 * Several Typefaces can be used and will be translated to the different
	 * styles. - 1st parameter: the normal typeface. - 2nd parameter: the bold
	 * typeface used for styles requested by android.graphics.Typeface.BOLD -
	 * 3rd parameter: the italic typeface used for styles requested by
	 * android.graphics.Typeface.ITALIC - 4th parameter: the bold italic
	 * typeface used for styles requested by android.graphics.Typeface.BOLD_ITALIC
	 * 
	 * If less parameters used, the normal typeface is used for the styles
	 * without parameters. 
	 * 
	 * @param fonts An array of Strings, asset file names.
	 */
	public void setFonts(final String[] fonts) {
		// fonts[0] is read whenever the array is non-null, so it needs at least one entry; entries
		// 1, 2 and 3 line up with Typeface.BOLD, ITALIC and BOLD_ITALIC, whose values are 1, 2 and
		// 3.
		if(fonts != null) {
			final Typeface normal = getTypeface(getContext(), fonts[0]);
			final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();
			
			// Example: {"regular.ttf", "bold.ttf"} fills only key 1 (BOLD); italic spans then keep
			// their StyleSpan and are not given a custom face.
			for(int i = Typeface.BOLD; i <= Typeface.BOLD_ITALIC; i++) {
				if(i < fonts.length) {
					Typeface face = getTypeface(getContext(), fonts[i]);
					
					// A face that fails to load is left out. With only keys 1 and 2 present,
					// bold-italic spans go to the italic face, because CustomFontStyleSpan.apply
					// walks the keys in descending order.
					if(face != null) {
						typefaces.append(i, face);
					}
				}
			}

			if(typefaces.size() > 0) {
				// Wraps the current transformation method so that it still runs before the font
				// spans are applied.
				setTransformationMethod(new CustomFontStyleTransformationMethod(typefaces, getTransformationMethod()));
			}
			
			if(normal != null) {
				// A style of -1 is not positive, so TextView sets the typeface as given, without
				// synthetic bold or skew.
				setTypeface(normal, -1);
			}
		}
	}

	/**
	 * TypefaceSpan that draws and measures its range in a given Typeface object instead of a
	 * family name. The family string passed to super comes from typeface.toString() and is not
	 * consulted, because both update methods set mTypeface directly; the typeface must be non-null
	 * for that toString call. The static helpers copy styled text and swap its StyleSpans for
	 * these spans.
	 */
	public static class CustomFontStyleSpan extends TypefaceSpan {
		private Typeface mTypeface;

		public CustomFontStyleSpan(final Context context, final String fontName) {
			this(context, CustomFontTextView.getTypeface(context, fontName));
		}

		public CustomFontStyleSpan(final Context context, final Typeface typeface) {
			super(typeface.toString());
			mTypeface = typeface;
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			// Replaces the paint's typeface with mTypeface, discarding the one chosen by the
			// TextView or by earlier spans.
			ds.setTypeface(mTypeface);
		}

		@Override
		public void updateMeasureState(final TextPaint paint) {
			// Measuring with the same typeface keeps line widths consistent with what is drawn.
			paint.setTypeface(mTypeface);
		}

		/**
		 * Walks keys in ascending order, unlike the SparseArray<Typeface> overload, so with keys 1
		 * and 3 a bold-italic span is claimed by the BOLD font before key 3 is tried. Each key
		 * resolves its font through getTypeface and produces a new copy of the text.
		 */
		public static final CharSequence applyFont(final Context context, final SparseArray<String> fontNames, CharSequence text) {
			if(fontNames != null) {
				for(int i=0; i<fontNames.size(); i++) {
					int style = fontNames.keyAt(i);
					String fontName = fontNames.get(style);

					text = apply(context, style, fontName, text);
				}
			}
			
			return text;
		}

		/**
		 * Called by CustomFontStyleTransformationMethod on every transformation; a null array
		 * returns text unchanged.
		 */
		public static final CharSequence apply(final Context context, final SparseArray<Typeface> typefaces, CharSequence text) {
			if(typefaces != null) {
				// Descending, so the key with the most style bits claims its spans first.
				for(int i=typefaces.size()-1; i>=0; i--) {
					int style = typefaces.keyAt(i);
					Typeface typeface = typefaces.get(style);

					text = apply(context, style, typeface, text);
				}
			}
			
			return text;
		}
		
		/**
		 * Follows the map's own iteration order, so which key claims a BOLD_ITALIC span depends on
		 * the Map implementation; entries with a null key or value are skipped.
		 */
		public static final CharSequence apply(final Context context, final Map<Integer, Typeface> typefaces, CharSequence text) {
			if(typefaces != null) {
				for(final Map.Entry<Integer, Typeface> entry: typefaces.entrySet()) {
				    final Integer style = entry.getKey();
				    final Typeface typeface = entry.getValue();

				    if(style != null && typeface != null) {
					    text = apply(context, style, typeface, text);
				    }
				}
			}
			
			return text;
		}

		/**
		 * Same as the Map<Integer, Typeface> overload but resolves each asset name through
		 * getTypeface; a name that fails to load gives a null typeface, which apply ignores.
		 */
		public static final CharSequence applyFont(final Context context, final Map<Integer, String> fontNames, CharSequence text) {
			if(fontNames != null) {
				for(final Map.Entry<Integer, String> entry: fontNames.entrySet()) {
				    final Integer style = entry.getKey();
				    final String fontName = entry.getValue();

				    if(style != null && fontName != null) {
					    text = apply(context, style, fontName, text);
				    }
				}
			}
			
			return text;
		}

		/**
		 * Resolves the name and delegates; a null typeface makes the delegate return the text
		 * unchanged.
		 */
		public static final CharSequence apply(final Context context, final int style, final String fontName, final CharSequence text) {
			return apply(context, style, CustomFontTextView.getTypeface(context, fontName), text);
		}

		public static final CharSequence apply(final Context context, final int style, final Typeface typeface, final CharSequence text) {
			CharSequence result = text;
			// Only non-empty styled (Spanned) text with a non-null typeface is rewritten; anything
			// else is returned as it came in. The copy into a new SpannableString leaves the
			// caller's text untouched.
			if(text != null && text instanceof Spanned && text.length() != 0 && typeface != null) {
				
				SpannableString spannableString = new SpannableString(text);
				result = spannableString;
				// Only StyleSpans are read and replaced; other span types pass through the copy
				// unchanged. A key of 0 (Typeface.NORMAL) would match every StyleSpan, since x & 0
				// is always 0.
				final StyleSpan[] styleSpans = spannableString.getSpans(0, spannableString.length(), StyleSpan.class);
				
				for (StyleSpan styleSpan : styleSpans) {
					// A span is claimed by a key whose bits it all has, so a BOLD key (1) also
					// claims BOLD_ITALIC spans (3 & 1 = 1) but not the other way round. Each matched
					// StyleSpan is removed, so a span goes to the first such key. With SparseArray
					// keys in descending order, a BOLD_ITALIC span takes the BOLD_ITALIC typeface
					// when one is present, and BOLD or ITALIC otherwise.
					if ((styleSpan.getStyle() & style) == style) {
						final int start = spannableString.getSpanStart(styleSpan);
						final int end = spannableString.getSpanEnd(styleSpan);

						// -1 means the span is no longer attached, so no font span is added; the
						// StyleSpan is removed either way. New spans use SPAN_EXCLUSIVE_EXCLUSIVE
						// whatever flags the StyleSpan had.
						if(start != -1 && end != -1) {
							CustomFontStyleSpan fontStyleSpan = new CustomFontStyleSpan(context, typeface);
							spannableString.setSpan(fontStyleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						spannableString.removeSpan(styleSpan);
					}
				}
			}
			
			return result;
		}
	}

	/**
	 * TransformationMethod that runs any previously installed transformation first and then swaps
	 * StyleSpans for custom-font spans on the result. Text that is not Spanned, such as a plain
	 * String, comes back unchanged from the font step.
	 */
	private static class CustomFontStyleTransformationMethod implements TransformationMethod {

		/**
		 * In case we have a {@link TransformationMethod} set on this TextView,
		 * we store it in order to reapply in this custom TransformationMethod.
		 */
		private final TransformationMethod mWrappedTransformationMethod;
		/**
		 * A mapping (style to Typeface). Styles here are android.graphics.Typeface.BOLD,
		 * android.graphics.Typeface.ITALIC and android.graphics.Typeface.BOLD_ITALIC.
		 */
		private final SparseArray<Typeface> mTypefaces;

		public CustomFontStyleTransformationMethod(final SparseArray<Typeface> typefaces, final TransformationMethod wrappedTransformationMethod) {
			mWrappedTransformationMethod = wrappedTransformationMethod;
			mTypefaces = typefaces;
		}

		@Override
		public CharSequence getTransformation(final CharSequence source, final View view) {

	        CharSequence transformedSource;
	        if (mWrappedTransformationMethod != null) {
	        	// Because the wrapped method runs first, its output is what gets restyled, and the
	        	// font swap changes spans only if that output is still Spanned.
	        	transformedSource = mWrappedTransformationMethod.getTransformation(source, view);
	        } else {
	        	transformedSource = source;
	        }
	        
	        transformedSource = CustomFontStyleSpan.apply(view.getContext(), mTypefaces, transformedSource);
	        
			return transformedSource;
		}

		@Override
		public void onFocusChanged(final View view, final CharSequence sourceText,
				final boolean focused, final int direction, final Rect previouslyFocusedRect) {

			if (mWrappedTransformationMethod != null) {
				// Focus changes only matter to the wrapped method; the font swap keeps no focus
				// state.
				mWrappedTransformationMethod.onFocusChanged(view, sourceText,
						focused, direction, previouslyFocusedRect);
			}
		}
	}

	/**
	 * Static helpers that read attribute arrays and apply them to any TextView, not only
	 * CustomFontTextView; the private constructor prevents instances.
	 */
	public static final class Style {
		
		private Style() {
			// NOP
		}
		
	    public static final void applyStyle(final TextView tv, final int defStyle) {
	    	applyStyle(tv, null, defStyle);
	    }

	    public static final void applyStyle(final TextView tv, final AttributeSet attrs, final int defStyle) {
			// defStyle is passed as the default style resource, with no default style attribute.
			// Both arrays are recycled only after applyStyle has finished reading them.
			final TypedArray viewAttrs = tv.getContext().getTheme().obtainStyledAttributes(attrs, AndroidStylable.getIntArray("View"), 0, defStyle);
			final TypedArray textViewAttrs = tv.getContext().getTheme().obtainStyledAttributes(attrs, AndroidStylable.getIntArray("TextView"), 0, defStyle);
	        
	        applyStyle(tv, viewAttrs, textViewAttrs);
	        
	        viewAttrs.recycle();
	        textViewAttrs.recycle();
	    }

	    public static final void applyTextAppearance(final TextView tv, final int defStyle) {
			// All three arrays are read from the style resource with no AttributeSet.
			final TypedArray viewAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("View"), 0, defStyle);
			final TypedArray textViewAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("TextView"), 0, defStyle);
			final TypedArray textAppearanceAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("TextAppearance"), 0, defStyle);
	        
	        applyStyle(tv, viewAttrs, textViewAttrs, textAppearanceAttrs);

	        viewAttrs.recycle();
	        textViewAttrs.recycle();
	        textAppearanceAttrs.recycle();
	    }

	    public static final void applyStyle(final TextView tv, final TypedArray viewAttrs, final TypedArray textViewAttrs) {
	    	TypedArray textAppearanceAttrs = null;
	        // A -1 default marks an absent textAppearance; a real resource id is used to load its
	        // TextAppearance attributes. textViewAttrs must be non-null here.
	        final int textAppearanceId = textViewAttrs.getResourceId(AndroidStylable.getInt("TextView_textAppearance"), -1);
	        if (textAppearanceId != -1) {
	            textAppearanceAttrs = tv.getContext().obtainStyledAttributes(textAppearanceId, AndroidStylable.getIntArray("TextAppearance"));
	        }

	        applyStyle(tv, viewAttrs, textViewAttrs, textAppearanceAttrs);

	        if (textAppearanceAttrs != null) {
	        	textAppearanceAttrs.recycle();
	        }
	    }

	    @SuppressLint("NewApi")
	    public static final void applyStyle(final TextView tv, final TypedArray viewAttrs, final TypedArray textViewAttrs, final TypedArray textAppearanceAttrs) {
	        // Text appearance values are read first and TextView attributes second, so a textColor
	        // set directly on the view overrides the one from its textAppearance. Locals start at
	        // fallbacks: no shadow, spacing 0 with multiplier 1, and the view's current focus and
	        // click flags.
	        int shadowcolor = 0;
	        float dx = 0, dy = 0, r = 0;
	        int spacingAdd = 0;
	        float spacingMult = 1;

	        boolean focusable = tv.isFocusable();
	        boolean clickable = tv.isClickable();
	        boolean longClickable = tv.isLongClickable();
	        
	        int textColorHighlight = 0;
	        ColorStateList textColor = null;
	        ColorStateList textColorHint = null;
	        ColorStateList textColorLink = null;

	        // Used when neither array sets a size; setTextSize below applies it in pixels, so an
	        // unsized view ends up at 15 px, not 15 sp.
	        int textSize = 15;
	        // -1 means unset. typefaceIndex follows android:typeface (1 sans, 2 serif, 3
	        // monospace); styleIndex holds the textStyle flags later passed to setTypeface.
	        int typefaceIndex = -1;
	        int styleIndex = -1;

	        String tag = null;
	        String[] tags = null;
	        
	        if (textAppearanceAttrs != null) {
	            final int n = textAppearanceAttrs.getIndexCount();
	            for (int i = 0; i < n; i++) {
	                final int attr = textAppearanceAttrs.getIndex(i);

	                if (attr == AndroidStylable.getInt("TextAppearance_textColorHighlight")) {
	                    textColorHighlight = textAppearanceAttrs.getColor(attr, textColorHighlight);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_textColor")) {
	                    textColor = textAppearanceAttrs.getColorStateList(attr);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_textColorHint")) {
	                    textColorHint = textAppearanceAttrs.getColorStateList(attr);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_textColorLink")) {
	                    textColorLink = textAppearanceAttrs.getColorStateList(attr);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_textSize")) {
	                    textSize = textAppearanceAttrs.getDimensionPixelSize(attr, textSize);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_typeface")) {
	                    typefaceIndex = textAppearanceAttrs.getInt(attr, -1);

	                } else if (attr == AndroidStylable.getInt("TextAppearance_textStyle")) {
	                    styleIndex = textAppearanceAttrs.getInt(attr, -1);

	                }
	            }
	        }

	        if (textViewAttrs != null) {
	            final int n = textViewAttrs.getIndexCount();
	            for (int i = 0; i < n; i++) {
	                final int attr = textViewAttrs.getIndex(i);
	                
	                if (attr != 0) {

	                    if (attr == AndroidStylable.getInt("TextView_gravity")) {
	                        tv.setGravity(textViewAttrs.getInt(attr, tv.getGravity()));

	                    } else if (attr == AndroidStylable.getInt("TextView_textScaleX")) {
	                        tv.setTextScaleX(textViewAttrs.getFloat(attr, tv.getScaleX()));

	                    } else if (attr == AndroidStylable.getInt("TextView_shadowColor")) {
	                        shadowcolor = textViewAttrs.getInt(attr, 0);

	                    } else if (attr == AndroidStylable.getInt("TextView_shadowDx")) {
	                        dx = textViewAttrs.getFloat(attr, 0);

	                    } else if (attr == AndroidStylable.getInt("TextView_shadowDy")) {
	                        dy = textViewAttrs.getFloat(attr, 0);

	                    } else if (attr == AndroidStylable.getInt("TextView_shadowRadius")) {
	                        r = textViewAttrs.getFloat(attr, 0);

	                    } else if (attr == AndroidStylable.getInt("TextView_enabled")) {
	                    	tv.setEnabled(textViewAttrs.getBoolean(attr, tv.isEnabled()));

	                    } else if (attr == AndroidStylable.getInt("TextView_textColorHighlight")) {
	                        textColorHighlight = textViewAttrs.getColor(attr, textColorHighlight);

	                    } else if (attr == AndroidStylable.getInt("TextView_textColor")) {
	                        textColor = textViewAttrs.getColorStateList(attr);

	                    } else if (attr == AndroidStylable.getInt("TextView_textColorHint")) {
	                        textColorHint = textViewAttrs.getColorStateList(attr);

	                    } else if (attr == AndroidStylable.getInt("TextView_textColorLink")) {
	                        textColorLink = textViewAttrs.getColorStateList(attr);

	                    } else if (attr == AndroidStylable.getInt("TextView_textSize")) {
	                        textSize = textViewAttrs.getDimensionPixelSize(attr, textSize);

	                    } else if (attr == AndroidStylable.getInt("TextView_typeface")) {
	                        typefaceIndex = textViewAttrs.getInt(attr, typefaceIndex);

	                    } else if (attr == AndroidStylable.getInt("TextView_textStyle")) {
	                        styleIndex = textViewAttrs.getInt(attr, styleIndex);
	                    
	                    } else if (attr == AndroidStylable.getInt("TextView_lineSpacingExtra")) {
	                        spacingAdd = textViewAttrs.getDimensionPixelSize(attr, spacingAdd);

	                    } else if (attr == AndroidStylable.getInt("TextView_lineSpacingMultiplier")) {
	                        spacingMult = textViewAttrs.getFloat(attr, spacingMult);

	                    } else if (attr == AndroidStylable.getInt("TextView_textAllCaps")) {
	                        tv.setAllCaps(textViewAttrs.getBoolean(attr, false));
	                    }
	                }
	            }
	        }

	        if (viewAttrs != null) {
	            final int n = viewAttrs.getIndexCount();
	            for (int i = 0; i < n; i++) {
	                final int attr = viewAttrs.getIndex(i);

	                if (attr != 0) {

	                    if (attr == AndroidStylable.getInt("View_focusable")) {
	                        // Starting from the view's current flags means an absent attribute
	                        // keeps the flag as it was when the calls at the end set it again.
	                        focusable = viewAttrs.getBoolean(attr, focusable);

	                    } else if (attr == AndroidStylable.getInt("View_clickable")) {
	                        clickable = viewAttrs.getBoolean(attr, clickable);

	                    } else if (attr == AndroidStylable.getInt("View_longClickable")) {
	                        longClickable = viewAttrs.getBoolean(attr, longClickable);

	                    } else if (attr == AndroidStylable.getInt("View_tag")) {
	                    	// The tag holds either a single font asset name or a reference to a string array of fonts
	                    	final TypedValue value = new TypedValue();
	                    	if(viewAttrs.getValue(attr, value)) {
	                    		// A value still typed as a reference is accepted only if it names
	                    		// an array resource; a reference to any other type sets neither
	                    		// tag nor tags. Any other value is read as a single asset path.
	                    		if(value.type == TypedValue.TYPE_REFERENCE) {
	                    			final Resources res = tv.getContext().getResources();
	                    			String resourceType = res.getResourceTypeName(value.resourceId);
	                    			if("array".equalsIgnoreCase(resourceType)) {
	                    				try {
	                    					tags = res.getStringArray(value.resourceId);
	                    				} catch(Exception e) {
	                    					// If the array cannot be read as strings, the raw tag
	                    					// string is used as a single path instead.
	                    					e.printStackTrace();
	                					tag = viewAttrs.getString(attr);
	                    				}
	                    			}
	                    		} else {
	                				tag = viewAttrs.getString(attr);
	                    		}
	                    	}

	                    } else if (attr == AndroidStylable.getInt("View_paddingLeft")) {
	                    	// -1 as default flags an absent value, so each side changes only when
	                    	// given, keeping the other three current paddings.
	                    	final int padding = viewAttrs.getDimensionPixelSize(attr, -1);
	                        if(padding != -1) {
	                        	tv.setPadding(padding, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
	                        }

	                    } else if (attr == AndroidStylable.getInt("View_paddingTop")) {
	                    	final int padding = viewAttrs.getDimensionPixelSize(attr, -1);
	                        if(padding != -1) {
	                        	tv.setPadding(tv.getPaddingLeft(), padding, tv.getPaddingRight(), tv.getPaddingBottom());
	                        }

	                    } else if (attr == AndroidStylable.getInt("View_paddingBottom")) {
	                    	final int padding = viewAttrs.getDimensionPixelSize(attr, -1);
	                        if(padding != -1) {
	                        	tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(), padding);
	                        }

	                    } else if (attr == AndroidStylable.getInt("View_paddingRight")) {
	                    	final int padding = viewAttrs.getDimensionPixelSize(attr, -1);
	                        if(padding != -1) {
	                        	tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), padding, tv.getPaddingBottom());
	                        }
	                    }
	                }
	            }
	        }

	        // Colours, size and fonts are applied only when text attributes were supplied; a null
	        // colour list or a highlight of 0 keeps the view's current value.
	        if (textAppearanceAttrs != null || textViewAttrs != null) {
	            if (textColor != null) {
	                tv.setTextColor(textColor);
	            }
	            if (textColorHint != null) {
	                tv.setHintTextColor(textColorHint);
	            }
	            if (textColorLink != null) {
	                tv.setLinkTextColor(textColorLink);
	            }
	            if (textColorHighlight != 0) {
	                tv.setHighlightColor(textColorHighlight);
	            }

	            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	            Typeface typeface = null;
	            if(tags != null) {
	            	// tags[0] is the normal face, so an array resource needs at least one item;
	            	// tags[1] to tags[3] fill the per-style map exactly as in setFonts.
	            	typeface = CustomFontTextView.getTypeface(tv.getContext(), tags[0]);
	            	
					final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();
					for(int i = Typeface.BOLD; i <= Typeface.BOLD_ITALIC; i++) {
						if(i < tags.length) {
		            		Typeface face = CustomFontTextView.getTypeface(tv.getContext(), tags[i]);
		            		
		            		if(face != null) {
		            			typefaces.append(i, face);
		            		}
						}
					}

					if(typefaces.size() > 0) {
		            	// setAllCaps has already run in the TextView loop above, so an all-caps
		            	// transformation installed there is wrapped here rather than replaced.
		            	tv.setTransformationMethod(new CustomFontStyleTransformationMethod(typefaces, tv.getTransformationMethod()));
					}
	            } else {
	            	// A null tag makes getTypeface return null, which leads to the built-in
	            	// typeface fallback below.
	            	typeface = CustomFontTextView.getTypeface(tv.getContext(), tag);
	            }
	            
	            if(typeface != null) {
	            	// textStyle is still passed with a custom face, so a bold textStyle makes
	            	// TextView derive a bold rendering of that face.
	            	tv.setTypeface(typeface, styleIndex);
	            } else {
	                // Values outside 1 to 3, including 0 and the -1 default, leave typeface null
	                // for setTypeface.
	                switch (typefaceIndex) {
	                case 1:
	                	typeface = Typeface.SANS_SERIF;
	                    break;

	                case 2:
	                	typeface = Typeface.SERIF;
	                    break;

	                case 3:
	                	typeface = Typeface.MONOSPACE;
	                    break;
	                }
	                
	                tv.setTypeface(typeface, styleIndex);
	            }
	        }

	        if (textViewAttrs != null) {
	            // Shadow color 0 is treated as no shadow, so a fully transparent shadow color
	            // never reaches setShadowLayer.
	            if (shadowcolor != 0) {
	                tv.setShadowLayer(r, dx, dy, shadowcolor);
	            }

	            // Applied whenever TextView attributes exist, so a style without spacing values
	            // resets spacing to add 0 and multiplier 1.
	            tv.setLineSpacing(spacingAdd, spacingMult);
	        }

	        if (viewAttrs != null) {
	            // Set last whenever View attributes exist; flags not named in them keep the values
	            // read at the start.
	            tv.setFocusable(focusable);
	            tv.setClickable(clickable);
	            tv.setLongClickable(longClickable);
	        }
	    }
	}
}
