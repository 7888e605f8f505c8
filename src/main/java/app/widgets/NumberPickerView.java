/*
 * A horizontal row of a minus button, a centred value label and a plus button, where each button
 * moves the value by step. setValue clamps the value to the min and max before showing it.
 * changeValue wraps setValue for the buttons and calls the listener only when the value still
 * differs after clamping.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A value between a min and a max, shown between a minus and a plus button that step it.
 */
public class NumberPickerView extends LinearLayout {

    public interface OnValueChangeListener {

        /**
         * Called when a button changes the value.
         */
        void onValueChange(NumberPickerView numberPickerView, int oldValue, int newValue);
    }

    private final TextView textValue;
    private int minValue = 0;
    private int maxValue = 100;
    private int step = 1;
    private int value;
    private OnValueChangeListener onValueChangeListener;

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button buttonDecrease = new Button(context);
        buttonDecrease.setText("\u2212");
        textValue = new TextView(context);
        textValue.setGravity(Gravity.CENTER);
        textValue.setMinEms(2);
        Button buttonIncrease = new Button(context);
        buttonIncrease.setText("+");

        addView(buttonDecrease, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textValue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(buttonIncrease, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        buttonDecrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValue(value - step);
            }
        });
        buttonIncrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValue(value + step);
            }
        });
        // The value starts at 0, inside the default range of 0 to 100, and is shown right away.
        showValue();
    }

    /**
     * Notifies only on a real change after clamping. With max 100, step 5 and value 98, plus gives
     * 103, clamped to 100, and the listener gets 98 and 100. Pressing plus again clamps back to
     * 100 and nothing is called.
     */
    private void changeValue(int newValue) {
        int oldValue = value;
        setValue(newValue);
        if (value != oldValue && onValueChangeListener != null)
            onValueChangeListener.onValueChange(this, oldValue, value);
    }

    private void showValue() {
        textValue.setText(String.valueOf(value));
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * Re-clamps the current value into the new range without calling the listener; setMaxValue
     * does the same.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    /**
     * Only affects later button presses; the current value is left as it is.
     */
    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Sets the value, kept within the min and the max; the listener is not called.
     */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        showValue();
    }
}
