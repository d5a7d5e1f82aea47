package com.zenvemex.iyc.service;

import android.content.Context;

import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.Utils;

/**
 * Shows a server error to the user in the error dialog.
 */
public class ServicesErrorHandler {

    public static void globalErrorHandler(GsonOpen010Error error, Context context) {
        Utils.toast(context, error.getDescription(context.getResources())).show();
    }
}
