package com.lannovia.tuoba.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;

/**
 * Handles the Volley Errors and display appropriate messages to user
 */

public class VolleyErrorHelper {


    /**
     * Displays a message for the error in a toast.
     *
     * @param error   instance of a VolleyError or its subclasses.
     * @param context Activity Context.
     */
    public static void showMessage(Object error, Context context) {
        Toast.makeText(context, getMessage(error, context), Toast.LENGTH_SHORT).show();
    }


    /**
     * Determines the type of error and returns a message which is suitable to be displayed to the user
     * depending upon the type of exception.
     *
     * @param error
     * @param context
     * @return the message to display
     */
    public static String getMessage(Object error, Context context) {
        String message = null;
        // Checked first so a timeout always reports the server-down message.
        if (error instanceof TimeoutError) {
            message = context.getResources().getString(R.string.generic_server_down);
        } else if (isServerProblem(error)) {
            message = handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            MyLog.d("----------------------isNetworkProblem");
            message = context.getResources().getString(R.string.generic_error);
        } else {
            message = context.getResources().getString(R.string.generic_error);
        }
        return message;
    }

    /**
     * Determines whether the error is related to network
     *
     * @param error
     * @return true if it is a network problem
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     *
     * @param error
     * @return true if it is a server problem
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show the error's own message.
     *
     * @param err
     * @param context
     * @return the message to display
     */
    private static String handleServerError(Object err, Context context) {
        // The cast holds because this is only called after isServerProblem has matched.
        VolleyError error = (VolleyError) err;
        String message;

        NetworkResponse response = error.networkResponse;

        if (response != null) {
            switch (response.statusCode) {
                // For these codes, the error's own message is shown instead of a stock string.
                case 404:
                case 422:
                case 401:
                    message = error.getMessage();
                    break;
                default:
                    message = context.getResources().getString(R.string.generic_server_down);
                    break;
            }
        } else {
            message =  context.getResources().getString(R.string.generic_error);
        }
        return message;
    }



}
