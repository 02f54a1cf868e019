package de.mirorix.utils;

import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;

public class MyAnimations {

    /**
     * Layout animation for list rows appearing: each row slides in from the right.
     */
    public static LayoutAnimationController getListLayoutAnimController() {
        return AnimationUtils.loadLayoutAnimation(MyApplication.getAppContext(),
                R.anim.layout_animation_row_right_slide);
    }
}
