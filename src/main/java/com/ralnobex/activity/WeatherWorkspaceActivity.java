/*
 * Shows weather stations as custom-drawn circular markers on a map and keeps them current by
 * polling. When the map is ready, onMapReady styles it and starts the first loadWeather. That
 * load's DataManager callback goes through onWeatherLoaded to showWeather, which turns each of up
 * to four MeteoObject entries into a marker via createMarkerOptions. The first successful load
 * starts polling, and each onPoll repeats the load and replaces every marker. createMarkerOptions
 * paints each bitmap with paints, bounds, drawables and a marker size that are created lazily,
 * kept in fields and shared by every marker.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.WorkspaceActivity.IPollingListener;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.api.BaseDataManager;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.MeteoObject;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

import java.text.NumberFormat;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Acts as its own map-ready callback, location listener and polling listener; showWeather
 * registers the polling role on the first successful load.
 */
public class WeatherWorkspaceActivity extends WorkspaceActivity
        implements OnMapReadyCallback, BaseActivityWithLocation.ILocationListener, IPollingListener {

    /**
     * Holds this activity; showWeather passes it to startPollingWith as the polling listener.
     */
    private WeatherWorkspaceActivity activity;
    private Context context;
    private DataManager dataManager;
    private Handler handler;
    private float hugeTextSize;
    private float bigTextSize;
    private float mediumTextSize;
    private float smallTextSize;
    private int hugerTextSize;
    private Typeface boldTypeface;
    private Typeface lightTypeface;
    private Drawable windDrawable;
    private VectorDrawableCompat fogDrawable;
    private VectorDrawableCompat precipitationDrawable;
    private Paint outerPaint;
    private Paint innerPaint;
    private Paint valuePaint;
    private Paint unitPaint;
    private Paint temperaturePaint;
    private Paint windUnitPaint;
    private Paint pressurePaint;
    private Paint linePaint;
    private Rect valueBounds;
    private Rect unitBounds;
    private Rect windUnitBounds;
    private Rect temperatureBounds;
    /**
     * A value of -1 means not yet computed; the first createMarkerOptions call fixes the side
     * length in pixels of every marker bitmap from that call's text bounds.
     */
    private int markerSize = -1;
    /**
     * Stays -1 until the first marker is drawn, then holds the height of that marker's wind speed
     * text bounds, used as the row unit for icon sizes and spacing.
     */
    private int textHeight = -1;
    private int innerOvalPadding;
    /**
     * Maps each marker on the map to the station it was drawn from; a poll removes all of these
     * markers before adding fresh ones.
     */
    private HashMap<Marker, MeteoObject> markerData;

    public static Intent createIntent(Context context) {
        return new Intent(context, WeatherWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_weather);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_weather_workspace);
        this.addMapLayout(true);
        this.setupSwipeRefresh(R.color.colorAppWeather, R.color.colorAppWeather);
        this.context = this;
        this.activity = this;
        this.handler = new Handler();
        this.dataManager = DataManager.getInstance();
        // Inset in pixels of the inner disc from the edge of the marker bitmap.
        this.innerOvalPadding = (int)this.getResources().getDimension(R.dimen.marker_weather_inner_oval_padding);
        this.innerOvalPadding = (int)this.getResources().getDimension(R.dimen.marker_weather_inner_oval_padding);
        this.markerData = new HashMap();
        this.hugeTextSize = this.getResources().getDimension(R.dimen.text_huge_most);
        this.bigTextSize = this.getResources().getDimension(R.dimen.text_big);
        this.smallTextSize = this.getResources().getDimension(R.dimen.text_big);
        this.mediumTextSize = this.getResources().getDimension(R.dimen.text_medium);
        this.hugerTextSize = (int)this.getResources().getDimension(R.dimen.text_huger);
        // The paints built lazily in createMarkerOptions take these typefaces, so they must be
        // loaded before the first marker is drawn.
        this.boldTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Induit_Bold.otf");
        this.lightTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Induit_Light.otf");
        this.setupToolbar(R.drawable.ic_back_icon_black,
                true, R.drawable.ic_workspace_tile_weather,
                this.getString(R.string.title_weather),
                R.color.colorAppBlack,
                -1,
                false,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true,
                -1,
                true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onLocationClick() {
                        // Both toolbar camera buttons use zoom 11, the same level onMapReady uses
                        // for the initial camera.
                        WeatherWorkspaceActivity.this.moveToCurrentLocation(11.0F);
                    }

                    @Override
                    public void onZoomOutClick() {
                        WeatherWorkspaceActivity.this.moveToInitialLocation(11.0F);
                    }

                    @Override
                    public void onParkingClick() {
                    }

                    @Override
                    public void onInfoClick() {
                    }
                });
        ((SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        BaseDataManager manager = this.dataManager;
        if (manager != null) {
            // Cancels any in-flight weather request so its callback does not reach a destroyed
            // activity.
            manager.cancelWeatherTask();
        }

        // Drops pending posts, such as the delayed stopRefreshing that showWeather schedules.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * When pollRequest is true this is a background poll: it shows no refresh spinner and is
     * dropped silently when offline. A user-facing load shows the spinner, or when offline clears
     * it and shows the no-connection dialog.
     */
    private void loadWeather(boolean pollRequest) {
        if (Utils.isNetworkAvailable(this.context)) {
            if (!pollRequest) {
                this.getSwipeRefreshLayout().setRefreshing(true);
            }

            // The result comes back through onWeatherLoaded, which draws markers only while the
            // activity is not finishing.
            this.dataManager.loadWeather(pollRequest, (weather, polling, parseError) -> {
                this.onWeatherLoaded(weather, polling, parseError);
            });
        } else if (!pollRequest) {
            this.getSwipeRefreshLayout().setRefreshing(false);
            this.showMessageDialog(this.getString(R.string.dialog_error),
                    this.getString(R.string.err_no_internet_connection),
                    89);
        }

    }

    /**
     * Builds the marker for one station: its position comes from the station's coordinates, and
     * its square bitmap icon shows the temperature above a divider, the wind row below it, and
     * optional fog and precipitation icons under that. A null station yields options with neither
     * position nor icon.
     */
    private MarkerOptions createMarkerOptions(MeteoObject meteoObject) {
        MarkerOptions markerOptions = new MarkerOptions();
        if (meteoObject != null) {
            markerOptions.position(new LatLng(meteoObject.getLatitude(), meteoObject.getLongitude()));

            int yellowColor;
            int whiteColor;
            // Paints, rects and drawables are created on first use and reused by every later call,
            // so each call resets colours and bounds before drawing.
            if (this.outerPaint == null) {
                this.outerPaint = new Paint();
                this.outerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.outerPaint.setAntiAlias(true);
            }

            if (this.innerPaint == null) {
                this.innerPaint = new Paint();
                this.innerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.innerPaint.setAntiAlias(true);
            }

            // Float.MIN_VALUE marks a missing value
            String temperature;
            // The temperature picks one colour resource for both discs, using bands of up to 0, up
            // to 5, up to 15, up to 25, up to 35 and above 35. For example, 12.5 fails the first
            // two tests and matches up to 15, which gives colorAppWeatherBlue. The missing value
            // matches no band and is shown as the not-available string in grey.
            if (meteoObject.getTemperature() <= 0.0F && meteoObject.getTemperature() != Float.MIN_VALUE) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherWhite;
                whiteColor = R.color.colorAppWeatherWhite;
            } else if (meteoObject.getTemperature() <= 5.0F && meteoObject.getTemperature() > Float.MIN_VALUE) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherBlueDark;
                whiteColor = R.color.colorAppWeatherBlueDark;
            } else if (meteoObject.getTemperature() <= 15.0F && meteoObject.getTemperature() > Float.MIN_VALUE) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherBlue;
                whiteColor = R.color.colorAppWeatherBlue;
            } else if (meteoObject.getTemperature() <= 25.0F && meteoObject.getTemperature() > Float.MIN_VALUE) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherOrange;
                whiteColor = R.color.colorAppWeatherOrange;
            } else if (meteoObject.getTemperature() <= 35.0F && meteoObject.getTemperature() > Float.MIN_VALUE) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherYellowDark;
                whiteColor = R.color.colorAppWeatherYellowDark;
            } else if (meteoObject.getTemperature() > 35.0F) {
                temperature = NumberFormat.getInstance().format(meteoObject.getTemperature());
                yellowColor = R.color.colorAppWeatherYellow;
                whiteColor = R.color.colorAppWeatherYellow;
            } else {
                temperature = this.getString(R.string.string_na);
                yellowColor = R.color.colorAppWeatherGrey;
                whiteColor = R.color.colorAppWeatherGrey;
            }

            // The same colour goes to both discs, passed to ViewUtils.withAlpha with 0.6 for the
            // inner disc and 0.3 for the outer ring.
            yellowColor = ViewUtils.withAlpha(ContextCompat.getColor(this.context, yellowColor), 0.6F);
            whiteColor = ViewUtils.withAlpha(ContextCompat.getColor(this.context, whiteColor), 0.3F);
            this.innerPaint.setColor(yellowColor);
            this.outerPaint.setColor(whiteColor);
            if (this.valuePaint == null) {
                this.valuePaint = AppUtils.createPaint(-1);
                this.valuePaint.setTypeface(this.boldTypeface);
                this.valuePaint.setTextSize(this.hugeTextSize);
            }

            if (this.unitPaint == null) {
                this.unitPaint = AppUtils.createPaint(-1);
                this.unitPaint.setTypeface(this.boldTypeface);
                this.unitPaint.setTextSize(this.bigTextSize);
            }

            if (this.temperaturePaint == null) {
                this.temperaturePaint = AppUtils.createPaint(-1);
                this.temperaturePaint.setTypeface(this.boldTypeface);
                this.temperaturePaint.setTextSize(this.smallTextSize);
            }

            if (this.windUnitPaint == null) {
                this.windUnitPaint = AppUtils.createPaint(-1);
                this.windUnitPaint.setTypeface(this.lightTypeface);
                this.windUnitPaint.setTextSize(this.mediumTextSize);
            }

            if (this.pressurePaint == null) {
                this.pressurePaint = AppUtils.createPaint(-1);
                this.pressurePaint.setTypeface(this.boldTypeface);
                this.pressurePaint.setTextSize(this.smallTextSize);
            }

            if (this.linePaint == null) {
                this.linePaint = AppUtils.createPaint(-1);
            }

            String windSpeed;
            // Wind speed also uses Float.MIN_VALUE for a missing value, which is shown as the
            // not-available string.
            if (Float.MIN_VALUE == meteoObject.getWindSpeed()) {
                windSpeed = this.getString(R.string.string_na);
            } else {
                windSpeed = NumberFormat.getInstance().format(meteoObject.getWindSpeed());
            }

            if (this.valueBounds == null) {
                this.valueBounds = new Rect();
            }

            // Text bounds are measured into the shared rects on every call, so the centring below
            // follows the current strings; temperatureBounds receives the wind speed text's
            // bounds.
            this.valuePaint.getTextBounds(temperature, 0, temperature.length(), this.valueBounds);
            if (this.unitBounds == null) {
                this.unitBounds = new Rect();
            }

            this.unitPaint.getTextBounds(this.getString(R.string.workspace_weather_celsia),
                    0,
                    this.getString(R.string.workspace_weather_celsia).length(),
                    this.unitBounds);
            if (this.temperatureBounds == null) {
                this.temperatureBounds = new Rect();
            }

            this.temperaturePaint.getTextBounds(windSpeed, 0, windSpeed.length(), this.temperatureBounds);
            if (this.windUnitBounds == null) {
                this.windUnitBounds = new Rect();
            }

            this.windUnitPaint.getTextBounds(this.getString(R.string.workspace_weather_ms),
                    0,
                    this.getString(R.string.workspace_weather_ms).length(),
                    this.windUnitBounds);
            // textHeight and markerSize are fixed by the first station drawn, so later stations
            // are laid out in the same square whatever their strings. For example, hugerTextSize
            // 40, a temperature height of 50 and a textHeight of 20 give (40 + 50 + 3 × 20) × 2 =
            // 300 pixels.
            if (this.textHeight < 0) {
                this.textHeight = this.temperatureBounds.height();
            }

            if (this.markerSize < 0) {
                this.markerSize = (this.hugerTextSize + this.valueBounds.height() + this.textHeight * 3) * 2;
            }

            // ARGB_8888 gives the bitmap an alpha channel, so the corners outside the circle stay
            // transparent.
            Bitmap bitmap = Bitmap.createBitmap(this.markerSize, this.markerSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawOval(new RectF(0.0F, (float)this.markerSize, (float)this.markerSize, 0.0F), this.outerPaint);
            // The inner disc is inset by innerOvalPadding on every side, leaving a band of only
            // the outer paint around it.
            canvas.drawOval(new RectF((float)this.innerOvalPadding,
                    (float)(this.markerSize - this.innerOvalPadding),
                    (float)(this.markerSize - this.innerOvalPadding),
                    (float)this.innerOvalPadding),
                    this.innerPaint);
            // Draws a horizontal divider through the vertical centre, stopping 70 pixels short of
            // each side.
            canvas.drawLine(70.0F,
                    (float)(this.markerSize / 2),
                    (float)(this.markerSize - 70),
                    (float)(this.markerSize / 2),
                    this.linePaint);
            // The temperature and its unit are centred as one group with a 10 pixel gap. For a 300
            // pixel marker with a value 60 wide and a unit 20 wide, the value starts at (300 − 60
            // − 20 − 10) / 2 = 105 and the unit at 105 + 60 + 10 = 175. The value baseline sits 20
            // pixels above the divider.
            canvas.drawText(temperature,
                    (float)((this.markerSize - this.valueBounds.width() - this.unitBounds.width() - 10) / 2),
                    (float)(this.markerSize / 2 - 20),
                    this.valuePaint);
            // The unit baseline is raised by the value height minus the unit height, so the
            // smaller unit text lines up with the top of the temperature digits.
            canvas.drawText(this.getString(R.string.workspace_weather_celsia),
                    (float)((this.markerSize - this.valueBounds.width() - this.unitBounds.width() - 10) / 2 + this.valueBounds.width() + 10),
                    (float)(this.markerSize / 2 - 20 - this.valueBounds.height() + this.unitBounds.height()),
                    this.unitPaint);
            // The wind row is centred as one group: an icon textHeight wide, a 15 pixel gap, the
            // speed text, a 10 pixel gap and the unit. Its top is 20 pixels below the divider, and
            // the speed baseline is one textHeight lower.
            int windLeft = (this.markerSize - this.temperatureBounds.width() - this.textHeight - 15 - this.windUnitBounds.width() - 10) / 2;
            int windTop = this.markerSize / 2 + 20;
            canvas.drawText(windSpeed,
                    (float)(windLeft + this.textHeight + 15),
                    (float)(windTop + this.textHeight),
                    this.temperaturePaint);
            // The unit follows the speed after a 10 pixel gap. Its baseline is set from its own
            // height, measured down from a point 14 pixels under the divider.
            canvas.drawText(this.getString(R.string.workspace_weather_ms),
                    (float)(windLeft + this.textHeight + 15 + this.temperatureBounds.width() + 10),
                    (float)(this.markerSize / 2 + 14 + this.windUnitBounds.height()),
                    this.windUnitPaint);
            int windIconSize = this.textHeight;
            int windIconTop = this.markerSize / 2 + 20;
            float windSpeedValue = meteoObject.getWindSpeed();
            int windAngle = meteoObject.getWindDirection();
            int rowHeight = this.textHeight;
            // The wind icon is rotated by the station's wind direction in degrees about the centre
            // of a textHeight square at the start of the row. It is then drawn 1.2 × textHeight
            // wide and high.
            this.windDrawable = this.getWindIcon(windSpeedValue, windAngle, (float)(windLeft + rowHeight / 2), (float)(windIconTop + rowHeight / 2));
            this.windDrawable.setBounds(windLeft, windIconTop, (int)((double)windIconSize * 1.2) + windLeft, (int)((double)windIconSize * 1.2) + windIconTop);
            this.windDrawable.draw(canvas);
            // Snow without precipitation centres a fog icon, 1.3 × textHeight square, 20 pixels
            // below the wind row. Precipitation without snow centres a precipitation icon 1.9 ×
            // textHeight square. Both together put the fog icon ending 10 pixels left of centre,
            // with the precipitation icon 18 pixels to its right and 6 pixels higher. With
            // neither, no icon is drawn.
            if (meteoObject.isSnowing() && !meteoObject.hasPrecipitation()) {
                int fogLeft = this.markerSize / 2 - (int)((double)this.textHeight * 1.3) / 2;
                int fogRight = (int)((double)this.textHeight * 1.3) + fogLeft;
                int fogTop = windIconTop + this.textHeight + 20;
                int fogBottom = (int)((double)this.textHeight * 1.3) + fogTop;
                if (this.fogDrawable == null) {
                    // The fog drawable is created once and reused, while the precipitation
                    // drawable is created on each call because its icon depends on the station's
                    // precipitation type.
                    this.fogDrawable = VectorDrawableCompat.create(this.getResources(), R.drawable.weather_weathericn_fog, null);
                }

                this.fogDrawable.setBounds(fogLeft, fogTop, fogRight, fogBottom);
                this.fogDrawable.draw(canvas);
            } else if (!meteoObject.isSnowing() && meteoObject.hasPrecipitation()) {
                int precipitationLeft = this.markerSize / 2 - (int)((double)this.textHeight * 1.9) / 2;
                int precipitationTop = windIconTop + this.textHeight + 13;
                this.precipitationDrawable = this.getPrecipitationIcon(meteoObject.getPrecipitation());
                this.precipitationDrawable
                        .setBounds(precipitationLeft, precipitationTop, (int)((double)this.textHeight * 1.9) + precipitationLeft, (int)((double)this.textHeight * 1.9) + precipitationTop);
                this.precipitationDrawable.draw(canvas);
            } else if (meteoObject.isSnowing() && meteoObject.hasPrecipitation()) {
                int fogLeft = this.markerSize / 2 - (int)((double)this.textHeight * 1.3) - 10;
                int fogRight = (int)((double)this.textHeight * 1.3) + fogLeft;
                int fogTop = windIconTop + this.textHeight + 13;
                int fogBottom = (int)((double)this.textHeight * 1.3) + fogTop;
                int precipitationLeft = fogRight + 18;
                int precipitationRight = (int)((double)this.textHeight * 1.9) + precipitationLeft;
                int precipitationTop = fogTop - 6;
                int precipitationBottom = (int)((double)this.textHeight * 1.9) + precipitationTop;
                if (this.fogDrawable == null) {
                    this.fogDrawable = VectorDrawableCompat.create(this.getResources(), R.drawable.weather_weathericn_fog, null);
                }

                this.fogDrawable.setBounds(fogLeft, fogTop, fogRight, fogBottom);
                this.fogDrawable.draw(canvas);
                this.precipitationDrawable = this.getPrecipitationIcon(meteoObject.getPrecipitation());
                this.precipitationDrawable.setBounds(precipitationLeft, precipitationTop, precipitationRight, precipitationBottom);
                this.precipitationDrawable.draw(canvas);
            }

            // An anchor of 0.5, 0.5 centres the circle on the station's coordinates.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            markerOptions.anchor(0.5F, 0.5F);
        }

        return markerOptions;
    }

    /**
     * Maps a precipitation type string to an icon. Shower and Drizzle keep the drizzle/shower icon
     * set first, the listed rain, snow and frozen types get their own icons, and any other string
     * gets the generic precipitation icon. A null string throws NullPointerException at the
     * switch.
     */
    private VectorDrawableCompat getPrecipitationIcon(String precipitation) {
        int iconRes = R.drawable.ic_weather_weathericn_drizzleshower;
        switch (precipitation) {
            case "HeavyRain":
                iconRes = R.drawable.ic_weather_weathericn_heavyrain;
                break;
            case "Shower":
            case "Drizzle":
                break;
            case "ModerateRain":
                iconRes = R.drawable.ic_weather_weathericn_moderaterain;
                break;
            case "ModerateSnow":
                iconRes = R.drawable.ic_weather_weathericn_snow;
                break;
            case "ContinuousRain":
                iconRes = R.drawable.ic_weather_weathericn_continuousrain;
                break;
            case "ModerateFrozen":
                iconRes = R.drawable.ic_weather_weathericn_frozen;
                break;
            default:
                iconRes = R.drawable.weather_weathericn_precipitation;
                break;
        }

        return VectorDrawableCompat.create(this.getResources(), iconRes, null);
    }

    /**
     * Wraps the drawable in a LayerDrawable whose draw rotates the canvas about the pivot. Save
     * and restore confine the rotation to this drawable, so text and icons drawn afterwards on the
     * same marker canvas stay upright.
     */
    private Drawable rotateDrawable(Drawable drawable, final float angle, final float pivotX, final float pivotY) {
        Drawable[] drawables = new Drawable[]{drawable};
        return new LayerDrawable(drawables) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, pivotX, pivotY);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Picks a wind icon by speed band and returns it rotated by angle about the point x, y, given
     * in marker-bitmap coordinates.
     */
    private Drawable getWindIcon(float speed, int angle, float x, float y) {
        // m/s to mph
        double speedMph = speed * 2.2369D;
        int iconRes;
        // Each band includes its lower bound and excludes its upper bound. For example, 5 m/s
        // gives 5 × 2.2369 = 11.18 mph, which falls in 9 to under 15 and gives windicn_3. The
        // Float.MIN_VALUE missing speed lands below 1 and gives windicn_0, and every speed
        // matching no band gets windicn_25.
        if (speedMph < 1.0D) {
            iconRes = R.drawable.weather_windicn_0;
        } else if (speedMph >= 1.0D && speedMph < 3.0D) {
            iconRes = R.drawable.weather_windicn_1;
        } else if (speedMph >= 3.0D && speedMph < 9.0D) {
            iconRes = R.drawable.weather_windicn_2;
        } else if (speedMph >= 9.0D && speedMph < 15.0D) {
            iconRes = R.drawable.weather_windicn_3;
        } else if (speedMph >= 15.0D && speedMph < 21.0D) {
            iconRes = R.drawable.weather_windicn_4;
        } else if (speedMph >= 21.0D && speedMph < 26.0D) {
            iconRes = R.drawable.weather_windicn_5;
        } else if (speedMph >= 26.0D && speedMph < 32.0D) {
            iconRes = R.drawable.weather_windicn_6;
        } else if (speedMph >= 32.0D && speedMph < 38.0D) {
            iconRes = R.drawable.weather_windicn_7;
        } else if (speedMph >= 38.0D && speedMph < 44.0D) {
            iconRes = R.drawable.weather_windicn_8;
        } else if (speedMph >= 44.0D && speedMph < 50.0D) {
            iconRes = R.drawable.weather_windicn_9;
        } else if (speedMph >= 50.0D && speedMph < 55.0D) {
            iconRes = R.drawable.weather_windicn_10;
        } else if (speedMph >= 55.0D && speedMph < 61.0D) {
            iconRes = R.drawable.weather_windicn_11;
        } else if (speedMph >= 61.0D && speedMph < 67.0D) {
            iconRes = R.drawable.weather_windicn_12;
        } else if (speedMph >= 67.0D && speedMph < 72.0D) {
            iconRes = R.drawable.weather_windicn_13;
        } else if (speedMph >= 72.0D && speedMph < 78.0D) {
            iconRes = R.drawable.weather_windicn_14;
        } else if (speedMph >= 78.0D && speedMph < 84.0D) {
            iconRes = R.drawable.weather_windicn_15;
        } else if (speedMph >= 84.0D && speedMph < 90.0D) {
            iconRes = R.drawable.weather_windicn_16;
        } else if (speedMph >= 119.0D && speedMph < 124.0D) {
            iconRes = R.drawable.weather_windicn_23;
        } else {
            iconRes = R.drawable.weather_windicn_25;
        }

        Drawable drawable = VectorDrawableCompat.create(this.getResources(), iconRes, null);
        return this.rotateDrawable(drawable, (float)angle, x, y);
    }

    private void onWeatherLoaded(WeatherObject weatherData, boolean pollData, boolean parseError) {
        // Skips drawing once the activity is finishing, since the request can complete after the
        // user has left.
        if (!this.isFinishing()) {
            this.showWeather(weatherData, pollData);
        }

    }

    private void stopRefreshing() {
        this.getSwipeRefreshLayout().setRefreshing(false);
    }

    /**
     * Adds markers for whichever of the four stations are non-null, in the order first, third,
     * second, fourth. A poll first removes every old marker and clears markerData, so stations are
     * not duplicated. The first non-poll success instead starts polling with this activity as
     * listener. With no stations, only a user-facing load shows the no-data dialog, and a poll
     * leaves the old markers in place.
     */
    private void showWeather(WeatherObject weather, boolean pollWeather) {
        if (weather != null && (weather.getThirdMeteo() != null || weather.getSecondMeteo() != null || weather.getFourthMeteo() != null || weather.getFirstMeteo() != null)) {
            Marker marker;
            if (pollWeather) {
                for (Marker oldMarker : this.markerData.keySet()) {
                    oldMarker.remove();
                }

                this.markerData.clear();
            } else {
                this.startPollingWith(this.activity);
                this.startPolling();
            }

            if (weather.getFirstMeteo() != null) {
                marker = this.getMap().addMarker(this.createMarkerOptions(weather.getFirstMeteo()));
                this.markerData.put(marker, weather.getFirstMeteo());
            }

            if (weather.getThirdMeteo() != null) {
                marker = this.getMap().addMarker(this.createMarkerOptions(weather.getThirdMeteo()));
                this.markerData.put(marker, weather.getThirdMeteo());
            }

            if (weather.getSecondMeteo() != null) {
                marker = this.getMap().addMarker(this.createMarkerOptions(weather.getSecondMeteo()));
                this.markerData.put(marker, weather.getSecondMeteo());
            }

            if (weather.getFourthMeteo() != null) {
                marker = this.getMap().addMarker(this.createMarkerOptions(weather.getFourthMeteo()));
                this.markerData.put(marker, weather.getFourthMeteo());
            }
        } else if (!pollWeather) {
            this.showMessageDialog(this.getString(R.string.dialog_no_data_title),
                    this.getString(R.string.workspace_weather_no_data),
                    89);
        }

        // The spinner is cleared 400 ms later on every path, including polls where it was never
        // shown; onDestroy removes this post if the activity is destroyed first.
        Runnable stopRefreshingTask = () -> {
            this.stopRefreshing();
        };
        this.handler.postDelayed(stopRefreshingTask, 400L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseDataManager manager = this.dataManager;
        // Polling resumes on return only when the data manager reports a weather task; onStop
        // stops it, so polling runs only between onStart and onStop.
        if (manager != null && manager.hasWeatherTask()) {
            this.startPolling();
        }

    }

    @Override
    public void onStop() {
        this.stopPolling();
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        try {
            // A missing style resource is logged and the default map style is kept.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.meteo));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // Zooms to 11 around the current camera target before the first, user-facing load.
        this.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 11.0F));
        this.loadWeather(false);
    }

    @Override
    public void onPoll() {
        // A poll reuses loadWeather with pollRequest true, so it shows no spinner and no offline
        // dialog.
        this.loadWeather(true);
    }
}
