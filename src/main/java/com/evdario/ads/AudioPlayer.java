/*
 * Wraps one process-wide MediaPlayer in a singleton that plays either a single source or a
 * playlist. It also resolves word and oral audio from a local file, an HTTP download, a
 * resource-package entry or a host-list address before playing. The playback methods share the
 * playlist, index and looping fields: setSingleSource or setPlaylist fills the list, playNext
 * advances index and calls playTrack, and the completion listener calls playNext again to chain
 * tracks. Each resolver first resets a player that is playing, tries the local file, then branches
 * on the source prefix: http/https, zip=, wolib= or anything else, which is played as given. Most
 * failures are swallowed, so callers see only a false result or silence.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.evdario.data.ServerConfig;
import com.evdario.view.ChapterTwo;
import com.evdario.view.Spinner;
import com.evdario.view.Weber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * MP3播放器
 */
public class AudioPlayer {

	/**
	 * MP3播放器单例
	 */
	private static final AudioPlayer instance = new AudioPlayer();
	/**
	 * 系统MediaPlayer
	 */
	private MediaPlayer player;
	/**
	 * 是否循环播放
	 */
	private boolean looping = false;
	/**
	 * 当前播放列表播放到第几个
	 */
	private int index = -1;
	/**
	 * 播放列表，里面是要播放的mp3列表
	 */
	private List<String> playlist = new ArrayList<String>();

	/**
	 * 获取实例
	 */
	public static AudioPlayer getInstance() {
		return instance;
	}

