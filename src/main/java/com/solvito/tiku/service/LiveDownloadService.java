/*
 * Runs a background service that drives a VodDownLoader, copies each download's lifecycle events
 * into the local database row for its VOD id, and broadcasts the downloader's whole list to the
 * app. On creation it resumes the entries whose status is START, BEGIN, WAIT or DENY, then
 * registers a receiver for add, delete, begin, stop and refresh actions. Every receiver action and
 * every downloader callback except onDLStop ends in notifyData. onDLStop does so only when the
 * stored status is non-empty. notifyData copies each VodDownLoadEntity into a VodDownEntity list
 * and sends it in a broadcast limited to this package.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	
	/**
	 * Used only by the GenseeLog calls; the Log.v calls use the "LiveLoad" tags instead.
	 */
	private static final String TAG = "DownloadService";

	private VodDownLoader mVodDownLoader;
	private IntentFilter filter;
	private String currentVodId;

	private static final int DURTIME =Toast.LENGTH_SHORT;
	
	private LiveReceiver receiver;
	// notifyData tag: 1：删除下载任务  2:开始任务 3：停止任务   4：界面打开通知更新List 5:下载完成  6：下载位置  7:准备  8：开始  9:停止 10：错误
	
	private DatabaseUtil baseUtil;
	
	/**
	 * Static, so the sequence continues across service instances in the same process; each
	 * notifyData broadcast carries the current value and then increments it, so the first one
	 * sends 0.
	 */
	private static int index =0 ;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		baseUtil = new DatabaseUtil(this);
		
		ChatResource.initChatResource(this);
		// Passing this service as the listener routes every onDL* callback below to this instance.
		mVodDownLoader  = VodDownLoader.instance(this, LiveDownloadService.this, null);
		mVodDownLoader.setAutoDownloadNext(true);  //打开自动下载下一个
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Resumes, after a restart, the entries the downloader still holds in an unfinished state;
		// entries in any other state stay as they are.
		for(int i = 0 ; i < downloadList.size() ;i++){
			if(downloadList.get(i).getnStatus()==VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus()==VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus()==VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus()==VodDownLoadStatus.DENY.getStatus()){
				mVodDownLoader.download(downloadList.get(i).getDownLoadId()); // 某列表里面的项目逐个录制下载
			}
			
		}
		receiver = new LiveReceiver();
    	filter = new IntentFilter();
    	filter.addAction("com.solvito.WNKyijian.tiku.live.vod.add");
    	filter.addAction("com.solvito.WNKyijian.tiku.live.vod.delete");
    	filter.addAction("com.solvito.WNKyijian.tiku.live.vod.begin");
    	filter.addAction("com.solvito.WNKyijian.tiku.live.vod.stop");
    	filter.addAction("com.solvito.WNKyijian.tiku.live.vod.notifylist.service");
    	registerAppReceiver(receiver, filter);
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
	 * app reach it; older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver r, IntentFilter f) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(r, f);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Persists both the FINISH status, as its number in string form, and the local file path,
		// so the row records where the finished file lives.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus()+"" ;
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = "+downLoadId);
		currentVodId=downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Stores the literal "100" rather than a VodDownLoadStatus value.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = "+downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus()+"";
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left untouched and triggers no notifyData(9).
		if(!"".equals(vodBean.status)){
			vodBean.status = VodDownLoadStatus.STOP.getStatus()+"";
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(10);
	}
	
	@Override
    public void onDestroy() {
        // Unregistering first means no broadcast can reach mVodDownLoader after it is released and
        // set to null.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
    	mVodDownLoader=null;
        super.onDestroy();
    }

	/**
	 * "delete" reads a string list under "vodlist", while the other actions read a single "vodId".
	 * "add" goes through download() for toast feedback, but "begin" calls the downloader directly
	 * and shows nothing.
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.v("LiveLoad", "action: "+action);
			
			if("com.solvito.WNKyijian.tiku.live.vod.add".equals(action)){
				String vodId=intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.WNKyijian.tiku.live.vod.delete".equals(action)){
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.WNKyijian.tiku.live.vod.begin".equals(action)){
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.WNKyijian.tiku.live.vod.stop".equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if("com.solvito.WNKyijian.tiku.live.vod.notifylist.service".equals(action)){
				notifyData(4);
			}
		}
	}

	/**
	 * Turns auto-download-next back on, then starts the download while holding the service's lock.
	 * Return codes 1, 3, 4, 5 and 6 each show a toast, and any other code shows nothing. No
	 * notifyData is sent here; the downloader's callbacks report progress.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (LiveDownloadService.this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:// 表示此记录已经在下载列表中
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			}
		}
	}
	/**
	 * The tag only decides whether the list is logged, which happens for 5. It is not sent, so
	 * every call broadcasts the same full snapshot of the downloader's list.
	 */
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if(tag == 5 ){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		// setPackage keeps the broadcast inside this app. The ArrayList is sent as a Serializable
		// extra, so the receiver must cast it back to a List of VodDownEntity.
		Intent intent = new Intent("com.solvito.WNKyijian.tiku.live.vod.notifyWTKlist");
		intent.setPackage(getPackageName());
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
