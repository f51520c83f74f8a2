/*
 * Plays one audio source at a time through a single MediaPlayer, controlled by app-internal
 * broadcasts for play, pause, stop, seek and stopping the service. It reports back by broadcast:
 * playState 1 when a source is prepared, playState 4 on completion or failed setup, the buffering
 * percent, and the position once a second from a worker thread. play, seekTo and onPrepared call
 * notify on the worker thread's own monitor, where it waits while nothing is playing. onDestroy
 * clears the loop flags and wakes it so it can exit. In "fromanaly" mode the duration and start
 * offset come from the intent, and playback seeks to that offset once prepared.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;

	private Thread workThread;
	/**
	 * Both flags are volatile because the worker thread reads them while the receiver and
	 * onDestroy write them. isLooper ends the outer loop, and needUpdate stops the progress
	 * broadcasts.
	 */
	private volatile boolean isLooper;
	private volatile boolean needUpdate;
	/**
	 * Tells play() whether a non-new PLAY can simply resume, or must reload currentPath.
	 */
	private boolean isPause;

	private int currentPercent = 0;//缓冲进度
	private String currentPath = "";
	/**
	 * Read from the player in onPrepared in normal mode, and taken from the intent in fromanaly
	 * mode.
	 */
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;

	private InnerReceiver receiver;

	/**
	 * With newMedia false while paused, the player just resumes. Otherwise it is reset and
	 * reloaded from currentPath. If the path is empty the method returns right after the reset,
	 * without clearing isPause or waking the worker.
	 */
	public void play(boolean newMedia) {
		

		if (isPause && !newMedia) {//暂停中播放
			player.start();
		} else {
			try {
				player.reset();
				if(currentPath.equals("")){
					return;
				}
				// Clears the old buffering level so seekTo cannot allow seeks past what the new
				// network source has buffered.
				currentPercent = 0;
				player.setDataSource(currentPath);//设置播放路径
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Only paths containing "http" (http: and https:) are prepared asynchronously. For
				// those, start happens in onPrepared.
				if (currentPath.contains("http")) {//判断是本地还是网络
					player.prepareAsync();//准备，网络需要加载	
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A source that cannot be set or prepared ends like a player error, with playState 4.
				Intent intent = new Intent("com.solvito.WNKyijian.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
		// Wakes the worker. For an async network source the player is not yet playing, so the
		// worker waits again until onPrepared notifies it.
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pausing while preparing or stopped does nothing and leaves isPause false.
	 */
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	/**
	 * Clearing isPause makes the next PLAY with newmedia=false reload from currentPath, instead of
	 * calling start() on a stopped player.
	 */
	public void stop() {
		player.stop();
		isPause = false;
	}

	/**
	 * Network sources accept only seeks into the buffered part. With totalDuration 200000 and 50
	 * percent buffered, bufferedEnd is 100000, so a seek to 120000 is ignored. In fromanaly mode,
	 * totalDuration 60000 and startMills 30000 at 50 percent give fullLength 90000 and bufferedEnd
	 * 45000. Seeks out of range are dropped silently.
	 */
	public void seekTo(int time) {
		int bufferedEnd =totalDuration * currentPercent / 100;
		int fullLength = totalDuration;
		if(isFromAnaly){
			 bufferedEnd = (totalDuration+startMills) * currentPercent / 100;
			 fullLength =totalDuration+startMills;
		}
				
		// 本地文件无需等待缓冲，可跳到任意位置
		if (!currentPath.contains("http")) {
			bufferedEnd = fullLength;
		}

		if (time >= 0 && time < fullLength && time < bufferedEnd) {
			player.seekTo(time);
			// A seek while paused also resumes playback and restarts the progress broadcasts.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 播放完毕

					@Override
					public void onCompletion(MediaPlayer mp) {
						Intent intent = new Intent(
								"com.solvito.WNKyijian.tiku.action.PLAY_STATE");
						intent.putExtra("playState", 4);
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					}
				});

		/** 设置错误监听 */
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				}
				// Returning false makes MediaPlayer call the completion listener as well, so an
				// error also reaches listeners as playState 4.
				return false;
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In fromanaly mode it jumps to the start offset and keeps the duration from the
				// intent, so "playduration" is only sent in normal mode.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}
				player.start();//开始播放
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.WNKyijian.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				intent.setPackage(getPackageName());
				if(!isFromAnaly){
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffered-range check and forwarded as the secondary
				// progress.
				currentPercent = percent;
								
					Intent intent = new Intent(
							"com.solvito.WNKyijian.tiku.action.CURRENT_MUSIC_CHANGED");
					intent.putExtra("secondaryProgress", percent);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				
			}
		});

		needUpdate = true;
		isLooper = true;
		receiver = new InnerReceiver();

		workThread = new Thread() {//开个线程循环更新进度
			public void run() {
				while (isLooper) {
					// The inner loop ends when playback stops or updates are disabled. The thread
					// then blocks until one of the notify calls, unless one came while it was not
					// waiting: the service was destroyed, or playback has started again.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.WNKyijian.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					try {
						synchronized (this) {
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		workThread.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKyijian.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKyijian.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKyijian.tiku.action.STOP");
		filter.addAction("com.solvito.WNKyijian.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKyijian.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKyijian.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKyijian.tiku.action.ACTIVITY_STOP");
		registerAppReceiver(receiver, filter);
	}

	private void registerAppReceiver(BroadcastReceiver r, IntentFilter f) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(r, f);
		}
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvito.WNKyijian.tiku.action.PLAY".equals(action)) {
				// A missing "newmedia" extra counts as new media. A missing "fromanaly" extra
				// resets the mode to normal, and then totalDuration is refreshed in onPrepared.
				boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
				if (isNewMedia)
					player.reset();
				
				if(isNewMedia){
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
					
					
				play(isNewMedia);
			} else if ("com.solvito.WNKyijian.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WNKyijian.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKyijian.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKyijian.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Cleared before stopSelf so the worker stops broadcasting progress even before
				// onDestroy runs.
				needUpdate = false;
				stopSelf();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}
}
