/*
 * Tutorial screen with seven collapsible help sections. onCreate finds each section's text view
 * and hides it. toggle_contents maps a tapped header to its section and slides the section open or
 * closed. The visibility change is applied by VisibilityAnimationListener when the animation ends.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Tutorial extends AppCompatActivity {
    /**
     * Slot i holds the section for header i + 1; a slot stays null if its field lookup fails.
     */
    private TextView helpViews[];
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLightUi = appPrefs.getBoolean("lightTheme", false);

        if (isLightUi) {
            setTheme(R.style.AlexThemeLight);
        }
        setContentView(R.layout.tutorial);
        // The size must match the seven header branches in toggle_contents and the fields help1 to
        // help7.
        helpViews = new TextView[7];
        for (int i=0; i<helpViews.length; i++) {
            try {
                // Resource ids are read by reflection from the static fields help1 to help7 of
                // ViewIds. Because the fields are static, getInt ignores its argument.
                helpViews[i] =
                    (TextView) findViewById(
                        ViewIds.class.getField ("help" + (i + 1)).getInt(0));
                // Every section starts collapsed, and the headers open the sections on demand.
                helpViews[i].setVisibility(View.GONE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slides a section open and makes it visible when the animation ends.
     */
    public void slide_down(View v){
        Animation slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slide_down.setAnimationListener(new VisibilityAnimationListener(v, true));
        if(slide_down!=null){
            slide_down.reset();
            if(v!=null){
                v.clearAnimation();
                v.startAnimation(slide_down);
            }
        }
    }

    /**
     * Slides a section closed and sets it to GONE only when the animation ends, so the slide stays
     * visible while it runs.
     */
    public void slide_up(View v){
        Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slide_up.setAnimationListener(new VisibilityAnimationListener(v, false));
        if(slide_up!=null){
            slide_up.reset();
            if(v!=null){
                v.clearAnimation();
                v.startAnimation(slide_up);
            }
        }
    }

    /**
     * Precondition: v must be one of the seven header views, because any other id leaves no target
     * section.
     */
    public void toggle_contents(View v) {
        View targetView = null;
        if (v.getId() == R.id.help1header) {
            targetView = helpViews[0];
        } else if (v.getId() == R.id.help2header) {
            targetView = helpViews[1];
        } else if (v.getId() == R.id.help3header) {
            targetView = helpViews[2];
        } else if (v.getId() == R.id.help4header) {
            targetView = helpViews[3];
        } else if (v.getId() == R.id.help5header) {
            targetView = helpViews[4];
        } else if (v.getId() == R.id.help6header) {
            targetView = helpViews[5];
        } else if (v.getId() == R.id.help7header) {
            targetView = helpViews[6];
        }

        // isShown is true only when the view and all its ancestors are visible, so a collapsed
        // (GONE) section slides down.
        if (targetView.isShown()) {
            slide_up(targetView);
        } else {
            slide_down(targetView);
        }
    }

    /**
     * Defers the visibility change to the end of the animation, showing the view when visible is
     * true and removing it from layout (GONE) otherwise.
     */
    class VisibilityAnimationListener implements Animation.AnimationListener{
        View view;
        boolean visible;
        public VisibilityAnimationListener(View view, boolean visible){
            this.view = view;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(visible?View.VISIBLE:View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    }
}
