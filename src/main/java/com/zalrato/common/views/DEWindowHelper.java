package com.zalrato.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.school.R;

/**
 * Alert and confirmation dialogs shared by the screens. Messages come already resolved.
 */
public class DEWindowHelper {

    /**
     * Two-button dialog. The icon is shown only when iconResId names a drawable.
     */
    public static void showDialog(Context context, String title, String message, String positiveText,
            String negativeText, int iconResId, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (isDrawable(context, iconResId)) {
            builder.setIcon(iconResId);
        }
        builder.setPositiveButton(positiveText, positive);
        builder.setNegativeButton(negativeText, negative);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Message with a single OK button. The listener may be null.
     */
    public static void showDialogAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.common_ok), listener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Yes/no question.
     */
    public static void showDialogConfirm(Context context, String message, DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.common_yes), yes);
        builder.setNegativeButton(context.getString(R.string.common_no), no);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Tells the user something went wrong. The error itself is reported by the caller.
     */
    public static void showDialogUnexpectedError(Context context, Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.common_error_title));
        builder.setMessage(context.getString(R.string.common_msg_unexpected_error));
        builder.setPositiveButton(context.getString(R.string.common_ok), null);
        builder.show();
    }

    /**
     * Shows the error's mapped message and returns true; with finishActivity the activity closes
     * when the message is dismissed. Returns false, showing nothing, when the error has no mapped
     * message, so the caller can offer a retry.
     */
    public static boolean showMappedErrorMessage(DEServiceError error, final Activity activity, boolean finishActivity) {
        if (error == null || !error.isErrorMapped()) {
            return false;
        }
        DialogInterface.OnClickListener onOk = null;
        if (finishActivity) {
            onOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            };
        }
        showDialogAlert(activity, error.getMappedErrorMessage(activity), onOk);
        return true;
    }

    private static boolean isDrawable(Context context, int resId) {
        try {
            String type = context.getResources().getResourceTypeName(resId);
            return "drawable".equals(type) || "mipmap".equals(type);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
