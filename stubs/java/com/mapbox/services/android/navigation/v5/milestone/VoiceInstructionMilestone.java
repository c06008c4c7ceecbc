/* Stand-in for the Mapbox Navigation SDK 0.10 VoiceInstructionMilestone: a milestone fired for one
 * of a step's voice instructions, carrying its SSML announcement. */
package com.mapbox.services.android.navigation.v5.milestone;

public class VoiceInstructionMilestone extends Milestone {

    private final String ssmlAnnouncement;

    public VoiceInstructionMilestone(String ssmlAnnouncement) {
        this.ssmlAnnouncement = ssmlAnnouncement;
    }

    public String getSsmlAnnouncement() {
        return ssmlAnnouncement;
    }
}
