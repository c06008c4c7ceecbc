package com.selsatec.app;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.Toast;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.billing.IabResult;
import com.selsatec.app.billing.Inventory;
import com.selsatec.app.billing.Purchase;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserPurchases;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.shop.ShopCategory;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.shop.ShopItem;
import com.selsatec.app.shop.ShopItemFragment;
import com.selsatec.app.shop.ShopListFragment;
import com.selsatec.app.ui.FragmentFreeCoins;
import com.selsatec.app.ui.FragmentFreeMonth;
import com.selsatec.app.ui.FragmentFreeMonthShareApp;
import com.selsatec.app.ui.FragmentShareApp;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.ui.WelcomeScreen;
import com.selsatec.app.upgrade.FragmentUpgrade;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    public MapTools mapTools;

    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    boolean hd = false;

    boolean iABready = false;
    IabHelper iabHelper;

    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    SideBar sideBar;
    PoiFragment poiFragment;
    LargeMapFragment largeMap;
    PipMapFragment pipMap;
    PreferenceHelper preferenceHelper;

    FragmentUpgrade fragmentUpgrade;
    ShopFragment shopFragment;
    ShopListFragment shopListFragment;
    ShopItemFragment shopItemFragment;

    FragmentShareApp fragmentShareApp;

    FragmentFreeMonth fragmentFreeMonth;
    FragmentFreeCoins fragmentFreeCoins;
    FragmentFreeMonthShareApp fragmentFreeMonthShareApp;

    UserDetails userDetails = null;
    UserPurchases userPurchases = null;

    void adjustPoiMapPadding(SearchResult _searchResult) {

        int poiPadding = 0;
        int sidePadding = 0;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) poiPadding = poiFragment.getView().getHeight();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) sidePadding = poiFragment.getView().getWidth();

        largeMap.camera.cancelPaddingAnimator();

        largeMap.camera.setPadding(new Camera.Padding(sidePadding, 0, 0, poiPadding));

        Camera.Position myLoc = new Camera.Position();
        myLoc.setTilt(0);
        myLoc.setZoom(14);

        if (_searchResult != null && _searchResult.lat != 0 && _searchResult.lon != 0) {
            myLoc.setLatitude(_searchResult.lat);
            myLoc.setLongitude(_searchResult.lon);
        } else {
            if (_searchResult == null ||
                    _searchResult.placesResult == null ||
                    _searchResult.placesResult.getGeometry() == null) return;

            com.selsatec.app.google.places.Location myLocation = _searchResult.placesResult.getGeometry().getLocation();
            myLoc.setLatitude(myLocation.getLat());
            myLoc.setLongitude(myLocation.getLng());
        }

        myLoc.setBearing(0);

        largeMap.camera.cancelCameras();
        largeMap.camera.flyToLocation(myLoc, 2000, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
            }

            @Override
            public void onFinish() {
                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                if (largeMap.camera.getPosition().getZoom() > 17.5)
                    hd = true;
                else
                    hd = false;

                setHDMode(hd);
            }
        });

        mapTools.togglePoiLocation(true);
    }

    void checkLocationServices(boolean _reload) {

        int locationMode = -1;

        try {
            locationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception ignored) {
        }

        boolean showPopup = false;
        String msg = "";

        switch (locationMode) {

            case 2:
                msg = getString(R.string.gps_error_1);
                showPopup = true;
                break;
            case 3:
                showPopup = false;
                break;
            case 1:
                msg = getString(R.string.gps_error_1);
                showPopup = true;
                break;
            case 0:showPopup = true;
            case -1:
                msg = getString(R.string.gps_error_0);
                showPopup = true;
                break;
            default:
                break;
        }

        if (showPopup) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.gps_services));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(Html.fromHtml(msg));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.fix), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.decline), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            if (_reload) {
                try {
                    locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                    if (largeMap != null) {
                        largeMap.showStreetName();
                        largeMap.showCompass();

                        mapTools.toggleMyLocation(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }

    }

    void welcomeScreen() {
        boolean welcomeSaw = preferenceHelper.getBooleanSettingsValue("welcome_screen");

        if (!welcomeSaw) {
            preferenceHelper.setBooleanSettingValue("welcome_screen", true);

            // show welcome dialog
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            DialogFragment dialogFragment = new WelcomeScreen();
            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialog);
            dialogFragment.show(ft, "welcome_dialog");
        }
    }

    void initInventory() {
        shopFragment = (ShopFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragment);
        shopListFragment = (ShopListFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragmentList);
        shopItemFragment = (ShopItemFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragmentItem);

        shopFragment.setShopListFragment(shopListFragment);
        shopFragment.setUpgradeFragment(fragmentUpgrade);

        shopListFragment.setShopListListener(new ShopListFragment.ShopListListener() {
            @Override
            public void onAvatarChange(String image) {

                if (image.equals("hd")) {
                    largeMap.locationLayer.loadCarFromSettings();

                    if (pipMap != null)
                        pipMap.locationLayer.loadCarFromSettings();
                } else {
                    largeMap.locationLayer.loadArrowFromSettings();

                    if (pipMap != null)
                        pipMap.locationLayer.loadArrowFromSettings();
                }
            }

            @Override
            public void onPurchaseDollars(final ShopItem _shopItem, final ShopCategory _category) {
                if (!iABready || _shopItem == null || _shopItem.getSku().trim().equals("")) return;

                try {
                    iabHelper.launchPurchaseFlow(MainActivity.this, _shopItem.getSku(), 333,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

                                    if (result.isFailure()) {

                                    } else if (result.isSuccess()) {
                                        if (purchase.getSku().equals(_shopItem.getSku())) {

                                            // consumable purchase: coins (5) or subscription days (4)
                                            if (_category.getType() == 5 || _category.getType() == 4) {

                                                if (_category.getType() == 5) {
                                                    userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                        @Override
                                                        public void onSuccess(DocumentReference documentReference) {
                                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                            passiveUserPointsUpdate(_shopItem.coinsToAdd, true);
                                                        }
                                                    }, new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                        }
                                                    });

                                                } else if (_category.getType() == 4) {
                                                    userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                        @Override
                                                        public void onSuccess(DocumentReference documentReference) {
                                                            userDetails.addXDays(_shopItem.daysToAdd, new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                                    alertDialog.setTitle(getString(R.string.alert));
                                                                    alertDialog.setMessage(getString(R.string.something_went_wrong));
                                                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            });
                                                                    alertDialog.show();
                                                                }
                                                            }, new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                                    refreshUserSubscription();
                                                                }
                                                            });

                                                        }
                                                    }, new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                        }
                                                    });

                                                }

                                                try {
                                                    ArrayList<String> product_skuIdsList = new ArrayList<String>();
                                                    product_skuIdsList.add(_shopItem.getSku());
                                                    iabHelper.queryInventoryAsync(true, null, product_skuIdsList, new IabHelper.QueryInventoryFinishedListener() {
                                                        @Override
                                                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                            try {
                                                                iabHelper.consumeAsync(inv.getPurchase(_shopItem.getSku()), null);
                                                            } catch (Exception ignored) {

                                                            }

                                                        }
                                                    });
                                                } catch (Exception ignored) {
                                                }


                                            } else {

                                                userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                    @Override
                                                    public void onSuccess(DocumentReference documentReference) {

                                                    }
                                                }, new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                    }
                                                });

                                                Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();

                                                _shopItem.setPurchased(true);

                                                shopItemFragment.setShopItem(_shopItem, (int) sideBar.currentPoints);
                                                shopListFragment.shopItemAdapter.notifyDataSetChanged();
                                            }

                                        }

                                    }

                                }
                            }, "");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPurchaseCoins(final ShopItem _shopItem, final ShopCategory _category) {
                if (sideBar.currentPoints >= _shopItem.getCostCoins()) {

                    userPurchases.addNewPurchase(_shopItem.getSku(), "coins", _shopItem.getCostCoins(), "", new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {

                            userDetails.updatePoints(-(int) _shopItem.getCostCoins(), new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {

                                        shopItemFragment.setShopItem(_shopItem, (int) sideBar.currentPoints);

                                        if (_category.getType() == 4) {

                                            // 4 - subscriptions

                                            userDetails.addXDays(_shopItem.daysToAdd, new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                    alertDialog.setTitle(getString(R.string.alert));
                                                    alertDialog.setMessage(getString(R.string.something_went_wrong));
                                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    alertDialog.show();
                                                }
                                            }, new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                                    // refresh user details, then the subscription
                                                    refreshUserDetails(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                            refreshUserSubscription();
                                                        }
                                                    });

                                                }
                                            });

                                        } else {
                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();

                                            _shopItem.setPurchased(true);

                                            shopListFragment.shopItemAdapter.notifyDataSetChanged();

                                            refreshUserDetails();
                                        }
                                    }
                                }
                            });
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            }
        });

        shopListFragment.setShopItemFragment(shopItemFragment);
    }

    void loadFreeCoins() {
        fragmentFreeCoins = (FragmentFreeCoins) getSupportFragmentManager().findFragmentById(R.id.fragmentFreeCoins);

        fragmentFreeCoins.setFragmentFreeCoinsListener(new FragmentFreeCoins.FragmentFreeCoinsListener() {
            @Override
            public void onClose() {
                fragmentFreeCoins.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeCoins.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });
    }

    void loadCongratsShare() {
        fragmentFreeMonthShareApp = (FragmentFreeMonthShareApp) getSupportFragmentManager().findFragmentById(R.id.fragmentShareAppCongrats);

        fragmentFreeMonthShareApp.setFragmentUpgradeShareAppListener(new FragmentFreeMonthShareApp.FragmentFreeMonthShareAppListener() {
            @Override
            public void onClose() {
                fragmentFreeMonthShareApp.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeMonthShareApp.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });
    }

    void loadShareApp() {
        fragmentShareApp = (FragmentShareApp) getSupportFragmentManager().findFragmentById(R.id.fragmentShareApp);

        fragmentShareApp.setFragmentShareAppListener(new FragmentShareApp.FragmentShareAppListener() {
            @Override
            public void onClose() {
                fragmentShareApp.hide();
            }

            @Override
            public void onMore() {

            }
        });
    }

    void loadFreeMonth() {
        fragmentFreeMonth = (FragmentFreeMonth) getSupportFragmentManager().findFragmentById(R.id.fragmentFreeMonth);

        fragmentFreeMonth.setFragmentUpgradeListener(new FragmentFreeMonth.FragmentFreeMonthListener() {
            @Override
            public void onClose() {
                fragmentFreeMonth.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeMonth.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });

    }
}
