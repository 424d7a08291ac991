package com.talmetro.schoolbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talmetro.schoolbook.s.BookPaths;
import com.talmetro.schoolbook.s.FavoriteBooks;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.channels.FileChannel;

@SuppressWarnings({"CallToPrintStackTrace", "ResultOfMethodCallIgnored"})
public class BookDownloadTask extends AsyncTask<String, String, String> {

    private int progressOffset;
    private ProgressDialog progressDialog;
    private final WeakReference<Context> contextRef;

    BookDownloadTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private void copyFile(File sourceFile, File destFile) throws IOException {
        try (FileChannel source = new FileInputStream(sourceFile).getChannel(); FileChannel destination = new FileOutputStream(destFile).getChannel()) {
            // Copies the whole source from position 0; try-with-resources closes both channels.
            destination.transferFrom(source, 0, source.size());
        }
    }

    private void downloadFile(String localTempPath, String localBookPath, String remotePdfUrl, int currentBookId) {
        try {
            int count;
            // The context is held weakly so the task doesn't keep the activity alive; get()
            // returns null once it has been collected.
            File rootDir = new File(BookPaths.getBooksDir(contextRef.get()));
            // mkdir creates only the last directory level, so the parent must already exist.
            if (rootDir.isDirectory() || rootDir.mkdir()) {
                URL url = new URL(remotePdfUrl);
                Request request = new Request.Builder().url(url).get().build();
                ResponseBody response = new OkHttpClient().newCall(request).execute().body();
                long fileSize = response.contentLength();
                InputStream input = response.byteStream();
                // Data goes to a temp path first and is copied to the book path only after the
                // size check. This keeps a partial file away from the path openBook tests. Both
                // streams, and with them the response, close even when the download fails.
                try (BufferedInputStream bis = new BufferedInputStream(input);
                     FileOutputStream output = new FileOutputStream(localTempPath)) {
                    byte[] data = new byte[1024];
                    long total = 0;
                    // Sizes of 1024 or less, including negative ones, use the megabyte counter, which
                    // avoids dividing by a zero size.
                    boolean fileSizeCheck = fileSize > 1024;
                    //set the initial value of the progress
                    int progressSum = 0;
                    while ((count = bis.read(data)) != -1) {
                        total += count;
                        // writing data to file
                        output.write(data, 0, count);
                        if (fileSizeCheck) {
                            // Example: with fileSize 2,000,000 and total 500,000, this publishes 25
                            // plus progressOffset. progressOffset stays 0 unless set. The
                            // multiplication is done in long.
                            publishProgress("" + (int) ((total * 100) / fileSize + progressOffset));
                        } else {
                            // without a usable size, advance the progress once per downloaded megabyte
                            int newSum = (int) (total / 1048576);
                            if (newSum > progressSum) {
                                progressSum = newSum;
                                int percentLoaded = progressOffset + progressSum;
                                publishProgress("" + percentLoaded);
                            }
                        }
                    } // while
                    // flushing output
                    output.flush();
                }
                // report loading is finished
                publishProgress("100");
                File checkFile = new File(localTempPath);
                String toastText;
                // Files under 512 KiB (524,288 bytes) are treated as incomplete and are not kept.
                if (checkFile.length() > 524287L) {
                    // copy the temp file to the book path
                    copyFile(new File(localTempPath), new File(localBookPath));
                    // Broadcast to open book after downloading
                    Intent intent = new Intent("openBookInPdf");
                    intent.putExtra("bookPath", localBookPath);
                    contextRef.get().sendBroadcast(intent);
                    FavoriteBooks.setFavorite(currentBookId, true);
                    // Toast - show the directory the book was saved to
                    toastText = "Підручник збережено у каталог: " + BookPaths.getBooksDir(contextRef.get());
                } else {
                    toastText = "Підручник завантажився не повністю. Спробуйте ще раз.";
                }
                postToast(toastText);
                // Delete the temp file
                checkFile.delete();
            } else {
                postToast("Не вдається створити папку для збереження підручників.");
            }
        } catch (Exception e) {
            postToast("Проблема при завантаженні підручника. Спробуйте ще раз.");
            e.printStackTrace();
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(contextRef.get(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void postToast(String text) {
        // downloadFile runs off the main thread, so toasts are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(
                () -> showToast(text)
        );
    }

    // Running the background task
    @Override
    protected String doInBackground(String... theTaskParams) {
        // Get the book details passed to this task
        String bookTitle = theTaskParams[0];
        String bookAuthor = theTaskParams[1];
        String bookId = theTaskParams[2];
        String bookCategory = theTaskParams[3];
        String bookUrl = theTaskParams[4];
        // construct the paths to save the downloaded file
        String bookPath = BookPaths.getLocalPath(contextRef.get(), bookTitle, bookAuthor, bookId, bookCategory);
        String tempBookPath = BookPaths.getTempPath(contextRef.get(), bookTitle, bookAuthor, bookId, bookCategory);
        // construct the download url
        String fileUrl = BookPaths.buildRemoteUrl(bookTitle, bookAuthor, bookId, bookCategory, bookUrl);
        // bookId must parse as an int; callers pass String.valueOf of the id.
        downloadFile(tempBookPath, bookPath, fileUrl, Integer.parseInt(bookId));
        return null;
    }

    // After completing the background task
    @Override
    protected void onPostExecute(String result) {
        // Dismiss the progress dialog after the file has been downloaded
        try {
            // Guarded because the dialog's window may already be gone.
            progressDialog.setProgress(0);
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Update a progress bar for Download processes
    @Override
    protected void onProgressUpdate(String... progress) {
        progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    // Before running the background task
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built on the UI thread before the download starts; it cannot be cancelled by the user.
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage("Завантаження підручника...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
