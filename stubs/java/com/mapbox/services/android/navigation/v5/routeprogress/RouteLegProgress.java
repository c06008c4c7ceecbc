/* Stand-in for the Mapbox Navigation SDK 0.10 RouteLegProgress: the current step of the current
 * leg, the step after it (null at the leg's last step) and the progress within the step. */
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.LegStep;

public class RouteLegProgress {

    private final LegStep currentStep;
    private final LegStep upComingStep;
    private final RouteStepProgress stepProgress;

    RouteLegProgress(LegStep currentStep, LegStep upComingStep, RouteStepProgress stepProgress) {
        this.currentStep = currentStep;
        this.upComingStep = upComingStep;
        this.stepProgress = stepProgress;
    }

    public LegStep currentStep() {
        return currentStep;
    }

    public LegStep upComingStep() {
        return upComingStep;
    }

    public RouteStepProgress currentStepProgress() {
        return stepProgress;
    }
}
