/*
 * Downloads the model archive on a pool thread, unpacks it into the app files directory and loads
 * the model through ModelLoader. Progress is reported only through shared statics: status goes to
 * 1, then 3 before unpacking, then 4 after loading, or back to 0 on any failure. Assigning
 * service.modelFile lets the handler's tick measure the growing file. Every exit posts code 6 to
 * end the foreground state. A failed download also posts code 3 to start a new network probe.
 */
package com.obvenex;

import android.content.Context;
import android.util.Log;

import com.xt.ddttssdk.service.DownloadForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask implements Runnable {

    public final DownloadForegroundService service;
    public final Context context;
    public DownloadTask(DownloadForegroundService service, Context context)
    {
        this.service = service;
        this.context = context;
    }
    @Override
    public void run() {
        DownloadForegroundService.status = 1;
        // Starts the 2 s progress ticks that the handler keeps re-posting.
        DownloadForegroundService.messageHandler.sendEmptyMessageDelayed(1,2000);

        String fileUrl = DownloadForegroundService.downloadUrl;
        String fileName = "kokoro-multi-lang-v1_0"+".zip";
        Log.d(service.getClass().getName(), "downloadFile--:" + fileName+" start!"+fileUrl);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are handled by hand: a 301, 302, 303, 307 or 308 answer has its Location
            // opened as a new connection. Only this one hop is handled here.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307 || responseCode == 308) {
                String redirectUrl = connection.getHeaderField("Location");
                connection.disconnect();
                connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
            }
            File file = new File(service.getFilesDir(), fileName);
            // The file is published before streaming begins, so each tick reads its size as it
            // grows.
            service.modelFile = file;
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            int bytesRead;
            // A non-redirect error answer makes getInputStream throw an IOException, which leads
            // to the catch below.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Status 0 lets a later code 4 start over. Removing pending code 3 before posting one
            // keeps a single probe queued. Code 6 then stops the ticks and leaves the foreground
            // state.
            DownloadForegroundService.status = 0;
            DownloadForegroundService.messageHandler.removeMessages(3);
            DownloadForegroundService.messageHandler.sendEmptyMessage(3);
            DownloadForegroundService.messageHandler.removeMessages(1);
            DownloadForegroundService.messageHandler.sendEmptyMessage(6);
            return;
        } finally {
            // This finally block also runs before the catch's return. The output stream is closed
            // first so the archive is flushed.
            try 
            {if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();} 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status 2 is replaced by 3 at once, so ticks during unpacking report 3.
        DownloadForegroundService.status = 2;
                // 解压下载的zip文件
        DownloadForegroundService.status = 3;
        // 指定解压目录
        File outputDir = service.getFilesDir();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // 开始解压
        try 
        {
            // ModelLoader reads filesDir/kokoro-multi-lang-v1_0, so unpacking into filesDir gives
            // that path only when the archive's entries start with that folder.
            ZipExtractor.extractZip(new File(service.getFilesDir(), "kokoro-multi-lang-v1_0"+".zip"), outputDir);
            Log.d(service.getClass().getName(), "downloadFile-- outputDir:" + outputDir.getAbsolutePath());
            // 开始初始化模型
            ModelLoader.loadModel(context, "kokoro-multi-lang-v1_0");
            DownloadForegroundService.status = 4;
            DownloadForegroundService.messageHandler.removeMessages(1);
            DownloadForegroundService.messageHandler.sendEmptyMessage(6);
        } 
        catch (Exception e) {
                e.printStackTrace();
                // Status 0 lets the next check fetch the archive again.
                DownloadForegroundService.status = 0;
                // Unlike a download failure, this path posts no code 3, so no network re-check is
                // scheduled from here.
                DownloadForegroundService.messageHandler.removeMessages(1);
                DownloadForegroundService.messageHandler.sendEmptyMessage(6);
        }
    }
}
