/*
 * Base class for one on-screen value with an optional caption. update() runs the hooks
 * onBeforeUpdate, onUpdate and onAfterUpdate in that order. All instances share one lazily loaded
 * font, which is applied to their value views. The colour style set on an item decides both its
 * text colour and, through isDashes, whether subclasses show dashes.
 */
package somo.android.layout;

import ac.core.LifecycleManager;

import android.graphics.Typeface;
import android.widget.TextView;

import somo.common.ApplConfig;

public abstract class ScreenItem {
	public static final int COLOR_STYLE_NORMAL = 0xFFFC4C02;
	public static final int COLOR_STYLE_TIMED_OUT = COLOR_STYLE_NORMAL;
	public static final int COLOR_STYLE_DISCONNECTED = 0xFF660000;
	
	// dashes are shown only in release builds
	public static boolean DASHES_WHEN_DISCONNECTED = (ApplConfig.DEBUG ? false : true);
	
	private static Typeface font;
	private final TextView mCaption;
	private final TextView mValue;
	
	private int mColorStyle = COLOR_STYLE_NORMAL;
	
	/**
	 * Loads the font asset once and caches it in a static field for all items;
	 * LifecycleManager.applicationContext must be set before the first item is built.
	 */
	static Typeface getFont(){
		if (font == null){
			font = Typeface.createFromAsset(LifecycleManager.applicationContext.getAssets(), "fonts/Verdana.ttf" );
		}
		return font;
	}

	/**
	 * The caption stays null here, so the caption setters must not be called on items built with
	 * this constructor.
	 */
	public ScreenItem(TextView value){
		mCaption = null;
		mValue = value;
		if (mValue != null)
			mValue.setTypeface(getFont());
	}
	
	public ScreenItem(TextView caption, TextView value){
		mCaption = caption;
		mValue = value;
		if (mValue != null)
			mValue.setTypeface(getFont());
	}
	
	public abstract void onUpdate();
	
	public void onBeforeUpdate(){
		
	}
	
	public void onAfterUpdate(){
		
	}
			
	public void update(){
		onBeforeUpdate();
		
		onUpdate();
		
		onAfterUpdate();
	}

	public TextView getCaption() {
		return mCaption;
	}

	public TextView getValue() {
		return mValue;
	}
	
	public void setCaptionText(CharSequence text) {
		mCaption.setText(text);
	}
	
	public void setCaptionText(int text) {
		mCaption.setText(text);
	}

	public void setValueText(CharSequence text) {
		mValue.setText(text);
	}
	
	public void setValueText(int text) {
		mValue.setText(text);
	}
	
	public void setImage(int image) {
		mValue.setBackgroundResource(image);
	}

	/**
	 * The style is stored even when there is no value view, so isDashes still reflects it.
	 */
	public void setColorStyle(int colorStyle){
		mColorStyle = colorStyle;
		if (mValue != null)
			mValue.setTextColor(mColorStyle);
	}
	
	/**
	 * True only when dashes are enabled (release builds) and the style is DISCONNECTED; because
	 * TIMED_OUT equals NORMAL, a timed-out item never shows dashes.
	 */
	protected boolean isDashes(){
		return DASHES_WHEN_DISCONNECTED && mColorStyle == COLOR_STYLE_DISCONNECTED;
	}
}
