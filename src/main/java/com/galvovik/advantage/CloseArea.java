/*
 * Builds a LinearLayout holding one square close-indicator ImageView, and the layout starts
 * hidden. The indicator image comes from setCloseIndicator; when none is set it uses the platform
 * close drawable, and it falls back to a plain colour as a last resort. showCloseArea and
 * hideCloseArea both do their view work through runOnUiThread on the core's activity, so they need
 * a non-null core with an activity. Showing is skipped while the core reports custom close. Hiding
 * removes the area from layout only for inline placement and otherwise just makes it fully
 * transparent.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

/*
*  The class representing the area where the close indicator button is shown
*	on modal views, e.g. Interstitials.
*/
class CloseArea extends LinearLayout {

    /**
     * Supplies the activity, the placement type and the custom-close flag; when it is null, show
     * and hide do nothing.
     */
    private Core core;			//Reference to core.

    private ImageView button;	//The close indicator button.
    /**
     * Zero means no image has been chosen, and updateCloseIndicatorImage then substitutes the
     * platform drawable.
     */
    private int imageId= 0;		//Image resource of the close indicator.

    CloseArea(Context context, Core core) {
        super(context);

        //Set reference to the core.
        this.core=core;

        this.setBackgroundColor(AdvantageColor.CLOSEAREA);

        //Create the close indicator button.
        button= new ImageView(context);

        //Set its image resource.
        updateCloseIndicatorImage();

        //Calculate its dp size.
        int buttonSize= Constants.CLOSE_AREA_SIZE;

        // Converts density-independent units to pixels for this screen, truncated to int below;
        // for example 50 dp becomes 50 px at density 1.0 and 100 px at density 2.0.
        float dp= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)buttonSize,
                                            context.getResources().getDisplayMetrics());

        //Set the size of the close indicator.
        button.setLayoutParams(new LinearLayout.LayoutParams((int)dp, (int)dp));
        // Scales the drawable down uniformly, never up, so it fits inside the square without
        // cropping.
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        //Add the button to the CloseArea.
        this.addView(button);

        //Hide the area by default.
        hideCloseArea();
    }

    /*
    * Sets the CloseIndicator with the given resourceId.
    */
    protected void setCloseIndicator(int resourceId) {

        // The field must be stored before the update, because updateCloseIndicatorImage reads it;
        // passing 0 brings back the platform fallback.
        imageId= resourceId;
        updateCloseIndicatorImage();
    }

    /**
     * Replaces an imageId of 0 with the platform close drawable before applying it; the colour
     * branch runs only if imageId is still 0 after that.
     */
    private void updateCloseIndicatorImage() {

        //Fall back to the system close drawable.
        if(imageId == 0)
            try {
                imageId= android.R.drawable.ic_menu_close_clear_cancel;
            } catch(Exception e) {
                Log.w("CloseArea.updateCloseIndicatorImage(): could not set image resource of CloseIndicator.");
                imageId= 0;
            }

        //Set close indicator.
        if(imageId != 0) {
            button.setImageResource(imageId);
        } else {
            Log.w("CloseArea.updateCloseIndicatorImage(): No CloseIndicator image resource specified.");
            button.setBackgroundColor(AdvantageColor.CLOSEINDICATOR);
        }
    }

    /*
    * Shows the CloseArea.
    */
    protected void showCloseArea() {
        try {
            // Nothing is shown while the core reports custom close, so the area keeps whatever
            // state hideCloseArea left it in.
            if(core!=null && !core.getUseCustomClose())
                core.getActivity().runOnUiThread( new Runnable() {

                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);

                        // API 11 and later use View.setAlpha; older versions get the same effect
                        // from a zero-length AlphaAnimation kept in place by setFillAfter.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            setAlpha(1);
                        else {
                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(0);
                            anim.setFillAfter(true);
                            startAnimation(anim);
                        }

                        // Asks for a new layout pass so the parent measures the area again, which
                        // matters when it was GONE after an inline hide.
                        requestLayout();
                    }
                });
        } catch(Exception ex) {
            // Failures such as a missing activity are only logged, and the area keeps its current
            // state.
            Log.e("showCloseArea(): "+ex.getMessage());
        }
    }

    /*
    * Hides the CloseArea.
    */
    protected void hideCloseArea() {
        try {
            if(core!=null)
                core.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        //Just hide in case of inline placement.
                        if(core.getPlacementType() == ENUM.PLACEMENT_TYPES.INLINE)
                            setVisibility(View.GONE);
                        else {
                            // Non-inline placements keep the area in the layout and only make it
                            // transparent, so its space stays reserved.
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                setAlpha(0.0f);
                            else {
                                // Animating from 0 to 0 with fill-after pins the alpha at zero on
                                // devices before API 11.
                                AlphaAnimation anim = new AlphaAnimation(0.0f, 0.0f);
                                anim.setDuration(0);
                                anim.setFillAfter(true);
                                startAnimation(anim);
                            }
                        }

                        requestLayout();
                    }
                });
        } catch(Exception ex) {
            Log.e("hideCloseArea(): "+ex.getMessage());
        }
    }
}
