/*
 * Home screen that holds a title bar, a drawer button, a light on/off button and three tabs, each
 * showing a child fragment in home_main_content. Switching tabs replaces the content with a
 * fragment found by its tag, or creates a new one from FragmentFactory. It remembers that fragment
 * both as a BaseFragment, so entry and exit calls can be passed on, and as an ILightSwitchNotify,
 * so it can be told when the light is toggled. The light button sends on or off keys to every LED
 * device through the core service's LED manager.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.ILightSwitchNotify;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.util.DisplayUtils;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";
    private Context context = null;
    /**
     * The host activity must implement both IMainActivity and ICoreService, or the casts in
     * onAttach throw.
     */
    private IMainActivity mainActivity = null;
    private View contentView = null;
    private ImageView tabColorImg = null;
    private ImageView tabGradientImg = null;
    private ImageView tabStrobeImg = null;
    private ImageView lightImg = null;
    /**
     * -1 means no tab is selected yet, so the first setTabSelection has no earlier tab image to
     * reset.
     */
    private int tabIndex = -1;
    private ICoreService coreService = null;
    private BaseFragment baseFragment = null;
    /**
     * The current tab fragment as an ILightSwitchNotify, given the light state after each toggle.
     */
    private ILightSwitchNotify lightSwitchNotify = null;
    /**
     * The icon and state start as on; they are only changed by switchLight and are not read from
     * the devices.
     */
    private boolean lightOn = true;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        mainActivity = (IMainActivity)context;
        coreService = (ICoreService) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        RelativeLayout titleLayout = (RelativeLayout)contentView.findViewById(R.id.home_title);
        // Copies the existing layout params and pushes the title bar down by the status bar
        // height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(titleLayout.getLayoutParams());
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
        titleLayout.setLayoutParams(params);
        LinearLayout drawerBtn = (LinearLayout)contentView.findViewById(R.id.home_drawer_btn);
        drawerBtn.setOnClickListener(this);
        RelativeLayout lightBtn = (RelativeLayout) contentView.findViewById(R.id.home_light_btn);
        lightBtn.setOnClickListener(this);
        lightImg = (ImageView)contentView.findViewById(R.id.home_light_img);
        View btn = contentView.findViewById(R.id.home_tab_color);
        btn.setOnClickListener(this);
        tabColorImg = (ImageView) contentView.findViewById(R.id.home_tab_color_img);
        btn = contentView.findViewById(R.id.home_tab_gradient);
        btn.setOnClickListener(this);
        tabGradientImg = (ImageView) contentView.findViewById(R.id.home_tab_gradient_img);
        btn = contentView.findViewById(R.id.home_tab_strobe);
        btn.setOnClickListener(this);
        tabStrobeImg = (ImageView) contentView.findViewById(R.id.home_tab_strobe_img);
        // Opens the first tab when the view is built.
        setTabSelection(0);
    }

    /**
     * Puts the unselected image back on the tab in tabIndex. It must run before tabIndex is
     * updated, and it does nothing while tabIndex is -1.
     */
    private void resetTabUi() {
        switch (tabIndex) {
            case 0:
                tabColorImg.setBackgroundResource(R.drawable.home_tab_color);
                break;
            case 1:
                tabGradientImg.setBackgroundResource(R.drawable.home_tab_gradient);
                break;
            case 2:
                tabStrobeImg.setBackgroundResource(R.drawable.home_tab_strobe);
                break;
        }
    }

    /**
     * The tag is made from the tab index, for example "HomeFragment:2" for the strobe tab, so a
     * later visit finds the same fragment again instead of creating a new one.
     */
    private String makeFragmentName(int viewID) {
        return "HomeFragment:" + viewID;
    }

    /**
     * Does nothing when the tab is already selected. Otherwise it resets the old tab image,
     * highlights the new one and replaces the content fragment.
     */
    private void setTabSelection(int index) {
        if (index != tabIndex) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                Fragment baseFragment = null;
                String name = makeFragmentName(index);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                resetTabUi();
                switch (index) {
                    case 0:
                        tabColorImg.setBackgroundResource(R.drawable.home_tab_color_selected);
                        baseFragment = FragmentFactory.getFragmentByTag(getFragmentManager(), name);
                        if (baseFragment == null) {
                            baseFragment = FragmentFactory.getInstance(FragmentFactory.Tag.HColorFragment);
                        }
                        fragmentTransaction.replace(R.id.home_main_content, baseFragment, name);
                        break;
                    case 1:
                        tabGradientImg.setBackgroundResource(R.drawable.home_tab_gradient_selected);
                        baseFragment = FragmentFactory.getFragmentByTag(getFragmentManager(), name);
                        if (baseFragment == null) {
                            baseFragment = FragmentFactory.getInstance(FragmentFactory.Tag.HGradientFragment);
                        }
                        fragmentTransaction.replace(R.id.home_main_content, baseFragment, name);
                        break;
                    case 2:
                        tabStrobeImg.setBackgroundResource(R.drawable.home_tab_strobe_selected);
                        baseFragment = FragmentFactory.getFragmentByTag(getFragmentManager(), name);
                        if (baseFragment == null) {
                            baseFragment = FragmentFactory.getInstance(FragmentFactory.Tag.HStrobeFragment);
                        }
                        fragmentTransaction.replace(R.id.home_main_content, baseFragment, name);
                        break;
                }
                fragmentTransaction.commit();
                // Each tab fragment must implement both BaseFragment and ILightSwitchNotify, or
                // these casts throw.
                this.baseFragment = (BaseFragment)baseFragment;
                lightSwitchNotify = (ILightSwitchNotify)baseFragment;
            }
            // The index is recorded even when no FragmentManager is available.
            tabIndex = index;
        }
    }

    /**
     * Toggles lightOn only when the service and LED manager exist. Otherwise the tap has no
     * effect, and the icon and state stay in step with what was last sent.
     */
    private void switchLight() {
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                if (lightOn) {
                    lightOn = false;
                    lightImg.setBackgroundResource(R.drawable.btn_light_off);
                    ledManager.setKey(LedConst.DEVICE_ALL, LedConst.KEY_LED_OFF);
                } else {
                    lightOn = true;
                    lightImg.setBackgroundResource(R.drawable.btn_light_on);
                    ledManager.setKey(LedConst.DEVICE_ALL, LedConst.KEY_LED_ON);
                }
                // 通知当前画面进行调整
                if (lightSwitchNotify != null) {
                    // Lets the current tab react, for example the strobe tab sends its mode again
                    // when the light comes back on.
                    lightSwitchNotify.onStatus(lightOn);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_drawer_btn:
                mainActivity.switchLeftDrawer();
                break;
            case R.id.home_light_btn:
                switchLight();
                break;
            case R.id.home_tab_color:
                setTabSelection(0);
                break;
            case R.id.home_tab_gradient:
                setTabSelection(1);
                break;
            case R.id.home_tab_strobe:
                setTabSelection(2);
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
        if (baseFragment != null) {
            baseFragment.entry();
        }
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
        if (baseFragment != null) {
            baseFragment.exit();
        }
    }
}
