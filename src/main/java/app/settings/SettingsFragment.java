/*
 * Shows the settings screen. It inflates a layout, paints a layered glow background, and wires
 * check boxes, a radio group, a spinner and number pickers so that each control shows a stored
 * value and writes back when the user changes it. Theme options go to ThemeSettings and lock
 * pattern options go to LockPatternPrefs. All wiring happens in onViewCreated, once the view
 * exists. Clicks on two container views are passed to an optional external listener.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.common.AppSettings.ThemeSettings;
import app.common.BitmapTiler;
import app.widgets.NumberPickerView;
import group.pals.android.lib.ui.lockpattern.demo.R;
import bratania.android.fad7.utils.Views;
import bratania.android.hutieu.utils.MimeTypes;
import bratania.android.lockpattern.prefs.LockPatternPrefs;

public class SettingsFragment extends Fragment {

    private static final String CLASS_NAME = SettingsFragment.class.getName();

    static {
        // Registers the txz extension in the shared MIME table once, when the class is first
        // loaded.
        MimeTypes.putMimeType("txz", "application/x-xz");
    }

    private static final int BACKGROUND_COLOR = Color.rgb(0xd5, 0xd7, 0xdf);
    /**
     * Partly transparent white that fades to the same white at zero alpha, so each glow blends
     * into the background at its rim.
     */
    private static final int GLOW_COLOR = Color.argb(0x99, 0xfe, 0xfe, 0xfe);
    private static final int GLOW_EDGE_COLOR = Color.argb(0x00, 0xfe, 0xfe, 0xfe);

    /**
     * Radial glows drawn over the background; positions and radius are fractions of the view size.
     */
    private enum GradientLayer {
        PRIMARY(0.6f, 0.13f, 0.41f),
        SECONDARY(0.15f, 0.52f, 0.41f),
        TERTIARY(0.63f, 0.75f, 0.42f);

        public final float xRatio;
        public final float yRatio;
        public final float radiusRatio;

        GradientLayer(float xRatio, float yRatio, float radiusRatio) {
            this.xRatio = xRatio;
            this.yRatio = yRatio;
            this.radiusRatio = radiusRatio;
        }

        public Drawable createDrawable() {
            ShapeDrawable drawable = new ShapeDrawable(new RectShape());
            drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    float centerX = xRatio * width;
                    float centerY = yRatio * height;
                    // The radius follows the width alone, and is floored at 1 so that a zero-width
                    // view still gives the positive radius RadialGradient requires.
                    float radius = Math.max(1.0f, width * radiusRatio);
                    return new RadialGradient(centerX, centerY, radius,
                            GLOW_COLOR, GLOW_EDGE_COLOR, Shader.TileMode.CLAMP);
                }
            });

            return drawable;
        }
    }

    private View.OnClickListener externalClickListener;
    /**
     * Shared by all four check boxes. It routes each toggle to its preference by view id and
     * ignores any id it does not list.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.checkbox_use_light_theme:
                    ThemeSettings.setUseLightTheme(getContext(), isChecked);
                    break;
                case R.id.checkbox_use_dark_action_bar:
                    ThemeSettings.setUseDarkActionBar(getContext(), isChecked);
                    break;
                case R.id.checkbox_stealth_mode:
                    LockPatternPrefs.DisplayPrefs.setStealthMode(getContext(), isChecked);
                    break;
                case R.id.checkbox_add_delay_to_encrypter:
                    // Goes through ThemeSettings so that the encrypter also receives the new delay
                    // flag at runtime.
                    ThemeSettings.setAddDelayToEncrypter(getContext(), isChecked);
                    break;
            }
        }
    };
    /**
     * Shared by the three number pickers. It stores the new value under the preference that
     * matches the picker's id.
     */
    private final NumberPickerView.OnValueChangeListener pickerChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView numberPickerView, int oldValue, int newValue) {
            switch (numberPickerView.getId()) {
                case R.id.numberpicker_min_wired_dots:
                    LockPatternPrefs.DisplayPrefs.setMinWiredDots(getContext(), newValue);
                    break;
                case R.id.numberpicker_max_retries:
                    LockPatternPrefs.DisplayPrefs.setMaxRetries(getContext(), newValue);
                    break;
                case R.id.numberpicker_captcha_wired_dots:
                    LockPatternPrefs.DisplayPrefs.setCaptchaWiredDots(getContext(), newValue);
                    break;
            }
        }
    };
    private final View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no external listener, clicks on the content views are simply ignored.
            if (getExternalClickListener() != null)
                getExternalClickListener().onClick(v);
        }
    };

    /**
     * Relies on getView() being non-null, which holds when this is called from onViewCreated.
     */
    private void setupThemeChecks() {
        final View contentView = getView();
        final Context context = contentView.getContext();

        final CompoundButton useLightTheme = Views.findById(contentView,
                R.id.checkbox_use_light_theme);
        final CompoundButton useDarkActionBar = Views.findById(contentView,
                R.id.checkbox_use_dark_action_bar);
        final CompoundButton stealthMode = Views.findById(contentView,
                R.id.checkbox_stealth_mode);
        final CompoundButton addDelayToEncrypter = Views.findById(contentView,
                R.id.checkbox_add_delay_to_encrypter);

        // The boxes get their stored states before any listener is attached, so loading them does
        // not write the same values back.
        useLightTheme.setChecked(ThemeSettings.isUseLightTheme(context));
        useDarkActionBar.setChecked(ThemeSettings.isUseDarkActionBar(context));
        stealthMode.setChecked(LockPatternPrefs.DisplayPrefs.isStealthMode(context));
        addDelayToEncrypter.setChecked(ThemeSettings.isAddDelayToEncrypter(context));

        CompoundButton[] checkBoxes = new CompoundButton[]{
                useDarkActionBar, useLightTheme, stealthMode,
                addDelayToEncrypter
        };
        for (CompoundButton checkBox : checkBoxes)
            checkBox.setOnCheckedChangeListener(checkedChangeListener);

        final RadioGroup useDialogTheme = Views.findById(contentView,
                R.id.radiogroup_use_dialog_theme);
        // If both flags are stored as true, the dialog option wins; if neither is true, this code
        // checks no radio button.
        if (ThemeSettings.isUseDialogTheme(context))
            useDialogTheme.check(R.id.radio_use_dialog_theme);
        else if (ThemeSettings.isUseDialogWhenLargeTheme(context))
            useDialogTheme.check(R.id.radio_use_dialog_when_large_theme);
        useDialogTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Keeps the two flags exclusive, so at most one is true after any change. A
                // cleared group reports checkedId -1, which reaches the default branch and stores
                // both as false.
                switch (checkedId) {
                    case R.id.radio_use_dialog_theme:
                        ThemeSettings.setUseDialogTheme(context, true);
                        ThemeSettings.setUseDialogWhenLargeTheme(context, false);
                        break;
                    case R.id.radio_use_dialog_when_large_theme:
                        ThemeSettings.setUseDialogTheme(context, false);
                        ThemeSettings.setUseDialogWhenLargeTheme(context, true);
                        break;
                    default:
                        ThemeSettings.setUseDialogTheme(context, false);
                        ThemeSettings.setUseDialogWhenLargeTheme(context, false);
                        break;
                }
            }
        });
        contentView.findViewById(R.id.button_clear_use_dialog_theme)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing fires the group listener with no selection, so both dialog
                        // flags end up false.
                        useDialogTheme.clearCheck();
                    }
                });
    }

    @SuppressLint("InlinedApi")
    private void setupNumberPickers() {
        final View contentView = getView();
        int[] pickers = new int[]{R.id.numberpicker_min_wired_dots, R.id.numberpicker_max_retries,
                R.id.numberpicker_captcha_wired_dots};

        NumberPickerView numberPickerView;
        ViewGroup.LayoutParams params;
        for (int pickerId : pickers) {
            numberPickerView = Views.findById(contentView, pickerId);
            // The listener is attached here, before the stored value is loaded further down.
            numberPickerView.setOnValueChangeListener(pickerChangeListener);

            // Every picker offers 1 to 9 in steps of 1; the stored value read below is passed to
            // setValue as it is.
            numberPickerView.setMinValue(1);
            numberPickerView.setMaxValue(9);
            numberPickerView.setStep(1);

            params = numberPickerView.getLayoutParams();
            ((LinearLayout.LayoutParams) params).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            numberPickerView.setLayoutParams(params);

            switch (pickerId) {
                case R.id.numberpicker_min_wired_dots:
                    numberPickerView.setValue(LockPatternPrefs.DisplayPrefs.getMinWiredDots(getContext()));
                    break;
                case R.id.numberpicker_max_retries:
                    numberPickerView.setValue(LockPatternPrefs.DisplayPrefs.getMaxRetries(getContext()));
                    break;
                case R.id.numberpicker_captcha_wired_dots:
                    numberPickerView.setValue(LockPatternPrefs.DisplayPrefs.getCaptchaWiredDots(getContext()));
                    break;
            }
        }
    }

    private void setupBaseThemeSpinner() {
        final View contentView = getView();
        Spinner baseTheme = Views.findById(contentView, R.id.spinner_base_themes);
        // Only stored values 0 and 1 change the selection; any other value leaves the spinner on
        // its initial item.
        switch (ThemeSettings.getBaseTheme(getContext())) {
            case 0:
                baseTheme.setSelection(0);
                break;
            case 1:
                baseTheme.setSelection(1);
                break;
        }

        baseTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 and 1 are ignored, which matches the only values
                // setBaseTheme accepts.
                switch (position) {
                    case 0:
                        ThemeSettings.setBaseTheme(getContext(), 0);
                        break;
                    case 1:
                        ThemeSettings.setBaseTheme(getContext(), 1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public View.OnClickListener getExternalClickListener() {
        return externalClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Layers draw in array order, so the flat color is at the bottom and the three glows blend
        // over it in turn.
        Drawable backgroundDrawable = new LayerDrawable(new Drawable[]{new ColorDrawable(BACKGROUND_COLOR),
                GradientLayer.PRIMARY.createDrawable(), GradientLayer.SECONDARY.createDrawable(),
                GradientLayer.TERTIARY.createDrawable()});
        // setBackground exists only from API 16 on; older versions use the deprecated setter,
        // which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(backgroundDrawable);
        else
            //noinspection deprecation
            view.setBackgroundDrawable(backgroundDrawable);
        BitmapTiler.applyRepeatTile(getView().getBackground());

        int[] ids = new int[]{R.id.content_view, R.id.main_control_view};
        // Both container views share a single listener that forwards their clicks outward.
        for (int id : ids)
            getView().findViewById(id).setOnClickListener(contentClickListener);

        // Each helper reads getView(), so they must run here or later, not in onCreateView.
        setupBaseThemeSpinner();
        setupThemeChecks();
        setupNumberPickers();
    }
}
