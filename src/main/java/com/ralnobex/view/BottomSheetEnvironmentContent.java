/*
 * Shows one environment's sensor readings (temperature, humidity, CO2, pressure, light, noise and
 * three particulate sizes) inside a bottom sheet. Views and the black and grey colors are looked
 * up once in onFinishInflate, so setupData may only be called after inflation. setupData decides
 * for each reading whether its row appears, using the private helpers hasValue, colorFor and
 * formatValue, which all treat Double.MIN_VALUE as the marker for a missing reading. A null
 * environment leaves every view as it was, and a null data object replaces the reading list with a
 * no-information message.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.model.Environment;
import com.ralnobex.model.EnvironmentData;
import com.ralnobex.zilina.R;

public class BottomSheetEnvironmentContent extends LinearLayout {

    /**
     * Saved by the constructor because colors and strings are resolved through it later, in
     * onFinishInflate and setupData.
     */
    private Context context;

    /**
     * Resolved in onFinishInflate; colorFor gives black to a present reading and grey to the
     * missing-value marker.
     */
    private int colorBlack;
    private int colorGrey;

    /**
     * Wraps all reading rows; each setupData path shows either this layout or noInformationText,
     * and hides the other.
     */
    private LinearLayout dataLayout;
    private TextView noInformationText;

    /**
     * Each reading has a row layout, hidden when the reading is missing, and a text view that
     * receives the formatted value.
     */
    private LinearLayout temperatureLayout;
    private TextView temperatureText;

    private LinearLayout humidityLayout;
    private TextView humidityText;

    private LinearLayout co2Layout;
    private TextView co2Text;

    private LinearLayout pressureLayout;
    private TextView pressureText;

    private LinearLayout lightIntensityLayout;
    private TextView lightIntensityText;

    private LinearLayout noiseLevelLayout;
    private TextView noiseLevelText;

    private LinearLayout pm1Layout;
    private TextView pm1Text;

    private LinearLayout pm10Layout;
    private TextView pm10Text;

    private LinearLayout pm25Layout;
    private TextView pm25Text;

    /**
     * Used for XML inflation; delegates with no default style attribute.
     */
    public BottomSheetEnvironmentContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetEnvironmentContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dataLayout = this.findViewById(R.id.ll_bts_content_environment_data);
        noInformationText = this.findViewById(R.id.tv_bts_content_environment_no_information);

        temperatureLayout = this.findViewById(R.id.ll_bts_content_environment_temperature);
        temperatureText = this.findViewById(R.id.tv_bts_content_environment_temperature);

        humidityLayout = this.findViewById(R.id.ll_bts_content_environment_humidity);
        humidityText = this.findViewById(R.id.tv_bts_content_environment_humidity);

        co2Layout = this.findViewById(R.id.ll_bts_content_environment_co2);
        co2Text = this.findViewById(R.id.tv_bts_content_environment_co2);

        pressureLayout = this.findViewById(R.id.ll_bts_content_environment_pressure);
        pressureText = this.findViewById(R.id.tv_bts_content_environment_pressure);

        lightIntensityLayout = this.findViewById(R.id.ll_bts_content_environment_light_intensity);
        lightIntensityText = this.findViewById(R.id.tv_bts_content_environment_light_intensity);

        noiseLevelLayout = this.findViewById(R.id.ll_bts_content_environment_noise_level);
        noiseLevelText = this.findViewById(R.id.tv_bts_content_environment_noise_level);

        pm1Layout = this.findViewById(R.id.ll_bts_content_environment_pm1);
        pm1Text = this.findViewById(R.id.tv_bts_content_environment_pm1);

        pm10Layout = this.findViewById(R.id.ll_bts_content_environment_pm10);
        pm10Text = this.findViewById(R.id.tv_bts_content_environment_pm10);

        pm25Layout = this.findViewById(R.id.ll_bts_content_environment_pm25);
        pm25Text = this.findViewById(R.id.tv_bts_content_environment_pm25);

        // Resolved once here rather than on every setupData call, using the context saved by the
        // constructor.
        colorBlack = ContextCompat.getColor(context, R.color.colorAppBlack);
        colorGrey = ContextCompat.getColor(context, R.color.colorAppGrey);
    }

    /**
     * Fills the rows from environment.getData(). A null environment returns without touching any
     * view, so the sheet keeps whatever it showed before.
     */
    public void setupData(Environment environment) {
        if (environment != null) {
            EnvironmentData data = environment.getData();

            // Fallback text, fetched once per call and handed to formatValue, for a reading that
            // is missing.
            String DEFAULT_VALUE = context.getString(R.string.environment_data_default_value);

            if (data != null) {
                // A data object exists, so the reading list replaces the no-information message
                // before each row is decided.
                dataLayout.setVisibility(View.VISIBLE);
                noInformationText.setVisibility(View.GONE);

                // Every reading follows this pattern: a present value shows its row, inserts the
                // value into its hint string and colors it black, and a missing value hides the
                // whole row. For example, an air temperature of 21.5 is passed to the hint as the
                // string "21.5".
                if (hasValue(data.getAirTemperature())) {
                    temperatureLayout.setVisibility(View.VISIBLE);
                    temperatureText.setText(formatValue(R.string.environment_data_air_temperature_hint, data.getAirTemperature(), DEFAULT_VALUE));
                    temperatureText.setTextColor(colorFor(data.getAirTemperature()));
                } else {
                    temperatureLayout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirHumidity())) {
                    humidityLayout.setVisibility(View.VISIBLE);
                    humidityText.setText(formatValue(R.string.environment_data_air_humidity_hint, data.getAirHumidity(), DEFAULT_VALUE));
                    humidityText.setTextColor(colorFor(data.getAirHumidity()));
                } else {
                    humidityLayout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirCo2())) {
                    co2Layout.setVisibility(View.VISIBLE);
                    co2Text.setText(formatValue(R.string.environment_data_air_co2_hint, data.getAirCo2(), DEFAULT_VALUE));
                    co2Text.setTextColor(colorFor(data.getAirCo2()));
                } else {
                    co2Layout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirPressure())) {
                    pressureLayout.setVisibility(View.VISIBLE);
                    pressureText.setText(formatValue(R.string.environment_data_air_pressure_hint, data.getAirPressure(), DEFAULT_VALUE));
                    pressureText.setTextColor(colorFor(data.getAirPressure()));
                } else {
                    pressureLayout.setVisibility(View.GONE);
                }

                if (hasValue(data.getLightIntensity())) {
                    lightIntensityLayout.setVisibility(View.VISIBLE);
                    lightIntensityText.setText(formatValue(R.string.environment_data_light_intensity_hint, data.getLightIntensity(), DEFAULT_VALUE));
                    lightIntensityText.setTextColor(colorFor(data.getLightIntensity()));
                } else {
                    lightIntensityLayout.setVisibility(View.GONE);
                }

                if (hasValue(data.getNoiseLevel())) {
                    noiseLevelLayout.setVisibility(View.VISIBLE);
                    noiseLevelText.setText(formatValue(R.string.environment_data_noise_level_hint, data.getNoiseLevel(), DEFAULT_VALUE));
                    noiseLevelText.setTextColor(colorFor(data.getNoiseLevel()));
                } else {
                    noiseLevelLayout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirPm1())) {
                    pm1Layout.setVisibility(View.VISIBLE);
                    pm1Text.setText(formatValue(R.string.environment_data_air_pm1_hint, data.getAirPm1(), DEFAULT_VALUE));
                    pm1Text.setTextColor(colorFor(data.getAirPm1()));
                } else {
                    pm1Layout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirPm10())) {
                    pm10Layout.setVisibility(View.VISIBLE);
                    pm10Text.setText(formatValue(R.string.environment_data_air_pm10_hint, data.getAirPm10(), DEFAULT_VALUE));
                    pm10Text.setTextColor(colorFor(data.getAirPm10()));
                } else {
                    pm10Layout.setVisibility(View.GONE);
                }

                if (hasValue(data.getAirPm25())) {
                    pm25Layout.setVisibility(View.VISIBLE);
                    pm25Text.setText(formatValue(R.string.environment_data_air_pm25_hint, data.getAirPm25(), DEFAULT_VALUE));
                    pm25Text.setTextColor(colorFor(data.getAirPm25()));
                } else {
                    pm25Layout.setVisibility(View.GONE);
                }
            } else {
                if (hasValue(Double.MIN_VALUE)) {
                    dataLayout.setVisibility(View.VISIBLE);
                    noInformationText.setVisibility(View.GONE);

                    temperatureLayout.setVisibility(View.VISIBLE);
                    temperatureText.setText(DEFAULT_VALUE);
                    temperatureText.setTextColor(colorFor(Double.MIN_VALUE));

                    humidityLayout.setVisibility(View.VISIBLE);
                    humidityText.setText(DEFAULT_VALUE);
                    humidityText.setTextColor(colorFor(Double.MIN_VALUE));

                    co2Layout.setVisibility(View.VISIBLE);
                    co2Text.setText(DEFAULT_VALUE);
                    co2Text.setTextColor(colorFor(Double.MIN_VALUE));

                    pressureLayout.setVisibility(View.VISIBLE);
                    pressureText.setText(DEFAULT_VALUE);
                    pressureText.setTextColor(colorFor(Double.MIN_VALUE));

                    lightIntensityLayout.setVisibility(View.VISIBLE);
                    lightIntensityText.setText(DEFAULT_VALUE);
                    lightIntensityText.setTextColor(colorFor(Double.MIN_VALUE));

                    noiseLevelLayout.setVisibility(View.VISIBLE);
                    noiseLevelText.setText(DEFAULT_VALUE);
                    noiseLevelText.setTextColor(colorFor(Double.MIN_VALUE));

                    pm1Layout.setVisibility(View.VISIBLE);
                    pm1Text.setText(DEFAULT_VALUE);
                    pm1Text.setTextColor(colorFor(Double.MIN_VALUE));

                    pm10Layout.setVisibility(View.VISIBLE);
                    pm10Text.setText(DEFAULT_VALUE);
                    pm10Text.setTextColor(colorFor(Double.MIN_VALUE));

                    pm25Layout.setVisibility(View.VISIBLE);
                    pm25Text.setText(DEFAULT_VALUE);
                    pm25Text.setTextColor(colorFor(Double.MIN_VALUE));
                } else {
                    // Reached when the environment has no data object, because
                    // hasValue(Double.MIN_VALUE) evaluates to false; the reading list is hidden
                    // and the no-information message takes its place.
                    dataLayout.setVisibility(View.GONE);
                    noInformationText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Double.MIN_VALUE marks a missing reading
    private boolean hasValue(double value) {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so readings
        // of 0 or below count as present; only that exact value counts as missing.
        return value != Double.MIN_VALUE;
    }

    /**
     * Uses the same test as hasValue: black for a present reading and grey for the marker.
     */
    private int colorFor(double value) {
        return value != Double.MIN_VALUE ? colorBlack : colorGrey;
    }

    /**
     * Passes the reading, converted with String.valueOf, as the format argument of the given
     * string resource; the marker yields the caller's fallback text instead.
     */
    private String formatValue(int hintRes, double value, String DEFAULT_VALUE) {
        return value != Double.MIN_VALUE ? context.getString(hintRes, String.valueOf(value)) : DEFAULT_VALUE;
    }
}
