/*
 * Shows a bottom panel with details of one selected place and lets the user act on it. Through
 * that panel the user can navigate there, save, rename or remove it as a favourite, store it as
 * home or work, call its phone number, open its website or share a short link to it. loadResult
 * fills the views from a SearchResult and builds the single marker in points. It then calls
 * setIcons to push marker images to the largeMap map fragment, and it may start follow-up lookups
 * whose answers call loadResult again with once set to true. The reverse geocoder in
 * GetStreetAsync, autocomplete with the 100 m distance check in firstRunPoi and secondRunPoi, and
 * the Google place fetch all feed back into the shared searchResult, sbp and points state.
 * poistate decides what the main action button does, and show/hide slide the whole view by a
 * fraction of its own height. onCreateView and setLargeMap must both run before loadResult,
 * because the views and largeMap are used without null checks.
 */
package com.selsatec.app.poi;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.selsatec.app.R;
import com.selsatec.app.db.UserAddress;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.google.places.AutocompleteResult;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.google.places.PlacesResult;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.mapbox.OptimizedTripResult;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PoiFragment extends Fragment {
    /**
     * Selects what the main action button does. VIEW asks the listener to navigate, ADD saves the
     * result as a new favourite, EDIT renames an existing favourite, and HOMEWORK stores the
     * result as work when its type is "work" and as home otherwise.
     */
    public enum POISTATE {
        VIEW,
        EDIT,
        ADD,
        HOMEWORK
    }

    /**
     * Public, so outside code can set it. Inside this class HOMEWORK is only ever left, back to
     * VIEW once a home or work save finishes, while EDIT and ADD are entered from the like button.
     */
    public POISTATE poistate = POISTATE.VIEW;

    /**
     * Dereferenced without null checks by the action button in ADD and EDIT, by the unlike dialog
     * and by GetStreetAsync, so it must be set through setUf before those paths run.
     */
    UserFavourites uf;
    /**
     * Used only by the HOMEWORK branch of the action button, which calls it without a null check,
     * so setUs must come first.
     */
    UserAddress us;

    /**
     * Optional; every call made through this listener in the class is guarded by a null check, so
     * leaving it unset only drops the notifications.
     */
    PoiFragmentListener poiFragmentListener;


    MapFragment largeMap;
    /**
     * Must be called before any loadResult or setIcons call, because setIcons reads marker sizes
     * and icon ids from this map and pushes the marker image and source to it without a null
     * check.
     */
    public void setLargeMap(MapFragment largeMap) {
        this.largeMap = largeMap;
    }

    /**
     * Panel offset as a fraction of the view's height: 0 is fully shown and 1 is pushed down by
     * its own height. show and hide start their animators from this value, so an interrupted slide
     * continues from where it stopped instead of jumping.
     */
    float translationY = 0;
    /**
     * The most recent show or hide animator. It is kept so the next call can read its current
     * value and cancel it.
     */
    ObjectAnimator layoutAnimator;
    /**
     * Drawable id of the image last pushed as the map's selected-marker image, or -1 when none is
     * tracked. It is reset by hide and by the favourite path of a reload. setIcons(true) compares
     * against it to decide whether a follow-up load may replace the image.
     */
    int iv_poi_id = -1;
    /**
     * Device location. firstRunPoi and secondRunPoi do nothing while it is null.
     */
    Location currentLocation;
    PlacesController placesController;

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setPoiFragmentListener(PoiFragmentListener poiFragmentListener) {
        this.poiFragmentListener = poiFragmentListener;
    }

    /**
     * Text of the navigate label saved when edit mode starts, so exitPoiEdit can put it back after
     * the label was switched to the update or add text.
     */
    String actionLabel = "";
    /**
     * Website URL of the loaded place. It is cleared at the start of every loadResult, so a stale
     * address is never opened for a place that has none.
     */
    String website = "";
    /**
     * Set while a getGooglePlace request is pending, so repeated calls to getPlaceFromAutoComplete
     * start at most one request; the response clears it.
     */
    boolean googleSearching = false;

    public void setUf(UserFavourites uf) {
        this.uf = uf;
    }
    public void setUs(UserAddress us) {
        this.us = us;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener fires on every layout. The viewInit check and the removal inside
                // the block make this setup run exactly once, and the bounds check skips passes
                // made before the view has been laid out.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);

                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Records the longer side as screenHeight and the shorter side as screenWidth,
                    // whatever the current orientation. For example, 1080x1920 and 1920x1080 both
                    // give screenHeight 1920 and screenWidth 1080, so the landscape panel width
                    // stays 960 either way.
                    screenHeight = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;
                    screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;

                    adjustConfiguration();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are copied into orientation; any other value keeps the
        // previous one, so adjustConfiguration always sees one of those two.
        int display_mode = newConfig.orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }

        adjustConfiguration();

        // The padding update is only needed while a result is loaded and the panel is shown. It
        // runs 300 ms later instead of right away, after adjustConfiguration has changed the
        // panel's layout params.
        if (poiFragmentListener!=null && searchResult!=null && isVisible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    poiFragmentListener.updatePoiPadding(searchResult);
                }
            },300);

        }
    }

    /**
     * Lays out the panel for the stored orientation. Portrait makes it full width, and
     * Gravity.BOTTOM as the CoordinatorLayout inset edge lets siblings that dodge that edge move
     * clear of it. Landscape makes it half the longer screen side with no inset, which relies on
     * screenHeight having been measured in onViewCreated; ll_poi_top must already be bound by
     * onCreateView.
     */
    public void adjustConfiguration() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            CoordinatorLayout.LayoutParams cop = (CoordinatorLayout.LayoutParams) ll_poi_top.getLayoutParams();
            cop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cop.insetEdge = Gravity.BOTTOM;
            ll_poi_top.setLayoutParams(cop);
        } else {
            CoordinatorLayout.LayoutParams cop = (CoordinatorLayout.LayoutParams) ll_poi_top.getLayoutParams();
            cop.width = screenHeight / 2;
            cop.insetEdge = Gravity.NO_GRAVITY;
            ll_poi_top.setLayoutParams(cop);
        }

    }

    LinearLayout ll_poi_top;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view fields are bound here, so every method that touches them, including
        // setNightMode and loadResult, must run after onCreateView.
        view = inflater.inflate(R.layout.fragment_poi_container, container, false);
        ll_poi_top = view.findViewById(R.id.ll_poi_top);

        int display_mode = getResources().getConfiguration().orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }

        // Created here because it needs the hosting activity; firstRunPoi, secondRunPoi and
        // getPlaceFromAutoComplete all use it.
        placesController = new PlacesController(getActivity());

        tvName = view.findViewById(R.id.tv_poi_name);
        tvNameEdit = view.findViewById(R.id.tv_poi_name_edit);
        tvAddress = view.findViewById(R.id.tv_poi_address);
        btnNavigate = view.findViewById(R.id.btn_navigate);
        // The same button carries out whichever action poistate selects, so its meaning changes
        // when the like button switches to ADD or EDIT and when exitPoiEdit returns to VIEW.
        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (poistate) {
                    case ADD:
                    {
                        // A favourite is stored with an address. When the result has none yet, the
                        // save is deferred to GetStreetAsync with the "saveFav" action, which
                        // first reverse-geocodes the coordinates and then performs the same save.
                        if (searchResult.location.trim().equals("")) {
                            // Any earlier geocoding task is cancelled so only the newest one
                            // reaches onPostExecute and runs its action.
                            if (getStreetAsync != null) {
                                getStreetAsync.cancel(true);
                            }
                            getStreetAsync = new GetStreetAsync(PoiFragment.this, "saveFav");
                            getStreetAsync.execute();
                        } else {
                            uf.addNewFavourite(searchResult, tvNameEdit.getText().toString(), new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    // Keeping the returned document id as fb_id, together with the
                                    // "favourite" type, is what later makes setIcons and the like
                                    // and unlike buttons treat this result as a saved favourite.
                                    searchResult.fb_id = documentReference.getId();
                                    searchResult.type = "favourite";
                                    tvName.setText(tvNameEdit.getText().toString());
                                    exitPoiEdit();
                                    setIcons();
                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onFavouriteChanged();

                                }

                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(getContext(), "Error saving :(", Toast.LENGTH_SHORT).show();
                                    exitPoiEdit();
                                }
                            });
                        }
                        break;
                    }
                    // The rename is sent without callbacks, so the panel switches back to the new
                    // name and view mode at once, whatever the outcome of the update.
                    case EDIT:
                    {
                        uf.updateFavourite(searchResult.fb_id, tvNameEdit.getText().toString());
                        tvName.setText(tvNameEdit.getText().toString());
                        exitPoiEdit();
                        if (poiFragmentListener!=null)
                            poiFragmentListener.onFavouriteChanged();
                        break;
                    }
                    case VIEW: {
                        if (poiFragmentListener!=null)
                            poiFragmentListener.poiNavigate(searchResult);
                        break;
                    }
                    // Removes the existing entry of the same kind and then adds this result under
                    // the name "Work" or "Home". Success and failure both notify the listener and
                    // return poistate to VIEW, and failure also shows a toast.
                    case HOMEWORK: {

                        if (searchResult.type.equals("work")) {
                            us.removeWork();

                            us.addNew(searchResult, "Work", new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onHomeWorkChanged();
                                    poistate = POISTATE.VIEW;
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onHomeWorkChanged();
                                    Toast.makeText(PoiFragment.this.getContext(), "Error saving :(", Toast.LENGTH_SHORT).show();
                                    poistate = POISTATE.VIEW;
                                }
                            });


                        } else {
                            us.removeHome();
                            us.addNew(searchResult, "Home", new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onHomeWorkChanged();
                                    poistate = POISTATE.VIEW;
                                }

                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onHomeWorkChanged();
                                    Toast.makeText(PoiFragment.this.getContext(), "Error saving :(", Toast.LENGTH_SHORT).show();
                                    poistate = POISTATE.VIEW;
                                }
                            });

                        }
                    }
                }
            }
        });
        tvHours = view.findViewById(R.id.tv_hours);
        tvNavigate = view.findViewById(R.id.tv_navigate);

        iv_poi = view.findViewById(R.id.iv_poi);
        tvDistance = view.findViewById(R.id.tv_distance);
        tvTime = view.findViewById(R.id.tv_time);
        ratingBar = view.findViewById(R.id.ratingBar);
        // Both bars get a maximum of 5 so the rounded place rating set in loadResult maps directly
        // to stars.
        ratingBar.setMax(5);
        ratingBarNight = view.findViewById(R.id.ratingBarNight);
        ratingBarNight.setMax(5);
        ll_hours_rating = view.findViewById(R.id.ll_hours_rating);
        tv_hours_description = view.findViewById(R.id.tv_hours_description);
        ll_phone_website = view.findViewById(R.id.ll_phone_website);
        btn_phone_call = view.findViewById(R.id.btn_phone_call);
        btn_phone_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button text is dialled only when a number was loaded, because otherwise the
                // text is the "no phone" label.
                if (phoneAvailable) {
                    String phone = btn_phone_call.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    startActivity(intent);
                }
            }
        });
        btn_website = view.findViewById(R.id.btn_website);
        btn_website.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the stored URL with ACTION_VIEW only when a website was loaded; otherwise
                // the button shows the "no site" text and does nothing.
                if (websiteAvailable && !website.trim().equals("")) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(website));
                    startActivity(i);
                }
            }
        });
        iv_route_selection = view.findViewById(R.id.iv_route_selection);
        btn_like = view.findViewById(R.id.btn_like);
        btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result counts as a saved favourite only when it has both a non-empty fb_id and
                // the type "favourite". Such a result enters EDIT for renaming; anything else
                // enters ADD to be saved.
                if (!searchResult.fb_id.trim().equals("") && searchResult.type.equals("favourite")) {
                    poistate = POISTATE.EDIT;
                    tvName.setVisibility(View.GONE);
                    tvNameEdit.setText(tvName.getText());
                    tvNameEdit.setVisibility(View.VISIBLE);
                    tvNameEdit.requestFocus();
                    // ADJUST_PAN makes the window pan to keep the focused name field visible above
                    // the keyboard instead of resizing; exitPoiEdit sets it back to
                    // ADJUST_NOTHING.
                    PoiFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    // Detail rows are hidden while editing and the like button is swapped for the
                    // unlike button, which acts as cancel or remove until exitPoiEdit restores
                    // them.
                    ll_phone_website.setVisibility(View.GONE);
                    tv_hours_description.setVisibility(View.GONE);
                    ll_hours_rating.setVisibility(View.GONE);
                    btn_like.setVisibility(View.GONE);
                    btn_unlike.setVisibility(View.VISIBLE);

                    iv_route_selection.setImageResource(R.drawable.ic_check_green_24dp);
                    actionLabel = tvNavigate.getText().toString();
                    String lbl = PoiFragment.this.getString(R.string.update);

                    // Labels longer than 12 characters put each word on its own line at 18sp so
                    // they fit the button. For example, a 15-character "Save this place" becomes
                    // three lines, while an 8-character label stays on one line at 23sp.
                    if (lbl.length() > 12) {
                        lbl = lbl.replace(" ", "\n");
                        tvNavigate.setText(lbl);
                        tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    } else {
                        tvNavigate.setText(lbl);
                        tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                    }

                } else {
                    poistate = POISTATE.ADD;
                    tvName.setVisibility(View.GONE);
                    tvNameEdit.setText(tvName.getText());
                    tvNameEdit.setVisibility(View.VISIBLE);
                    tvNameEdit.requestFocus();
                    PoiFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    ll_phone_website.setVisibility(View.GONE);
                    tv_hours_description.setVisibility(View.GONE);
                    ll_hours_rating.setVisibility(View.GONE);
                    btn_like.setVisibility(View.GONE);
                    btn_unlike.setVisibility(View.VISIBLE);

                    iv_route_selection.setImageResource(R.drawable.ic_check_green_24dp);
                    actionLabel = tvNavigate.getText().toString();

                    String lbl = PoiFragment.this.getString(R.string.add_fav);

                    if (lbl.length() > 12) {
                        lbl = lbl.replace(" ", "\n");
                        tvNavigate.setText(lbl);
                        tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    } else {
                        tvNavigate.setText(lbl);
                        tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                    }

                }

            }
        });

        btn_unlike = view.findViewById(R.id.btn_unlike);
        btn_unlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For a saved favourite this asks for confirmation before removing it. For any
                // other result the button only cancels edit mode.
                if (!searchResult.fb_id.trim().equals("") && searchResult.type.equals("favourite")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.remove_fav));
                    alertDialog.setMessage(getString(R.string.remove_fav_desc));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    uf.removeFavourite(searchResult.fb_id);
                                    // Clearing fb_id and the marker's id and type makes setIcons
                                    // draw the unfavourited state. searchResult.type stays
                                    // "favourite", but setIcons also requires a non-empty fb_id,
                                    // so it falls into the ordinary place branch.
                                    searchResult.fb_id = "";

                                    // points holds the single marker built by the last loadResult,
                                    // so index 0 is the marker for this result.
                                    points.get(0).id="";
                                    points.get(0).type="";

                                    setIcons();

                                    exitPoiEdit();

                                    dialog.dismiss();

                                    if (poiFragmentListener!=null)
                                        poiFragmentListener.onFavouriteChanged();
                                }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    exitPoiEdit();
                }

            }
        });
        btn_share =  view.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing until the dynamic short link requested in loadResult has
                // completed successfully; each new load resets the link first.
                if (shareLinkReady && !shareLink.trim().equals("")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_location)));
                }
            }
        });
        return view;
    }

    /**
     * Returns true only when the panel was in ADD or EDIT and has just left edit mode. In VIEW and
     * HOMEWORK it returns false so the caller handles the back press.
     */
    public boolean onBack() {
        boolean consumed = false;
        if (!poistate.equals(POISTATE.VIEW) && !poistate.equals(POISTATE.HOMEWORK)) {
            consumed = exitPoiEdit();
        }
        return consumed;
    }

    /**
     * Restores view mode: it shows the name text, hides the keyboard, sets the detail rows from
     * the availability flags kept by loadResult, restores the saved action label and picks the
     * route icon. It always returns true, which onBack passes on as "consumed".
     */
    boolean exitPoiEdit() {

        poistate = POISTATE.VIEW;
        tvName.setVisibility(View.VISIBLE);
        tvNameEdit.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() must still exist here; hide calls this method inside its try block, which
        // catches the exception raised when the view is gone.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        PoiFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (!websiteAvailable && !phoneAvailable) {
            ll_phone_website.setVisibility(View.GONE);
        } else {
            ll_phone_website.setVisibility(View.VISIBLE);
        }

        if (!rating && !openingHours) {
            tv_hours_description.setVisibility(View.GONE);
            ll_hours_rating.setVisibility(View.GONE);
        } else {
            ll_hours_rating.setVisibility(View.VISIBLE);
            tv_hours_description.setVisibility(View.VISIBLE);
        }
        btn_like.setVisibility(View.VISIBLE);
        btn_unlike.setVisibility(View.GONE);

        tvNavigate.setText(actionLabel);
        tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

        // The tag holds either "" or an Integer drawable id. An Integer restores that specific
        // icon, and "" falls back to the day or night route icon. hide sets the tag to "" before
        // it calls this method, so the first call already finds a tag.
        if (!iv_route_selection.getTag().equals("")) {
            iv_route_selection.setImageResource((Integer) iv_route_selection.getTag());
        } else {
            iv_route_selection.setImageResource(nightMode ? R.drawable.ic_route_selection_night: R.drawable.ic_route_selection);
        }

        return true;
    }

    public void loadResult(SearchResult searchResult) {
        // once=false lets this load start the follow-up lookups that fill in a missing address or
        // place details.
        loadResult(searchResult, false);
    }

    /**
     * With once set to true the reverse-geocode and autocomplete-place branches are skipped and
     * setIcons runs in reload mode; follow-up answers use this so they do not restart those
     * lookups.
     */
    public void loadResult(SearchResult searchResult, boolean once) {

        website = "";
        this.searchResult = searchResult;

        String label = searchResult.getName();

        // Names stored as "Home" and "Work" are shown as the localized labels, while the edit
        // field keeps the raw name that is saved back.
        if (searchResult.getName().equals("Home")) {
            label = getString(R.string.home);
        } else if (searchResult.getName().equals("Work")) {
            label = getString(R.string.work);
        }

        tvName.setText(label);
        tvNameEdit.setText(searchResult.getName());
        tvAddress.setText(searchResult.getLocation());
        placesResult = searchResult.getPlacesResult();
        StringBuilder sb = new StringBuilder();

        openingHours = false;

        // Weekday lines are joined with newlines and no trailing one, so seven lines give six
        // separators. An empty list shows the "no hours" text. With no hours data at all tvHours
        // keeps its earlier text, but openingHours stays false.
        if (placesResult!=null && placesResult.getOpeningHours()!=null) {


            for (int x = 0; x < placesResult.getOpeningHours().getWeekdayText().size(); x++) {
                sb.append(placesResult.getOpeningHours().getWeekdayText().get(x));

                if (x < placesResult.getOpeningHours().getWeekdayText().size() - 1) {
                    sb.append("\n");
                }
            }

            if (sb.toString().equals("")) {
                openingHours = false;
                tvHours.setText(getString(R.string.no_hours));

            } else {
                openingHours = true;
                tvHours.setText(sb.toString());
            }

        }

        rating = false;

        if (placesResult!=null && placesResult.getRating() != null) {
            // "%.0f" rounds half up to a whole number of stars before it is parsed back. For
            // example, 4.5 becomes "5" and 4.4 becomes "4", and the same value goes to both the
            // day and night bars.
            ratingBar.setProgress(Integer.parseInt(String.format("%.0f", placesResult.getRating())));
            ratingBarNight.setProgress(Integer.parseInt(String.format("%.0f", placesResult.getRating())));
            rating = true;

            if (nightMode) {
                ratingBarNight.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
            } else {
                ratingBarNight.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
            }


        } else {
            ratingBarNight.setVisibility(View.GONE);

            ratingBar.setVisibility(View.GONE);
        }

        // Rating and openinghours
        if (!rating && !openingHours) {
            tv_hours_description.setVisibility(View.GONE);
            ll_hours_rating.setVisibility(View.GONE);
        } else {
            ll_hours_rating.setVisibility(View.VISIBLE);
            tv_hours_description.setVisibility(View.VISIBLE);
        }

        // When place details carry geometry, their coordinates replace the result's own. The
        // distance, reverse geocoding, share link and marker all use the place's position from
        // here on.
        if (placesResult!=null && placesResult.getGeometry()!=null) {
            this.searchResult.lat = placesResult.getGeometry().getLocation().getLat();
            this.searchResult.lon = placesResult.getGeometry().getLocation().getLng();
        }

        // Rebuilt on every load with exactly one marker, which setIcons sends to the map as the
        // selected-marker source.
        points = new ArrayList<>();
        SearchResultMarkerInfo sr;

        if (placesResult!=null && placesResult.getGeometry() != null) {
            sr = new SearchResultMarkerInfo(placesResult.getGeometry().getLocation().getLat(), placesResult.getGeometry().getLocation().getLng());
        } else {
            sr = new SearchResultMarkerInfo(searchResult.lat, searchResult.lon);
        }

        mapboxOk = false;

        // Time and distance come from the first leg of the first trip, and only when the optimized
        // trip answered with code "Ok" and has at least one trip.
        if (searchResult.getOptimizedTripResult()!=null && searchResult.getOptimizedTripResult().getCode() != null && searchResult.getOptimizedTripResult().getCode().equals("Ok")) {
            OptimizedTripResult optimizedTripResult = searchResult.getOptimizedTripResult();

            if (optimizedTripResult.getTrips().size() > 0) {
                tvTime.setText(NavigationController.getTimeString(optimizedTripResult.getTrips().get(0).getLegs().get(0).getDuration()));
                tvDistance.setText(NavigationController.getDistanceString(optimizedTripResult.getTrips().get(0).getLegs().get(0).getDistance()));
                tvTime.setVisibility(View.VISIBLE);
                tvDistance.setVisibility(View.VISIBLE);
                mapboxOk = true;
            }
        }

        directLine = false;

        // Without a trip, falls back to the straight-line distance from the result's stored
        // current location. Location.distanceBetween writes metres into distances[0], so two
        // points 1 km apart give 1000.0. That distance text is shown in tvTime while tvDistance is
        // emptied and the navigate label disabled.
        if (!mapboxOk && searchResult.currentLocation!=null) {
            float[] distances = new float[4];
            double distance = 0;
            Location.distanceBetween(searchResult.currentLocation.latitude, searchResult.currentLocation.longitude, this.searchResult.lat, this.searchResult.lon, distances);
            if (distances != null && (distances == null || distances.length >= 1)) {
                distance = distances[0];
                directLine = true;
            } else {
                directLine = false;
            }

            tvDistance.setText("");
            tvNavigate.setEnabled(false);
            tvTime.setVisibility(View.VISIBLE);
            tvDistance.setVisibility(View.VISIBLE);
            tvTime.setText(NavigationController.getDistanceString(distance));
        } else {
            tvNavigate.setEnabled(true);
        }

        // With neither a trip nor a current location, both time and distance are hidden.
        if (!directLine && !mapboxOk) {
            tvTime.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
        }

        // Without a phone number the button text becomes the "no phone" label, which is why the
        // dial handler also checks phoneAvailable.
        phoneAvailable = false;
        if (placesResult!=null && placesResult.getFormatted_phone_number() != null) {
            btn_phone_call.setText(placesResult.getFormatted_phone_number());
            phoneAvailable = true;
        } else {
            btn_phone_call.setText(getString(R.string.no_phone));
        }

        websiteAvailable = false;
        if (placesResult!=null && placesResult.getWebsite() != null) {
            btn_website.setText(getString(R.string.website));
            website = placesResult.getWebsite();
            websiteAvailable = true;
        } else {
            btn_website.setText(getString(R.string.no_site));
        }

        // The phone and website row is hidden only when both are missing.
        if (!websiteAvailable && !phoneAvailable) {
            ll_phone_website.setVisibility(View.GONE);
        } else {
            ll_phone_website.setVisibility(View.VISIBLE);
        }

        // For ordinary places the Google place types are joined with commas and replace
        // searchResult.type. For example, ["cafe","food"] gives "cafe,food". Favourite, home and
        // work results keep their type.
        sbp = new StringBuilder();

        if (placesResult!=null && !searchResult.type.equals("favourite") && !searchResult.type.equals("home") && !searchResult.type.equals("work")) {
            for (int sx = 0; sx < searchResult.placesResult.getTypes().size(); sx++) {
                sbp.append(searchResult.placesResult.getTypes().get(sx));
                if (sx + 1 < searchResult.placesResult.getTypes().size()) {
                    sbp.append(",");
                }
            }

            // As early as possible assign better type
            searchResult.type = sbp.toString();
        }

        // When no place types were joined, sbp falls back to the result's type, so the icon
        // lookups in setIcons always get the current type string.
        if (sbp.toString().equals("")) {
            sbp.append(searchResult.type);
        }

        // The marker carries the result's type, its fb_id as id, the result itself, its name and
        // its address; the unlike dialog clears id and type again.
        sr.type = searchResult.type;

        sr.id = searchResult.fb_id;
        sr.navigationItem = searchResult;

        sr.name = searchResult.name;
        sr.address = searchResult.location;

        points.add(sr);

        // On follow-up loads reload mode stops setIcons from swapping out a specific marker image
        // already shown.
        setIcons(once);

        // At most one follow-up starts per call. An empty address on a first load
        // reverse-geocodes, then continues with firstRunPoi. An autocomplete place id without
        // details on a first load fetches the place. Missing details run firstRunPoi, and details
        // without a trip run secondRunPoi.
        if (tvAddress.getText().toString().trim().equals("") && !once) {
            if (getStreetAsync != null) {
                getStreetAsync.cancel(true);
            }

            getStreetAsync = new GetStreetAsync(PoiFragment.this, "loadResult");
            getStreetAsync.execute();

        } else if (searchResult.getAutocompleteResult()!=null && searchResult.getAutocompleteResult().getPlaceId() != null && searchResult.placesResult==null && !once) {
            getPlaceFromAutoComplete();
        } else if (searchResult.placesResult == null) {
            firstRunPoi();
        } else if (searchResult.optimizedTripResult== null) {
            // Still loading the location distance.
            secondRunPoi();
        }

        // The link is reset first, so the share button stays inert until the new short link for
        // this result is ready.
        shareLinkReady = false;
        shareLink = "";
        // Built from the coordinates as "lat,lon", possibly just replaced by the place geometry.
        // For example, 48.2 and 16.37 give "48.2,16.37".
        String ll = Double.toString(searchResult.lat) + "," + Double.toString(searchResult.lon);
        final String title = searchResult.name;
        final String address = searchResult.location;
        String gpid = "";

        if (searchResult.placesResult!=null) {
            gpid = searchResult.placesResult.getPlaceId();
        }

        // Title and address are escaped with Uri.encode before going into the query; the place id
        // part is empty when no details are loaded.
        String url = String.format("https://maps-app.example/app?location=%s&title=%s&address=%s&gpid=%s", ll, Uri.encode(title), Uri.encode(address), gpid);

        // Asks Firebase Dynamic Links for a short link with social preview title and description.
        // Only a successful task stores the short link and marks it ready; a failure leaves
        // sharing disabled.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(url))
                .setDynamicLinkDomain("YOUR_DYNAMIC_LINK_DOMAIN")
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Trip Map Location")
                                .setDescription("View this location on the Trip Map App.")
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {

                        String s = "https://maps-app.example/app?location="+ll;

                        if (task.isSuccessful()) {
                            // Short link created
                            Uri shortLink = task.getResult().getShortLink();
                            Uri flowchartLink = task.getResult().getPreviewLink();

                            String link = shortLink.toString();
                            shareLink = link;
                            shareLinkReady = true;

                        }
                    }
                });



        // The listener recomputes padding for this result 200 ms after loading, once the new
        // contents have been set on the views.
        if (poiFragmentListener!=null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    poiFragmentListener.updatePoiPadding(searchResult);
                }
            }, 200);
        }
    }

    /**
     * Fetches Google place details for the autocomplete result. googleSearching stops a second
     * request from starting while one is pending, and the answer reloads the panel with once=true.
     */
    public void getPlaceFromAutoComplete() {

        if (!googleSearching) {
            googleSearching = true;
            placesController.getGooglePlace(searchResult, new PlacesController.PlaceAndDirectionsCallback() {
                @Override
                public void onResponse(SearchResult searchResult) {
                    if (googleSearching) {
                        PoiFragment.this.loadResult(searchResult, true);
                    }
                    googleSearching = false;
                }
            });
        }
    }

    /**
     * Needs the device location; without it nothing happens. An empty name goes straight to the
     * address search in secondRunPoi. Otherwise the name is autocompleted with radius argument 50
     * around the result, the first match and the current location are stored on the result, and
     * directions are requested.
     */
    public void firstRunPoi() {
        if (currentLocation != null) {

            if (tvName.getText().toString().trim().equals("")) {
                secondRunPoi();
            } else {
                placesController.getAutocompleteByTextandDistance(tvName.getText().toString(), new LatLng(searchResult.lat, searchResult.lon), 50, new PlacesController.AutoCompleteCallback() {

                    @Override
                    public void onResponse(List<AutocompleteResult> results) {
                        if (!results.isEmpty()) {
                            AutocompleteResult r = results.get(0);
                            PoiFragment.this.searchResult.setAutocompleteResult(r);
                            // The current location is stored on the result so loadResult can fall
                            // back to a straight-line distance when no trip comes back.
                            PoiFragment.this.searchResult.currentLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                            PoiFragment.this.placesController.getOptimizedDirections(PoiFragment.this.searchResult, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new PlacesController.PlaceAndDirectionsCallback() {
                                @Override
                                public void onResponse(SearchResult sr) {
                                    if (sr.placesResult != null) {
                                        // Only accept the Google place if it is close to the original point
                                        Location orig = new Location("origin");
                                        orig.setLongitude(searchResult.lon);
                                        orig.setLatitude(searchResult.lat);

                                        Location gplace = new Location("google");
                                        gplace.setLatitude(sr.placesResult.getGeometry().getLocation().getLat());
                                        gplace.setLongitude(sr.placesResult.getGeometry().getLocation().getLng());

                                        // distanceTo is in metres, so a place 60 m from the
                                        // original point is accepted and the panel reloads with
                                        // it, while one 150 m away is discarded and the address
                                        // search is tried instead.
                                        if (orig.distanceTo(gplace) < 100)  {


                                            PoiFragment.this.searchResult.placesResult = sr.placesResult;
                                            PoiFragment.this.loadResult(PoiFragment.this.searchResult, true);
                                        } else {
                                            PoiFragment.this.searchResult.placesResult = null;
                                            PoiFragment.this.secondRunPoi();
                                        }
                                    }

                                }
                            });

                        } else {
                            // With no autocomplete match on the name, the address text is tried
                            // next.
                            PoiFragment.this.searchResult.placesResult = null;
                            PoiFragment.this.secondRunPoi();
                        }

                    }
                });
            }
        }
    }

    /**
     * Same lookup as firstRunPoi but autocompleting the address text. A match more than 100 m
     * away, an answer without place details or an empty result list leaves the panel as it is,
     * with no further fallback.
     */
    public void secondRunPoi() {
        if (currentLocation != null) {
            placesController.getAutocompleteByText(tvAddress.getText().toString(), new LatLng(searchResult.lat, searchResult.lon), 50, new PlacesController.AutoCompleteCallback() {
                @Override
                public void onResponse(List<AutocompleteResult> results) {
                    if (!results.isEmpty()) {
                        AutocompleteResult r = results.get(0);
                        PoiFragment.this.searchResult.setAutocompleteResult(r);

                        PoiFragment.this.searchResult.currentLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                        PoiFragment.this.placesController.getOptimizedDirections(PoiFragment.this.searchResult, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new PlacesController.PlaceAndDirectionsCallback() {
                            @Override
                            public void onResponse(SearchResult sr) {
                                if (sr.placesResult != null) {
                                    Location orig = new Location("origin");
                                    orig.setLongitude(searchResult.lon);
                                    orig.setLatitude(searchResult.lat);

                                    Location gplace = new Location("google");
                                    gplace.setLatitude(sr.placesResult.getGeometry().getLocation().getLat());
                                    gplace.setLongitude(sr.placesResult.getGeometry().getLocation().getLng());

                                    if (orig.distanceTo(gplace) < 100)  {
                                        // Only a place within 100 m is accepted, and loadResult is
                                        // called again with once=true to show its details.
                                        PoiFragment.this.searchResult.placesResult = sr.placesResult;
                                        PoiFragment.this.loadResult(PoiFragment.this.searchResult, true);
                                    }
                                }
                            }
                        });



                    }
                }
            });
        }
    }

    /**
     * Public route icon. Its tag holds "" or an Integer drawable id, which exitPoiEdit and
     * setNightMode read to pick the icon.
     */
    public ImageView iv_route_selection;

    ImageButton btn_like;
    ImageButton btn_unlike;
    ImageButton btn_share;

    /**
     * A layout that acts as the main action button; its click handler dispatches on poistate.
     */
    LinearLayout btnNavigate;
    TextView tvName, tvAddress, tvHours, tvDistance, tvTime, tv_hours_description;
    /**
     * Public label of the action button. It switches between the navigate text and the add or
     * update text in edit mode.
     */
    public TextView tvNavigate;
    ImageView iv_poi;
    TextInputEditText tvNameEdit;
    AppCompatRatingBar ratingBar, ratingBarNight;

    LinearLayout ll_hours_rating;

    Button btn_phone_call, btn_website;
    LinearLayout ll_phone_website;

    /**
     * Place details of the current result, copied from the result in loadResult.
     */
    PlacesResult placesResult;
    /**
     * Availability flags are set by loadResult and read again by exitPoiEdit, so leaving edit mode
     * re-shows only the rows the current place has.
     */
    boolean rating, openingHours;
    boolean phoneAvailable, websiteAvailable;

    /**
     * directLine marks a straight-line distance fallback and mapboxOk a usable trip; when both are
     * false the time and distance views are hidden.
     */
    boolean directLine;
    boolean mapboxOk;

    public void setIcons() {
        // Full refresh, replacing both the map marker image and the panel icon.
        setIcons(false);
    }

    /**
     * Updates the map's selected-marker image, the panel icon iv_poi and the like button for the
     * current result. reload=true is used by follow-up loads: the images are replaced only while
     * the generic icon is showing, so a specific icon placed earlier is kept.
     */
    public void setIcons(boolean reload) {

        // Looks up a marker tip icon for the comma-joined types in sbp; -1 means there is no
        // specific tip icon for them.
        int resId = largeMap.getResourceMarkerTipIconForGooglePlaceType(sbp.toString());

        // On a reload, when a specific image is already on the map and the new types only map to
        // the generic tip icon, the existing image is kept. Only the marker source is refreshed,
        // and a saved favourite gets the favourite icon in the panel. The method then returns
        // without touching the like button.
        if (reload && iv_poi_id != -1 && resId != iv_poi_id && (resId == R.drawable.ic_genericartboard_1_tip_night || resId == R.drawable.ic_genericartboard_1_tip)) {
            // We dont want to reload this image.
            largeMap.setLayerSource("SEARCH_RESULT_SELECTED_MARKER_SOURCE", points);
            if (searchResult.type.equals("favourite") && !searchResult.fb_id.trim().equals("")) {
                resId = R.drawable.ic_marker_favourite;
                try {
                    Drawable d = ResourcesCompat.getDrawable(getResources(), resId, getActivity().getTheme());
                    if (d != null) {
                        Bitmap markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidthNew(), largeMap.getMarkerHeightNew());
                        iv_poi.setImageBitmap(markerIcon);
                        // Resetting to -1 lets a later non-reload setIcons treat the map image as
                        // fresh.
                        iv_poi_id = -1;
                    }
                } catch (Exception e) {

                }
            }

            return;
        }

        // The map image is replaced on a full refresh, or on a reload while the generic tip is
        // showing, so a follow-up can upgrade a generic marker to a specific one.
        if (resId != -1 && (!reload || iv_poi_id == R.drawable.ic_genericartboard_1_tip_night || iv_poi_id == R.drawable.ic_genericartboard_1_tip)) {
            Drawable d = ResourcesCompat.getDrawable(getResources(), resId, getActivity().getTheme());
            if (d != null) {
                Bitmap markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidth(), largeMap.getMarkerTipHeight());
                iv_poi_id = resId;
                largeMap.setLayerImage("SEARCH_RESULT_SELECTED_MARKER_IMAGE", markerIcon);
            }
        }

        // The like button has three looks: saved favourite, unsaved ordinary place, and home or
        // work, where it is disabled. The same branches choose the panel icon in resId.
        if (searchResult.type.equals("favourite") && !searchResult.fb_id.trim().equals("")) {
            btn_like.setEnabled(true);
            resId = R.drawable.ic_marker_favourite;
            btn_like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            btn_like.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_favourite_tint));
        } else if (searchResult.fb_id.trim().equals("") && !searchResult.type.equals("home") && !searchResult.type.equals("work")) {
            btn_like.setEnabled(true);
            resId = MapFragment.getResourceIconForGooglePlaceType(sbp.toString(), nightMode);
            btn_like.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            btn_like.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_unfavourite_tint));
        } else {

            if (searchResult.type.equals("home")) {
                resId = MapFragment.getResourceIconForGooglePlaceType("home", nightMode);
            } else if (searchResult.type.equals("work")) {
                resId = MapFragment.getResourceIconForGooglePlaceType("work", nightMode);
            } else {
                resId = MapFragment.getResourceIconForGooglePlaceType(sbp.toString(), nightMode);
            }

            if (searchResult.type.equals("home") || searchResult.type.equals("work")) {
                btn_like.setEnabled(false);
                btn_like.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_favourite_disable_tint));
            }
        }

        if (resId != -1) {
            Drawable d = ResourcesCompat.getDrawable(getResources(), resId, getActivity().getTheme());

            if (d != null) {
                Bitmap markerIcon;

                // Home and work icons are drawn at the getMarkerWidth/getMarkerHeight size;
                // everything else uses the getMarkerWidthNew/getMarkerHeightNew size.
                if (searchResult.type.equals("home") || searchResult.type.equals("work")) {
                    markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidth(), largeMap.getMarkerHeight());
                } else {
                    markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidthNew(), largeMap.getMarkerHeightNew());
                }

                if (!reload || iv_poi_id == R.drawable.ic_genericartboard_1_tip_night || iv_poi_id == R.drawable.ic_genericartboard_1_tip) {
                    iv_poi.setImageBitmap(markerIcon);
                }
            }
        } else {
            if (nightMode) {
                resId = R.drawable.ic_genericartboard_1_tip_night;
            } else {
                resId = R.drawable.ic_genericartboard_1_tip;
            }
            Drawable d = ResourcesCompat.getDrawable(getResources(), resId, getActivity().getTheme());

            if (d != null && (!reload || iv_poi_id == R.drawable.ic_genericartboard_1_tip_night || iv_poi_id == R.drawable.ic_genericartboard_1_tip)) {
                Bitmap markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidth(), largeMap.getMarkerTipHeight());
                iv_poi_id = resId;
                largeMap.setLayerImage("SEARCH_RESULT_SELECTED_MARKER_IMAGE", markerIcon);
            }

            if (nightMode) {
                resId = R.drawable.ic_genericartboard_1_night;
            } else {
                resId = R.drawable.ic_genericartboard_1;
            }

            d = ResourcesCompat.getDrawable(getResources(), resId, getActivity().getTheme());

            // iv_poi_id was just set to a generic tip id in the step above when that step ran, so
            // on a reload this condition passes and the panel gets the generic image too.
            if (d != null && (!reload || iv_poi_id == R.drawable.ic_genericartboard_1_tip_night || iv_poi_id == R.drawable.ic_genericartboard_1_tip)) {
                Bitmap markerIcon = largeMap.convertToBitmap(d, largeMap.getMarkerWidthNew(), largeMap.getMarkerHeightNew());
                iv_poi.setImageBitmap(markerIcon);
            }
        }

        // The marker source is refreshed with the current points on every path except the early
        // return, which refreshes it on its own.
        largeMap.setLayerSource("SEARCH_RESULT_SELECTED_MARKER_SOURCE", points);
    }

    public SearchResult searchResult;
    /**
     * Comma-joined place types, or the result's type when there are none; used as the key for
     * every icon lookup in setIcons.
     */
    StringBuilder sbp = new StringBuilder();

    /**
     * After any loadResult this holds exactly one marker for the current result.
     */
    ArrayList<SearchResultMarkerInfo> points  = new ArrayList<>();

    /**
     * Only a successful short-link task sets these; loadResult clears them at the start of every
     * load.
     */
    boolean shareLinkReady = false;
    String shareLink = "";

    public void show() {
        show(true);
    }

    /**
     * Slides the panel up to offset 0 through the fraction property, starting from the current
     * offset. Animated: 300 ms, the view is made visible when the slide starts and translationY
     * becomes 0 when it ends. isVisible is set and the listener told at once, before any animation
     * finishes.
     */
    public void show(boolean animated) {
        // A running slide is stopped at its current fraction. Its listeners are removed before
        // cancel, because cancel also ends the animation and would otherwise run the old listener,
        // for example hide setting the view GONE.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationY = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            // With duration 0 no listener is attached, so show(false) sets the panel VISIBLE here.
            layoutAnimator.setDuration(0);
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
            translationY = 0;
        }

        layoutAnimator.start();
        isVisible = true;

        if (poiFragmentListener!=null)
            poiFragmentListener.onPoiShow();

    }

    /**
     * Set at the start of show and hide, not when their animation ends, so it reflects the
     * requested state.
     */
    public boolean isVisible = false;

    public void hide() {
        hide(true);
    }

    /**
     * Slides the panel down to offset 1, a full view height, and resets the panel to view mode
     * with the default navigate label. Animated: after 300 ms the view and its detail rows become
     * GONE and translationY becomes 1. Not animated: the animator is built but never started, and
     * a posted step moves and hides the view.
     */
    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        isVisible = false;

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                        ll_phone_website.setVisibility(View.GONE);
                        tv_hours_description.setVisibility(View.GONE);
                        ll_hours_rating.setVisibility(View.GONE);
                    }
                    translationY = 1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            layoutAnimator.start();
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the view has been measured before moving it off screen
                    if (getView() != null) {
                        translationY = 1;
                        // translationY becomes 1 to match this offset of exactly one view height
                        // in pixels, so a later show slides up from fully hidden.
                        getView().setTranslationY(getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }

        // Forgets the marker image so the next setIcons replaces it even in reload mode.
        iv_poi_id = -1;

        // Any exception in this reset, such as one from getView() returning null once the view is
        // gone, is caught and ignored, and the remaining reset steps are then skipped.
        try {
            iv_route_selection.setImageResource( nightMode? R.drawable.ic_route_selection_night:R.drawable.ic_route_selection);
            // "" marks that no specific route icon is set; exitPoiEdit and setNightMode then use
            // the day or night default.
            iv_route_selection.setTag("");

            String lbl = getString(R.string.lr_button_navigate);

            if (lbl.length() > 12) {
                lbl = lbl.replace(" ", "\n");
                tvNavigate.setText(lbl);
                tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            } else {
                tvNavigate.setText(lbl);
                tvNavigate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            }

            tvNameEdit.setVisibility(View.GONE);
            tvName.setVisibility(View.VISIBLE);
            ll_phone_website.setVisibility(View.GONE);
            tv_hours_description.setVisibility(View.GONE);
            ll_hours_rating.setVisibility(View.GONE);
            poistate = POISTATE.VIEW;
            // exitPoiEdit sets the detail rows from the availability flags again, so rows of the
            // last loaded result can be visible once more until the animated hide ends and hides
            // them.
            exitPoiEdit();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            PoiFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            btnNavigate.setEnabled(true);
            btnNavigate.setBackground(getResources().getDrawable(nightMode ? R.drawable.bg_8dp_radius_blue_night:R.drawable.bg_8dp_radius_blue));
            btn_like.setEnabled(true);
            btn_like.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), nightMode ? R.color.lr_light_pink_night : R.color.lr_light_pink));
            btn_like.setImageDrawable(getResources().getDrawable(nightMode ? R.drawable.ic_favorite_border_black_24dp : R.drawable.ic_favorite_border_black_24dp));

        } catch (Exception ee) {

        }

    }

    /**
     * Read by setIcons, exitPoiEdit, hide and loadResult to choose night or day drawables and
     * rating bars.
     */
    boolean nightMode = false;

    /**
     * Recolors every panel view for night or day. It dereferences the views bound in onCreateView,
     * so it must run after them. The route icon is replaced only when its tag is "", which keeps a
     * specific icon in place.
     */
    public void setNightMode(boolean night) {

        nightMode = night;

        view.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        tvName.setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
        tvNameEdit.setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
        tvAddress.setTextColor(getResources().getColor(night ? R.color.white50Alpha : R.color.black50Alpha));
        tvTime.setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
        tvDistance.setTextColor(getResources().getColor(night ? R.color.white50Alpha : R.color.black50Alpha));
        tv_hours_description.setTextColor(getResources().getColor(night ? R.color.white25Alpha : R.color.black25Alpha));
        tvHours.setTextColor(getResources().getColor(night ? R.color.white25Alpha : R.color.black25Alpha));
        tvNavigate.setTextColor(getResources().getColor(R.color.white));
        btnNavigate.setBackground(getResources().getDrawable(night ? R.drawable.bg_8dp_radius_blue_night:R.drawable.bg_8dp_radius_blue));

        btn_website.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.lr_color_e5f2ec));
        btn_website.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_website_black_24dp), null, null, null);
        btn_phone_call.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.lr_color_e5f2ec));
        btn_phone_call.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_phone_black_24dp), null, null, null);

        btn_share.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), night? R.color.lr_light_green_night :  R.color.lr_light_green));
        btn_share.setImageDrawable(getResources().getDrawable(R.drawable.ic_share_black_24dp));

        btn_like.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), night? R.color.lr_light_pink_night :  R.color.lr_light_pink));
        btn_like.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));

        btn_unlike.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), night? R.color.lr_light_pink_night :  R.color.lr_light_pink));
        btn_unlike.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_black_32dp));

        if (iv_route_selection.getTag().equals("")) {
            iv_route_selection.setImageResource(nightMode ? R.drawable.ic_route_selection_night: R.drawable.ic_route_selection);
        }

        // Both bars hold the same progress from loadResult, so switching mode only swaps which one
        // is shown.
        if (night) {
            ratingBarNight.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        } else {
            ratingBarNight.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expresses translationY as a fraction of the view's height, so the same 0 to 1 values work
     * after the panel's height changes. get returns 0 for a view with no height to avoid dividing
     * by zero. For example, with a height of 400 px, 0.5 moves the view 200 px down and 1 moves it
     * 400 px.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            return object.getHeight() <= 0 ? 0 : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            object.setTranslationY(object.getHeight() * value);
        }
    };

    /**
     * Callbacks raised by the panel: a navigation request in VIEW, favourite changes after add,
     * rename or removal, and home or work changes after a save attempt, whether it succeeded or
     * failed. It also reports that the panel was shown and asks for a padding update after a load
     * or a configuration change.
     */
    public interface PoiFragmentListener {
        void poiNavigate(SearchResult searchResult);
        void onFavouriteChanged();
        void onHomeWorkChanged();
        void onPoiShow();
        void updatePoiPadding(SearchResult searchResult);
    }

    /**
     * The latest reverse-geocoding task; it is cancelled before a new one starts.
     */
    GetStreetAsync getStreetAsync;
    /**
     * Holds only portrait or landscape values, defaulting to portrait until onCreateView reads the
     * real configuration.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set once the first non-empty layout has hidden the panel and measured the screen.
     */
    public boolean viewInit=false;

    /**
     * Longer and shorter screen side in pixels, measured on the first layout; adjustConfiguration
     * uses the longer one for the landscape width.
     */
    int screenHeight=0;
    int screenWidth=0;

    /**
     * Reverse-geocodes the result's coordinates in the background, then runs its action on the UI
     * thread. "saveFav" saves the favourite, and "loadResult" shows the street and continues with
     * firstRunPoi. The fragment is held through a WeakReference so a pending task does not keep it
     * strongly reachable.
     */
    private static class GetStreetAsync extends AsyncTask<Void, Void, String> {
        private WeakReference<PoiFragment> activityReference;

        private String action ="";

        GetStreetAsync (PoiFragment context, String action) {
            this.activityReference = new WeakReference<>(context);
            this.action = action;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultStreet = "";
            if (isCancelled())
                return resultStreet;

            PoiFragment activity = activityReference.get();
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing()) {
                return resultStreet;
            }

            Geocoder geoCoder = new Geocoder(activity.getActivity());
            List<Address> matches =  new LinkedList<>();

            try {
                matches = geoCoder.getFromLocation(activity.searchResult.lat, activity.searchResult.lon, 1);
            } catch (Exception ee) {

            }

            if (matches != null && !matches.isEmpty()) {
                Address bestMatch = matches.get(0);

                if (bestMatch!=null)
                    resultStreet = bestMatch.getAddressLine(0);
            }



            return resultStreet;

        }

        @Override
        protected void onPostExecute(String resultStreet) {
            if (isCancelled())
                return;

            PoiFragment activity = activityReference.get();
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing()) {
                return;
            }

            if (resultStreet==null)
                resultStreet = "";



            if (!resultStreet.equals("")) {

                activity.searchResult.setLocation(resultStreet);
            }

            if (action.equals("saveFav")) {

                    // Same save as the ADD branch of the action button, except that setIcons runs
                    // before exitPoiEdit here.
                    activity.uf.addNewFavourite(activity.searchResult, activity.tvNameEdit.getText().toString(), new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            activity.searchResult.fb_id = documentReference.getId();
                            activity.searchResult.type = "favourite";
                            activity.tvName.setText(activity.tvNameEdit.getText().toString());
                            activity.setIcons();
                            activity.exitPoiEdit();

                            if (activity.poiFragmentListener!=null)
                                activity.poiFragmentListener.onFavouriteChanged();

                        }

                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(activity.getActivity(), "Error saving :(", Toast.LENGTH_SHORT).show();
                            activity.exitPoiEdit();
                        }
                    });
            } else if (action.equals("loadResult")) {
                // The street is shown even when empty, while the result's location is only updated
                // for a non-empty one, and the lookup chain then continues with firstRunPoi.
                activity.tvAddress.setText(resultStreet);
                activity.firstRunPoi();

            }
        }

    }
}
