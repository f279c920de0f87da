/*
 * Callback that receives a new orientation value together with the previous one.
 */
package se.evtetra.app.activity.common;

public interface OnOrientationChangeListener {

    public void onOrientationChanged(int orientation,int oldOrientation);

}
