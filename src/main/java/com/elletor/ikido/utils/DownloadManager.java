/*
 * Fetches the list of media names from the server, asks the user to confirm, then starts one
 * DownloadFile task per name, either for every media or only for the names left over from an
 * earlier run. A notification shows the progress. The names not yet downloaded are saved through
 * Utils under one key: a full run records all of them first, and each success removes its name, so
 * a later call can offer a retry. executeDownload must come first, because it sets downloadAll,
 * which launchDownload reads. Two flags track whether a run is under way and whether the app was
 * sent home, and together they decide whether the activity is finished when the run ends.
 */
package com.elletor.ikido.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.elletor.ikido.R;
import com.elletor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    /**
     * Storage key for the saved list of names still to download.
     */
    private static final String DOWNLOAD_MANAGER_ERRORS = "DownloadManager_errors";

    private Context context;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    private ArrayList<String> downloadErrors;

    /**
     * Fields from here to oldPercentage describe the current run and are reset by launchDownload.
     * oldPercentage holds the last shown percentage in a full run, but the count of finished files
     * in a retry run.
     */
    private JSONArray arrayOfMedias;

    private long totalSize;
    private AtomicLong downloaded;
    private AtomicInteger oldPercentage;
    private AtomicBoolean isInDownload;
    private AtomicBoolean isInBackground;

    /**
     * Set by executeDownload just before the dialog shows, and read by launchDownload after the
     * user confirms.
     */
    private boolean downloadAll;

    /**
     * The notification's title and icon are set once here and reused by every progress update. If
     * loading the saved list fails or finds nothing, an empty list takes its place, so later size
     * checks never meet null.
     */
    public DownloadManager(Context context) {
        this.context = context;
        this.mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mBuilder = new NotificationCompat.Builder(context);
        this.mBuilder.setContentTitle("Téléchargement des médias").setSmallIcon(R.drawable.ic_launcher);
        this.isInDownload = new AtomicBoolean(false);
        this.isInBackground = new AtomicBoolean(false);
        try {
            downloadErrors = (ArrayList<String>) Utils.load(DOWNLOAD_MANAGER_ERRORS, context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (downloadErrors == null) {
            downloadErrors = new ArrayList<String>();
        }
    }

    public void executeDownload(final boolean forceDownload) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(Webservices.MEDIA_NAMES, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONObject response) {
                // The number of entries in the cache directory stands for whether media were ever
                // downloaded. Fewer than two counts as none.
                int nbFiles = StorageUtils.getCacheDirectory(context).listFiles().length;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Confirmation");
                builder.setPositiveButton("Télécharger", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null)
                            dialog.dismiss();
                        // Only the positive button starts downloading. Cancelling just closes the
                        // dialog and leaves the saved list as it was.
                        launchDownload(response);
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
                // Chooses the run. With 0 or 1 cached files, or with forceDownload set, it offers
                // a full download. Otherwise, with for example 30 cached files and 2 saved names,
                // it offers a retry. With no saved names, no dialog shows and nothing is
                // downloaded.
                if ((nbFiles < 2 || forceDownload)) {
                    downloadAll = true;
                    builder.setMessage("Voulez-vous télécharger les médias afin d'avoir accès au contenu de l'application en hors ligne ? (WIFI conseillé)");
                    builder.show();
                } else if (downloadErrors != null && downloadErrors.size() > 0) {
                    downloadAll = false;
                    builder.setMessage("Tous les médias n'ont pas pu être téléchargés lors de la dernière connexion, Voulez-vous les télécharger maintenant ? (WIFI conseillé)");
                    builder.show();
                }
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                e.printStackTrace();
            }
        });
    }


    public Boolean isInDownload() {
        return isInDownload.get();
    }

    public void setIsInDownload(Boolean isInDownload) {
        this.isInDownload.set(isInDownload);
    }

    public Boolean isInBackground() {
        return isInBackground.get();
    }

    public void setIsInBackground(Boolean isInBackground) {
        this.isInBackground.set(isInBackground);
    }

    /**
     * Setting true also opens the home screen. Downloads go on, and the end of the run then
     * finishes the activity.
     */
    public void setApplicationInBackground(Boolean isInBackground) {
        this.isInBackground.set(isInBackground);
        if (isInBackground) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(startMain);
        }
    }

    /**
     * Every name is recorded as failed before any download starts, and each success removes its
     * name. Names left afterwards failed or never finished. The list starts again from the
     * medias, so that no name is recorded twice.
     */
    private void fillDownloadErrors(JSONArray medias) {
        try {
            downloadErrors.clear();
            for (int i = 0; i < medias.length(); i++) {
                downloadErrors.add(medias.getString(i));
            }
            Utils.save(downloadErrors, DOWNLOAD_MANAGER_ERRORS, context);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so two tasks finishing together can't each load the list and save over the
     * other's removal. It removes only the first matching name, and does nothing if no list was
     * saved.
     */
    private synchronized void removeAndSave(String media) {
        try {
            ArrayList<String> medias = (ArrayList<String>) Utils.load(DOWNLOAD_MANAGER_ERRORS, context);
            if (medias != null) {
                for (int i = 0; i < medias.size(); i++) {
                    if (medias.get(i).equals(media)) {
                        medias.remove(i);
                        break;
                    }
                }
                Utils.save(medias, DOWNLOAD_MANAGER_ERRORS, context);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "medias" name array and the "size" byte total from the response, resets the
     * counters, and starts one task per name with execute, without waiting for the previous one.
     */
    protected void launchDownload(final JSONObject response) {
        try {
            arrayOfMedias = response.getJSONArray("medias");
            totalSize = response.getLong("size");
            downloaded = new AtomicLong(0);
            oldPercentage = new AtomicInteger(0);
            isInDownload.set(true);
            DownloadFile download;
            if (downloadAll) {
                fillDownloadErrors(arrayOfMedias);
                for (int i = 0; i < arrayOfMedias.length(); i++) {
                    // Each name is appended to MEDIA_FOLDER as a relative path. The task's
                    // position is the name's index, so onFinishItem can look the name up again.
                    download = new DownloadFile(context, Webservices.MEDIA_FOLDER + arrayOfMedias.get(i), i, new DownloadFile.OnDownloadedBytesListener() {

                        @Override
                        public void onDownloadedBytes(long downloadedBytes) {
                            // Sums the chunk counts from every task. For example, with totalSize
                            // 4,000,000 and 1,000,000 bytes so far, the percentage is 25. The
                            // notification is rebuilt only when the whole percentage changes.
                            long downloadedSize = downloaded.addAndGet(downloadedBytes);
                            int percentage = (int) (downloadedSize * 100 / totalSize);
                            if (percentage != oldPercentage.get()) {
                                oldPercentage.set(percentage);
                                mBuilder.setProgress(100, percentage, false);
                                mBuilder.setContentText(percentage + " %");
                                mNotifyManager.notify(1000, mBuilder.build());
                            }
                        }

                        @Override
                        public void onFinishItem(int position, Boolean result) {
                            if (result) {
                                removeAndSave(arrayOfMedias.optString(position));
                            }
                            // The run counts as over when the task at the last position reports.
                            // It then removes the notification and clears the in-download flag.
                            if (position + 1 >= arrayOfMedias.length()) {
                                mNotifyManager.cancel(1000);
                                // Casts the context to Activity, so this path needs the manager to
                                // have been built with an Activity.
                                if (isInDownload.get() && isInBackground.get()) {
                                    ((Activity) context).finish();
                                }
                                isInDownload.set(false);
                            }
                        }
                    });
                    download.execute();
                }
            } else {

                // A retry reloads the saved list and does not use totalSize or the byte counts.
                // Progress here counts finished files.
                downloadErrors = (ArrayList<String>) Utils.load(DOWNLOAD_MANAGER_ERRORS, context);

                final int totalSizeOfErrors = downloadErrors.size();

                for (int i = 0; i < downloadErrors.size(); i++) {
                    download = new DownloadFile(context, Webservices.MEDIA_FOLDER + downloadErrors.get(i), i, new DownloadFile.OnDownloadedBytesListener() {

                        @Override
                        public void onDownloadedBytes(long downloadedBytes) {
                        }

                        @Override
                        public void onFinishItem(int position, Boolean result) {
                            if (result) {
                                // The name is looked up by position in the list loaded for this
                                // run, while removeAndSave edits the list as read back from
                                // storage.
                                removeAndSave(downloadErrors.get(position));
                            }
                            // For example, with 4 names, the third file to finish gives (2 + 1) *
                            // 100 / 4 = 75.
                            int percentage = ((oldPercentage.get() + 1) * 100) / totalSizeOfErrors;
                            System.out.println("oldPercentage: " + oldPercentage + " *100 / " + totalSizeOfErrors + " = " + percentage);
                            oldPercentage.set((oldPercentage.get() + 1));

                            mBuilder.setProgress(100, percentage, false);
                            mBuilder.setContentText(percentage + " %");
                            mNotifyManager.notify(1000, mBuilder.build());
                            // The same end rule as a full run, checked against the position of the
                            // last saved name.
                            if (position + 1 >= downloadErrors.size()) {
                                mNotifyManager.cancel(1000);
                                if (isInDownload.get() && isInBackground.get()) {
                                    ((Activity) context).finish();
                                }
                                isInDownload.set(false);
                            }
                        }
                    });
                    download.execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}
