/*
 * Plays one audio stream in a service, driven by the "state" extra of each start intent. The
 * player, its url and the paused flag live across commands, so asking again for the same url only
 * resumes it, while a different url releases the old player first.
 */
package com.dalvefen.musicplay;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

// state 0: 播放 url（暂停中的同一 url 继续播放），1: 暂停，2: 停止并释放
public class PlayMusicService extends Service {
	private MediaPlayer player;
	private String url;
	private boolean paused;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing state extra counts as 0, so a bare start intent plays its url; other values
		// match no case and change nothing.
		switch (intent.getIntExtra("state", 0)) {
		case 0:
			play(intent.getStringExtra("url"));
			break;
		case 1:
			if (player != null && player.isPlaying()) {
				player.pause();
				paused = true;
			}
			break;
		case 2:
			release();
			stopSelf();
			break;
		}
		return START_NOT_STICKY;
	}

	private void play(String newUrl) {
		if (player != null && newUrl.equals(url)) {
			if (paused) {
				player.start();
				paused = false;
			}
			return;
		}
		release();
		url = newUrl;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts here, once asynchronous preparation has finished, and not right
				// after prepareAsync returns.
				mp.start();
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("PlayMusicService", "无法播放 " + url, e);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		paused = false;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
