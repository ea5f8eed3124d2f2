/*
 * Hosts the main screen: a toolbar, a left and a right navigation drawer, and a five-tab pager of
 * TabFragment pages, where the first tab is a home page whose URL is switched by the drawers and
 * toolbar buttons through selectHomeMenuItem. onCreate must build the pager before anything
 * selects a home item, because selectHomeMenuItem writes to the home fragment that setupViewPager
 * creates. The message and credit badges and the title view exist only after onCreateOptionsMenu
 * runs, so the update methods store their values first and the menu code replays them. Login
 * state, pushed messages and file-chooser results arrive through broadcast receivers and
 * onActivityResult and are turned into layout, dialog and callback changes here.
 */
package com.jalnolor.mafiaway.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.tabs.TabLayout;
import com.jalnolor.mafiaway.MainApplication;
import com.jalnolor.mafiaway.MenuItemListener;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.model.MenuJSON;
import com.jalnolor.mafiaway.services.InAppBilling;
import com.jalnolor.mafiaway.util.KeyboardUtils;
import com.jalnolor.mafiaway.view.CustomViewPager;
import com.jalnolor.mafiaway.view.adapter.SideMenuAdapter;
import com.jalnolor.mafiaway.view.fragment.TabFragment;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult matches before it answers filePathCallback.
	 */
	public static final int FILE_CHOOSER_RESULT_CODE = 100;
	public boolean loggedIn;
	public SharedPreferences sharedPreferences;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;

	@BindView(R.id.menu_listview)
    ListView menuListView;

	@BindView(R.id.menu_listview2)
	ListView rightMenuListView;

    @BindView(R.id.player_cash_textview)
    TextView playerCashTextView;

    @BindView(R.id.player_bank_textview)
    TextView playerBankTextView;

    @BindView(R.id.tab_layout)
    public TabLayout tabLayout;

    @BindView(R.id.tab_border)
    public View tabBorder;

	@BindView(R.id.tab_viewpager)
	public CustomViewPager viewPager;

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	public TextView titleTextView;

    boolean keyboardActive;

	private ActionMenuView leftMenu;

    @BindView(R.id.player_cash_sub_bar)
    LinearLayout playerCashSubBar;

	public ProgressBar progressBar;

	/**
	 * Latest counts are kept here so onCreateOptionsMenu can show them on badges created after the
	 * counts arrived.
	 */
	public int newMessagesCount = 0;
	public int creditCount = 0;

	private TextView newMessagesBadge = null;
	private TextView creditsBadge = null;
	private ActionBarDrawerToggle drawerToggle;
	private BroadcastReceiver mPushReceiver = null;
	private BroadcastReceiver mLogReceiver = null;

	private TabFragment currentHomeFragment;

	private MenuJSON currentHomeItem;

    /**
     * Index i matches tab position i; updateTabs and setupTabIcons pick from this array or
     * tabIcons by selection state.
     */
    final int[] tabSelectedIcons = {
			R.drawable.home_selected,
			R.drawable.bank_selected,
			R.drawable.forum_selected,
			R.drawable.straatrace_selected,
			R.drawable.misdaden_selected

    };

    final int[] tabIcons = {
			R.drawable.home_unselected,
			R.drawable.bank_unselected,
			R.drawable.forum_unselected,
			R.drawable.straatrace_unselected,
			R.drawable.misdaden_unselected
    };

	/**
	 * Created in setupViewPager unless running on an emulator, and asked for purchased items in
	 * onStart and onResume.
	 */
	public static InAppBilling billingAPI;

	/**
	 * Answered and then cleared in onActivityResult once the file chooser returns.
	 */
	public ValueCallback<Uri[]> filePathCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppEventsLogger.activateApp(getApplication());

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_tabs);
		ButterKnife.bind(this);




		// The rate dialog check runs on every creation; the library decides whether it actually
		// appears.
		checkAppRate();

		leftMenu = findViewById(R.id.leftActionMenu);
		// Any item of the left action menu first moves to the home tab and loads the credits page
		// there, then falls through to the normal options handling.
		leftMenu.setOnMenuItemClickListener(item -> {
			if(tabLayout.getSelectedTabPosition() != 0) {
				tabLayout.getTabAt(0).select();
			}
			selectHomeMenuItem(MainApplication.credits);
			return MainActivity.this.onOptionsItemSelected(item);
		});

		setSupportActionBar(this.toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// The pager must exist before setupWithViewPager creates tabs, and setupTabIcons needs
		// those tabs.
		setupViewPager(viewPager);
		tabLayout.setupWithViewPager(viewPager);

        // Reads the loggedIn field, so it depends on onCreate assigning it below before the
        // keyboard first toggles.
        KeyboardUtils.addKeyboardToggleListener(this, isShow -> {
            if(keyboardActive != isShow) {
                keyboardActive = isShow;
                Log.d("keyboard", "keyboard visible: "+isShow);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
                if (!loggedIn) {

                    tabLayout.setVisibility(View.GONE);
                    tabBorder.setVisibility(View.GONE);
                    // Logged out, the tab bar stays hidden and the pager is pulled down 56 dp to
                    // cover its space whatever the keyboard state.
                    params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -56, getResources().getDisplayMetrics()));
                    viewPager.setLayoutParams(params);
                } else {
                    Resources r = getResources();
                    // Logged in, a hidden keyboard leaves -6 dp so the pager overlaps the tab bar
                    // slightly, while a shown keyboard uses -56 dp to fill the space of the hidden
                    // tab bar.
                    float height = !isShow ? -6 : -56;
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, r.getDisplayMetrics());
                    params.setMargins(0, 0, 0, (int) px);
                    viewPager.setLayoutParams(params);
                    if (isShow) {
                        tabLayout.setVisibility(View.GONE);
                        tabBorder.setVisibility(View.GONE);
                    } else {
                        tabLayout.setVisibility(View.VISIBLE);
                        tabBorder.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

		setupTabIcons();

		// menuTab item 1 is the page the home tab shows first; currentHomeFragment is already set
		// by setupViewPager at this point.
		selectHomeMenuItem(MainApplication.menuTab.items.get(1));

		//region Menu
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		String username = sharedPreferences.getString(getString(R.string.username), null);
		// A user counts as logged in only when a non-empty username is stored in this activity's
		// preferences.
		boolean loggedIn = username != null && !username.isEmpty();

		this.loggedIn = loggedIn;
		handleLoggedIn(loggedIn);

		this.drawerToggle = new ActionBarDrawerToggle(this, drawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerSlide(View drawView, float slideOffset)
			{
				if(drawView.getId() == R.id.nav_view_right) {
					// Passing a zero offset for the right drawer keeps the toggle icon from
					// animating while that drawer slides.
					slideOffset = 0;
				}
				super.onDrawerSlide(drawView, slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				// Only the left drawer changes the toggle's open or closed state.
				if(drawerView.getId() != R.id.nav_view_right) {
					super.onDrawerOpened(drawerView);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				if(drawerView.getId() != R.id.nav_view_right) {
					super.onDrawerClosed(drawerView);
				}
			}
		};

		drawer.addDrawerListener(drawerToggle);

		this.drawerToggle.syncState();

		this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = tab.getPosition();

				if(index == 0) {
					// Selecting the home tab always resets the home page to index.php before it is
					// reloaded.
					currentHomeFragment.setUrl("index.php");
				}
				viewPager.setCurrentItem(index, false);

				// Tab position i maps to menuTab item i+1, matching the offset used for the start
				// page above.
				String title = MainApplication.menuTab.items.get(index+1).getNaam();
				getSupportActionBar().show();
				if(titleTextView != null){
					titleTextView.setText(title);
				}
				getTabFragment(index).reload();

				updateTabs();

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				int index = tab.getPosition();

				String firstItemName = MainApplication.menuTab.items.get(1).getNaam();
				// Reselecting the home tab returns it to the first menu page when another page is
				// shown; otherwise, or on any other tab, the tab simply reloads.
				if(index == 0 && currentHomeItem != null && !currentHomeItem.getNaam().equals(firstItemName)) {
					selectHomeMenuItem(MainApplication.menuTab.items.get(1));
				} else {
					getTabFragment(index).reload();
				}
			}
		});

		this.menuListView.addHeaderView(getLayoutInflater().inflate(R.layout.nav_header_main, null));

		this.menuListView.setAdapter(new SideMenuAdapter(this, R.layout.simple_menu_item, getMenuTitles(true)));

		this.menuListView.setOnItemClickListener((parent, view, position, id) -> {
            if(tabLayout.getSelectedTabPosition() != 0) {
                tabLayout.getTabAt(0).select();
            }

			// position 0 is the header view
			menuListView.setItemChecked(position, true);
			// Adapter position p maps to menuLijst item p-1; the range check skips the header and
			// any position past the list.
			if (position <= MainApplication.menuLijst.items.size() && position > 0) {
				selectHomeMenuItem(MainApplication.menuLijst.items.get(position - 1));
			}

			drawer.closeDrawer(GravityCompat.START);
		});

		this.rightMenuListView.addHeaderView(getLayoutInflater().inflate(R.layout.nav_header_main, null));
		this.rightMenuListView.setAdapter(new SideMenuAdapter(this, R.layout.simple_menu_item, getMenuTitles(false)));

		this.rightMenuListView.setOnItemClickListener((parent, view, position, id) -> {
            if(tabLayout.getSelectedTabPosition() != 0) {
				Log.i("Debug", "Returning to Home Tab.");
                tabLayout.getTabAt(0).select();
            }

			Log.i("Debug", "Selecting Tab.");

			rightMenuListView.setItemChecked(position, true);
			// Same header offset as the left list, checked against the right menu list.
			if (position > 0 && position <= MainApplication.menuLijstRight.items.size()) {
				selectHomeMenuItem(MainApplication.menuLijstRight.items.get(position - 1));
			}

			drawer.closeDrawer(GravityCompat.END);
		});

		//endregion
	}

	private void checkAppRate() {
		// With these settings the dialog is offered only after five days since install and five
		// launches, with a remind interval of two after the later button.
		AppRate.with(this)
				.setStoreType(StoreType.GOOGLEPLAY)
				.setInstallDays(5)
				.setLaunchTimes(5)
				.setRemindInterval(2)
				.setShowLaterButton(true)
				.setDebug(false)
				.setTitle(R.string.new_rate_dialog_title)
				.setMessage(R.string.new_rate_dialog_message)
				.setTextLater(R.string.new_rate_dialog_later)
				.setTextNever(R.string.new_rate_dialog_never)
				.setTextRateNow(R.string.new_rate_dialog_ok)
				.monitor();

		// Show a dialog if meets conditions
		AppRate.showRateDialogIfMeetsConditions(this);
	}

	private void updateTabs() {
		// Walks the five tab positions and gives each the selected or unselected icon from the
		// paired arrays.
		for(int i = 0; i < 5; i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setIcon(tab.isSelected() ? tabSelectedIcons[i] : tabIcons[i]);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (billingAPI != null) {
			billingAPI.queryPurchasedItems();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(billingAPI != null) {
			billingAPI.queryPurchasedItems();
		}
		// Receivers are registered only when null; onPause and onStop unregister and null them, so
		// a resume after either registers fresh ones and the null checks keep the second
		// unregister from running.
		if (this.mLogReceiver == null) {
			this.mLogReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast without the extra counts as logged in; only an explicit false
					// locks the UI.
					boolean loggedIn = intent.getBooleanExtra("loggedIn", true);
					Log.i("Login", String.valueOf(loggedIn));
					handleLoggedIn(loggedIn);
				}
			};
			ContextCompat.registerReceiver(this, this.mLogReceiver, new IntentFilter("not_logged_in_intent_flag"), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		if (this.mPushReceiver == null) {
			this.mPushReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String messageSender = intent.getStringExtra("messageSender");
					String message = intent.getStringExtra("message");

					// Each pushed message opens its own alert titled with the sender and closed by
					// the Ok button.
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
							.setTitle(messageSender)
							.setMessage(message)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

					builder.show();
				}
			};
			ContextCompat.registerReceiver(this, this.mPushReceiver, new IntentFilter("ManageConnection_broadcast_receiver_intent_filter"), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	protected void onPause() {
		if (this.mPushReceiver != null) {
			unregisterReceiver(this.mPushReceiver);
			this.mPushReceiver = null;
		}
		if (this.mLogReceiver != null) {
			unregisterReceiver(this.mLogReceiver);
			this.mLogReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// unregister the receivers
		if (this.mPushReceiver != null) {
			unregisterReceiver(this.mPushReceiver);
			this.mPushReceiver = null;
		}
		if (this.mLogReceiver != null) {
			unregisterReceiver(this.mLogReceiver);
			this.mLogReceiver = null;
		}
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The left menu lives in a separate ActionMenuView, so it is inflated into that view's
		// menu rather than the toolbar menu.
		getMenuInflater().inflate(R.menu.left_menu, leftMenu.getMenu());

		View messageView = menu.findItem(R.id.action_messages).getActionView();
		View progressView = menu.findItem(R.id.action_progress_bar).getActionView();

		this.newMessagesBadge = messageView.findViewById(R.id.new_messages_badge);
		this.progressBar = progressView.findViewById(R.id.progress_bar);

		View creditsView = leftMenu.getMenu().findItem(R.id.action_credits).getActionView();
		View backView = leftMenu.getMenu().findItem(R.id.action_back).getActionView();
		View titleView = leftMenu.getMenu().findItem(R.id.title_view).getActionView();

		this.creditsBadge = creditsView.findViewById(R.id.credits_badge);
		this.titleTextView = titleView.findViewById(R.id.title_text_view);

		// Replays counts that may have arrived before the badges existed.
		updateMessageCount(this.newMessagesCount);
		updateCreditCount(this.creditCount);

		// Tapping the message icon moves to the home tab and loads the messages page there.
		new MenuItemListener(messageView, "Show hot message") {

			@Override
			public void onClick(View v) {
                if(tabLayout.getSelectedTabPosition() != 0) {
                    tabLayout.getTabAt(0).select();
                }
				selectHomeMenuItem(MainApplication.berichten);
			}
		};

		new MenuItemListener(creditsView, "Show credits") {

			@Override
			public void onClick(View v) {
                if(tabLayout.getSelectedTabPosition() != 0) {
                    tabLayout.getTabAt(0).select();
                }

				selectHomeMenuItem(MainApplication.credits);
			}
		};

		new MenuItemListener(backView, "Back") {

			@Override
			public void onClick(View v) {
				// The back button in the left menu uses the same per-tab history as the hardware
				// back key.
				tabHandleGoBack();
			}
		};

		this.progressBar.setVisibility(View.VISIBLE);

		return true;
	}

	public void updateMessageCount(final int newMessages) {
		this.newMessagesCount = newMessages;
		// Before the menu is inflated only the stored count changes; the badge picks it up later
		// in onCreateOptionsMenu.
		if(this.newMessagesBadge == null) {
			return;
		}
		this.runOnUiThread(() -> {
			// A count of zero hides the badge but keeps its space in the layout.
			if (newMessages == 0) {
				newMessagesBadge.setVisibility(View.INVISIBLE);
			} else {
				newMessagesBadge.setVisibility(View.VISIBLE);
				newMessagesBadge.setText(Integer.toString(newMessages));
			}
		});
	}

	public void updateCreditCount(final int credits) {
		this.creditCount = credits;
		if(this.creditsBadge == null) {
			return;
		}
		this.runOnUiThread(() -> {
			if (credits == 0) {
				creditsBadge.setVisibility(View.INVISIBLE);
			} else {
				creditsBadge.setVisibility(View.VISIBLE);
				// Credit counts are shortened by format, e.g. 1500 shows as 1.5K.
				creditsBadge.setText(format(credits));
			}
		});
	}
	public void updatePlayerAmount(final boolean showBar, final BigDecimal cash, final BigDecimal bank) {
		this.runOnUiThread(() -> {
			if(showBar){
				playerCashSubBar.setVisibility(View.VISIBLE);
				// Groups thousands and keeps at most two decimals, e.g. 1234567.891 becomes
				// $1,234,567.89.
				DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
				playerCashTextView.setText("$"+ decimalFormat.format(cash));
				playerBankTextView.setText("$"+ decimalFormat.format(bank));
			}
			else{
				playerCashSubBar.setVisibility(View.GONE);
			}
		});
	}


	/**
	 * Maps the lower bound of each range to its suffix; floorEntry in format picks the largest
	 * bound not above the value.
	 */
	private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
	static {
		suffixes.put(1_000L, "K");
		suffixes.put(1_000_000L, "M");
	}
	public static String format(long value) {
		//Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
		if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
		if (value < 0) return "-" + format(-value);
		if (value < 1000) return Long.toString(value); //deal with easy case

		// Values of a million or more all use M, so 5,000,000,000 gives 5000M.
		Map.Entry<Long, String> e = suffixes.floorEntry(value);
		Long divideBy = e.getKey();
		String suffix = e.getValue();

		// Dividing by a tenth of the bound keeps one extra digit: 1500 / 100 = 15, and 2,300,000 /
		// 100,000 = 23.
		long truncated = value / (divideBy / 10); //the number part of the output times 10
		// A decimal is shown only for results under 10 with a nonzero tenth: 15 gives 1.5K, 20
		// gives 2K, and 250 gives 25K.
		boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
		return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The right drawer opens only from this toolbar item; the toggle handles the left one.
		if (id == R.id.action_right_menu) {
			drawer.openDrawer(GravityCompat.END);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handle change in UI when not logged in.
	 */
	private void handleLoggedIn(boolean isLoggedIn) {
		// Logged out, the action bar is hidden, the pager covers its 56 dp, the drawers stay
		// closed and swiping between tabs is off; logging in restores all but the margin.
		if (!isLoggedIn) {
			Log.i("LOGIN", "Hide Action bar");

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -56, getResources().getDisplayMetrics()));
            viewPager.setLayoutParams(params);

            getSupportActionBar().hide();
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			viewPager.setPagingEnabled(false);
		} else {
			Log.i("LOGIN", "Show Action bar");
			getSupportActionBar().show();
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			viewPager.setPagingEnabled(true);
		}
	}

	private void selectHomeMenuItem(final MenuJSON menuItem) {
		// The chosen item is kept so onTabReselected can tell whether home is showing a page other
		// than the first.
		this.currentHomeItem = menuItem;
		currentHomeFragment.setUrl(this.currentHomeItem.getPagina());
		// The title view exists only after onCreateOptionsMenu, so early calls update just the
		// page.
		if(this.titleTextView != null){
			this.titleTextView.setText(this.currentHomeItem.getNaam());
		}
	}

	private String[] getMenuTitles(final boolean left) {
		// Builds the drawer labels in list order, so label i matches the item that click position
		// i+1 selects.
		String[] titles = new String[left ? MainApplication.menuLijst.items.size() : MainApplication.menuLijstRight.items.size()];

		if(left) {
			for (int i = 0; i < MainApplication.menuLijst.items.size(); i++) {
				titles[i] = MainApplication.menuLijst.items.get(i).getNaam();
			}
		} else {
			for (int i = 0; i < MainApplication.menuLijstRight.items.size(); i++) {
				titles[i] = MainApplication.menuLijstRight.items.get(i).getNaam();
			}
		}


		return titles;
	}

	@Override
	public void onBackPressed() {
		// Only the left drawer is closed here; otherwise back falls to the default handling.
		if (this.drawer.isDrawerOpen(GravityCompat.START)) {
			this.drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			// The back key first asks the current tab to go back in its own history and is
			// consumed if the tab did so.
			if(tabHandleGoBack()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private TabFragment getTabFragment(int tabIndex) {
		// Relies on the adapter's fragment order matching tab positions, with the home fragment
		// first.
		return (TabFragment) ((MainActivity.ViewPagerAdapter) this.viewPager.getAdapter()).fragmentList.get(tabIndex);
	}

	private boolean tabHandleGoBack() {
		int index = tabLayout.getSelectedTabPosition();
		return getTabFragment(index).handleGoBack();
	}

	private ImageView createCustomTabView(int resId) {
		ImageView icon = new ImageView(this);
		icon.setImageResource(resId);
		return icon;
	}

    private void setupTabIcons() {
        for(int i = 0; i < tabIcons.length; i++) {
            // Tab 0 starts selected, so it alone gets the selected icon at setup.
            if (i == 0) {
                tabLayout.getTabAt(i).setIcon(tabSelectedIcons[i]);
            } else {
                tabLayout.getTabAt(i).setIcon(tabIcons[i]);
            }
        }
    }

	private void setupViewPager(ViewPager viewPager) {
		MainActivity.ViewPagerAdapter adapter = new MainActivity.ViewPagerAdapter(getSupportFragmentManager());
		// The home fragment is created first so it sits at position 0, and the billing helper is
		// given it as well.
		this.currentHomeFragment = TabFragment.newInstance(getHomeJSON());
		if(!isEmulator()) {
			billingAPI = new InAppBilling(this, this.currentHomeFragment);
		}
		adapter.addFragment(this.currentHomeFragment);

		for(MenuJSON item : MainApplication.menuTab.items) {
			// Items with an id up to 2 are not given their own tab; the home fragment covers the
			// first tab instead.
			if(item.getId() > 2) {
				adapter.addFragment(TabFragment.newInstance(item));
			}
		}

		viewPager.setAdapter(adapter);
		// Keeps every page other than the visible one alive, so switching tabs does not rebuild
		// fragments.
		viewPager.setOffscreenPageLimit(MainApplication.menuTab.items.size() - 1);

        // Forward the window insets to the ViewPager's children.
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, (v, insets) -> {
            // Call onApplyWindowInsets directly on the ViewPager's children instead to pass it our insets
            // without fitSystemWindows() being called.
            WindowInsetsCompat unusedInsets = ViewCompat.onApplyWindowInsets(v, insets);
            // If the pager itself used up the insets, children get nothing further.
            if (unusedInsets.isConsumed()) {
                return unusedInsets;
            }

            int childCount = viewPager.getChildCount();
            boolean consumed = false;
            for (int index = 0; index < childCount; index++) {
                ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(index), unusedInsets);
                if (unusedInsets.isConsumed()) {
                    consumed = true;
                }
            }

            // Reports the insets as used when any child consumed them.
            if (consumed) {
                return unusedInsets.consumeSystemWindowInsets();
            } else {
                return unusedInsets;
            }
        });
	}

	private MenuJSON getHomeJSON() {
		// Describes the home tab's starting entry; its page is replaced by selectHomeMenuItem
		// right after setup.
		MenuJSON menuItem = new MenuJSON();
		menuItem.setNaam("Home");
		menuItem.setPagina("");
		return menuItem;
	}

	/**
	 * Holds fragments in insertion order, which is also their tab order.
	 */
	static class ViewPagerAdapter extends FragmentPagerAdapter {
		private final ArrayList<Fragment> fragmentList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		public void addFragment(Fragment fragment) {
			fragmentList.add(fragment);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// With no page titles the tabs created by setupWithViewPager carry only the icons set
			// later.
			return null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+intent);

		if (requestCode != FILE_CHOOSER_RESULT_CODE) {
			return;
		}

		// A cancelled chooser or no intent answers the callback with null.
		Uri[] result = null;
		if (resultCode == Activity.RESULT_OK && intent != null) {
			String dataString = intent.getDataString();
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				// A multiple selection arrives as clip data, one URI per item.
				result = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					result[i] = item.getUri();
				}
			}
			// When a data string is present it replaces any clip data result with that single URI.
			if (dataString != null) {
				result = new Uri[]{Uri.parse(dataString)};
			}
		}
		this.filePathCallback.onReceiveValue(result);
		filePathCallback = null;
	}

	private static boolean isEmulator() {
		// A build fingerprint containing generic is treated as an emulator, which skips creating
		// the billing helper.
		return Build.FINGERPRINT.contains("generic");
	}
}
