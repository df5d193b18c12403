/*
 * Shows share-target activities as rows with their app icon and label, sorted by label at
 * construction. The constructor sorts the list it is given in place and keeps that same list, so
 * the caller's list is reordered and getAppsList returns it. getView fills each row from the
 * package's ApplicationInfo, and drops any package that can no longer be found.
 */
package com.velnenor.androidapp.walkmate.view.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResolveInfoAdapter extends BaseAdapter {
    private final List<ResolveInfo> mAppsList;
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;
    private static final String BLUETOOTH_APP_PACKAGE_NAME = "com.android.bluetooth";

    /**
     * Keeps a row's title and icon views in its tag so that recycled rows skip findViewById.
     */
    private static final class ViewHolder {
        TextView title;
        ImageView icon;
    }

    public ResolveInfoAdapter(Context context, List<ResolveInfo> apps) {
        mAppsList = apps;
        mInflater = LayoutInflater.from(context.getApplicationContext());
        mPackageManager = context.getPackageManager();
        // Application labels are compared with the locale Collator; if either package is not
        // found, the pair compares as equal (0).
        Collections.sort(mAppsList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                int result = 0;
                try {
                    ApplicationInfo lname = mPackageManager.getApplicationInfo(lhs.activityInfo.packageName, 0);
                    ApplicationInfo rname = mPackageManager.getApplicationInfo(rhs.activityInfo.packageName, 0);
                    result = Collator.getInstance().compare(
                            mPackageManager.getApplicationLabel(lname).toString(),
                            mPackageManager.getApplicationLabel(rname).toString());
                } catch (PackageManager.NameNotFoundException e) {
                }

                return result;
            }
        });
    }

    public List<ResolveInfo> getAppsList() {
        return mAppsList;
    }

    @Override
    public int getCount() {
        return mAppsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // cached in a new tagged ViewHolder.
        if (convertView == null) {
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.layout_app_list_row, parent, false);
            MarketHelper.setAutoDirectionality(row);
            convertView = row;
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.app_title);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo item = mAppsList.get(position);

        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(item.activityInfo.packageName, 0);
            Drawable icon = mPackageManager.getApplicationIcon(appInfo);
            String title;

            // use the activity label from the Bluetooth application's own resources
            if (item.activityInfo.packageName.equals(BLUETOOTH_APP_PACKAGE_NAME)) {
                try {
                    Resources res = mPackageManager.getResourcesForApplication(item.activityInfo.packageName);
                    title = res.getString(item.activityInfo.labelRes);
                } catch (Throwable t) {
                    title = "Bluetooth";
                }
            } else {
                title = mPackageManager.getApplicationLabel(appInfo).toString();
            }

            viewHolder.title.setText(title);
            viewHolder.icon.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            // Removing the entry also changes the caller's list, and notifyDataSetChanged makes
            // the list ask for rows again. The view passed in is returned without this item's
            // title or icon.
            mAppsList.remove(position);
            notifyDataSetChanged();
        }

        return convertView;
    }
}
