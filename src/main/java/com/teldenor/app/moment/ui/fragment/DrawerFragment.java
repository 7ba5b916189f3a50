/*
 * Drives the side drawer: it lists known devices with their state, lets a tap forbid or allow a
 * device, and opens the conduct and about screens. The host activity must implement IMainActivity;
 * onAttach casts it, and onItemClick reports changes through switchDevice. Device lists arrive
 * through notifyDeviceListUpdate, which merges them into the adapter's own list. It then sizes the
 * ListView to at most three rows before refreshing. Taps update stored config through MyConfig and
 * recolour the tapped row at once.
 */
package com.teldenor.app.moment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.AboutActivity;
import com.teldenor.app.moment.ui.ConductActivity;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.model.DeviceInfo;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This file defines a class named DrawerFragment .
 * The class is based on the BaseFragment class.
 * This class is mainly used to view details of all devices.
 */
public class DrawerFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = "DrawerFragment";

    private Context context = null;
    /**
     * Set from the attached context; the cast throws ClassCastException if the activity does not
     * implement IMainActivity.
     */
    private IMainActivity mainActivity = null;
    private View contentView = null;
    private ListView listView = null;
    private DeviceListAdapter adapter = new DeviceListAdapter();

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        mainActivity = (IMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_drawer, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.drawer_icon_item);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.getLayoutParams());
        // A top margin equal to the status-bar height keeps the header below the status bar.
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0,0);
        layout.setLayoutParams(params);

        listView = (ListView) contentView.findViewById(R.id.drawer_my_device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        contentView.findViewById(R.id.drawer_about).setOnClickListener(this);
        contentView.findViewById(R.id.drawer_conduct_item).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Needs onViewCreated to have run, because resetListViewSize uses listView. The list is
     * resized and refreshed only when the merge reports a change.
     */
    public void notifyDeviceListUpdate(List<DeviceInfo> deviceList) {
        if (adapter.setDeviceList(deviceList)) {
            Log.i(TAG, "notifyDeviceListUpdate");
            resetListViewSize();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the height of the listview to fit the adapter's items, showing at most three.
     */
    private void resetListViewSize() {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Height is the row count times the item height, capped at three rows; e.g. 5 devices give
        // 3 rows, 2 give 2, and an empty list gives 0.
        if (adapter.deviceList.size() > 3) {
            params.height = getResources().getDimensionPixelSize(R.dimen.drawer_item_height) * 3;
        } else {
            params.height = getResources().getDimensionPixelSize(R.dimen.drawer_item_height) * adapter.deviceList.size();
        }
        listView.setLayoutParams(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null view, or a view without a ViewItem tag, is ignored.
        if (view == null) {
            return;
        }

        DeviceListAdapter.ViewItem viewItem = (DeviceListAdapter.ViewItem) view.getTag();
        if (viewItem == null) {
            return;
        }

        // The position indexes the adapter list directly, matching getItemId.
        DeviceInfo deviceInfo = adapter.deviceList.get(position);
        // A connected device is forbidden: removed from the saved devices, switched off through
        // switchDevice with false, and its name greyed.
        if (deviceInfo.getState() == DeviceInfo.State.STATE_CONNECTED) {
            MyConfig.delDevice(context, deviceInfo.getName());
            mainActivity.switchDevice(deviceInfo.getName(), false);
            viewItem.nameTxt.setTextColor(getResources().getColor(R.color.drawerForbidDeviceName));
        } else {
            // Any other state is allowed: saved, switched on with true, and shown in the normal
            // colour.
            MyConfig.addDevice(context, deviceInfo.getName());
            mainActivity.switchDevice(deviceInfo.getName(), true);
            viewItem.nameTxt.setTextColor(getResources().getColor(R.color.drawerDeviceName));
            // A device that was forbidden and not found by a scan is dropped from the list once
            // allowed, and the list height shrinks to match.
            if (deviceInfo.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                adapter.deviceList.remove(position);
                resetListViewSize();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Each row opens its own screen; other ids are ignored.
        switch (v.getId()) {
            case R.id.drawer_conduct_item:
                intent = new Intent(context, ConductActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_about:
                intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }

    private class DeviceListAdapter extends BaseAdapter {
        /**
         * The adapter's own copy; setDeviceList merges into it by name instead of replacing it,
         * and the fragment reads it directly.
         */
        private List<DeviceInfo> deviceList = new ArrayList<>();

        /**
         * Two passes make the list match the given one by device name, and the method returns
         * whether anything changed. Pass one drops entries whose name is absent from list. Pass
         * two copies changed states and appends new names as fresh DeviceInfo objects. E.g.
         * current [A, B] and new [B(connected), C] give [B(connected), C] and true; kept entries
         * keep their order, and new ones go to the end.
         */
        boolean setDeviceList(List<DeviceInfo> list) {
            boolean isChange = false;
            int i = 0, j = 0;
            for (; i < deviceList.size(); i++) {
                DeviceInfo myItem = deviceList.get(i);
                for (j = 0; j < list.size(); j++) {
                    DeviceInfo deviceInfo = list.get(j);
                    // An entry with a null name never matches, so pass one always removes it.
                    if (myItem.getName() != null && myItem.getName().equals(deviceInfo.getName())) {
                        break;
                    }
                }
                // No match was found; stepping i back after the removal keeps the next entry from
                // being skipped.
                if (j >= list.size()) {
                    deviceList.remove(i);
                    i--;
                    isChange = true;
                }
            }

            for (i = 0; i < list.size(); i++) {
                DeviceInfo deviceInfo = list.get(i);
                for (j = 0; j < deviceList.size(); j++) {
                    DeviceInfo myItem = deviceList.get(j);
                    // A new entry with a null name matches nothing and is appended.
                    if (deviceInfo.getName() != null && deviceInfo.getName().equals(myItem.getName())) {
                        // Only the state is copied across; the existing object stays in the list.
                        if (deviceInfo.getState() != myItem.getState()) {
                            myItem.setState(deviceInfo.getState());
                            isChange = true;
                        }
                        break;
                    }
                }
                if (j >= deviceList.size()) {
                    deviceList.add(new DeviceInfo(deviceInfo.getName(), deviceInfo.getState()));
                    isChange = true;
                }
            }
            return isChange;
        }

        @Override
        public int getCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList == null ? null : deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The row's ViewItem holder is reused from the view's tag. If the fragment has no
         * activity, no row is inflated and null is returned for a new row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewItem viewItem = null;
            if (convertView == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.list_item_device, null);
                    viewItem = new ViewItem();
                    viewItem.nameTxt = (TextView) convertView.findViewById(R.id.device_list_item_name);
                    viewItem.stateImg = (ImageView) convertView.findViewById(R.id.device_list_item_state);
                    convertView.setTag(viewItem);
                }
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }

            if (viewItem != null) {
                viewItem.nameTxt.setText(deviceList.get(position).getName());

                // Both forbid states grey the name; every other state uses the normal colour.
                if (deviceList.get(position).getState() == DeviceInfo.State.STATE_FORBID_CONNECT ||
                        deviceList.get(position).getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                    viewItem.nameTxt.setTextColor(getResources().getColor(R.color.drawerForbidDeviceName));
                } else {
                    viewItem.nameTxt.setTextColor(getResources().getColor(R.color.drawerDeviceName));
                }

                // The state icon shows only for connected devices; INVISIBLE keeps its space, so
                // the row layout does not shift.
                if (deviceList.get(position).getState() == DeviceInfo.State.STATE_CONNECTED) {
                    viewItem.stateImg.setVisibility(View.VISIBLE);
                } else {
                    viewItem.stateImg.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Row holder stored as the view's tag; getView fills it, and onItemClick reads it to
         * recolour the name.
         */
        private class ViewItem {
            private TextView nameTxt = null;
            private ImageView stateImg = null;
        }
    }
}
