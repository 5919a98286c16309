/*
 * A text view styled as a rounded button with black text.
 */
package com.soltatro.browserplay.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.soltatro.browserplay.R;

public class CustomButton extends AppCompatTextView{

    /**
     * Both settings run after super has applied attrs, so they override any background or text
     * colour set in layout XML.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(getResources().getDrawable(R.drawable.rounded_button));
        setTextColor(Color.BLACK);
    }

}