	/**
	 * The constructor runs once, when the static instance is created. The completion listener
	 * reads playlist and looping at the moment a track ends, so later changes to either apply to
	 * the next track.
	 */
	private AudioPlayer() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// 播放结束后，如果是单资源循环或有多个资源，接着播放下一个
				if ((playlist.size() == 1 && looping) || playlist.size() > 1) {
					// With one source and looping off nothing follows, so a single word plays
					// once. With two or more sources playNext is called even without looping, and
					// playNext itself stops after the last track.
					playNext();
				}
			}
		});
	}

	/**
	 * 检查播放器是否正在播放任务
	 */
	public boolean isPlaying() {
		return player.isPlaying();
	}

	/**
	 * 设置播放模式为循环播放
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * 设置播放源
	 * 
	 * @param source
	 *            播放源
	 */
	public void setSingleSource(String source) {
		this.looping = false;
		index = 0;
		playlist.clear();
		playlist.add(source);
	}

	/**
	 * 播放下一个
	 */
	public void playNext() {
		try {
			// index is -1 after reset. Example with three tracks and index 2: index becomes 3,
			// which is past the last position 2, so it wraps to 0 when looping or returns without
			// playing.
			index++;
			// A single source is always replayed from position 0 whatever index held, which is why
			// setSingleSource setting index to 0 still plays its one track.
			if (playlist.size() == 1) {
				index = 0;
			} else {
				if (index > playlist.size() - 1) {
					if (looping) {
						index = 0;
					} else {
						return;
					}
				}
			}
			// An empty playlist either returns above or throws here into the empty catch; in both
			// cases nothing plays.
			String source = playlist.get(index);
			playTrack(source);
		} catch (Exception ex) {

		}
	}

	/**
	 * 播放指定位置的资源
	 */
	private void playTrack(String source) {
		try {
			// reset puts the player back in the idle state MediaPlayer requires before
			// setDataSource. prepare is synchronous, so this call blocks until the source is
			// ready, including network time for a remote URL.
			player.reset();
			player.setDataSource(source);
			// MediaPlayer-level looping stays off so that onCompletion fires and this class's own
			// looping flag decides whether to repeat.
			player.setLooping(false);
			player.prepare();
			player.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * 调到指定位置开始重新播放
	 */
	public void restartAt(int position) {
		try {
			// Starts, pauses, seeks to position in milliseconds and starts again; an error at any
			// step, such as an unprepared player, is swallowed.
			player.start();
			player.pause();
			player.seekTo(position);
			player.start();
		} catch (Exception ex) {

		}
	}

	/**
	 * 准备指定url，但不播放
	 */
	public void prepare(String url) {
		try {
			// Same setup as playTrack but without start, leaving the player prepared for a later
			// seek or resume. It does not touch playlist or index, so a later playNext still
			// follows the previous playlist.
			player.reset();
			player.setDataSource(url);
			player.setLooping(false);
			player.prepare();
		} catch (Exception ex) {
		}
	}

	/**
	 * 获取当前要播放的MP3时长
	 */
	public int getDuration() {
		// Reported in milliseconds by MediaPlayer and meaningful only once a source has been
		// prepared.
		return player.getDuration();
	}

	/**
	 * 获取播放进度
	 */
	public int getPosition() {
		return player.getCurrentPosition();
	}

	/**
	 * 调到指定位置
	 */
	public void seekTo(int position) {
		player.seekTo(position);
	}

	/**
	 * 继续播放
	 */
	public void resume() {
		player.start();
	}

	/**
	 * 重置播放器
	 */
	public void reset() {
		// Returning index to -1 makes the next playNext on a multi-track playlist begin at item 0;
		// the playlist itself is kept.
		index = -1;
		player.reset();
	}

	/**
	 * 停止播放MP3
	 */
	public void stop() {
		// Only acts while playing, so calling it on an idle or paused player does nothing.
		if (player.isPlaying()) {
			player.stop();
		}
	}

	/**
	 * 暂停播放MP3
	 */
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	/**
	 * 释放播放内核
	 */
	public void release() {
		try {
			// After this the player field stays null for the rest of the process, because the
			// constructor that creates it runs only once.
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
		} catch (Exception ec) {
		}
	}

	/**
	 * 播放指定单词的mp3，本地没有时按地址获取
	 */
	public static boolean playFromSource(Context ctx, String word, String url) {
		// Returns true only when a playback branch was reached. A null word, a null url with no
		// local file, a failed download or package lookup, or an exception all give false.
		boolean cached = false;
		if (word == null) {
			return cached;
		}

		try {
			// 如果正在播放，先停止
			if (AudioPlayer.getInstance().isPlaying()) {
				// reset rather than stop, so index is -1 and the player is idle before the new
				// source is set.
				AudioPlayer.getInstance().reset();
			}

			// 单词MP3路径
			String audioPath = FileUtil.wordAudioFilePath(word);

			// 如果本地存在可用的MP3，直接播放
			if (FileUtil.wordAudioExists(word)) {
				// The local file is checked first, so audio saved by an earlier download is reused
				// without touching the network.
				AudioPlayer.getInstance().setSingleSource(audioPath);
				AudioPlayer.getInstance().playNext();
				return true;
			} else {
				// 没有对应的MP3资源，下载缓存

				// 没有MP3地址
				if (url == null) {
					return cached;
				}

				// 有可用的Url
				String lowerUrl = url.toLowerCase();
				// Prefixes are matched on a lowercased copy but substring runs on the original, so
				// ZIP=Name.mp3 yields Name.mp3 with its case kept.
				if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
					// 通过Http协议从互联网上下载
					if (NetUtil.downloadWordAudio(word, url)) {
						// Playback uses the local path audioPath once downloadWordAudio succeeds, not the URL
						// itself.
						AudioPlayer.getInstance().setSingleSource(audioPath);
						AudioPlayer.getInstance().playNext();
						cached = true;
					}
				} else if (lowerUrl.startsWith("zip=")) { // 指向资源包内资源
					String resName = url.substring("zip=".length());
					// The entry is written to audioPath so later calls find it locally;
					// Navigator.currentBookId selects both the package and the key.
					File mp3File = WooResourceLoader.loadFile(ctx, FileUtil.bookFileBase(Navigator.currentBookId), resName, audioPath,
							Navigator.currentBookId);
					if (null != mp3File) {
						AudioPlayer.getInstance().setSingleSource(audioPath);
						AudioPlayer.getInstance().playNext();
						cached = true;
					}
				} else if (lowerUrl.startsWith("wolib=")) { // 指向默认网络资源
					String resName = url.substring("wolib=".length());
					String defaultUrl = "";
					String[] serverList = Navigator.splitSemi(ServerConfig.hostList);
					for (int i = 0; i < serverList.length; i++) {
						if (i == 0) {
							defaultUrl = "http://" + serverList[i] + "/" + resName;
						} else {
							defaultUrl = defaultUrl + " http://" + serverList[i] + "/" + resName;
						}
					}

					String validUrl = pickValidUrl(defaultUrl.trim());
					if (null != validUrl) {
						if (NetUtil.downloadWordAudio(word, validUrl)) {
							AudioPlayer.getInstance().setSingleSource(audioPath);
							AudioPlayer.getInstance().playNext();
							cached = true;
						}
					}
				} else {
					// 没有能够自动获取的，就直接播放原来的Url
					AudioPlayer.getInstance().setSingleSource(url);
					// Any other string, such as a plain file path, goes straight to MediaPlayer
					// and counts as success even if playTrack later fails silently.
					AudioPlayer.getInstance().playNext();
					cached = true;
				}
			}
		} catch (Exception ec) {
		}

		return cached;
	}

	/**
	 * 播放音频文件，可在后台下载
	 */
	public void playWithContext(Context ctx, String word, long bookId) {
		// Uses the same resolution as playFromSource, but for oral files keyed by word and bookId,
		// with word itself as the source spec and no result returned. Its wolib= branch saves
		// directly to audioPath through saveUrlToFile.
		try {
			// 如果正在播放，先停止
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
			}

			// 单词MP3路径
			String audioPath = FileUtil.oralFilePath(word, bookId);

			// 如果本地存在可用的MP3，直接播放
			if (FileUtil.oralExists(word, bookId)) {
				AudioPlayer.getInstance().setSingleSource(audioPath);
				AudioPlayer.getInstance().playNext();
				return;
			}

			// The null check comes only after the local lookup, so FileUtil.oralFilePath and
			// oralExists receive a null word first.
			if (word == null) {
				return;
			}

			// 没有对应的MP3资源，下载缓存
			String lowerUrl = word.toLowerCase();
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				// 通过Http协议从互联网上下载
				if (NetUtil.downloadOralFile(word, bookId)) {
					AudioPlayer.getInstance().setSingleSource(audioPath);
					AudioPlayer.getInstance().playNext();
				}
			} else if (lowerUrl.startsWith("zip=")) { // 指向当前资源包
				String resName = word.substring("zip=".length());
				// bookId selects both the package and the decryption key here, whereas
				// playFromSource uses Navigator.currentBookId.
				File mp3File = WooResourceLoader.loadFile(ctx, FileUtil.bookFileBase(bookId), resName, audioPath, bookId);
				if (null != mp3File) {
					AudioPlayer.getInstance().setSingleSource(audioPath);
					AudioPlayer.getInstance().playNext();
				}
			} else if (lowerUrl.startsWith("wolib=")) { // 指向默认网络资源包
				String resName = word.substring("wolib=".length());

				String defaultUrl = "";
				String[] serverList = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < serverList.length; i++) {
					if (i == 0) {
						defaultUrl = "http://" + serverList[i] + "/" + resName;
					} else {
						defaultUrl = defaultUrl + " http://" + serverList[i] + "/" + resName;
					}
				}

				String validUrl = pickValidUrl(defaultUrl.trim());
				if (null != validUrl) {
					if (NetUtil.saveUrlToFile(validUrl, audioPath)) {
						AudioPlayer.getInstance().setSingleSource(audioPath);
						AudioPlayer.getInstance().playNext();
					}
				}
			} else {
				// 没有能够自动获取的，就直接播放原来的Url
				AudioPlayer.getInstance().setSingleSource(word);
				AudioPlayer.getInstance().playNext();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 准备指定音频文件，边听边学使用，可在后台下载
	 */
	public void playAndNotify(Activity act, String word, int beginPos, int endPos, long bookId) {
		// Follows playWithContext branch for branch, but each success calls prepare instead of
		// playNext. Nothing starts here; the prepared player and the begin/end range are handed to
		// the activity.
		try {
			// 如果正在播放，先停止
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
			}

			// 单词MP3路径
			String audioPath = FileUtil.oralFilePath(word, bookId);

			// 如果本地存在可用的MP3，直接播放
			if (FileUtil.oralExists(word, bookId)) {
				AudioPlayer.getInstance().prepare(audioPath);
				// Only the exact classes Weber, ChapterTwo and Spinner receive the range; any other
				// activity gets a prepared player with no range set.
				if (act.getClass().equals(Weber.class)) {
					((Weber) act).setPlaybackRange(beginPos, endPos);
				} else {
					if (act.getClass().equals(ChapterTwo.class)) {
						((ChapterTwo) act).setPlaybackRange(beginPos, endPos);
					} else if (act.getClass().equals(Spinner.class)) {
						((Spinner) act).setPlaybackRange(beginPos, endPos);
					}
				}
				return;
			}

			if (word == null) {
				return;
			}

			// 没有对应的MP3资源，下载缓存
			String lowerUrl = word.toLowerCase();
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				// 通过Http协议从互联网上下载
				if (NetUtil.downloadOralFile(word, bookId)) {
					AudioPlayer.getInstance().prepare(audioPath);
					if (act.getClass().equals(Weber.class)) {
						((Weber) act).setPlaybackRange(beginPos, endPos);
					} else {
						if (act.getClass().equals(ChapterTwo.class)) {
							((ChapterTwo) act).setPlaybackRange(beginPos, endPos);
						} else if (act.getClass().equals(Spinner.class)) {
							((Spinner) act).setPlaybackRange(beginPos, endPos);
						}
					}
				}
			} else if (lowerUrl.startsWith("zip=")) { // 指向资源包内资源
				String resName = word.substring("zip=".length());
				// The activity also serves as the Context for loading from the package.
				File mp3File = WooResourceLoader.loadFile(act, FileUtil.bookFileBase(bookId), resName, audioPath, bookId);
				if (null != mp3File) {
					AudioPlayer.getInstance().prepare(audioPath);
					if (act.getClass().equals(Weber.class)) {
						((Weber) act).setPlaybackRange(beginPos, endPos);
					} else {
						if (act.getClass().equals(ChapterTwo.class)) {
							((ChapterTwo) act).setPlaybackRange(beginPos, endPos);
						} else if (act.getClass().equals(Spinner.class)) {
							((Spinner) act).setPlaybackRange(beginPos, endPos);
						}
					}
				}
			} else if (lowerUrl.startsWith("wolib=")) { // 指向网络资源包
				String resName = word.substring("wolib=".length());
				String defaultUrl = "";
				String[] serverList = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < serverList.length; i++) {
					if (i == 0) {
						defaultUrl = "http://" + serverList[i] + "/" + resName;
					} else {
						defaultUrl = defaultUrl + " http://" + serverList[i] + "/" + resName;
					}
				}

				String validUrl = pickValidUrl(defaultUrl.trim());
				if (null != validUrl) {
					if (NetUtil.saveUrlToFile(validUrl, audioPath)) {
						AudioPlayer.getInstance().prepare(audioPath);
						if (act.getClass().equals(Weber.class)) {
							((Weber) act).setPlaybackRange(beginPos, endPos);
						} else {
							if (act.getClass().equals(ChapterTwo.class)) {
								((ChapterTwo) act).setPlaybackRange(beginPos, endPos);
							} else if (act.getClass().equals(Spinner.class)) {
								((Spinner) act).setPlaybackRange(beginPos, endPos);
							}
						}
					}
				}
			} else {
				// 没有能够自动获取的，就直接播放原来的Url
				AudioPlayer.getInstance().prepare(word);
				// The raw word is prepared as a data source even when it is not a URL. A failed
				// prepare is swallowed, but the range is still sent.
				if (act.getClass().equals(Weber.class)) {
					((Weber) act).setPlaybackRange(beginPos, endPos);
				} else {
					if (act.getClass().equals(ChapterTwo.class)) {
						((ChapterTwo) act).setPlaybackRange(beginPos, endPos);
					} else if (act.getClass().equals(Spinner.class)) {
						((Spinner) act).setPlaybackRange(beginPos, endPos);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 设置播放列表
	 * 
	 * @param source
	 *            资源列表
	 * @param order
	 *            0：顺序，1：逆序，2：随机
	 */
	public void setPlaylist(List<String> source, int order) {
		// Null or empty input leaves the current playlist untouched.
		if (null == source || source.size() < 1) {
			return;
		}

		// index is left as it is, so after reset, where index is -1, playNext starts at item 0.
		playlist = null;
		if (order == 0) { // 顺序
			// Shares the caller's list instead of copying it, so later changes to source change
			// what plays.
			playlist = source;
		} else if (order == 1) { // 逆序
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < source.size(); i++) {
				// At i = 0 this reads the last item, so [a, b, c] becomes [c, b, a].
				result.add(source.get(source.size() - i - 1));
			}
			playlist = result;
		} else { // 随机
			List<String> result = new ArrayList<String>();
			// Each random pick is removed from source, so the caller's list ends with one element.
			// pos ranges from 0 to size-1 because Math.random is below 1. Example: [a, b, c]
			// picking 1 then 0 gives [b, a], then the final add appends c.
			while (source.size() > 1) {
				int pos = (int) (Math.random() * source.size());
				result.add(source.get(pos));
				source.remove(pos);
			}
			result.add(source.get(0));
			playlist = result;
		}
	}

	/**
	 * 如果有多个URL，从随机位置开始循环取出来一个可用的，如果都不可用，返回null
	 */
	protected static String pickValidUrl(String original) {
		// Null or empty input returns an empty string, while a list with no reachable candidate
		// returns null; the callers here test only for null.
		if (null == original || original.length() < 1) {
			return "";
		}

		String validUrl = null;
		try {
			// A value that neither ends in .mp3 nor starts with http is parsed as a JSON object
			// and replaced by its UMU field; a parse failure leaves it unchanged.
			if (!original.toLowerCase().endsWith(".mp3") && !original.toLowerCase().startsWith("http")) {
				if (original.length() > 0) {
					JSONObject jobj = new JSONObject(original);
					original = jobj.getString("UMU");
				}
			}
		} catch (Exception e) {
		}

		try {
			if (!"".equals(original)) {
				String[] urls = original.split(" ");
				// Scanning starts at a random index and wraps, so successive calls begin at
				// different hosts. Example: with three URLs and index 2 the order is 2, 0, 1.
				int index = (int) (Math.random() * urls.length);
				for (int i = index; i < urls.length; i++) {
					String url = urls[i].trim();
					try {
						if (NetUtil.isReachable(url)) {
							validUrl = url;
							break;
						}
					} catch (Exception e) {
						// 无法检查时直接使用该地址
						return url;
					}
				}

				if (null == validUrl) {
					for (int i = 0; i < index; i++) {
						String url = urls[i].trim();
						try {
							if (NetUtil.isReachable(url)) {
								validUrl = url;
								break;
							}
						} catch (Exception e) {
							return url;
						}
					}
				}
			}
		} catch (Exception e) {

		}

		return validUrl;
	}
}
