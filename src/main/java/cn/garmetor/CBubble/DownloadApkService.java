/*
 * Downloads an APK from the URL and file name held in Common, shows progress in a status-bar
 * notification, then opens the system installer. onStartCommand reads the target, posts the first
 * notification and starts a worker thread running downloadRunnable. That thread streams the
 * response into a file through downloadToFile and reports the outcome with one message to
 * downloadHandler. The handler runs on the thread that created the service; it launches the
 * install or shows the failure, clears Common.isDownload and stops the service. flag is shared
 * with the worker: onDestroy clears it, and the copy loop then throws at its next chunk.
 */
package cn.garmetor.CBubble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class DownloadApkService extends Service{
	public boolean flag = true;
	Context context = this;
	private String urlPath = null;//下载链接地址 
	private String fileName = null;//存储文件名称 
	private File downloadDir = null;//存储目录
	private File downloadFile = null;
	private NotificationManager downloadNotificationManager = null;
	private Notification downloadNotification = null;//更新提示
	private PendingIntent downloadPendingIntent = null;//邦定的对象
	private static final int DOWNLOAD_COMPLETE = 0;//完成标志
	private static final int DOWNLOAD_FAIL = 1;//失败标志
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	@Override
	public void onCreate() {
		Log.e("info", "onCreate!");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.flag = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e("service", "onstart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both values come from Common and were set by CBubble.startCustomService, so each start
		// uses whatever was stored there last.
		urlPath = Common.DOWNLOADURL;
		fileName = Common.DOWNLOADFILENAME;
		// The directory and file are set only when external storage is mounted. If they are still
		// null, the worker throws on downloadDir.exists() and the failure path runs.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			downloadDir = new File(Environment.getExternalStorageDirectory(), "garmetorDownload/");
			// For example, a fileName of bubble gives garmetorDownload/bubble.apk on external
			// storage.
			downloadFile = new File(downloadDir.getPath(),fileName + ".apk");
		}
		downloadNotificationManager =  (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
		downloadNotification =new Notification();
		downloadNotification.icon = android.R.drawable.stat_sys_download;
		//更新通知标题 
		downloadNotification.tickerText = "开始下载";
		//通知信息的设定 
		downloadNotification.setLatestEventInfo(this, fileName, "0%", downloadPendingIntent);
		//向系统通知 
		downloadNotificationManager.notify(0,downloadNotification);
		//开启子线程下载 
		Thread thread =new Thread(new downloadRunnable());
		// The network I/O runs on this thread, off the thread that delivers service callbacks.
		thread.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	//下载子线程实现类
	class downloadRunnable implements Runnable {
	   
		/**
		 * The message is obtained when the runnable is built in onStartCommand and sent at most
		 * once. An empty response sends nothing.
		 */
		Message message = downloadHandler.obtainMessage();
		
		public void run() {
			// This is the default outcome, replaced by DOWNLOAD_FAIL only when an exception
			// escapes.
			message.what = DOWNLOAD_COMPLETE;
			try{
				//判断文件目录是否存在 
				if (!downloadDir.exists()){
					downloadDir.mkdirs();
					}
				//下载函数 
				Log.i("urlPath", urlPath+"---"+downloadFile);
				long downloadSize = downloadToFile(urlPath, downloadFile);
				//下载完成通知安装 
				if (downloadSize > 0){
					downloadHandler.sendMessage(message);
				}
			}catch (Exception e){
				e.printStackTrace();
				// Any exception ends here, whether from a 404, a timeout, a cleared flag or a
				// missing directory. A partly written file stays on disk.
				message.what = DOWNLOAD_FAIL;
				//下载失败 
				downloadHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Streams url into file, overwriting it, and returns the number of bytes written. It throws on
	 * a 404 or when flag turns false. The finally block disconnects and closes both streams
	 * whatever the outcome, and progress reuses notification id 0, replacing the notice posted by
	 * onStartCommand.
	 */
	public long downloadToFile(String url, File file) throws Exception{
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream os = null;
		try {
			httpConnection = (HttpURLConnection)new URL(url).openConnection();
			
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize+ "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// getContentLength returns -1 when the length is unknown, and then no progress notices
			// are shown.
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is checked here; other error codes make getInputStream throw an
			// IOException.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			os = new FileOutputStream(file, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((readsize = is.read(buffer)) > 0) {
				if (!flag) {
					throw new Exception("stopped!");
				}
				os.write(buffer, 0, readsize);
				totalSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比超过已通知次数时才通知一次 
				if (updateTotalSize > 0 && ((downloadCount == 0) ||(int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount)){
					downloadCount += 1;
					downloadNotification.setLatestEventInfo(DownloadApkService.this, "正在下载", (int)(totalSize * 100/ updateTotalSize) + "%",downloadPendingIntent);
					downloadNotificationManager.notify(0, downloadNotification);
				}
			}
		}finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
		return totalSize;
	}
		//下载状态
		private Handler downloadHandler = new Handler(){  
		@Override
		public void handleMessage(Message msg)
		{
			// This runs on the thread that created the service, so startActivity and stopSelf
			// happen there.
			switch(msg.what){
			case DOWNLOAD_COMPLETE:
				//下载完成后启动安装 
				Uri uri = Uri.fromFile(downloadFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				// A Service has no task of its own, so the installer has to be started as a new
				// task.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				// Clearing the flag makes CBubble.getDownLoadFileName return null from here on.
				Common.isDownload = false;
				DownloadApkService.this.stopSelf();
				break;
				case DOWNLOAD_FAIL:
				//下载失败 
				downloadNotification.setLatestEventInfo(DownloadApkService.this,fileName ,"下载失败" ,downloadPendingIntent);
				downloadNotificationManager.notify(0, downloadNotification);
				Common.isDownload = false;
				DownloadApkService.this.stopSelf();
				break;
				default:
					Common.isDownload = false;
					DownloadApkService.this.stopSelf();
					break;
			}
			}
	};
}
