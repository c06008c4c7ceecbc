/*
 * Shows a sliding details panel for one incident: its type, distance, street, posting time, poster
 * and thumb-up count. onCreateView wires the share, thumb-up and back buttons, and loadIncident
 * fills the views. loadIncident also starts two asynchronous jobs: a thumb-up eligibility check
 * through Incidents and a short share link. Both callbacks drop their result if another incident
 * has been loaded since. show and hide slide the root view by a fraction of its height through a
 * custom property, sharing layoutAnimator and translationY so that a new slide starts where an
 * interrupted one stopped.
 */
package com.selsatec.app.incidents;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.text.format.DateUtils;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.R;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.search.SearchResultMarkerInfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class IncidentFragment extends Fragment {

    /**
     * The host implements this to record a thumb-up for the given incident id and to react when
     * the back button is pressed.
     */
    public interface IncidentListener {
        void onThumbsUp(String id);
        void onBack();
    }

    TextView tv_incident_type;
    TextView tv_incident_distance;
    TextView tv_incident_street_name;
    TextView tv_incident_time;
    TextView tv_incident_user;
    TextView tv_thumb_up_count;
    ImageView iv_incident_type;

    ImageButton btn_share;
    ImageButton btn_thumb_up;
    Button btn_back;

    IncidentListener incidentListener;
    Incidents incidents;

    public void setIncidentListener(IncidentListener inidentListener)
    {
        this.incidentListener = inidentListener;
    }

    public void setIncidents(Incidents incidents)
    {
        this.incidents  = incidents;
    }

    /**
     * Slide position as a fraction of the view's height, where 0 is fully shown and 1 is fully
     * slid out; it is the start value of the next show or hide animation.
     */
    float translationY = 0;
    /**
     * Set as soon as show or hide is called, not when its animation finishes, so it reports the
     * target state.
     */
    public boolean isVisible = true;

    /**
     * True when Double.parseDouble accepts the text, e.g. "4" or "4.0", and false for text such as
     * "abc"; only NumberFormatException is caught.
     */
    public static boolean isNumeric(String strNum) {
        boolean ret = true;
        try {
            double d = Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            ret = false;
        }
        return ret;
    }

    ObjectAnimator layoutAnimator;

    SearchResultMarkerInfo smi;
    /**
     * Filled by the dynamic-link callback in loadIncident; until then the share button ignores
     * taps.
     */
    boolean shareLinkReady = false;
    String shareLink = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_incidents, container, false);
        tv_incident_type = view.findViewById(R.id.tv_incident_type);
        tv_incident_distance = view.findViewById(R.id.tv_incident_distance);
        tv_incident_street_name = view.findViewById(R.id.tv_incident_street_name);
        tv_incident_time = view.findViewById(R.id.tv_incident_time);
        tv_incident_user = view.findViewById(R.id.tv_incident_user);
        tv_thumb_up_count = view.findViewById(R.id.tv_thumb_up_count);
        iv_incident_type = view.findViewById(R.id.iv_incident_type);
        btn_share = view.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The tap is ignored while the link is still being built, or when building it
                // produced nothing.
                if (shareLinkReady && !shareLink.trim().equals(""))
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share Incident"));
                }
            }
        });

        btn_thumb_up = view.findViewById(R.id.btn_thumb_up);
        btn_thumb_up.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // The new count is the displayed number plus one: "4" becomes 5, while a blank count,
            // which loadIncident shows for zero, is not numeric and gives 1. The button is then
            // disabled, so a second tap in the same session adds nothing. The listener receives
            // the id of the incident last passed to loadIncident.
            if (btn_thumb_up.isEnabled()) {
                double count = 1;
                if (isNumeric(tv_thumb_up_count.getText().toString())) {
                    count = Double.parseDouble(tv_thumb_up_count.getText().toString())+1;
                }
                if (count > 0) {
                    tv_thumb_up_count.setText(String.format("%d", (int) count));
                    btn_thumb_up.setEnabled(false);
                    btn_thumb_up.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),R.color.bg_favourite_disable_tint));
                }
                if (incidentListener != null)
                    incidentListener.onThumbsUp(smi.id);
                }
            }
        });

        btn_back = view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                if (incidentListener != null)
                    incidentListener.onBack();
            }
        });

        return view;
    }

    /**
     * Makes sure the initial hide happens only once, on the first real layout.
     */
    public boolean viewInit = false;
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a layout with non-zero bounds so that getHeight is meaningful, then
                // unregisters itself and hides without animation. The panel therefore starts
                // off-screen and GONE.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)){
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * Needs the views from onCreateView, and needs setIncidents whenever the poster is not
     * user_id. The thumb-up button starts disabled and is enabled only by the Firestore check
     * below.
     */
    public void loadIncident(SearchResultMarkerInfo smi, Location currentPosition, final String user_id)
    {
        this.smi = smi;
        tv_incident_user.setText(String.format("%s%s", getString(R.string.posted_by), smi.name));
        tv_incident_street_name.setText(streetName(new LatLng(smi.getLatitude(),smi.getLongitude())));
        tv_incident_time.setText(String.format("%s%s", getString(R.string.time_posted), DateUtils.getRelativeTimeSpanString(getContext(),smi.date.getTime())));
        btn_thumb_up.setEnabled(false);
        btn_thumb_up.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),R.color.bg_favourite_disable_tint));

        // Types other than these three leave the previous incident's label and icon in place.
        switch(smi.type) {
            case "police":
                tv_incident_type.setText(getString(R.string.police));
                iv_incident_type.setImageResource(R.drawable.ic_incident_police);
                break;
            case "accident":
                tv_incident_type.setText(getString(R.string.accident));
                iv_incident_type.setImageResource(R.drawable.ic_incident_accident);
                break;
            case "roadwork":
                tv_incident_type.setText(getString(R.string.road_work));
                iv_incident_type.setImageResource(R.drawable.ic_incident_road_work);
                break;
        }

        // A user cannot thumb up their own incident. For anyone else, checkThumbed decides: the
        // button is enabled when the query is empty, or when its first document's user_id differs
        // from user_id.
        if (smi.user_id.equals(user_id)){
            btn_thumb_up.setEnabled(false);
            btn_thumb_up.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),R.color.bg_favourite_disable_tint));
        } else {
            incidents.checkThumbed(smi.id,new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    // Compares by reference against the incident captured for this call, so a late
                    // answer for an earlier incident cannot change the button of the current one.
                    if (task.isSuccessful() && IncidentFragment.this.smi == smi) {
                        if (!task.getResult().isEmpty()) {
                            DocumentSnapshot document = task.getResult().getDocuments().get(0);
                            String uid = document.getString("user_id");
                            if (!user_id.equals(uid)){
                                btn_thumb_up.setEnabled(true);
                                btn_thumb_up.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),R.color.lr_light_pink));
                            }
                        } else {
                            btn_thumb_up.setEnabled(true);
                            btn_thumb_up.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),R.color.lr_light_pink));
                        }
                    }
                }
            });
        }

        Location poi = new Location("incident");
        poi.setLatitude(smi.getLatitude());
        poi.setLongitude(smi.getLongitude());
        // Location.distanceTo returns metres; NavigationController turns them into display text.
        float distanceBetween = poi.distanceTo(currentPosition);
        tv_incident_distance.setText(NavigationController.getDistanceString(distanceBetween));

        // A zero count is shown blank, which the thumb-up handler then treats as zero.
        if (smi.count > 0)
            tv_thumb_up_count.setText(String.format("%d", (int)smi.count));
        else
            tv_thumb_up_count.setText("");

        // Cleared before the new link is requested, so the share button cannot send the previous
        // incident's link.
        shareLinkReady = false;
        shareLink = "";

        // Latitude and longitude joined with a comma, e.g. "51.5,-0.12".
        final String ll = Double.toString(smi.getLatitude()) + "," + Double.toString(smi.getLongitude());
        String title = smi.name;
        String address = tv_incident_street_name.getText().toString();
        String gpid = "";
        String type = smi.type;
        // Title and street are passed through Uri.encode because they may contain spaces or
        // characters such as &, which would otherwise split the query. gpid is sent empty.
        String url = String.format("https://trafficly.example/app?id=%s&uid=%s&type=%s&location=%s&title=%s&address=%s&gpid=%s",
                smi.id,
                smi.user_id,
                type,
                ll,
                Uri.encode(title),
                Uri.encode(address),
                gpid);

        // Requests a short dynamic link wrapping the long URL. If the request fails, shareLink
        // stays empty and sharing stays disabled for this incident.
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(url))
                .setDynamicLinkDomain("YOUR_DYNAMIC_LINK_DOMAIN.app.goo.gl")
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Trafficly Incident")
                                .setDescription("View this location on the Trafficly App.")
                                .build())
                .buildShortDynamicLink().addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                String dynamicLink = "https://trafficly.example/app?location="+ll;
                // The same stale-result check as the thumb-up query, so a slow link cannot replace
                // the current incident's link.
                if (task.isSuccessful() && IncidentFragment.this.smi == smi) {
                    Uri shortLink = task.getResult().getShortLink();
                    task.getResult().getPreviewLink();
                    String link = shortLink.toString();

                    shareLinkReady = true;
                    shareLink = link;

                }
            }
        });
    }

    /**
     * Reverse-geocodes to at most one match and returns its thoroughfare. The result is an empty
     * string when the lookup throws IOException or finds no match.
     */
    public String streetName(LatLng location){
        Geocoder geoCoder = new Geocoder(getContext());
        List<android.location.Address> matches = new LinkedList<>();
        try {
            matches = geoCoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException ignore) {}
        if (!matches.isEmpty()) {
            Address address = matches.isEmpty() ? null : matches.get(0);
            if (address != null)
                return address.getThoroughfare();
        }
        return "";
    }

    public void show(){
        show(true);
    }

    /**
     * Any running slide is stopped first, and its listeners are removed before cancel so its end
     * actions (such as hide setting GONE) do not run. The new slide goes from the captured
     * fraction to 0. Without animation the view is made visible at once, and a 1 ms animation
     * snaps it into place.
     */
    public void show(boolean animate) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // E.g. a hide interrupted halfway leaves 0.5 here, so show animates from 0.5 to 0
            // instead of jumping.
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    translationY = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            layoutAnimator.setDuration(1);
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
            translationY = 0;
        }
        layoutAnimator.start();

        isVisible = true;
    }

    public void hide(){
        hide(true);
    }


    /**
     * Mirrors show, but slides towards 1, a full height down.
     */
    public void hide(boolean animate) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view becomes GONE only after it has fully slid out. A cancelled hide
                    // does not reach this line, because its listeners are removed before it is
                    // cancelled.
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    translationY = 1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            layoutAnimator.start();
        } else {
            // The unanimated hide is posted to the main looper, so it runs after the current
            // layout pass. It then sets the pixel translation directly instead of animating.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationY = 1f;
                        getView().setTranslationY(getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }

        isVisible = false;
    }

    // Translation expressed as a fraction of the view's height
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            // Returns 0 when the view has no height yet, which avoids dividing by zero; e.g.
            // translationY 150 on a height of 300 gives 0.5.
            return object.getHeight() <= 0 ? 0 : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            // Turns the fraction back into pixels, e.g. 0.5 on a height of 300 sets 150.
            object.setTranslationY(object.getHeight() * value);
        }
    };
}
