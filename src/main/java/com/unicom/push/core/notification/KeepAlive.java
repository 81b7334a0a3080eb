/*
 * Starts a fixed service class in every other installed package that declares it. awakeProcess
 * asks getServicePackageNames to scan all installed packages for a service whose class name equals
 * SERVICE_NAME. It skips the calling app's own package and starts each remaining match through
 * launchService. The single instance keeps the first Context it was given.
 */
package com.unicom.push.core.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加到App启动服务（非SDK）的启动代码
 * <code>
 * KeepAlive.getInstance(context).awakeProcess();
 * </code>
 */
public class KeepAlive {

    private final static String SERVICE_NAME = "com.unicom.push.shell.WotuiExtService";

    private static KeepAlive instance;

    private Context mContext;

    private KeepAlive(Context context) {
        mContext = context;
    }

    public static KeepAlive getInstance(Context context) {
        // Only the first call's context is stored; later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new KeepAlive(context);
        }
        return instance;
    }

    public void awakeProcess() {
        List<String> packagenames = getServicePackageNames();
        if (packagenames == null || packagenames.size() == 0) {
            return;
        }
        for (String packagename : packagenames) {
            // Compared against the application's package name, so this app never starts its own
            // copy of the service.
            if (!packagename.equals(getCurrentPackageName())) {
                launchService(packagename);
            }
        }

    }

    private List<String> getServicePackageNames() {
        // Stays null only when mContext is null; otherwise an empty list means no installed
        // package declares the service.
        List<String> packagenames = null;

        if (mContext != null) {
            packagenames = new ArrayList<String>();
            PackageManager pm = mContext.getPackageManager();
            // GET_SERVICES is what fills packageInfo.services; without it every services array
            // would be null and nothing would match.
            List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SERVICES);
            ServiceInfo[] serviceInfos = null;
            for (PackageInfo packageInfo : packageInfos) {
                serviceInfos = packageInfo.services;
                if (serviceInfos != null) {
                    for (ServiceInfo serviceInfo : serviceInfos) {
                        if (serviceInfo.name.equals(SERVICE_NAME)) {
                            packagenames.add(packageInfo.packageName);
                        }
                    }
                }
            }

        }

        return packagenames;
    }

    private void launchService(String packagename) {
        Intent intent = new Intent();
        try {
            intent.setComponent(new ComponentName(packagename, SERVICE_NAME));
            // This is an explicit component intent; if one package's service fails to start, the
            // exception is caught and printed so the remaining packages are still tried.
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentPackageName() {
        return mContext == null ? "" : mContext.getApplicationInfo().packageName;
    }

}
