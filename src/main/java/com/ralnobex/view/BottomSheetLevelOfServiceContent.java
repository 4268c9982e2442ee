/*
 * Shows travel delays from one chosen origin to its destinations in a bottom sheet.
 * setupDataWithLocation picks the origin, updateSelection sets the drop-down title and origin
 * popup, and populateDelays rebuilds one row per destination. The field selectedObject carries the
 * choice between calls, and showRelativeTime, flipped by tapping any row, switches delays between
 * relative text and clock times.
 */
package com.ralnobex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.LevelOfServiceFromObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.LevelOfServiceTimeObject;
import com.ralnobex.model.LevelOfServiceToObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import org.joda.time.DateTime;

public class BottomSheetLevelOfServiceContent extends LinearLayout {

    private BaseActivity activity;
    private Context context;
    private LevelOfServiceTimeObject selectedObject = null;
    private boolean showRelativeTime = true;
    private RelativeLayout titleLayout;
    private TextView dropDownTitle;
    private ImageView dropDownArrow;
    private LinearLayout tosContainer;
    /**
     * Shared by every delay row: a tap flips the time format and redraws all rows from
     * selectedObject.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRelativeTime = !showRelativeTime;
            populateDelays(selectedObject);
        }
    };

    public BottomSheetLevelOfServiceContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLevelOfServiceContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The cast supplies the activity's inflater and preferences manager, and it throws
        // ClassCastException if the view is inflated with any other kind of context.
        this.activity = (BaseActivity) context;
    }

    /**
     * Clears the container and adds one row per destination, skipping null destinations and those
     * with no name; timeObject and its destination list are used without a null check.
     */
    private void populateDelays(LevelOfServiceTimeObject timeObject) {
        tosContainer.removeAllViews();

        for (LevelOfServiceToObject to : timeObject.getTo()) {
            if (to == null || to.getName() == null) {
                continue;
            }

            LinearLayout delayLine = (LinearLayout) activity.getInflater().inflate(R.layout.layout_bts_level_of_service_content_delay_line, tosContainer, false);

            TextView toText = delayLine.findViewById(R.id.tv_bts_content_level_of_service_name);
            TextView delay = delayLine.findViewById(R.id.tv_bts_content_level_of_service_delay);

            toText.setText(to.getName());

            // White with the normal text color is the default, so a level other than 1, 2 or 3
            // looks the same as level 1; level 3 gives red and level 2 orange, both with white
            // text.
            Drawable background = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_white);
            int color = ContextCompat.getColor(context, R.color.colorAppLevelOfServiceText);

            if (to.getLevel() == 3) {
                background = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_red);
                color = ContextCompat.getColor(context, R.color.colorAppWhite);
            } else if (to.getLevel() == 2) {
                background = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_orange);
                color = ContextCompat.getColor(context, R.color.colorAppWhite);
            } else if (to.getLevel() == 1) {
                background = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_white);
                color = ContextCompat.getColor(context, R.color.colorAppLevelOfServiceText);
            }

            delay.setBackground(background);
            delay.setTextColor(color);

            // For the clock format, getTime() is multiplied by 1000 and added to the current
            // millis, so it is read as seconds from now: 120 becomes a clock time two minutes
            // ahead. The L suffix keeps that product in long arithmetic.
            delay.setText(showRelativeTime ? Utils.formatRelativeTime(context, to.getTime()) : Utils.formatTime(new DateTime(System.currentTimeMillis() + to.getTime() * 1000L), context));

            delayLine.setOnClickListener(toggleListener);

            tosContainer.addView(delayLine);
        }
    }

    /**
     * Sets the title from selection's origin only when it has at least one destination, and a
     * non-null selection with no destinations changes nothing. A null selection only sets the
     * not-available title. Rows are drawn from selectedObject, which is the same object as
     * selection in both calls inside this class.
     */
    private void updateSelection(final LevelOfServiceObject LoSO, LevelOfServiceTimeObject selection) {
        if (selection != null) {
            if (selection.getTo() != null && selection.getTo().size() > 0) {
                dropDownTitle.setText(selection.getFrom().getName());

                // Replaced on every call, so the popup lists the travel times of the latest LoSO.
                titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is rebuilt on each tap and anchored to the arrow; each origin
                        // uses its list index as both item id and order.
                        PopupMenu popupMenu = new PopupMenu(context, dropDownArrow);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_level_of_service_from, popupMenu.getMenu());

                        for (int i = 0; i < LoSO.getTravelTimes().size(); ++i) {
                            LevelOfServiceTimeObject timeObject = LoSO.getTravelTimes().get(i);
                            popupMenu.getMenu().add(0, i, i, timeObject.getFrom().getName());
                        }

                        // The clicked item is matched back by title, so when two origins share a
                        // name the first one in the list wins. The choice is saved to preferences,
                        // which the fallback in setupDataWithLocation reads, and updateSelection
                        // runs again to refresh the title and rows.
                        popupMenu.setOnMenuItemClickListener(item -> {
                            for (LevelOfServiceTimeObject lsto : LoSO.getTravelTimes()) {
                                if (item.getTitle().equals(lsto.getFrom().getName())) {
                                    selectedObject = lsto;
                                    activity.getPrefsManager().setLevelOfService(selectedObject.getFrom());
                                    updateSelection(LoSO, selectedObject);
                                    break;
                                }
                            }

                            return true;
                        });
                        popupMenu.show();
                    }
                });

                populateDelays(selectedObject);
            }
        } else {
            dropDownTitle.setText(R.string.string_na);
        }
    }

    /**
     * Returns without changing anything for a null object or a null or empty travel-time list.
     */
    public void setupDataWithLocation(final LevelOfServiceObject LoSO, Location currentLocation) {
        if (LoSO == null || LoSO.getTravelTimes() == null || LoSO.getTravelTimes().size() <= 0) {
            return;
        }

        // Looks the earlier choice up again by origin name, because the entries in LoSO can be new
        // instances; if no name matches, selectedObject stays null and the fallbacks below run.
        if (selectedObject != null) {
            LevelOfServiceTimeObject previous = selectedObject;
            selectedObject = null;
            for (LevelOfServiceTimeObject toObject : LoSO.getTravelTimes()) {
                if (toObject.getFrom() == null || toObject.getFrom().getName() == null) {
                    continue;
                }

                if (toObject.getFrom().getName().equals(previous.getFrom().getName())) {
                    selectedObject = toObject;
                    break;
                }
            }
        }

        if (selectedObject == null) {
            // Starting at Float.MAX_VALUE lets the first measured origin win, and the strict
            // comparison keeps the earlier entry when two origins are equally close.
            float closestDistance = Float.MAX_VALUE;

            if (currentLocation != null) {
                for (LevelOfServiceTimeObject timeObject : LoSO.getTravelTimes()) {
                    if (timeObject.getFrom() == null) {
                        continue;
                    }

                    Location tempLocation = new Location("");
                    tempLocation.setLatitude(timeObject.getFrom().getLatitude());
                    tempLocation.setLongitude(timeObject.getFrom().getLongitude());

                    float distance = tempLocation.distanceTo(currentLocation);

                    if (distance < closestDistance) {
                        closestDistance = distance;
                        selectedObject = timeObject;
                    }
                }
            }

            if (selectedObject == null) { // try to use from from prefs
                LevelOfServiceFromObject toGet = activity.getPrefsManager().getLevelOfService();

                if (toGet != null) {
                    for (LevelOfServiceTimeObject lSOTO : LoSO.getTravelTimes()) {
                        if (lSOTO.getFrom() == null) {
                            continue;
                        }

                        if (toGet.getName().equals(lSOTO.getFrom().getName())) {
                            selectedObject = lSOTO;
                            break;
                        }
                    }
                }
            }

            // The size check at the top guarantees that index 0 exists.
            if (selectedObject == null) { // use first from if everything else fails
                selectedObject = LoSO.getTravelTimes().get(0);
            }
        }

        updateSelection(LoSO, selectedObject);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleLayout = this.findViewById(R.id.rl_bts_content_title);
        dropDownTitle = this.findViewById(R.id.tv_drop_down_title);
        dropDownArrow = this.findViewById(R.id.iv_drop_down_arrow);
        tosContainer = this.findViewById(R.id.ll_bts_tos);
    }
}
