/* Stand-in for the Mapbox Navigation SDK 0.10 ManeuverUtils: maps a step's maneuver type and
 * modifier to the app's ic_maneuver_* drawable. */
package com.mapbox.services.android.navigation.v5.utils;

import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.StepManeuver;
import com.selsatec.app.R;

public class ManeuverUtils {

    public static int getManeuverResource(LegStep step) {
        StepManeuver maneuver = step.maneuver();
        String type = maneuver.type() == null ? "" : maneuver.type();
        String modifier = maneuver.modifier() == null ? "" : maneuver.modifier();
        switch (type) {
            case "arrive":
                return modifier.contains("left") ? R.drawable.ic_maneuver_arrive_left
                        : modifier.contains("right") ? R.drawable.ic_maneuver_arrive_right : R.drawable.ic_maneuver_arrive;
            case "depart":
                return modifier.contains("left") ? R.drawable.ic_maneuver_depart_left
                        : modifier.contains("right") ? R.drawable.ic_maneuver_depart_right : R.drawable.ic_maneuver_depart;
            case "end of road":
                return modifier.contains("left") ? R.drawable.ic_maneuver_end_of_road_left : R.drawable.ic_maneuver_end_of_road_right;
            case "fork":
                switch (modifier) {
                    case "left":
                    case "sharp left":
                        return R.drawable.ic_maneuver_fork_left;
                    case "right":
                    case "sharp right":
                        return R.drawable.ic_maneuver_fork_right;
                    case "slight left":
                        return R.drawable.ic_maneuver_fork_slight_left_changed;
                    case "slight right":
                        return R.drawable.ic_maneuver_fork_slight_right;
                    default:
                        return R.drawable.ic_maneuver_fork_straight;
                }
            case "merge":
                return modifier.contains("left") ? R.drawable.ic_maneuver_merge_left : R.drawable.ic_maneuver_merge_right;
            case "off ramp":
                switch (modifier) {
                    case "slight left":
                        return R.drawable.ic_maneuver_off_ramp_slight_left;
                    case "slight right":
                        return R.drawable.ic_maneuver_off_ramp_slight_right;
                    default:
                        return modifier.contains("left") ? R.drawable.ic_maneuver_off_ramp_left : R.drawable.ic_maneuver_off_ramp_right;
                }
            case "roundabout":
            case "rotary":
            case "roundabout turn":
                switch (modifier) {
                    case "left":
                        return R.drawable.ic_maneuver_roundabout_left;
                    case "right":
                        return R.drawable.ic_maneuver_roundabout_right;
                    case "sharp left":
                        return R.drawable.ic_maneuver_roundabout_sharp_left;
                    case "sharp right":
                        return R.drawable.ic_maneuver_roundabout_sharp_right;
                    case "slight left":
                        return R.drawable.ic_maneuver_roundabout_slight_left;
                    case "slight right":
                        return R.drawable.ic_maneuver_roundabout_slight_right;
                    default:
                        return R.drawable.ic_maneuver_roundabout_straight;
                }
            default:
                // turn, continue, new name, on ramp, notification: the icon follows the modifier
                switch (modifier) {
                    case "uturn":
                        return R.drawable.ic_maneuver_turn_180;
                    case "slight right":
                        return R.drawable.ic_maneuver_turn_30;
                    case "slight left":
                        return R.drawable.ic_maneuver_turn_30_left;
                    case "right":
                        return R.drawable.ic_maneuver_turn_45;
                    case "left":
                        return R.drawable.ic_maneuver_turn_45_left;
                    case "sharp right":
                        return R.drawable.ic_maneuver_turn_75;
                    case "sharp left":
                        return R.drawable.ic_maneuver_turn_75_left;
                    default:
                        return R.drawable.ic_maneuver_turn_0;
                }
        }
    }
}
