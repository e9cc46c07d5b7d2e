/*
 * Follows a location fix from the shadow LocationManager until the place is named. The Geocoder
 * names it when one is installed; otherwise the Google path names it. The result is saved through
 * CacheService, and for a logged-in user the fix is also checked in and the idea list refreshed.
 * Other tests cover the update prompt that the check-in answer can raise, and the ProfileService
 * timer that refreshes ideas and posts PopListAdapterNotifyEvent. MyLocation's single gps listener
 * and plain cache reads are covered too. Events are counted by onEventMainThread, and only the
 * ProfileService test registers this instance on the bus.
 */
package com.quabelor.mindate;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvaria.cn.R;
import com.amap.api.location.LocationManagerProxy;
import com.io.ganguo.cache.CacheManager;
import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.custom.MyLocation;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.ProfileService;
import com.quabelor.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

    /**
     * Number of PopListAdapterNotifyEvent deliveries seen while this test was registered on the
     * bus.
     */
    private int events;

    /**
     * The application's LocationManager; its shadow both feeds fixes and reports the requests
     * registered with it.
     */
    private final LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /**
     * Delivers one fix, stamped with the current time, through the shadow to the listeners
     * registered for it.
     */
    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Logs in a user who checked in with COFFEE before. */
    private Store.User coffeeDrinker() throws Exception {
        User me = logIn(makeUser("me", "Me", "M"));
        // The chatList post records COFFEE for this user on the server. The returned Store.User is
        // the store's own record, so the waits below can watch its fields change as the app checks
        // in.
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "COFFEE");
        return store().users.get(me.getUuid());
    }

    /** AMap path: the Geocoder names the fix, closelyCity gives the server's city, then check-in and idea list run. */
    @Test
    public void fixNamedByGeocoderIsSavedThenChecksInAndRefreshesIdeas() throws Exception {
        Store.User me = coffeeDrinker();
        Geocoder geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        Address address = new Address(Locale.SIMPLIFIED_CHINESE);
        address.setCountryCode("CN");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        // The shadow Geocoder answers every lookup with this single Beijing address.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Installing the Geocoder on LocationManagerProxy sends the fix down the geocoder path.
        LocationManagerProxy.geocoder = geocoder;
        start(ExploreIdeaActivity.class);
        fix(LocationManager.GPS_PROVIDER, 39.91, 116.40);
        // Waits for both effects of the fix: the idea list is filled, and the check-in sets the
        // server user's time.
        waitFor(() -> !BaseApplication.getMIdeaList().isEmpty() && me.time != null);
        MLocation saved = CacheService.getLocationInfo();
        assertEquals("中国 北京 Beijing", saved.getCountry() + " " + saved.getProvince() + " " + saved.getCity());
        assertTrue(Config.getString("user_location_info").contains("Beijing"));
        // The city saved on the server at check-in is the same English name cached locally, not
        // the address locality as given.
        assertEquals("Beijing", me.city);
        assertEquals(39.91, me.latitude, 1e-9);
        assertEquals("COFFEE", BaseApplication.getMIdeaList().get(0).getWord());
    }

    /** Google path when the Geocoder has no answer (Hong Kong: province and city become the country); 666 asks to update. */
    @Test
    public void fixOutsideMainlandGoesToGoogleAndOldVersionIsAskedToUpdate() throws Exception {
        coffeeDrinker();
        // A minimum version above the app's makes the check-in answer ask for an update, which is
        // shown as an AlertDialog.
        store().minVersion = "9.0";
        start(ExploreIdeaActivity.class);
        fix(LocationManager.NETWORK_PROVIDER, 22.32, 114.17);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        MLocation saved = CacheService.getLocationInfo();
        assertEquals("Hong Kong Hong Kong Hong Kong", saved.getCountry() + " " + saved.getProvince() + " " + saved.getCity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.updateMsg), shadowOf(dialog).getMessage().toString());
    }

    /** A screen left before the answer shows no update prompt. */
    @Test
    public void screenLeftBeforeTheAnswerShowsNoUpdatePrompt() throws Exception {
        coffeeDrinker();
        store().minVersion = "9.0";
        // The screen is finished before any fix arrives, so the update answer finds no live
        // screen.
        start(ExploreIdeaActivity.class).finish();
        fix(LocationManager.NETWORK_PROVIDER, 22.32, 114.17);
        // Waiting for the saved city proves the fix was handled, and settle lets any answer arrive
        // before the check that no dialog exists.
        waitFor(() -> "Hong Kong".equals(CacheService.getLocationInfo().getCity()));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** After logout the welcome screen only saves a fix: there is nobody to check in. */
    @Test
    public void fixAfterLogoutIsOnlySaved() {
        // With no login user the fix stops after saving, so the store never gains a user.
        CacheService.cleanLoginUser(RuntimeEnvironment.getApplication());
        start(WelcomeActivity.class);
        fix(LocationManager.NETWORK_PROVIDER, 39.91, 116.40);
        waitFor(() -> "Beijing".equals(CacheService.getLocationInfo().getCity()));
        settle();
        assertEquals(0, store().users.size());
    }

    /** The application's own location request has no listener: a provider switched off and on must not stop it. */
    @Test
    public void providerSwitchedOffAndOnKeepsLocating() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Runs the provider-change callbacks before the next fix, so the fix tests whether the
        // request survived them.
        shadowOf(Looper.getMainLooper()).idle();
        fix(LocationManager.NETWORK_PROVIDER, 39.91, 116.40);
        waitFor(() -> "Beijing".equals(CacheService.getLocationInfo().getCity()));
    }

    /** Started by MainActivity, ProfileService refreshes the idea list every interval (600 s) and tells the lists, until destroyed. */
    @Test
    public void profileServiceRefreshesIdeasEveryInterval() throws Exception {
        Store.User me = coffeeDrinker();
        MLocation here = new MLocation();
        here.setLatitude(39.91);
        here.setLongtitude(116.40);
        // Caches coordinates first, so the periodic refresh has a location to send.
        CacheService.saveLoactionInfo(here);
        MainActivity main = start(MainActivity.class);
        // The shadow only records the started service and does not run it. A ServiceController
        // therefore creates an instance whose timer is driven below.
        assertTrue(shadowOf(main).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ProfileService.class.getName())));
        ServiceController<ProfileService> service = Robolectric.buildService(ProfileService.class).create();
        EventBusManager.register(this);
        try {
            // 599 s of looper time plus half a second of real time for any background request
            // still give no event; one more second reaches 600 s and the first refresh arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, events);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> events == 1);
            assertEquals("COFFEE", BaseApplication.getMIdeaList().get(0).getWord());
            // Adds a TEA check-in on the server, so the second refresh returns two words.
            post("/appWeb/api/idea/chatList", "uuid", me.uuid, "token", CacheService.getLoginUser().getToken(), "word", "TEA");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
            waitFor(() -> events == 2);
            assertEquals(2, BaseApplication.getMIdeaList().size());
            // After destroy, a further full interval passes without any event, so the count stays
            // at 2.
            service.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, events);
        } finally {
            // Unregistering in finally keeps this test object off the bus even when an assertion
            // fails.
            EventBusManager.unRegister(this);
        }
    }

    /** The saved GPS fix and cached numbers read back; a number never stored reads as null. */
    @Test
    public void savedGpsAndCachedNumbersReadBack() {
        MLocation here = new MLocation();
        here.setLatitude(39.91);
        here.setCity("Beijing");
        CacheService.setGPS(RuntimeEnvironment.getApplication(), here);
        MLocation read = CacheService.getGPS(RuntimeEnvironment.getApplication());
        assertEquals("39.91 Beijing", read.getLatitude() + " " + read.getCity());
        assertNull(CacheManager.getInstance().getNumber("never stored"));
        CacheManager.getInstance().put("five", 5);
        // Numbers come back as Double, so the stored int 5 reads as 5.0.
        assertEquals(5.0, CacheManager.getInstance().getNumber("five"));
    }

    /**
     * Counts each PopListAdapterNotifyEvent the bus delivers while this test is registered.
     */
    public void onEventMainThread(PopListAdapterNotifyEvent event) {
        events++;
    }

    /** MyLocation keeps one listener for gps, however often it is asked, and that listener takes the fixes. */
    @Test
    public void myLocationAskedAgainKeepsOneGpsListener() {
        // Other code may already hold gps requests, so the count is taken relative to this
        // baseline.
        int before = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        MyLocation myLocation = new MyLocation(locationManager);
        myLocation.getLocation();
        myLocation.getLocation();
        myLocation.registerLocationListener();
        myLocation.registerLocationListener();
        // Two getLocation calls and two registerLocationListener calls together add exactly one
        // gps request.
        assertEquals(before + 1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        fix(LocationManager.GPS_PROVIDER, 39.91, 116.40);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix reaches MyLocation's own listener once the main looper has run.
        assertEquals(39.91, myLocation.getMyLatitude(), 0);
    }

    /** A fix where the geocoding service knows no city saves nothing and says the location failed. */
    @Test
    public void fixWithoutCityShowsLocationFailed() {
        fix(LocationManager.GPS_PROVIDER, 0.5, 0.5);
        waitForToast(string(R.string.location_failed));
        // A latitude still at 0 shows that no location was saved for this fix.
        assertEquals(0, CacheService.getLocationInfo().getLatitude(), 0);
    }
}
