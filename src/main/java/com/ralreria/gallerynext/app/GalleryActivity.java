/*
 * Hosts the gallery behind a navigation drawer that lists view rows, a disabled "data sources"
 * heading, an "All" source row and one row per authenticated provider. Every selection, whether
 * clicked or restored, goes through drawerItemSelected. A view row replaces the content fragment
 * and a source row either starts provider sign-in or hands the source to the current fragment, and
 * each choice is saved to shared preferences. mDrawerItems backs the adapter and mProviderItems
 * maps providers to their rows, so positions found with indexOf drive the ListView checked states.
 * Startup builds the drawer, waits for Picasa accounts if none are loaded, then adds provider rows
 * and restores the last view and source; it also registers a sync account with periodic sync.
 */
package com.ralreria.gallerynext.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.adapters.DrawerAdapter;
import com.ralreria.gallerynext.data.AlbumGroupStrategy;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.MomentGroupStrategy;
import com.ralreria.gallerynext.dropbox.DropboxConfiguration;
import com.ralreria.gallerynext.facebook.FacebookConfigurationActivity;
import com.ralreria.gallerynext.flickr.FlickrConfigurationActivity;
import com.ralreria.gallerynext.mediastore.MediaStoreSync;
import com.ralreria.gallerynext.picasa.PicasaConfiguration;
import com.ralreria.gallerynext.util.GalleryUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryActivity extends DataSourceTypeActivity implements
        FragmentManager.OnBackStackChangedListener {

    /**
     * Content authority under which the sync account is made syncable and scheduled in onCreate.
     */
    public static final String STUB_CONTENT_PROVIDER_AUTHORITY = "com.ralreria.gallerynext.provider";
    public static final String ACCOUNT_TYPE = "cyanogenmod.gallery";
    public static final String ACCOUNT_NAME = "sync";
    /**
     * Passed to addPeriodicSync, which takes its poll frequency in seconds.
     */
    public static final long SYNC_INTERVAL_SECONDS = 86400; // 24 hours
    /**
     * Name of the preferences file that also stores the last view and last source, not only the
     * first-run flag.
     */
    public static final String DRAWER_FIRST_RUN_PREFS_NAME = "drawer_first_run_prefs_name";
    /**
     * Stays false until the drawer has been opened automatically once on first launch.
     */
    public static final String DRAWER_FIRST_RUN_KEY_NAME = "drawer_first_run_key_name";

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mDrawerRoot;
    private ListView mDrawerList;
    private GalleryFragment mGalleryFragment;
    private FragmentManager mFragmentManager;
    /**
     * Adapter backing list, in this order: view rows, the heading, the All row, then provider rows
     * appended as they become authenticated.
     */
    private ArrayList<DrawerItem> mDrawerItems = new ArrayList<DrawerItem>();
    /**
     * Provider-to-row map used to find and remove provider rows; TYPE_ALL is skipped in
     * updateDrawerForProviders and is never a key.
     */
    private HashMap<DataSourceType, DrawerItem> mProviderItems = new HashMap<DataSourceType, DrawerItem>();
    private DrawerAdapter mDrawerAdapter;
    /**
     * Kept separately because the All row is not in mProviderItems, and getPositionOfDataSource
     * needs it to find its position.
     */
    private DrawerItem mDataSourceAllItem;
    /**
     * Footer inviting the user to add a provider, shown while at least one provider is still
     * unconfigured.
     */
    private View mAddProvider;
    /**
     * Base action bar colour; onDrawerSlide raises only its alpha as the drawer opens.
     */
    private int mActionBarColor;

    private static final String DRAWER_LAST_VIEW_PREF = "drawer_last_view_pref";
    private static final String DRAWER_LAST_SOURCE_PREF = "drawer_last_source_pref";

    /**
     * Returns an empty view as tall as the theme's action bar size. If the attribute does not
     * resolve, no layout params are set on the view.
     */
    public View getActionBarSpace() {
        TypedValue tv = new TypedValue();
        View view = new View(this);
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    actionBarHeight));
        }
        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mActionBarColor = getResources().getColor(R.color.action_bar_background);

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerRoot = findViewById(R.id.drawer_root);
        mFragmentManager = getFragmentManager();

        mAddProvider = findViewById(R.id.add_provider_item);

        // Needs the drawer views looked up above, and creates mDrawerToggle, which onPostCreate
        // and onOptionsItemSelected rely on.
        initDrawer();
        registerForContextMenu(mDrawerList);

        getFragmentManager().addOnBackStackChangedListener(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Provider sync starts only on a fresh launch, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            syncProviders(this);
        }

        // register for changes in the media provider
        ((GalleryApp) getApplication()).registerForMediaProviderChanges(this);

        Account newAccount = createSyncAccount();
        // createSyncAccount returns null when the account could not be added; sync is then not
        // configured.
        if (newAccount != null) {
            ContentResolver.setIsSyncable(newAccount, STUB_CONTENT_PROVIDER_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(newAccount, STUB_CONTENT_PROVIDER_AUTHORITY, true);
            ContentResolver.addPeriodicSync(
                    newAccount, STUB_CONTENT_PROVIDER_AUTHORITY, new Bundle(),
                    SYNC_INTERVAL_SECONDS);
        }
    }

    /**
     * Opens the provider chooser dialog.
     */
    public void addSource(View v) {
        showDialog();
    }

    /**
     * Closes the drawer, checks the row at position, then acts by row kind. Heading rows only
     * close the drawer, because setItemSelected skips disabled rows.
     */
    private void drawerItemSelected(int resId, int position) {
        SharedPreferences sp = getSharedPreferences(DRAWER_FIRST_RUN_PREFS_NAME, Context.MODE_PRIVATE);

        closeDrawer();

        DrawerItem item = mDrawerAdapter.getItem(position);
        setItemSelected(item);

        if (item.getType() == DrawerItem.DATA_SOURCE_TYPE) {
            DataSourceType type = ((DrawerDataSourceTypeItem) item).getDataSourceType();

            // For an unauthenticated provider, sign-in is started and the current fragment keeps
            // its source. The source is still saved below, and restoreStoredDrawerState falls back
            // to All if that provider has no row.
            if (type.isProvider() && !type.isProviderAuthenticated(getBaseContext())) {
                type.signIntoProvider(getBaseContext());
            } else {
                mGalleryFragment.setDataSourceType(type);
            }

            sp.edit().putString(DRAWER_LAST_SOURCE_PREF, type.name()).apply();

        } else if (item.getType() == DrawerItem.VIEW_TYPE) {
            // Sets the title and logo, and stores the row in the list tag so onDrawerClosed can
            // restore them.
            updateActionBarIcon(item);
            int id = ((DrawerViewTypeItem) item).getClusterType();

            Bundle args = new Bundle();

            // In pick mode only the media view exists, so it is not saved and does not overwrite
            // the normal-mode choice.
            if (!isPickMode()) {
                sp.edit().putInt(DRAWER_LAST_VIEW_PREF, id).apply();
            }

            // The cluster type picks the fragment. For example, 2 gives a PhotoGroupFragment
            // tagged with MomentGroupStrategy.TAG, while 33 (or any unknown id) gives a
            // PhotoGridFragment with no arguments.
            switch (id) {
                case 1: // albums
                    args.putString("group-tag", AlbumGroupStrategy.TAG);
                    // mGalleryFragment is replaced on each view change, so later source selections
                    // go to the new fragment.
                    mGalleryFragment = new PhotoGroupFragment();
                    mGalleryFragment.setArguments(args);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, PhotoGroupFragment.TAG)
                            .commit();
                    break;
                case 2: // moments
                    args.putString("group-tag", MomentGroupStrategy.TAG);
                    mGalleryFragment = new PhotoGroupFragment();
                    mGalleryFragment.setArguments(args);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, PhotoGroupFragment.TAG)
                            .commit();
                    break;
                default:
                    mGalleryFragment = new PhotoGridFragment();
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, PhotoGridFragment.TAG)
                            .commit();
                    break;
            }
        }
    }

    /**
     * Reuses the first existing account of ACCOUNT_TYPE. Otherwise it adds one with no password or
     * user data, and returns null if adding fails.
     */
    public Account createSyncAccount() {
        Account newAccount = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        AccountManager accountManager =
                (AccountManager) getSystemService(ACCOUNT_SERVICE);

        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length != 0) {
            newAccount = accounts[0];
        } else {
            if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
                newAccount = null;
            }
        }

        return newAccount;
    }


    /**
     * Only source rows other than All and Local get a "remove" entry. Its item id is the enum
     * ordinal, which onContextItemSelected turns back into the type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.left_drawer) {
            ListView lv = (ListView) v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DrawerItem item = (DrawerItem) (lv.getItemAtPosition(acmi.position));
            if (item != null && item.getType() == DrawerItem.DATA_SOURCE_TYPE) {
                DrawerDataSourceTypeItem sourceTypeItem = (DrawerDataSourceTypeItem) item;
                if (sourceTypeItem.getDataSourceType() != DataSourceType.TYPE_ALL
                        && sourceTypeItem.getDataSourceType() != DataSourceType.TYPE_LOCAL) {
                    menu.add(0, sourceTypeItem.getDataSourceType().ordinal(), 0, getString(R.string.remove_data_source));
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Reverses the ordinal used as the item id in onCreateContextMenu. For example, id 3 gives
        // values()[3].
        DataSourceType sourceType = DataSourceType.values()[item.getItemId()];
        if (sourceType != DataSourceType.TYPE_ALL && sourceType != DataSourceType.TYPE_LOCAL) {
            // Picasa opens its account chooser in removal mode; other providers sign out directly.
            if (sourceType == DataSourceType.TYPE_PICASA) {
                PicasaConfiguration.PicasaAccountChooserFragment.showForRemove(this);
            } else {
                sourceType.signOutFromProvider(this);
            }
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true because the toggle consumes home taps while its drawer indicator is enabled.
        boolean handled = true;

        if (!mDrawerToggle.onOptionsItemSelected(item)) {

            switch (item.getItemId()) {
                // Home reaches here only when the indicator is off, meaning the back stack is
                // non-empty. popBackStack is asynchronous, so onBackStackChanged updates the
                // indicator again once the pop completes.
                case android.R.id.home:
                    getFragmentManager().popBackStack();
                    shouldDisplayHomeUp();
                    break;

                case R.id.menu_camera:
                    GalleryUtils.startCameraActivity(this);
                    break;

                case R.id.menu_slide:
                    startSlideShow();
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Delegates the slide show to the current content fragment when it is a grid or group viewer;
     * any other fragment ignores the action.
     */
    private void startSlideShow() {
        Fragment fragment = mFragmentManager.findFragmentById(R.id.content);

        if (fragment instanceof PhotoGridFragment) {
            ((PhotoGridFragment) fragment).onSlideShowClick();
        } else if (fragment instanceof GroupViewerFragment) {
            ((GroupViewerFragment) fragment).onSlideShowClick();
        }
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the indicator to the drawer's restored open or closed state, once the toggle
        // from initDrawer exists.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    /**
     * A non-empty back stack turns the indicator into an Up arrow and locks the drawer closed; an
     * empty stack reverses both.
     */
    public void shouldDisplayHomeUp() {
        boolean canback = getFragmentManager().getBackStackEntryCount() > 0;
        mDrawerToggle.setDrawerIndicatorEnabled(!canback);

        mDrawerLayout.setDrawerLockMode(!canback ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Uses the row's icon when its resource id is positive and the default logo otherwise.
     */
    private void updateActionBarIcon(DrawerItem item) {
        ActionBar ab = getActionBar();
        ab.setTitle(item.getLabel().toUpperCase());

        if (item.getIconResId() > 0) {
            ab.setLogo(item.getIconResId());
        } else {
            ab.setLogo(R.drawable.ic_action_bar);
        }

        mDrawerList.setTag(item);
    }

    private void showDialog() {
        ProviderChooserFragment providerChooserFragment = new ProviderChooserFragment();
        providerChooserFragment.show(getFragmentManager(), "ProviderChooserFragment");
    }

    /**
     * Wires row clicks, creates the drawer toggle with its slide and open/close behaviour, builds
     * the fixed rows and adapter, then adds provider rows and restores state.
     */
    private void initDrawer() {
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                drawerItemSelected(view.getId(), position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        ) {

            // Blends alpha toward opaque as the drawer slides. For example, a=128 at slideOffset
            // 0.5 gives 128+(int)(127*0.5)=191. The content shifts right by up to a quarter of the
            // drawer width: a 400px drawer fully open sets scrollX to -(100*1.0)=-100.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                int r = Color.red(mActionBarColor);
                int b = Color.blue(mActionBarColor);
                int g = Color.green(mActionBarColor);
                int a = Color.alpha(mActionBarColor);

                int targetColor = Color.argb(a + (int) ((255 - a) * slideOffset), r, g, b);

                getActionBar().setBackgroundDrawable(new ColorDrawable(targetColor));

                View v = findViewById(R.id.content);
                v.setScrollX((int) -(drawerView.getWidth() / 4 * slideOffset));
            }

            // Restores the title and logo of the last view row from the list tag, undoing the
            // app-name title set in onDrawerOpened.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                Object lastItem = mDrawerList.getTag();

                if (lastItem != null && (lastItem instanceof DrawerItem)) {
                    DrawerItem item = (DrawerItem) lastItem;
                    updateActionBarIcon(item);
                }
            }

            // Shows the action bar and displays the app name with the default logo while the
            // drawer is open.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ActionBar ab = getActionBar();
                ab.show();
                String appName = getString(R.string.app_name);
                ab.setTitle(appName.toUpperCase());
                ab.setLogo(R.drawable.ic_action_bar);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // cluster types: 2 = moments, 1 = albums, 33 = all media
        if (!isPickMode()) {
            // Pick mode offers only the all-media row (33), which restoreStoredDrawerState also
            // uses as its view in that case.
            mDrawerItems.add(new DrawerViewTypeItem(2,
                    getString(R.string.events), R.drawable.ic_moments));
            mDrawerItems.add(new DrawerViewTypeItem(1,
                    getString(R.string.albums), R.drawable.ic_albums));
        }

        mDrawerItems.add(new DrawerViewTypeItem(33,
                getString(R.string.media), R.drawable.ic_gallery));

        mDrawerItems.add(new DrawerTitleItem(getString(R.string.data_sources)));

        mDataSourceAllItem = new DrawerDataSourceTypeItem(0, getString(R.string.data_source_all),
                DataSourceType.TYPE_ALL);

        mDrawerItems.add(mDataSourceAllItem);

        mDrawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, mDrawerItems);
        // Sets the footer visibility before the adapter is attached; updateDrawerForProviders
        // recomputes it later.
        addOrRemoveFooter();

        mDrawerList.setAdapter(mDrawerAdapter);

        // Initialize Picasa accounts if we have not loaded them before
        if (PicasaConfiguration.getPicasaAccounts().length == 0) {
            // Provider rows and the restored selection depend on Picasa accounts, so when none are
            // loaded both wait for the asynchronous load callback.
            PicasaConfiguration.loadPicasaAccounts(this, new AccountManagerCallback<Account[]>() {
                @Override
                public void run(AccountManagerFuture<Account[]> future) {
                    updateDrawerForProviders();
                    restoreStoredDrawerState();
                }
            });
        } else {
            updateDrawerForProviders();
            restoreStoredDrawerState();
        }

    }

    /**
     * Closes the drawer root, which holds both the list and the footer.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerRoot);
    }

    /**
     * Restores the view first, so the source selected next is applied to the newly created
     * fragment. The defaults are view 2 (moments) and the All source; pick mode always uses 33.
     */
    private void restoreStoredDrawerState() {
        SharedPreferences sp = getSharedPreferences(DRAWER_FIRST_RUN_PREFS_NAME, Context.MODE_PRIVATE);
        int view = 33;

        if (!isPickMode()) {
            view = sp.getInt(DRAWER_LAST_VIEW_PREF, 2);
        }

        drawerItemSelected(0, getPositionForClusterType(view));

        // valueOf throws IllegalArgumentException if the saved name is not a DataSourceType
        // constant.
        String source = sp.getString(DRAWER_LAST_SOURCE_PREF, DataSourceType.TYPE_ALL.name());
        ((GalleryApp)getApplication()).mDataSourceType = DataSourceType.valueOf(source);
        // A source with no row (not signed in, or only its sign-in was started) opens as All.
        if (getPositionOfDataSource(((GalleryApp)getApplication()).mDataSourceType) == -1)
            ((GalleryApp)getApplication()).mDataSourceType = DataSourceType.TYPE_ALL;

        // Selecting the source row checks it, applies it to the fragment and saves it again.
        drawerItemSelected(0, getPositionOfDataSource(((GalleryApp)getApplication()).mDataSourceType));

        SharedPreferences drawer_prefs = getSharedPreferences(DRAWER_FIRST_RUN_PREFS_NAME, Context.MODE_PRIVATE);
        boolean firstRun = drawer_prefs.getBoolean(DRAWER_FIRST_RUN_KEY_NAME, false);

        // On first launch the drawer opens once, then the flag is set to true so it is not opened
        // again.
        if (!firstRun) {
            mDrawerLayout.openDrawer(mDrawerRoot);
            drawer_prefs.edit().putBoolean(DRAWER_FIRST_RUN_KEY_NAME, true).apply();
        }
    }

    /**
     * For each provider except All, adds a row for a newly authenticated provider and removes the
     * row of one no longer authenticated. It then refreshes the footer and invalidates the
     * adapter.
     */
    public void updateDrawerForProviders() {
        for (DataSourceType pro : DataSourceTypeManager.getProviders()) {

            if (pro == DataSourceType.TYPE_ALL) {
                continue;
            }

            DrawerItem providerItem = mProviderItems.get(pro);

            if (pro.isProviderAuthenticated(this)) {
                if (providerItem == null) {
                    DrawerDataSourceTypeItem item = getDataSourceItemForType(pro);
                    mDrawerItems.add(item);
                    mProviderItems.put(pro, item);
                }
            } else if (providerItem != null) {
                // Check to see if this item is selected before we remove
                if (isItemSelected(providerItem)) {
                    // Falls back to All before the row is removed, because
                    // clearItemSelectedForType finds the row's position through mDrawerItems.
                    mGalleryFragment.setDataSourceType(DataSourceType.TYPE_ALL);
                    setItemSelectedForType(DataSourceType.TYPE_ALL);
                    clearItemSelectedForType(pro);
                }

                mDrawerItems.remove(providerItem);
                mProviderItems.remove(pro);
            }
        }

        addOrRemoveFooter();
        mDrawerAdapter.notifyDataSetInvalidated();
    }

    /**
     * Counts providers other than All and Local; Picasa counts as configured only when it has no
     * unconfigured accounts. For example, with 4 providers where two are authenticated and Picasa
     * has one unconfigured account, configured=2<4, so the footer is shown.
     */
    private void addOrRemoveFooter() {

        int total = 0;
        int configured = 0;

        for (DataSourceType pro : DataSourceTypeManager.getProviders()) {
            if (pro != DataSourceType.TYPE_ALL && pro != DataSourceType.TYPE_LOCAL) {
                total++;

                if (pro == DataSourceType.TYPE_PICASA) {
                    if (PicasaConfiguration.getUnConfiguredAccounts(this).size() == 0) {
                        configured++;
                    }
                } else if (pro.isProviderAuthenticated(this)) {
                    configured++;
                }
            }
        }

        if (configured < total) {

            mAddProvider.setVisibility(View.VISIBLE);
        } else {
            mAddProvider.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the row to its list position and reads the ListView checked state there, with false
     * when the position is absent.
     */
    private boolean isItemSelected(DrawerItem item) {
        int position = mDrawerItems.indexOf(item);
        return mDrawerList.getCheckedItemPositions().get(position, false);
    }

    /**
     * Checks the type's row without unchecking other rows, and saves the type as the last source.
     */
    private void setItemSelectedForType(DataSourceType type) {
        mDrawerList.setItemChecked(getPositionOfDataSource(type), true);
        SharedPreferences sp = getSharedPreferences(DRAWER_FIRST_RUN_PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(DRAWER_LAST_SOURCE_PREF, type.name()).apply();
    }

    /**
     * Returns -1 when the type has no row, since a missing map entry gives indexOf(null) on a list
     * without nulls; restoreStoredDrawerState relies on this fallback.
     */
    private int getPositionOfDataSource(DataSourceType type) {
        int position;

        if (type == DataSourceType.TYPE_ALL) {
            position = mDrawerItems.indexOf(mDataSourceAllItem);
        } else {
            DrawerItem item = mProviderItems.get(type);
            position = mDrawerItems.indexOf(item);
        }
        return position;
    }

    /**
     * Returns the index of the first view row with this cluster type, or -1 if there is none, such
     * as albums in pick mode.
     */
    private int getPositionForClusterType(int clusterType) {
        for (int i = 0; i < mDrawerItems.size(); i++) {

            DrawerItem item = mDrawerItems.get(i);
            if (item instanceof DrawerViewTypeItem) {
                if (((DrawerViewTypeItem) item).getClusterType() == clusterType) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void clearItemSelectedForType(DataSourceType type) {
        DrawerItem item = mProviderItems.get(type);
        int position = mDrawerItems.indexOf(item);
        mDrawerList.setItemChecked(position, false);
    }

    /**
     * Checks the matching row and unchecks other enabled rows of the same kind, so one view row
     * and one source row can be checked together. The row classes shown do not override equals, so
     * the match is by identity.
     */
    private void setItemSelected(DrawerItem item) {
        if (item != null) {
            for (int i = 0; i < mDrawerItems.size(); i++) {
                DrawerItem drawerItem = mDrawerItems.get(i);
                if (drawerItem.isEnabled()) {
                    if (item.equals(drawerItem)) {
                        mDrawerList.setItemChecked(i, true);
                    } else if (drawerItem.getType() == item.getType()) {
                        mDrawerList.setItemChecked(i, false);
                    }
                }
            }
        }
    }

    /**
     * Starts the Media Store sync service and asks each provider configuration to start its own
     * sync service.
     */
    static void syncProviders(Context context) {
        // sync with Media Store
        Intent mediaStoreService = new Intent(context, MediaStoreSync.class);
        context.startService(mediaStoreService);

        // sync with Dropbox
        DropboxConfiguration.startSyncService(context);

        // sync with Flickr
        FlickrConfigurationActivity.startSyncService(context);

        // sync with Picasa
        PicasaConfiguration.startSyncService(context);

        // sync with Facebook
        FacebookConfigurationActivity.startSyncService(context);
    }

    /**
     * Builds a provider row from the type's logo and display string.
     */
    private DrawerDataSourceTypeItem getDataSourceItemForType(DataSourceType type) {
        return new DrawerDataSourceTypeItem(type.getLogo(),
                type.getDataSourceString(this),
                type);
    }
}
