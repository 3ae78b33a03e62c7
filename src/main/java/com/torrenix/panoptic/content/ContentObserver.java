/*
 * Watches one directory through FileObserver and turns its file events into EventBus posts: a
 * finished write becomes FileCreated, a deletion FileDeleted, a move into the directory FileMoved,
 * and removal of the watched directory DirectoryDeleted. The other events in the mask are only
 * logged.
 */
package com.torrenix.panoptic.content;

import android.os.FileObserver;

import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import java.io.File;

import trikita.log.Log;

public class ContentObserver extends FileObserver {

	private static final String tag = "ContentObserver";

	private static final int OBSERVE_MASK = FileObserver.CREATE
			| FileObserver.DELETE | FileObserver.DELETE_SELF
			| FileObserver.MODIFY | FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE
			| FileObserver.MOVE_SELF;

	private String mRootPath;

	public ContentObserver(String path) {
		super(path, OBSERVE_MASK);
		// The trailing separator lets onEvent join the root with the relative name directly, e.g.
		// "/sdcard/x" becomes "/sdcard/x/", so "a.txt" yields "/sdcard/x/a.txt".
		mRootPath = (path.endsWith(File.separator)) ? path : path
				+ File.separator;
	}

	@Override
	public void onEvent(int event, String path) {
		// Events on a subdirectory also carry the IN_ISDIR bit, which the mask clears.
		switch (event & FileObserver.ALL_EVENTS) {
		// A file is reported as created when its writer closes it, not on CREATE, so listeners get
		// the file after its content is written.
		case FileObserver.CLOSE_WRITE:
			Log.d(tag, "CLOSE_WRITE:" + mRootPath + path);
			EventBus.getDefault().post(new E.FileCreated(mRootPath + path));
			break;
		case FileObserver.CREATE:
			Log.d(tag, "CREATE:" + mRootPath + path);
			break;
		case FileObserver.DELETE:
			Log.d( tag, "DELETE:" + mRootPath + path );
			EventBus.getDefault().post(new E.FileDeleted(mRootPath + path));
			break;
		case FileObserver.DELETE_SELF:
			Log.d(tag, "DELETE_SELF:" + mRootPath + path);
			// The path argument is unused here; dropping the trailing separator names the watched
			// directory itself, e.g. "/sdcard/x".
			EventBus.getDefault().post(
					new E.DirectoryDeleted( mRootPath.substring( 0, mRootPath.length() - 1 ) ) );
			break;
		case FileObserver.MODIFY:
			Log.d(tag, "MODIFY:" + mRootPath + path);
			break;
		case FileObserver.MOVED_FROM:
			Log.d(tag, "MOVED_FROM:" + mRootPath + path);
			break;
		case FileObserver.MOVED_TO:
			Log.d(tag, "MOVED_TO:" + mRootPath + path);
			EventBus.getDefault().post(new E.FileMoved(mRootPath + path));
			break;
		case FileObserver.MOVE_SELF:
			Log.d(tag, "MOVE_SELF:" + mRootPath + path);
			break;
		default:
			break;
		}
	}

	public void close() {
		super.finalize();
	}
}
