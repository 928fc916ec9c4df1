/*
 * Shows an informational dialog when a given package is installed. Presence is tested by asking
 * PackageManager for that package's info: success means installed, and NameNotFoundException means
 * absent. When the package is absent, nothing is shown.
 */
package com.MeltaBex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class OtherAppChecker {

    public static void otherExist(Context context, String package_name, String my_name, String other_name, String full_name) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // The returned PackageInfo is discarded. Only whether the lookup throws matters.
            pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        // The dialog is built on the given context, so the caller must pass one that can show
        // windows, such as an Activity.
        if(app_installed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle("You already have " + other_name);

            // set dialog message
            alertDialogBuilder
                    .setMessage("You already have installed " + other_name + " on your device. As this is the the " + full_name + " version you should uninstall the free one and keep only paid version.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Ok only dismisses the dialog; nothing is uninstalled or launched.
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }


}
